package com.alrerel.android.ui;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.model.Chat;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.request.model.EmailInviteRequest;
import com.alrerel.android.response.model.Invitations;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.ui.loaders.ConversationLoader;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.EmptySecretView;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.alrerel.android.widget.UnreadCountImageView;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.j256.ormlite.dao.ForeignCollection;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class SecretMessageFragment extends SearchableFragment implements Relodable,
        LoaderManager.LoaderCallbacks<List<Conversation>>,AdapterView.OnItemLongClickListener {

    private int totalUnread;

    public static SecretMessageFragment newInstance(int pos) {
        SecretMessageFragment f = new SecretMessageFragment();
        Bundle b = new Bundle();
        b.putInt("position",pos);
        f.setArguments(b);
        return f;
    }

    @BindView(android.R.id.empty)
    EmptySecretView mEmptyView;

    @BindView(R.id.button_floating_action)
    FloatingActionButton mFabButton;

    SecretChatReceiver mSecretChatReceiver = new SecretChatReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSearch(4);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = getThemedContext();
        View rootView = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_secret_message, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    public Context getThemedContext() {
        return new ContextThemeWrapper(getActivity(), R.style.Alrerel_Secret);
    }

    @Override
    public void provideActionBarItems() {
        if (getActivity() != null) {
            if (getActivity() instanceof TabActivity) {
                TabActivity tabActivity = (TabActivity) getActivity();
                if (!tabActivity.isCurrentFragment(getClass())) {
                    return;
                }
            }
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                Spannable text = new SpannableString(getString(R.string.tab_secret_text));
                text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.alrerel_theme_color)), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(text);
            }
        }
    }

    @Override
    public int shouldReload() {
        return -1;
    }

    /** The Loader's id */
    private static final int LOADER_ID = 1000;

    private List<Conversation> mSecretConversations = Lists.newArrayList();
    EasyAdapter<Conversation> mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Conversation> emptyList = Lists.newArrayList();
        mAdapter = new EasyAdapter<Conversation>(getThemedContext(), SecretConversationItemHolder.class, emptyList) {
            @Override public void notifyDataSetChanged() {
                updateTotalBadgeCount(mSecretConversations);
                super.notifyDataSetChanged();
            }
        };
        getListView().setAdapter(mAdapter);
        try {
            setListShown(false);
            getListView().setOnItemLongClickListener(this);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        getLoaderManager().initLoader(LOADER_ID, null, this);
        setHasOptionsMenu(true);
        listener = this;
    }

    private void updateTotalBadgeCount(List<Conversation> contents) {
        totalUnread = 0;
        if (contents != null) {
            for (Conversation conversation : contents) {
                totalUnread += conversation.getUnreadCount();
            }
        }
        TabActivity.TabCountUpdated newTabCountUpdated = new TabActivity.TabCountUpdated();
        newTabCountUpdated.convListUnreadCount = totalUnread;
        newTabCountUpdated.isSecret = true;
        EventBus.getDefault().post(newTabCountUpdated);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.menu_overflow).setIcon(R.drawable.ui_icon_action_overflow_secret);
    }

    @Override
    public void onSearchOpened() {
    }

    @Override
    public void onSearchClosed() {
    }

    private void configureFabButton() {
        if(mEmptyView != null) {
            mEmptyView.hideInviteButton();
        }
        mFabButton = ButterKnife.findById(getView(), R.id.button_floating_action);
        mFabButton.show();
        mFabButton.setVisibility(View.VISIBLE);
        mFabButton.setOnClickListener(mFabClickListener);
    }

    @Override
    public Loader<List<Conversation>> onCreateLoader(int id, Bundle args) {
        return new ConversationLoader(getActivity(), true, false);
    }

    @Override
    public void onLoadFinished(Loader<List<Conversation>> listLoader, List<Conversation> conversations) {
        if (conversations == null) {
            conversations = Lists.newArrayList();
        }
        Timber.d("secret Conversation List: %d", conversations.size());
        mSecretConversations = conversations;
        mAdapter.setItems(conversations);
        try {
            setListShownNoAnimation(true);
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        if (conversations.isEmpty()) {
            long count = ContactsManager.getInstance().getAlrerelContactsCount();
            Timber.d("Count: " + count);
            if(count > 0) {
                configureFabButton();
                registerReceiver();
            } else {
                mEmptyView = ButterKnife.findById(getView(), android.R.id.empty);
                if(mEmptyView != null) {
                    if(mFabButton != null) {
                        mFabButton.setVisibility(View.GONE);
                    }
                    mEmptyView.showInviteButton();
                    registerReceiver();
                }
            }
        } else {
            mSecretConversations = conversations;
            configureFabButton();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Conversation>> listLoader) {
        Ui.cancelNotificationIfAny(getActivity(), 2111101274);
        List<Conversation> emptyList = Lists.newArrayList();
        mAdapter.setItems(emptyList);
    }

    /**
     * Opens the selected secret conversation.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (!PrefHelper.isContactsSynced()) {
            Ui.toast(getActivity(), R.string.contact_not_synced_msg);
            return;
        }
        Conversation conv = mAdapter.getItem(position);
        new Chat.Builder().isSecret(true).setMembers(conv).setConvTableId(conv.getId()).setChatId(conv.getUuid()).setTitle(conv.getConvName()).setDisplayMode(103).build().start(getActivity());
    }

    private static AvatarIconListener listener;
    private View.OnClickListener mFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!PrefHelper.isContactsSynced()) {
                Ui.toast(getActivity(), R.string.contact_not_synced_msg);
                return;
            }
            Chat chatObj = new Chat.Builder().setTitle(getString(R.string.new_secret_message)).setDisplayMode(100).build();
            SecretChatActivity.open(getActivity(), chatObj);
        }
    };

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mFabButton.show();
            } else {
                mFabButton.hide();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    public void onEventMainThread(EmptySecretView.InviteColleaguesEvent event) {
        InviteCoworkersDialogFragment.show(getActivity(), new InviteCoworkersDialogFragment.InviteListener() {
            @Override
            public void onInvite(List<String> emails) {
                sendCoworkerInvite(emails);
            }
        });
    }

    public void sendCoworkerInvite(List<String> emails) {
        List<EmailInviteRequest> requests = FluentIterable.from(emails).transform(new Function<String, EmailInviteRequest>() {
            @Nullable @Override
            public EmailInviteRequest apply(@Nullable String email) {
                return new EmailInviteRequest(email);
            }
        }).toList();

        if (mEmptyView != null) {
            mEmptyView.changeButtonText(R.string.sending_invites);
        }
        AlrerelApp.getApi().sendInviteToContact(requests, new Callback<Invitations>() {
            @Override
            public void success(Invitations invitations, Response response) {
                if (mEmptyView != null) {
                    mEmptyView.changeButtonText(R.string.invite_coworkers);
                }
                Ui.toast(getActivity(), R.string.invite_coworkers_success);
            }
            @Override
            public void failure(RetrofitError error) {
                if (mEmptyView != null) {
                    mEmptyView.changeButtonText(R.string.invite_coworkers);
                }
                Ui.toast(getActivity(), R.string.invite_coworker_failed);
            }
        });
    }


    public ViewPager getViewPager() {
        TabActivity activity = (TabActivity) getActivity();
        return activity.getViewPager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterReceiver();
        if (listener == this) {
            listener = null;
        }
    }

    @Override
    public void onClick(Conversation conversation) {
        showAvatarPreview(conversation);
    }

    @Override
    public void onClick(AlrerelContact contact) {

    }

    @Override
    public void onClick(BroadcastSender broadcastSender) {

    }

    @LayoutId(R.layout.secrect_conversation_list_item)
    public static class SecretConversationItemHolder extends ItemViewHolder<Conversation> {

        @ViewId(R.id.avatar)
        ConversationIconView mAvatar;

        @ViewId(R.id.title)
        TitleTextView mTitle;

        @ViewId(R.id.message)
        SecondaryTextView mMessage;

        @ViewId(R.id.time)
        TextView mTime;

        @ViewId(R.id.unread_count)
        UnreadCountImageView mUnreadCount;

        @ViewId(R.id.mute)
        ImageView mMute;

        @ViewId(R.id.pin)
        ImageView mPin;
        AlrerelContact me = ContactsManager.getInstance().getSelf(true);
        ProfileImageManager mManager = new ProfileImageManager();

        public SecretConversationItemHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(final Conversation conversation, PositionInfo positionInfo) {
            mTitle.setText(conversation.getConvName());
            mMute.setVisibility(conversation.isMuted() ? View.VISIBLE : View.GONE);
            mPin.setVisibility(conversation.isPinned() ? View.VISIBLE : View.GONE);
            setAvatarIfAvailable(conversation);
            if (conversation.getLastMsg() != null) {
                String secretMessageFormat = getContext().getResources().getString(R.string.unread_secret_sentence);
                mMessage.setText(MessageFormat.format(secretMessageFormat,conversation.getUnreadCount()));
                mTime.setText(getMessageTime(conversation.getLastMsgTime()));
                mUnreadCount.setBadgeCount(conversation.getUnreadCount());
            } else {
                mMessage.setText("");
                mTime.setText("");
                mUnreadCount.setBadgeCount(0);
            }
        }

        private String getDisplayableMessage(Conversation conversation) {
            String messageFormat;
            if (conversation.getType().equals("group")) {
                AlrerelContact lastMsgBy = conversation.getLastMsgBy();
                if (lastMsgBy == null) {
                    lastMsgBy = me;
                }
                String firstName = lastMsgBy.getFirstName();
                messageFormat = firstName + ": " + getMessageContent(conversation);
            } else {
                messageFormat = getMessageContent(conversation);
            }
            return messageFormat;
        }

        private String getMessageContent(Conversation conversation) {
            ChatMessage message = conversation.getLatestMessageOrdered();
            Timber.d("ConversationItemHolder :: getMessageContent :: message : " + message);
            String result;
            if (message == null) {
                result = "";
            }
            else {
                if (!MessageContentType.TEXT.value().equals(message.getContentType())
                        && !MessageContentType.MIXED.value().equals(message.getContentType())) {
                    result = "(" + message.getContentType().toLowerCase() + ")";
                }
                else {
                    result = message.getContent();
                }
            }
            return result;
        }

        private void setAvatarIfAvailable(Conversation conversation) {
            mAvatar.setConversation(conversation,listener);
        }

        private String getMemberNamesJoined(Conversation conversation) {
            ForeignCollection<Member> members = conversation.getMembers();
            List<String> names = com.alrerel.android.utils.Lists.newArrayList();

            for (Member member : members) {
                AlrerelContact contact = member.getContact();
                if (contact != null) {
                    names.add(contact.getDisplayName());
                }
            }

            if (names.isEmpty()) {
                names.add("[Error in Conversation name]");
            }
            return TextUtils.join(", ", names);
        }

        private CharSequence getMessageTime(ChatMessage message) {
            Date date = message.getCreated_at();
            return DateUtils.getRelativeTimeSpanString(getContext(), date.getTime(), false);
        }

        private CharSequence getMessageTime(Date date) {
            return DateUtils.getRelativeTimeSpanString(getContext(), date.getTime(), false);
        }

    }

    private void restartLoader() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
    }

    /**
     * Register receivers
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alrerel.action.COMPANY_CONTACTS_SYNCED");
        filter.addAction("com.alrerel.action.SELF_REMOVE_CONVERSATION");
        Ui.listenBroadcast(getActivity(), mSecretChatReceiver, filter);
    }

    /**
     * Unregisters the receiver for broadcast actions
     */
    private void unregisterReceiver() {
        if (mSecretChatReceiver != null) {
            Ui.unlistenBroadcast(getActivity(), mSecretChatReceiver);
        }
    }

    public class SecretChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) {
                restartLoader();
            }
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long l) {
        mPosition = position;
        registerForContextMenu(getListView());
        return false;
    }

    private int mPosition;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.secret_conversation_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (!getUserVisibleHint()) {
            return false;
        }
        switch (item.getItemId()) {

            case R.id.context_menu_delete_conv:
                deleteConversation(mPosition);
                break;
            default:
                break;
        }
        return true;
    }

    private void deleteConversation(final int position) {
        if (!mSecretConversations.isEmpty()) {
            Ui.confirmDelete(getActivity(), getResources().getString(R.string.clear_conversation_text),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                long convId = mSecretConversations.get(position).getId();
                                mSecretConversations.remove(position);
                                mAdapter.notifyDataSetChanged();

                                List<Long> msgIds = Utils.getMessageIds(convId);

                                ConversationManager.getInstance().deleteConversation(convId, msgIds);
                            }
                            dialog.dismiss();
                        }
                    }
            );
        }
    }
}
