/*
 * Lets the user pick contacts, then either posts the picks for a group or opens a chat with them
 * plus the conversation's existing members. onCreate reads the arguments and clears the shared
 * selection map. onActivityCreated wraps ContentAdapter in a sectioned SearchAdapter, attaches it
 * to both the list and the chips box, and starts loader 100, whose result minus excluded layer ids
 * becomes mContacts. Typing runs ContactFilter, which filters local contacts and asks the host
 * activity for a company search. Both result paths meet in updateSearchResults, which rebuilds the
 * combined list and its section header positions. Selection lives in mSelectedUsers, keyed by
 * layer id and mirrored by chips and list check marks; the continue menu item consumes it.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.SelectedUsersEvent;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.pubnub.AlrerelMessengerService;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.response.model.Contact;
import com.alrerel.android.response.model.ContactSearchResponse;
import com.alrerel.android.ui.adapters.FilterableListAdapter;
import com.alrerel.android.ui.adapters.SimpleSectionAdapter;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.ui.loaders.ContactsLoader;
import com.alrerel.android.utils.Maps;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.ContactChipsTextView;
import com.alrerel.android.widget.ListItemViewHolder;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.squareup.phrase.Phrase;
import com.tokenautocomplete.TokenCompleteTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

import timber.log.Timber;

import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

/**
 * Serves as its own loader callback and as the token listener for the chips box; the host must be
 * an AddMemberActivity, because onAttach casts to it.
 */
public class AddMemberFragment extends AbstractProgressListFragment implements LoaderManager.LoaderCallbacks<List<AlrerelContact>>,
	TokenCompleteTextView.TokenListener {

	@BindView(R.id.progress_container) LinearLayout mProgressLayout; 
	/**
	 * Read on every click to pick the single or multi handler, but applied to the ListView only
	 * once, in onActivityCreated.
	 */
	public int          mListChoiceMode = ListView.CHOICE_MODE_MULTIPLE;

	ContentAdapter<AlrerelContact> mAdapter;
	ArrayList<AlrerelContact>      mContacts = new ArrayList<>();
	/**
	 * Keyed by layer id, so a contact is selected at most once, and insertion-ordered, so
	 * getSelectedUsers returns contacts in the order picked. Being static, it is shared with the
	 * static ContactItemHolder and across instances, hence the clear in onCreate.
	 */
	protected static LinkedHashMap<String, AlrerelContact>  mSelectedUsers    = Maps.newLinkedHashMap();
	AddMemberActivity mMemberActivity;
	@BindView(R.id.search) ContactChipsTextView mSearchBox;
	String        mConvType;
	private String companyname;
	boolean addToConversation = false;
	/**
	 * Static so ContactItemHolder can convert item indices to list positions.
	 */
	private static SearchAdapter<AlrerelContact> searchAdapter;
	/**
	 * Last non-empty query, shown in the no-results message.
	 */
	String                       mLastSearchQuery        = "";
	private ContactSearchRequest contactSearchRequest;
	/**
	 * True while a non-empty query is in effect; the search callbacks drop responses when it is
	 * false.
	 */
	private boolean              isSearching;
	/**
	 * Set while a company search is pending; updateSearchResults then shows a null placeholder row
	 * in the company section.
	 */
	private boolean              companySearchOn;
	ArrayList<String> mExcludedContacts = new ArrayList<>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mMemberActivity = (AddMemberActivity) activity;
	}

	/**
	 * Company search rows; may end with a null row that marks a pending or failed search.
	 */
	private List<AlrerelContact> serverSearchResults = new ArrayList<>();
	private List<AlrerelContact> localSearchResults  = new ArrayList<>();
	/**
	 * Server rows followed by local rows; this is the list mAdapter shows.
	 */
	private List<AlrerelContact>cumulativeSearchResults=new ArrayList<>();
	
	/**
	 * Always empty, so on failure only the null marker row remains in the company section.
	 */
	ArrayList<AlrerelContact> serverSearchFailedResponse = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		companyname = PrefHelper.getCompanyName();
		mSelectedUsers.clear();
		// A missing arguments bundle throws here and is caught, leaving mConvType null and the
		// other defaults in place.
		try{
			mConvType = getArguments().getString("conversation_type");
			addToConversation=getArguments().getBoolean("add_conversation");
			mExcludedContacts = mMemberActivity.getExcludedMembers();
		}catch(NullPointerException npe){
			npe.printStackTrace();

		}
		setHasOptionsMenu(true);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflateLayout(R.layout.fragment_select_chat_users, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
      
		super.onActivityCreated(savedInstanceState);
		
		// mAdapter holds the flat items, and searchAdapter inserts section header rows around
		// them, so list positions and item indices differ.
		mAdapter = new ContentAdapter<>(getActivity(), ContactItemHolder.class, mContacts);
		searchAdapter =
			new SearchAdapter<>(getActivity(), mAdapter, R.layout.contacts_section_header, R.id.title);
		getListView().setAdapter(searchAdapter);
		getListView().setChoiceMode(mListChoiceMode);
		try {
			setListShown(true);

		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		// The shared layout's compose panel is hidden on this screen.
		getView().findViewById(R.id.chat_compose_panel).setVisibility(View.GONE);
		initializeAutocomplete();
		// This fragment receives the callbacks for loader id 100.
		getLoaderManager().initLoader(100, null, this);
	}

	private void initializeAutocomplete(){
		// Text between commas is one token; with a threshold of 1, filtering starts after the
		// first typed character.
		mSearchBox.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		mSearchBox.setAdapter(searchAdapter);
		mSearchBox.setThreshold(1);
		mSearchBox.allowDuplicates(false);
		mSearchBox.setTokenListener(this);

		//request focus for keyboard to stay
		mSearchBox.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSearchBox.requestFocus();
			}
		}, 400);

	}

	@Override
	public Loader<List<AlrerelContact>> onCreateLoader(int i, Bundle bundle) {
		// The progress panel stays up and the list stays hidden until onLoadFinished.
		mProgressLayout.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.GONE);
		return new ContactsLoader(getActivity(),
			ContactsLoader.Criteria.ALREREL_ONLY);
	}

	@Override
	public void onLoadFinished(Loader<List<AlrerelContact>> loader, List<AlrerelContact> data) {
		mProgressLayout.setVisibility(View.GONE);
		getListView().setVisibility(View.VISIBLE);

		if (data != null) {
			// Works on a copy, so removing excluded contacts never touches the loader's list; the
			// iterator's remove avoids a ConcurrentModificationException.
			mContacts = new ArrayList<>(data);
			Iterator<AlrerelContact> ite = mContacts.iterator();
			while(ite.hasNext()){
				AlrerelContact ac = ite.next();
				if(mExcludedContacts != null && !mExcludedContacts.isEmpty() && mExcludedContacts.contains(ac.getLayerId())){
					ite.remove();
				}
			}
			// ContactFilter reads mContacts, so later filtering uses this pruned list. With null
			// data the previous items stay.
			mAdapter.setItems(mContacts);
			try {
				setListShownNoAnimation(true);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<AlrerelContact>> loader) {
		mAdapter.setItems(null);
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Converts a list position, which counts header rows, into an index in mAdapter;
		// getPlusIndex converts the other way for setItemChecked.
		int itemposition = searchAdapter.getIndexForPosition(position);
		if (mListChoiceMode == ListView.CHOICE_MODE_SINGLE) {
			handleSingleUserSelection(l, v, itemposition, id);
		} else {
			handleMultiUserSelection(l, v, itemposition, id);
		}
	}

	/**
	 * Clears all chips and typed text first, so at most one chip shows. It then toggles the
	 * contact in the map and sets the row's check mark to match.
	 */
	private void handleSingleUserSelection(ListView l, View v, int position, long id) {
		AlrerelContact contact = mAdapter.getItem(position);
		if (contact == null) {
			return;
		}

		mSearchBox.clearTokens();
		mSearchBox.clearTypedText();
		mSearchBox.clearComposingText();
		ContactChipsTextView.ContactModel model = new ContactChipsTextView.ContactModel(contact.getLayerId(), contact.getDisplayableName());
		if (mSelectedUsers.containsKey(contact.getLayerId())) {
			mSelectedUsers.remove(contact.getLayerId());
			l.setItemChecked(searchAdapter.getPlusIndex(position), false);
		} else {
			Timber.d("!@## Adding contact to selected users hash :" + contact);
			Timber.d("!@## Hash before adding :" + mSelectedUsers);
			mSelectedUsers.put(contact.getLayerId(), contact);
			Timber.d("!@## Hash after adding :" + mSelectedUsers);
			mSearchBox.addObject(model);
			l.setItemChecked(searchAdapter.getPlusIndex(position), true);

		}
	}

	/**
	 * Toggles the contact in the selection map and the list check mark, then deletes the typed
	 * fragment from the token start to the cursor. It adds or removes the chip last. For example,
	 * with "Ann, jo" and the cursor at the end, the CommaTokenizer finds the start of "jo", so
	 * only "jo" is deleted.
	 */
	private void handleMultiUserSelection(ListView l, View v, int position, long id){
		AlrerelContact contact = mAdapter.getItem(position);
		if (contact == null) {
			return;
		}
		boolean isSelected;
		if (mSelectedUsers.containsKey(contact.getLayerId())) {

			mSelectedUsers.remove(contact.getLayerId());
			l.setItemChecked(searchAdapter.getPlusIndex(position), false);
			isSelected = false;
		} else {
			Timber.d("!@## Adding contact to selected users hash :" + contact);
			Timber.d("!@## Hash before adding :" + mSelectedUsers);
			mSelectedUsers.put(contact.getLayerId(), contact);
			Timber.d("!@## Hash after adding :" + mSelectedUsers);
			l.setItemChecked(searchAdapter.getPlusIndex(position), true);

			isSelected = true;
		}
		ContactChipsTextView.ContactModel model = new ContactChipsTextView.ContactModel(contact.getLayerId(), contact.getDisplayableName());
		Editable text = mSearchBox.getText();
		int end = mSearchBox.getSelectionEnd();
		int start = mSearchBox.getTokenizer().findTokenStart(text, end);
		String original = TextUtils.substring(text, start, end);

		if(text!=null){
			// Create a span that will preserve the text we're replacing
			QwertyKeyListener.markAsReplaced(text, start, end, original);
			text.replace(start, end, "");
		}
		mSearchBox.clearComposingText();
		if(isSelected){
			mSearchBox.addObject(model);
		}else{
			mSearchBox.removeObject(model);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the suggestion popup so it does not stay open once the fragment stops.
		mSearchBox.dismissDropDown();
	}

	@Override public void onTokenAdded(Object token) {
		// A null query takes the empty-query path in ContactFilter and restores the full contact
		// list.
		searchAdapter.getFilter().filter(null);
	}

	@Override public void onTokenRemoved(Object token) {
		// The chip's uuid is the layer id it was built with, so removing a chip also deselects the
		// contact; refiltering then refreshes the check marks.
		ContactChipsTextView.ContactModel model = (ContactChipsTextView.ContactModel) token;
		if(model != null) {
			mSelectedUsers.remove(model.getUuid());
			searchAdapter.getFilter().filter(null);
		}
	}

	/**
	 * Holds the flat item list that SearchAdapter shows under section headers.
	 */
	public class ContentAdapter<T> extends FilterableListAdapter<T> {
		ContactFilter mFilter;


		public ContentAdapter(Context context, Class<? extends ListItemViewHolder> itemViewHolderClass,
			List<T> listItems) {
			super(context, itemViewHolderClass, listItems);
		}

	}

	/**
	 * Wraps mAdapter and adds section headers; sections are kept during search, and one
	 * ContactFilter is created lazily and reused.
	 */
	public class SearchAdapter<T> extends SimpleSectionAdapter<T> implements Filterable {
		ContactFilter mFilter;

		public SearchAdapter(Context context, BaseAdapter listAdapter, int sectionHeaderLayoutId,
			int sectionTitleTextViewId) {
			super(context, listAdapter, sectionHeaderLayoutId, sectionTitleTextViewId, false, false,
				true);
			this.setClearSectionsOnSearch(false);
		}

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ContactFilter();
			}
			return mFilter;
		}
	}

	@LayoutId(R.layout.select_user_list_item)
	public static class ContactItemHolder extends ListItemViewHolder<AlrerelContact> {
		@ViewId(R.id.full_name) TitleTextView mContactName;
		@ViewId(R.id.avatar) AvatarIcon mAvatar;
		@ViewId(R.id.contact_source) SecondaryTextView mContactSource;
		@ViewId(R.id.alrerel_user) ImageView mAlrerelUser;
		@ViewId(R.id.checkbox) CheckBox            mCheckBox;
		WeakHashMap<String, Drawable> mPresenceDrawableMap;

		public ContactItemHolder(View view) {
			super(view);
			mPresenceDrawableMap = new WeakHashMap<>();
			mPresenceDrawableMap.put("1", getDrawable(R.drawable.action_online));
			mPresenceDrawableMap.put("2", getDrawable(R.drawable.action_offline));
		}

		private Drawable getDrawable(int resource) {
			return getContext().getResources().getDrawable(resource);
		}

		private int getColor(int id) {
			return getContext().getResources().getColor(id);
		}

		@Override
		public void onSetValues(AlrerelContact contact, PositionInfo pi, ListView lv) {

			mContactName.setText(contact.getDisplayableName());
			mContactSource.setText(contact.getFirstEmailOrPhone());
			if (contact.isAlrerelUser()) {
				mAlrerelUser.setImageResource(R.drawable.avaamoregistered);
			} else {
				mAlrerelUser.setImageResource(R.drawable.mail_icon);
			}
			if (lv.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) { //hide checkboxes when single selection is allowed.
				mCheckBox.setVisibility(View.GONE);
			}

			mAvatar.setContact(contact);
			// pi gives the item index, and getPlusIndex turns it into the list position, header
			// rows included, that setItemChecked needs.
			int newPos=searchAdapter.getPlusIndex(pi.getPosition());
			lv.setItemChecked(newPos, mSelectedUsers.containsKey(contact.getLayerId()));
			
		}
	}

	/**
	 * performFiltering runs on the Filter worker thread. It posts the company-search work to the
	 * UI thread and returns the local matches. publishResults runs on the UI thread.
	 */
	public class ContactFilter extends Filter {

		@Override
		protected FilterResults performFiltering(final CharSequence query) {
			FilterResults results = new FilterResults();
			// Resets both result lists. For a non-empty query it sends a company search through
			// the host if that host implements CompanyContactSearcher. For an empty query it turns
			// company search off and publishes an empty server list.
			AlrerelApp.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					serverSearchResults.clear();
					localSearchResults.clear();
					companySearchOn = true;
					if (!TextUtils.isEmpty(query)) {
						Activity activity = getActivity();
						if (activity instanceof CompanyContactSearcher) {
							CompanyContactSearcher companyContactSearcher =
								(CompanyContactSearcher) activity;
							// Stored in a field so responses can be matched against the newest
							// query.
							contactSearchRequest =
								new ContactSearchRequest(query.toString(), 0, 5);
							contactSearchRequest.responseHandler = contactSearchResponseHandler;
							companyContactSearcher.searchCompanyContact(contactSearchRequest);
						}
					}
					else{
						companySearchOn = false;
						updateSearchResults(serverSearchResults, null);
					}
				}
			});
			// An empty query returns every contact; clearing isSearching makes late company
			// responses be ignored.
			if (TextUtils.isEmpty(query)) {
				results.values = mContacts;
				results.count = mContacts.size();
				isSearching = false;
			} else {
				isSearching = true;
				mLastSearchQuery = query.toString();
				// filtered is also results.values, so sorting it in place reorders what
				// publishResults receives.
				List<AlrerelContact> filtered = ContactsController.instance().filterContacts(query.toString(), mContacts);
				results.count = filtered.size();
				results.values = filtered;
				ContactsLoader.sortOthersAfterAddressBook(filtered);
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence query, FilterResults results) {

			// Passing null for the server list keeps the current company rows, or the pending
			// placeholder.
			updateSearchResults(null, (List<AlrerelContact>) results.values);

		}

	}

	/**
	 * Service callbacks may arrive off the UI thread, so each hands its work to the UI thread.
	 */
	AlrerelMessengerService.SearchListener contactSearchResponseHandler = new AlrerelMessengerService.SearchListener() {
		@Override
		public void onSearchFailed(int requestCode) {
			// A failure while still searching leaves one null marker row and sets searchFailed on
			// the adapter.
			if (isSearching) {
				AlrerelApp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						companySearchOn = false;
						updateSearchResults(serverSearchFailedResponse, null, true);
					}
				});
			}
		}

		@Override
		public void onSearchComplete(final ContactSearchResponse contactSearchResponse) {
			// Checked here and again on the UI thread, because a newer query may replace
			// contactSearchRequest between the two checks.
			if (isSearching && contactSearchRequest != null && contactSearchRequest.query
				.equals((contactSearchResponse.query)))
				AlrerelApp.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (contactSearchRequest == null || !isSearching
							|| !contactSearchRequest.query.equals(contactSearchResponse.query)) {
							return;
						}
						List<AlrerelContact> alrerelContacts = new ArrayList<>(contactSearchResponse.contacts.size());
						int count=0;
						// The loop stops once 40 response contacts are counted, excluded ones
						// included. For example, with 45 results and 2 excluded among the first
						// 40, 38 are added.
						for (Contact contact : contactSearchResponse.contacts) {
							count++;
							AlrerelContact alrerelContact = new AlrerelContact();
							alrerelContact.setLayerId(contact.layerId);
							alrerelContact.setAlrerelId(contact.alrerelId);
							alrerelContact.setEmail(contact.email);
							alrerelContact.setFirstName(contact.firstName);
							alrerelContact.setLastName(contact.lastName);
							alrerelContact.setPhone(contact.phone);
							alrerelContact
								.setDisplayName(contact.firstName + " " + contact.lastName);
							alrerelContact.setAvatar(true);
							if(mExcludedContacts == null || !mExcludedContacts.contains(alrerelContact.getLayerId())){
							      alrerelContacts.add(alrerelContact);
							}
							
							if(count==40)
								break;
						
						}
						// Cleared before the update, so no placeholder row is added.
						companySearchOn = false;
						updateSearchResults(alrerelContacts, null);
					}
				});
		}
	};

	private void updateSearchResults(List<AlrerelContact> serverSearchResults,
		List<AlrerelContact> localSearchResults) {
		updateSearchResults(serverSearchResults, localSearchResults, false);
	}

	/**
	 * A null server list keeps the current company rows, or adds a null placeholder while a
	 * company search is pending and a company name exists. Local results are appended, since the
	 * filter clears them at the start of each pass.
	 */
	private void updateSearchResults(List<AlrerelContact> serverSearchResults,
		List<AlrerelContact> localSearchResults, boolean searchFailed) {
		if (serverSearchResults != null) {
			this.serverSearchResults.clear();
			this.serverSearchResults.addAll(serverSearchResults);
			if (searchFailed) {
				this.serverSearchResults.add(null);
				searchAdapter.searchFailed = true;
			} else {
				searchAdapter.searchFailed = false;
			}
		} else {
			searchAdapter.searchFailed = false;
			if (companyname != null && companySearchOn) {
				this.serverSearchResults.clear();
				this.serverSearchResults.add(null);
			}
		}
		if (localSearchResults != null) {
			this.localSearchResults.addAll(localSearchResults);
		}
		// Company rows come first, then local rows; the section indices below depend on this
		// order.
		cumulativeSearchResults.clear();
		cumulativeSearchResults.addAll(this.serverSearchResults);
		int botContactCount = 0;
		int othersCount = 0;
		if (this.localSearchResults != null) {
			cumulativeSearchResults.addAll(this.localSearchResults);
			// Counts bots and contacts with raw id 0, the "Others" group. The index arithmetic
			// treats local results as address book first, then others, then bots.
			for (AlrerelContact contact : this.localSearchResults) {
				if (contact.isBotContact()) {
					botContactCount++;
				} else if (contact.getRawContactId() == 0) {
					othersCount++;
				}
			}
		}
        mAdapter.setItems(cumulativeSearchResults);
		searchAdapter.setSectionFlags(false, isSearching);
		searchAdapter.getmSections().clear();
		int companySectionIndex=0;
        int myContactsSectionIndex=0;
        // Section values are list positions that include header rows. For example, with 3 company
        // rows the company header is at 0, the rows at 1 to 3, and the next header at 4.
        if(this.serverSearchResults.size()==0){
        	myContactsSectionIndex=0;
        }
        else{
        	myContactsSectionIndex=companySectionIndex+this.serverSearchResults.size()+1;
        }
			// With 5 local results, 1 of them a bot and 1 an other, this gives 4+5-1+1=9. The
			// others branch then puts Others at 8 and moves Bots to 10.
			int botSectionIndex = myContactsSectionIndex + this.localSearchResults.size()
				- botContactCount + 1;
			if (this.serverSearchResults.size() != 0)
				searchAdapter.getmSections()
					.put(AlrerelApp.getContext().getString(R.string.company_contacts_label),
						companySectionIndex);
			// When every local result is an other or a bot, only one "Others" header is used for
			// the non-bot part.
			if (this.localSearchResults.size() > 0) //if not empty
				if (this.localSearchResults.size() != botContactCount) //all are not bot contacts
					if (botContactCount + othersCount == this.localSearchResults.size()) //a mix of bot and others
						searchAdapter.getmSections().put("Others", myContactsSectionIndex);
					else{ //a mix of regular, bot and others
						searchAdapter.getmSections().put("Address Book", myContactsSectionIndex);
						if (othersCount > 0) { //count of others is non zero
							searchAdapter.getmSections().put("Others",
								myContactsSectionIndex + 1 + this.localSearchResults.size() - othersCount
									- botContactCount);
							botSectionIndex++;
						}
					}

			// When every local result is a bot, no header comes before them, so the index drops
			// back; for 2 bots and no company rows, Bots ends at 0.
			if (botContactCount != 0) {
				if (this.localSearchResults.size() == botContactCount) //all are Bot contacts
					botSectionIndex--;
				searchAdapter.getmSections().put("Bots", botSectionIndex);
			}

			// The message names the last non-empty query.
			if (cumulativeSearchResults == null || cumulativeSearchResults.size() == 0) {
				String text = AlrerelApp.getContext()
					.getString(R.string.no_contacts_found_with, mLastSearchQuery);
				setEmptyTextForSearchResult(text);
			}
			// Notified only after the items and the section map are both rebuilt.
			searchAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns a new list in pick order, so callers can add to it without changing the map.
	 */
	public ArrayList<AlrerelContact> getSelectedUsers() {
		ArrayList<AlrerelContact> selectedUsers=new ArrayList<AlrerelContact>(mSelectedUsers.values());
		return selectedUsers;
	}

	/**
	 * The continue action needs a network; without one it shows a toast and does nothing else.
	 * Either way the super result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			mMemberActivity.finish();
			break;

		case R.id.continue_button:
			if (!Utils.isNetworkAvailable(getActivity())) {
				Ui.toast(getActivity(), R.string.no_network_message);
				break;
			}
			 addMemberToConversation(item);
			break;
		
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mMemberActivity.getMenuInflater().inflate(R.menu.continue_button,menu);
	}

	/**
	 * For "group" it posts the picks and disables the button against a second post. Otherwise it
	 * enforces the member limit and adds existing members, looked up by layer id. It then opens
	 * the existing conversation with exactly those members, or a new one with a generated id.
	 */
	private void addMemberToConversation(MenuItem item) {
		ArrayList<AlrerelContact> selectedUsers = getSelectedUsers();
		if(mConvType.equals("group")){
			 if(!selectedUsers.isEmpty()){
				 EventBus.getDefault().post(new SelectedUsersEvent(selectedUsers));
				 item.setEnabled(false);
			 }else{
				 Toast.makeText(mMemberActivity, mMemberActivity.getString(R.string.no_members_added), Toast.LENGTH_SHORT).show();;
			 }
		}else{
			 if(!selectedUsers.isEmpty()){
				 // Counts existing plus new members; for example, 95 existing and 5 picked gives
				 // 100, which is over 99 and shows the limit toast.
				 if(mExcludedContacts.size() + selectedUsers.size() > 99)
					 Ui.toast(getActivity(), Phrase.from(getActivity(), R.string.group_member_limit).put("count", 100).format());
				 else{
					 ContactsManager cm = ContactsManager.getInstance();
					 for(String uuid : mExcludedContacts){
						 AlrerelContact ac = cm.getContactByLayerId(uuid);
						 selectedUsers.add(ac);
					 }
					 Conversation conversation = ConversationManager.getInstance().getConversationByMembers(selectedUsers);
				   if (conversation == null) {
				    	 Timber.d("conversation doesnot exist with selected users. Thus, opening new conversation.");
				    	 ChatActivity.open(mMemberActivity, 105, Utils.generateGUID(), getContactFirstName(selectedUsers), null,
				    			 selectedUsers, false);
				    } else {
                       Timber.d("conversation exists with selected users. Thus, opening existing conversation.");
				    	ChatActivity.open(mMemberActivity, 102, conversation.getUuid(),
				    			conversation.getConvName(),
				    			String.valueOf(conversation.getId()), selectedUsers,
				    			conversation.isConvNameGenerated());
				    }
                    mMemberActivity.finish();
				 }
			 }else{
				 Toast.makeText(mMemberActivity, mMemberActivity.getString(R.string.no_members_added), Toast.LENGTH_SHORT).show();;
			 }
		}
	}

	/**
	 * Joins first names with ", " and appends the user's own display name. For example, Ann and
	 * Bob give "Ann, Bob, Me"; an empty list gives just the own name.
	 */
	public String getContactFirstName(ArrayList<AlrerelContact> selectedUsers) {
		Timber.d("!### Selected users : "+selectedUsers);
		StringBuffer sb = new StringBuffer();
		String prefix = "";
		for (AlrerelContact ac : selectedUsers) {
			Timber.d("!### Contact to be added : "+ac);
			if(ac!=null) {
				sb.append(prefix);
				sb.append(ac.getFirstName());
			}
			prefix = ", ";
		}
        sb.append(prefix).append(ContactsManager.getInstance().getSelf(false).getDisplayableName());
		return sb.toString();
	}
	/**
	 * Any exception from setting the empty text is caught and ignored.
	 */
	private void setEmptyTextForSearchResult(CharSequence text){
		try {
			setEmptyText(text);
			TextView emptyView = (TextView) ButterKnife.findById(getView(), android.R.id.empty);
		} catch (Exception e) {
		}
	}

}
