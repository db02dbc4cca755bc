/*
 * Shows the user's coworkers as swipeable contact cards and tracks which cards have had a hello
 * sent. onCreate registers on the EventBus and, when a company id is stored, asks
 * ContactsController to sync company users. Results arrive as events handled on the main thread. A
 * success event with entries builds a new pager adapter, stores the contacts and starts
 * CompanyContactService with the paging figures. Zero entries, or either error event, closes the
 * screen. Hello events add a key to a set that each selected card reads to show its hello state.
 */
package com.alrerel.android.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.common.ActivityState;
import com.alrerel.android.components.CompanyContactService;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ContactsController;
import com.alrerel.android.events.CompanyContactSyncErrorEvent;
import com.alrerel.android.events.CompanyContactSyncSuccessEvent;
import com.alrerel.android.events.CompanyContactsErrorEvent;
import com.alrerel.android.events.RequestEndEvent;
import com.alrerel.android.events.RequestStartEvent;
import com.alrerel.android.network.response.AllContactsResponse;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ProgressManager;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Sets;
import com.squareup.phrase.Phrase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CompanyContactsCardActivity extends AbstractBaseActivity {

    @BindView(R.id.pager)
    ViewPager mPager;
    @BindView(R.id.company_name)
    TextView mCompanyName;
    @BindView(R.id.co_workers)
    TextView mCoWorkers;

    /**
     * Read from PrefHelper in onCreate. It is parsed as a long for the sync and passed as a string
     * to the service.
     */
    String mCompanyId;

    private CompanyContactsPagerAdapter mAdapter = null;
    /**
     * Replaced by the response's list on each success event. That list also backs the adapter
     * built with it.
     */
    private ArrayList<AlrerelContact> mAlrerelContacts = new ArrayList<>();
    /**
     * Layer ids of contacts greeted from a card, checked against each selected card's unique key.
     */
    private HashSet<String> mHelloSentUsers = Sets.newHashSet();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_card);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }

        // Registered before the sync starts, so that sync's events can reach this activity.
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        mCompanyName.setText(PrefHelper.getCompanyName());
        mCompanyId = PrefHelper.getCompanyId();
        // A null or empty company id skips the sync, so no success event comes from here and only
        // the company name is filled in.
        if (!TextUtils.isEmpty(mCompanyId)) {
            // Long.parseLong throws NumberFormatException if the stored id is not numeric.
            ContactsController.instance().syncCompanyUsers(Long.parseLong(mCompanyId), 20L, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(ContactCardFragment.HelloEvent event) {
        // Duplicate hellos for the same contact are absorbed by the set.
        mHelloSentUsers.add(event.getContact().getLayerId());
    }

    // Event Subscribers

    public void onEventMainThread(RequestStartEvent event) {
        ProgressManager.showProgress(this, R.string.please_wait);
    }

    public void onEventMainThread(RequestEndEvent event) {
        ProgressManager.hideProgress();
    }

    public void onEventMainThread(CompanyContactSyncSuccessEvent event) {
        AllContactsResponse allContact = event.getResult();
        int totalEntries = allContact.getTotalEntries();
        // A company with no coworkers closes the screen without building any cards.
        if (totalEntries == 0) {
            finish();
        } else {
            CharSequence text = Phrase.from(this, R.string.numbers_of_co_workers).put("total_entries", totalEntries).format();
            mCoWorkers.setText(text);
            mAlrerelContacts = event.getResult().getContacts();
            // Each success event gets a fresh adapter whose fragment cache starts empty and is
            // sized to this response's contacts.
            mAdapter = new CompanyContactsPagerAdapter(getFragmentManager(), mAlrerelContacts);
            mPager.setAdapter(mAdapter);
            // Margins, fading edge, offscreen limit and the page listener are set only when the
            // response reports page 1.
            if (allContact.getCurrentPage() == 1) {
                configurePager();
            }

            PrefHelper.setResentCompanyCardUpdated(true);
            if (mAlrerelContacts != null && mAlrerelContacts.size() > 0)
            ContactsManager.getInstance().createOrUpdateCompanyContactsAsync(mAlrerelContacts);
            // Passes total_entries, per_page, current_page and the company id to
            // CompanyContactService.
            fetchCompanyContacts(allContact);
        }
    }

    private void fetchCompanyContacts(AllContactsResponse allContact) {
        if (allContact != null) {
            Intent intent = new Intent(this, CompanyContactService.class);
            intent.putExtra("total_entries", allContact.getTotalEntries());
            intent.putExtra("per_page", allContact.getPerPage());
            intent.putExtra("current_page", allContact.getCurrentPage());
            intent.putExtra("company_id", mCompanyId);
            startService(intent);
        }
    }

    private void configurePager() {
        // Converts the configured integer from dp to pixels. For example, 40 on a 2.0-density
        // screen gives 80 px. Setting it as a negative page margin brings neighbouring cards
        // closer together.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                getResources().getInteger(R.integer.contact_card_margin),
                getResources().getDisplayMetrics());

        mPager.setPageMargin(-margin);
        mPager.setHorizontalFadingEdgeEnabled(true);
        // Keeps two cards on each side of the current one alive.
        mPager.setOffscreenPageLimit(2);
        mPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // getItem returns the cached fragment or creates one, so the cast and key lookup
                // work for any in-range position. The hello state is reapplied from the shared set
                // on every selection.
                ContactCardFragment fragment = (ContactCardFragment) mAdapter.getItem(position);
                String key = fragment.getUniqueKey();
                fragment.saidHelloForContact(mHelloSentUsers.contains(key));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void onEventMainThread(CompanyContactSyncErrorEvent event) {
        // Both error events log the error to Crashlytics and close the screen.
        Crashlytics.logException(event.getError());
        finish();
    }

    public void onEventMainThread(CompanyContactsErrorEvent event) {
        Crashlytics.logException(event.getError());
        finish();
    }

    @OnClick(R.id.close)
    public void onClickClose(ImageView view) {
        // Saves this activity's state into the intent through ActivityState, launches TabActivity
        // with the clear flags, then finishes this screen.
        Intent intent = new Intent(this, TabActivity.class);
        ActivityState.saveCurrentState(intent, this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(intent);
        finish();
    }

    /**
     * Caches one card fragment per contact in an array as long as the constructor's list. getItem
     * fills the slots lazily.
     */
    public class CompanyContactsPagerAdapter extends FragmentStatePagerAdapter {
        ContactCardFragment[] mFragments;
        List<AlrerelContact> mContacts;

        public CompanyContactsPagerAdapter(FragmentManager fm, List<AlrerelContact> contacts) {
            super(fm);
            mContacts = contacts;
            mFragments = new ContactCardFragment[contacts.size()];
        }

        @Override
        public Fragment getItem(int position) {
            // position must be below the array length, or the access throws
            // ArrayIndexOutOfBoundsException.
            ContactCardFragment fragment = mFragments[position];
            if (fragment == null) {
                // Reads the outer mAlrerelContacts. That is the same list passed to the constructor
                // when it is built in the success handler.
                fragment = ContactCardFragment.newInstance(mAlrerelContacts.get(position));
                mFragments[position] = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The count comes from the list given to the constructor, which matches the array
            // length.
            return mContacts.size();
        }
    }
}
