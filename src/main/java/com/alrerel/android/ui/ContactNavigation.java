/*
 * Builds and drives the action bar's list-navigation spinner that switches the contact list
 * between all contacts and the user's company. The item list is rebuilt from stored preferences,
 * using the company name when known, and wrapped in a new adapter. The action bar is configured
 * after a short delay and then given that adapter. Picking an entry stores the choice and posts a
 * ContactNavigationChangedEvent. A static flag shared by all instances lets the code swallow the
 * selection callback that follows installing the adapter or selecting an item from code.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.alrerel.android.R;
import com.alrerel.android.model.SpinnerNavItem;
import com.alrerel.android.ui.adapters.NavigationAdapter;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.PrefHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import timber.log.Timber;

public class ContactNavigation implements ActionBar.OnNavigationListener, ActionItemProvider {

    private Activity mActivity;
    private ActionBar mActionBar;
    /**
     * populateNavList always fills this in the same order, all contacts at position 0 and the
     * company entry at position 1, which is why selection code uses index 1.
     */
    private ArrayList<SpinnerNavItem> mNavSpinner = Lists.newArrayList();
    private NavigationAdapter mNavAdapter;
    /**
     * When false, the next onNavigationItemSelected call only resets it to true and does nothing
     * else.
     */
    public static boolean shallFireCallback = true;
    /**
     * Ids stored in each SpinnerNavItem and switched on in onNavigationItemSelected; they are not
     * positions.
     */
    public static final int ALL_CONTACTS = 1;
    public static final int MY_COMPANY = 2;

    public ContactNavigation(Activity context) {
        mActivity = context;
        mActionBar = ((AppCompatActivity) mActivity).getSupportActionBar();
        populateNavList();
    }

    public void populateNavList() {
        mNavSpinner.clear();
        String companyName = PrefHelper.getCompanyName();
        Timber.i("Company name in contactNavigation is :" + companyName);
        // The selected flag follows the stored preference: with company view selected, all
        // contacts gets false and the company entry true, otherwise the reverse.
        if(PrefHelper.isCompanyViewSelected()){
            addItem(ALL_CONTACTS, R.string.all_contracts, false);
            addCompanyName(companyName, true);
        }else{
            addItem(ALL_CONTACTS, R.string.all_contracts, true);
            addCompanyName(companyName, false);
        }
        mNavAdapter = new NavigationAdapter(mActivity, mNavSpinner);
    }

    public void refreshActionBarList(){
        // Rebuilds only when the second entry still shows the generic my_company label and the
        // company email is verified. Otherwise, with no stored name and no verified email, the
        // list is rebuilt and reinstalled through afterConfigure.
        if(TextUtils.equals(mNavSpinner.get(1).getTitle(), mActivity.getString(R.string.my_company)) && PrefHelper.isCompanyEmailVerified()) {
            Timber.i("RefreshActionBarList : Inside the if condition");
            populateNavList();
            // Unlike afterConfigure, this path does not clear shallFireCallback before installing
            // the adapter.
            mActionBar.setListNavigationCallbacks(mNavAdapter, this);
            if (PrefHelper.isCompanyViewSelected()) {
                // The action bar throws IllegalStateException when it is not in list navigation
                // mode; the exception is printed and the selection is left as is.
                try {
                    mActionBar.setSelectedNavigationItem(1);
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        else if(PrefHelper.getCompanyName() == null && !PrefHelper.isCompanyEmailVerified()) {
            populateNavList();
            afterConfigure();
        }
    }
    private void addCompanyName(String compName, boolean selectedView) {
        // A null company name falls back to the my_company string resource.
        if(compName != null) {
            addItem(MY_COMPANY, compName, selectedView);
        }
        else {
            addItem(MY_COMPANY, R.string.my_company, selectedView);
        }
    }
    
    private void addItem(int id, int resource, boolean selected) {
        mNavSpinner.add(new SpinnerNavItem(id, mActivity.getString(resource), selected));
    }

    private void addItem(int id, String name, boolean sel) {
        mNavSpinner.add(new SpinnerNavItem(id, name, sel));
    }

    @Override
    public void provideActionBarItems() {
        configureActionBar();
    }

    public void afterConfigure() {
        // Cleared before installing the adapter so the resulting selection callback is swallowed,
        // and cleared again before selecting index 1 for the same reason.
        shallFireCallback = false;
        mActionBar.setListNavigationCallbacks(mNavAdapter, this);
        if(PrefHelper.isCompanyViewSelected()){
            shallFireCallback = false;
            try {
                mActionBar.setSelectedNavigationItem(1);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void configureActionBar() {
        // The Handler posts to the calling thread's looper; after 150 ms it switches the bar to
        // list mode and then runs afterConfigure.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mActionBar.setDisplayShowTitleEnabled(false);
                mActionBar.setDisplayHomeAsUpEnabled(false);
                mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                mActionBar.setTitle(R.string.tab_contact_text);
                afterConfigure();
            }
        }, 150);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        if (!shallFireCallback) {
            shallFireCallback = true;
        } else {
            // Branches on the item's id rather than its position, so reordering the list would not
            // change which preference is set.
            switch (mNavSpinner.get(position).getId()) {
                case ALL_CONTACTS:
                    highlightNavColor(position);
                    PrefHelper.setCompanyViewSelected(false);
                    fireEvent();
                    break;

                case MY_COMPANY:
                    highlightNavColor(position);
                    PrefHelper.setCompanyViewSelected(true);
                    fireEvent();
                    break;
            }
        }
        // Returns false in every branch.
        return false;
    }

    /**
     * Marks only the item at position as visible and clears the rest; for example, position 1 sets
     * all contacts false and the company true. The adapter is then notified so the spinner
     * redraws.
     */
    public void highlightNavColor(int position){
        int index = 0;
        for(SpinnerNavItem spinnerNavItem : mNavSpinner){
            if(index == position){
                spinnerNavItem.setVisibility(true);
            }
            else{
                spinnerNavItem.setVisibility(false);
            }
            index++;
        }
        mNavAdapter.notifyDataSetChanged();
    }

    private void fireEvent() {
        EventBus.getDefault().post(new ContactNavigationChangedEvent());
    }

    public static class ContactNavigationChangedEvent {
    }
}
