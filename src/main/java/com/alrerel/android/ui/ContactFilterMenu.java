/*
 * Shows a popup filter menu anchored to the activity's contact filter view and turns the user's
 * choice into a stored preference plus a bus event. show must run first to build the menu.
 * onMenuItemClick then records whether the company view is selected and posts a
 * ContactNavigationChangedEvent so subscribers can react.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.alrerel.android.R;
import com.alrerel.android.utils.PrefHelper;

import de.greenrobot.event.EventBus;

import timber.log.Timber;

public class ContactFilterMenu implements PopupMenu.OnMenuItemClickListener {
    private Activity mActivity;
    private PopupMenu mPopupMenu;

    public ContactFilterMenu(Activity context) {
        this.mActivity = context;
    }

    public void show() {
        View menuItemView = mActivity.findViewById(R.id.contact_filter);
        mPopupMenu = new PopupMenu(mActivity, menuItemView);
        mPopupMenu.inflate(R.menu.menu_contact_filter);
        mPopupMenu.setOnMenuItemClickListener(this);
        // The company item's title is replaced on every show with the name from
        // getDisplayCompanyName.
        mPopupMenu.getMenu().findItem(R.id.my_company).setTitle(AllContactsFragment.getDisplayCompanyName(mActivity));
        mPopupMenu.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = false;
        Timber.d("onMenuItemClick: " + item.getTitle());
        switch (item.getItemId()) {
            // All contacts is consumed without changing the preference or posting an event.
            case R.id.all_contacts:
                handled = true;
                break;

            case R.id.my_contacts:
                PrefHelper.setCompanyViewSelected(false);
                fireEvent();
                handled = true;
                break;
            case R.id.my_company:
                PrefHelper.setCompanyViewSelected(true);
                fireEvent();
                handled = true;
                break;

        }
        // Ids outside the three cases return false, leaving the click unhandled.
        return handled;
    }

    private void fireEvent() {
        EventBus.getDefault().post(new ContactNavigation.ContactNavigationChangedEvent());
    }
}
