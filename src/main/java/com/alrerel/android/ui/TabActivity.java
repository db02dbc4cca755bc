package com.alrerel.android.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.custom.view.AlrerelPager;
import com.alrerel.android.custom.view.AlrerelTabStrip;
import com.alrerel.android.request.model.ContactSearchRequest;
import com.alrerel.android.request.model.EmailVerifyRequest;
import com.alrerel.android.response.model.SignUpResponse;
import com.alrerel.android.ui.adapters.TabsPagerAdapter;
import com.alrerel.android.ui.interfaces.CompanyContactSearcher;
import com.alrerel.android.utils.GenericRetrofitErrorHandler;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.utils.TabCountPrefHelper;
import com.alrerel.android.utils.Ui;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main screen: Messages, Calendar (Groups when the company hides the calendar), Contacts,
 * Secret and More tabs. The extra tab_position picks the first tab shown.
 */
public class TabActivity extends AbstractServiceBaseActivity implements CompanyContactSearcher,
        WorkEmailDialogFragment.WorkEmailAdded {

    private static final int SECRET_TAB = 3;
    private static final int MORE_TAB = 4;

    /**
     * Posted with a tab's total unread count; isSecret picks the Secret tab, else Messages.
     */
    public static class TabCountUpdated {
        public int convListUnreadCount;
        public boolean isSecret;
    }

    public AlrerelTabStrip mTabs;
    private AlrerelPager mPager;
    private List<TabsPagerAdapter.TabInfo> mTabsList = new ArrayList<>();
    private ServiceBinder mServiceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        mPager = (AlrerelPager) findViewById(R.id.pager);
        mTabs = (AlrerelTabStrip) findViewById(R.id.tabs);

        addTab(ConversationListFragment.class, R.drawable.ui_icon_top_bar_messages);
        if (PrefHelper.shouldHideCalendarFeature()) {
            addTab(AlrerelGroupsFragment.class, R.drawable.ui_icon_top_bar_groups);
        } else {
            addTab(EventCalendarFragment.class, R.drawable.ui_icon_top_bar_calendar);
        }
        addTab(AllContactsFragment.class, R.drawable.ui_icon_top_bar_contacts);
        addTab(SecretMessageFragment.class, R.drawable.ui_icon_top_bar_secret);
        addTab(MoreFragment.class, R.drawable.ui_icon_top_bar_more);

        mPager.setAdapter(new TabsPagerAdapter(this, mTabsList));
        // Read once and removed, like ShareTabActivity does.
        mPager.setCurrentItem(getIntent().getIntExtra("tab_position", 0));
        getIntent().removeExtra("tab_position");
        // Every tab stays alive, so the Secret tab reports its unread count from the start.
        mPager.setOffscreenPageLimit(mTabsList.size() - 1);
        mTabs.setViewPager(mPager);
        ThemeSwitcher.newInstance(this).attachToPager(mTabs, new ThemeSwitcher.ThemeProvider() {
            @Override
            public int getActionBarColor(int position) {
                return ContextCompat.getColor(TabActivity.this, position == SECRET_TAB ? R.color.secret_theme_color : R.color.alrerel_theme_color);
            }

            @Override
            public int getActionBarTitleColor(int position) {
                return ContextCompat.getColor(TabActivity.this, R.color.white);
            }

            @Override
            public int getActionBarIcon(int position) {
                return R.drawable.app_icon;
            }
        });
        // MoreFragment clears this badge once Bots and Files have both been opened.
        if (!PrefHelper.getFlag(MoreFragment.PREF_MORE_OPENED, false)) {
            mTabs.setBadge(MORE_TAB, "N");
        }
        EventBus.getDefault().register(this);
        Ui.listenBroadcast(this, mUnreadReceiver, new IntentFilter(IntentFactory.Intents.ACTION_UNREAD_COUNT_CHANGED));
        mUnreadReceiver.onReceive(this, null);
    }

    /** The Messages tab's badge: unread chats and broadcast cards, as TabCountPrefHelper keeps them. */
    private final BroadcastReceiver mUnreadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTabs.setBadgeCount(0, TabCountPrefHelper.getTotalUnreadCount());
        }
    };

    /** A screen that shows a tab of the running main screen (single top) names it in tab_position. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPager.setCurrentItem(intent.getIntExtra("tab_position", mPager.getCurrentItem()));
    }

    private void addTab(Class<? extends Fragment> klass, int icon) {
        // Ids 11111.. by position; ShareTabActivity's Messages and Contacts tabs use 11111 and 11113.
        mTabsList.add(new TabsPagerAdapter.TabInfo(klass, null, icon, icon, 11111 + mTabsList.size()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The overflow item whose icon SecretMessageFragment switches to the secret one.
        menu.add(Menu.NONE, R.id.menu_overflow, Menu.NONE, R.string.more_options)
                .setIcon(R.drawable.ui_icon_action_overflow)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Ui.unlistenBroadcast(this, mUnreadReceiver);
    }

    @Override
    public ServiceBinder initServiceBinder() {
        mServiceBinder = new ServiceBinder(this, "**");
        return mServiceBinder;
    }

    @Override
    public void searchCompanyContact(ContactSearchRequest contactSearchRequest) {
        mServiceBinder.sendMessage(mServiceBinder.obtainMessage(102, contactSearchRequest));
    }

    public void onEventMainThread(TabCountUpdated event) {
        mTabs.setBadgeCount(event.isSecret ? SECRET_TAB : 0, event.convListUnreadCount);
    }

    /** The Contacts tab's e-mail panel (its layout's onClick): the work e-mail verified in a dialog. */
    public void openVerifyEmail(View v) {
        WorkEmailDialogFragment.show(this, this);
    }

    /** Mails the PIN to the address; the dialog then asks for it. */
    @Override
    public void onAdd(String email, final WorkEmailDialogFragment dialog) {
        dialog.toggleProgress();
        AlrerelApp.getApi().verifyPhone(new EmailVerifyRequest(email, Utils.getUtcTimeOffset(), Utils.getDeviceLocale()),
                new Callback<SignUpResponse>() {
                    @Override
                    public void success(SignUpResponse signUpResponse, Response response) {
                        dialog.toggleProgress();
                        dialog.showNext();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        dialog.toggleProgress();
                        new GenericRetrofitErrorHandler(TabActivity.this).handle(error);
                    }
                });
    }

    public AlrerelTabStrip getTabs() {
        return mTabs;
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    public boolean isCurrentFragment(Class<?> klass) {
        return mTabsList.get(mPager.getCurrentItem()).klass == klass;
    }
}
