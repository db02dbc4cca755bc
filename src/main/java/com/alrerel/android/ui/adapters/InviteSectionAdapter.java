/*
 * Wraps another BaseAdapter and inserts section header rows into its list, splitting company
 * contacts from all other contacts. findSections records each header in mSections, where the value
 * is the header's position in the combined list. Every position-based call (getItem, getItemId,
 * isEnabled, getItemViewType, getView) scans that map and subtracts the headers that come before
 * the position to reach the wrapped adapter's index. Headers exist only when the company-contacts
 * header flag is set, the company email is verified and the company list is non-empty.
 * notifyDataSetChanged notifies the wrapped adapter first and then rebuilds the headers.
 */
package com.alrerel.android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.utils.PrefHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InviteSectionAdapter<T> extends BaseAdapter {
  static final String TAG = InviteSectionAdapter.class.getSimpleName();

  private static final int VIEW_TYPE_SECTION_HEADER = 0;
  private Context mContext;

  private BaseAdapter mListAdapter;
  private int mSectionHeaderLayoutId;
  private int mSectionTitleTextViewId;
  /**
   * When either this flag or mSearching is set, getView leaves header title and count text
   * untouched.
   */
  private boolean mMyCompanyShowing;
  private boolean mSearching;

  private class Section {
    final int count;
    final int sectionPos;
    final String sectionTitle;

    Section(int count, int pos, String title) {
      this.count = count;
      this.sectionPos = pos;
      this.sectionTitle = title;
    }
  }

  /**
   * The map keeps insertion order. Section does not override equals, so every put adds a new key,
   * which is why findSections clears the map first.
   */
  private LinkedHashMap<Section, Integer> mSections;
  boolean mCompanyContactsHeaderShown;

  public InviteSectionAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId,
                              int sectionTitleTextViewId, boolean showMyCompany, boolean searching, boolean showCompanyContactsHeader) {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null.");
    }
    if (listAdapter == null) {
      throw new IllegalArgumentException("listAdapter cannot be null.");
    }
    // Inflates the header layout once up front, so a title id that is not a TextView fails here
    // rather than in getView.
    if (!isTextView(context, sectionHeaderLayoutId, sectionTitleTextViewId)) {
      throw new IllegalArgumentException("sectionTitleTextViewId should be a TextView.");
    }

    mContext = context;
    mMyCompanyShowing = showMyCompany;
    mListAdapter = listAdapter;
    mSearching = searching;
    mSectionHeaderLayoutId = sectionHeaderLayoutId;
    mSectionTitleTextViewId = sectionTitleTextViewId;
    mSections = new LinkedHashMap<>();
    mCompanyContactsHeaderShown = showCompanyContactsHeader;
    // Sections are built in the constructor only when the header flag is on. Otherwise the map
    // stays empty until notifyDataSetChanged.
    if (mCompanyContactsHeaderShown) {
      findSections();
    }
  }

  private boolean isTextView(Context context, int sectionHeaderLayoutId, int sectionTitleTextViewId) {
    View inflated = View.inflate(context, sectionHeaderLayoutId, null);
    View view = inflated.findViewById(sectionTitleTextViewId);
    return (view instanceof TextView);
  }

  @Override
  public int getCount() {
    return mListAdapter.getCount() + getSectionCount();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int itemViewType = getItemViewType(position);
    View view = convertView;
    SectionHolder sectionHolder = null;
    switch (itemViewType) {
      case VIEW_TYPE_SECTION_HEADER:
        if (view == null) {
          view = View.inflate(mContext, mSectionHeaderLayoutId, null);
          sectionHolder = new SectionHolder();
          sectionHolder.titleTextView = view.findViewById(mSectionTitleTextViewId);
          sectionHolder.sectionCountView = view.findViewById(R.id.contacts_count);
          view.setTag(sectionHolder);
        } else {
          sectionHolder = (SectionHolder) view.getTag();
        }
        break;

      default:
          // When the wrapped adapter is empty, or the mapped index is out of range, convertView is
          // returned as it was passed in.
          if (mListAdapter.getCount() > 0) {
            int pos = getIndexForPosition(position);
            if (pos < mListAdapter.getCount()) {
              view = mListAdapter.getView(pos, convertView, parent);
            }
          }
        break;
    }

    // Title and count are only written on header rows, and only when neither the company view nor
    // search is active.
    if ((sectionHolder != null) && (!mMyCompanyShowing) && (!mSearching)) {
      String title = sectionTitleForPosition(position);
      sectionHolder.titleTextView.setText(title);
      int sectionCount = getSection(position).count;
      sectionHolder.sectionCountView.setText("" + sectionCount);
    }

    return view;
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Headers are never enabled, so any header makes this false.
    return (mListAdapter.areAllItemsEnabled() && (mSections.size() == 0));
  }

  @Override
  public int getItemViewType(int position) {
    int index = getIndexForPosition(position);
    boolean isSectionHeader = mSections.values().contains(position);
    // Wrapped view types are shifted up by one so that type 0 is reserved for headers. This is why
    // getViewTypeCount adds one.
    return isSectionHeader ? VIEW_TYPE_SECTION_HEADER : mListAdapter.getItemViewType(index) + 1;
  }

  @Override
  public int getViewTypeCount() {
    return mListAdapter.getViewTypeCount() + 1;
  }

  @Override
  public boolean isEnabled(int position) {
    boolean isSectionHeader = mSections.values().contains(position);
    return ((isSectionHeader == false) && mListAdapter.isEnabled(getIndexForPosition(position)));
  }

  @Override
  public Object getItem(int position) {
    return mListAdapter.getItem(getIndexForPosition(position));
  }

  @Override
  public long getItemId(int position) {
    return mListAdapter.getItemId(getIndexForPosition(position));
  }

  public void setSectionFlags(boolean myCompanyShown, boolean searching) {
    mMyCompanyShowing = myCompanyShown;
    mSearching = searching;
  }

  @Override
  public void notifyDataSetChanged() {
    mListAdapter.notifyDataSetChanged();
    // Searching clears all headers, so positions then map one-to-one onto the wrapped adapter.
    // Notifying the wrapped adapter first means findSections reads its updated count.
    if (mCompanyContactsHeaderShown && !mSearching) {
      findSections();
    } else {
      mSections.clear();
    }
    super.notifyDataSetChanged();
  }

  /**
   * Example with headers at 0 and 5: position 3 maps to index 2 and position 6 maps to index 4.
   */
  public int getIndexForPosition(int position) {
    // Every section header occupies a position in the list:
    // count the sections before the position and subtract the result from position
    int nSections = 0;
    Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
    for (Iterator<Map.Entry<Section, Integer>> itr = entrySet.iterator(); itr.hasNext(); ) {
      Map.Entry<Section, Integer> entry = itr.next();
      if (entry.getValue() < position) {
        nSections += 1;
      }
    }
    return position - nSections;
  }

  public int getPlusIndex(int position) {
    // A section header at the very top maps to the first item after it
    if ((position == 0) && mSections.values().contains(position)) {
      return 1;
    }

    // Count the sections before the position and add the result to position
    int nSections = 0;
    Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
    for (Iterator<Map.Entry<Section, Integer>> itr = entrySet.iterator(); itr.hasNext(); ) {
      Map.Entry<Section, Integer> entry = itr.next();
      if (entry.getValue() < position) {
        nSections += 1;
      }
    }

    // Example with headers at 0 and 5: position 3 maps to 4 and position 6 maps to 8.
    return position + nSections;
  }

  private void findSections() {
    int nSections = 0;
    mSections.clear();

    // Without a verified company email, no headers are produced at all.
    if (!PrefHelper.isCompanyEmailVerified()) {
      return;
    }
    final int companyListSize = ContactsController.instance().getNonAlrerelCompanyListSize();
    // Displays Company Header only when you have a company
    if (companyListSize > 0) {
      // The company section header sits at the first position
      mSections.put(new Section(companyListSize, nSections, mContext.getString(R.string.company_users)), nSections);
      nSections += 1;

      // This holds only when the wrapped adapter has items beyond the company rows.
      // With 4 company rows out of 10, headers go at 0 and 5, and the second header counts
      // 6.
      if (mListAdapter.getCount() > companyListSize) {
        String otherContacts = mContext.getString(R.string.other_contacts);
        mSections.put(new Section(mListAdapter.getCount() - companyListSize, nSections + companyListSize, otherContacts), nSections  + companyListSize);
      }
    }

  }

  private int getSectionCount() {
    return mSections.size();
  }

  /**
   * Finds the header whose stored position equals the given position, returning null when no
   * header sits there.
   */
  private String sectionTitleForPosition(int position) {
    String sectionName = null;
    Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
    for (Iterator<Map.Entry<Section, Integer>> itr = entrySet.iterator(); itr.hasNext(); ) {
      Map.Entry<Section, Integer> entry = itr.next();
      if (entry.getValue() == position) {
        sectionName = entry.getKey().sectionTitle;
        break;
      }
    }
    return sectionName;
  }

  /**
   * Same linear scan as sectionTitleForPosition. getView calls this only for header rows, where a
   * match exists.
   */
  private Section getSection(int position) {
    Set<Map.Entry<Section, Integer>> entrySet = mSections.entrySet();
    for (Iterator<Map.Entry<Section, Integer>> itr = entrySet.iterator(); itr.hasNext(); ) {
      Map.Entry<Section, Integer> entry = itr.next();
      if (entry.getValue() == position) {
        return entry.getKey();
      }
    }
    return null;
  }

  static class SectionHolder {
    public TextView sectionCountView;
    public TextView titleTextView;
  }

  static class MainHeaderHolder {
    public TextView titleTextView;
  }
  /**
   * The cast is unchecked, so asking for the wrong adapter type fails with a ClassCastException
   * where the result is assigned.
   */
  public <T extends BaseAdapter> T getListAdapter() {
    return ((T) mListAdapter);
  }
}
