/*
 * Base tab fragment that asks for action bar items on every resume and whenever its page becomes
 * visible, leaving the items themselves to subclasses.
 */
package com.alrerel.android.ui;

import android.content.Context;

import timber.log.Timber;

public abstract class AbstractTabFragment extends AbstractBaseFragment {
    static {
        Timber.tag("TabFragment");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            provideActionBarItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        provideActionBarItems();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public abstract void provideActionBarItems();
}
