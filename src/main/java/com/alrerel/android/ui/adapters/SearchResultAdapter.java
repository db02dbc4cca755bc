/*
 * Backs a search results list that shows one tab of results at a time under a shared header row
 * with three tab labels. setResults stores the full result set in allResults, builds a
 * case-insensitive pattern from the query and picks the opening tab. setCurrentTab then copies the
 * header row and the results of the matching types into results, which the BaseAdapter methods
 * serve to the list. getView inflates or reuses a layout per result type and fills it through a
 * holder, highlighting query matches. Clicking a header tab reruns setCurrentTab and refreshes the
 * list, and an empty-state label in the hosting Activity is shown when only the header remains.
 */
package com.alrerel.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.MessageContentType;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.model.ContactInvitation;
import com.alrerel.android.model.SearchResult;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.interfaces.AvatarIconListener;
import com.alrerel.android.utils.Lists;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.BroadcastSenderIcon;
import com.alrerel.android.widget.ConversationIconView;
import com.alrerel.android.widget.SecondaryTextView;
import com.alrerel.android.widget.TitleTextView;
import com.alrerel.android.widget.UnreadCountImageView;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.squareup.phrase.Phrase;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultAdapter extends BaseAdapter {

    /**
     * Empty-state label from the hosting Activity's layout, looked up by id the first time a tab
     * has no rows; it stays null if the context is not an Activity or the id is absent, and every
     * use checks for that.
     */
    private TextView mEmptyView;

    /**
     * Tab whose rows are currently in results; updateHeadersOnTabChanged reads it to colour the
     * tab labels.
     */
    private int mCurrentTab;
    /**
     * Tab ids are the same numbers as SearchResult types, so a tab can be compared directly with
     * getType() and used as an index into the count array; the conversations tab also covers type
     * 3.
     */
    private static final int TAB_CONTACTS = 1;
    private static final int TAB_CONVERSATIONS = 2;
    private static final int TAB_MESSAGES = 4;

    /**
     * Number of results per type in allResults, indexed by getType(); the five slots cover types 0
     * to 4, and any other type would throw ArrayIndexOutOfBoundsException when counted.
     */
    private int[] mMatchingResultCountArray = new int[5];

    private AvatarIconListener listener;

    private Context context;
    /**
     * allResults holds every result passed to setResults; results is the filtered list for the
     * current tab and is what the adapter methods serve.
     */
    private List<SearchResult> results, allResults;
    private String query;
    private int type;
    /**
     * Built in setResults and read by getHighlightedString, so setResults has to run before any
     * row is bound.
     */
    private Pattern pattern;
    private Matcher matcher;
    private AlrerelContact me;

    /**
     * Both lists start empty, so getCount() is 0 until setResults is called; the self contact is
     * fetched once here.
     */
    public SearchResultAdapter(Context context, int type, AvatarIconListener listener) {
        this.listener = listener;
        this.context = context;

        this.results = Lists.newArrayList();
        this.allResults = Lists.newArrayList();
        this.type = type;
        this.me = ContactsManager.getInstance().getSelf(false);
    }

    /**
     * With append false the new list replaces the old one; with true it goes after the existing
     * results. Either way the counts and the opening tab are recomputed over the whole combined
     * list.
     */
    public void setResults(List<SearchResult> results, String query, boolean append) {
        if (!append) {
            this.allResults.clear();
        }
        this.allResults.addAll(results);
        this.query = query;
        LogUtils.crashlyticsLog("Search Query", query);
        // Pattern.quote makes regex characters in the query match literally, and (?i) makes the
        // match case-insensitive. For the query a.b the pattern matches only the text a.b, in any
        // letter case.
        String p = "(?i)(" + Pattern.quote(query) + ")";
        pattern = Pattern.compile(p);

        // reset all in result count array
        for(int idx=0; idx<mMatchingResultCountArray.length; idx++) {
            mMatchingResultCountArray[idx] = 0;
        }
        // update search result count array
        for(SearchResult result: allResults) {
            mMatchingResultCountArray[result.getType()]++;
        }

        // Picks the opening tab by priority: conversations if there are conversation or broadcast
        // hits, then messages, then contacts, and otherwise conversations. For example 0
        // conversations, 0 broadcasts, 2 messages and 5 contacts opens the messages tab.
        if( mMatchingResultCountArray[TAB_CONVERSATIONS] > 0
                || mMatchingResultCountArray[3] > 0 ) {
            // Passing null skips the immediate label refresh; the header row gets its labels when
            // getView binds it.
            setCurrentTab(TAB_CONVERSATIONS, null);
        } else if( mMatchingResultCountArray[TAB_MESSAGES] > 0 ) {
            setCurrentTab(TAB_MESSAGES, null);
        } else if( mMatchingResultCountArray[TAB_CONTACTS] > 0 ) {
            setCurrentTab(TAB_CONTACTS, null);
        } else {
            setCurrentTab(TAB_CONVERSATIONS, null);
        }
    }

    /**
     * Rebuilds results from allResults for the given tab and recounts, so it must run after
     * allResults changes; it does not notify the list itself.
     */
    private void setCurrentTab(int showTab, HeaderViewHolder headerViewHolder) {
        mCurrentTab = showTab; // set current tab
        // the conversations tab also lists broadcast senders (type 3)
        int tabGroupConversation = (showTab == TAB_CONVERSATIONS) ? 3 : showTab;

        // update current result list
        results.clear();
        // reset all in result count array
        for(int idx=0; idx<mMatchingResultCountArray.length; idx++) {
            mMatchingResultCountArray[idx] = 0;
        }
        // update search result count array
        for(SearchResult result: allResults) {
            // Type 0 rows pass for every tab, so each tab keeps the header row at the top of
            // results. When showTab is not conversations, tabGroupConversation equals showTab and
            // that last test adds nothing.
            if(result.getType() == showTab
                    || result.getType() == 0
                    || result.getType() == tabGroupConversation) {
                results.add(result);
            }
            // Counts every result, not only the kept ones, so the header counts stay the same
            // whichever tab is open.
            mMatchingResultCountArray[result.getType()]++;
        }

        // only the header row is left
        if( results.size() == 1 ) {
            // The label can only be looked up through an Activity; with any other Context nothing
            // is shown.
            if(context instanceof Activity) {
                if (mEmptyView == null) {
                    this.mEmptyView = (TextView) ((Activity) context).findViewById(R.id.empty_text);
                    if (mEmptyView != null) {
                        this.mEmptyView.setText(context.getString(R.string.no_search_results));
                        this.mEmptyView.setTextColor(context.getResources().getColor(R.color.alrerel_theme_color));
                    }
                }
                if (mEmptyView != null) {
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (mEmptyView != null)
                mEmptyView.setVisibility(View.GONE);
        }

        // Only a header click passes a holder, so only then are the tab labels relabelled and
        // recoloured right away.
        if( headerViewHolder != null ) {
            updateHeadersOnTabChanged(headerViewHolder);
        }
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public Object getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getItemViewType(int position) {
        // Returns the raw result type, so the list only hands back a recycled row that was built
        // with the same layout.
        return ((SearchResult) getItem(position)).getType();
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every getItemViewType value to be below this count; types 0 through 4
        // all fit.
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResult result = (SearchResult) getItem(position);

        ContactViewHolder contactViewHolder = null;
        ConversationViewHolder conversationViewHolder = null;
        MessageViewHolder messageViewHolder = null;
        HeaderViewHolder headerViewHolder = null;
        BroadcastViewHolder broadcastVH = null;
        int type = getItemViewType(position);

        // A fresh row inflates the layout for its type and stores its holder as the tag. A
        // recycled row already carries a holder of the same type, because the list reuses views
        // only within one view type.
        if (convertView == null) {
            if (type == 0) {
                convertView = View.inflate(context, R.layout.chat_search_result_header, null);
                headerViewHolder = new HeaderViewHolder(convertView);
                convertView.setTag(headerViewHolder);
            } else if (type == 1) {
                convertView = View.inflate(context, R.layout.search_contact_adapter_item, null);
                contactViewHolder = new ContactViewHolder(convertView);
                convertView.setTag(contactViewHolder);
            } else if (type == 2) {
                convertView = View.inflate(context, R.layout.search_conversation_adapter_item, null);
                conversationViewHolder = new ConversationViewHolder(convertView);
                convertView.setTag(conversationViewHolder);
            }
            else if (type == 3) {
                convertView = View.inflate(context, R.layout.search_broadcast_list_item, null);
                broadcastVH = new BroadcastViewHolder(convertView);
                convertView.setTag(broadcastVH);
            }
            else if (type == 4) {
                convertView = View.inflate(context, R.layout.search_message_list_item, null);
                messageViewHolder = new MessageViewHolder(convertView);
                convertView.setTag(messageViewHolder);
            }
        } else {
            if (type == 1)
                contactViewHolder = (ContactViewHolder) convertView.getTag();
            else if (type == 2)
                conversationViewHolder = (ConversationViewHolder) convertView.getTag();
            else if (type == 0)
                headerViewHolder = (HeaderViewHolder) convertView.getTag();
            else if (type == 3)
                broadcastVH = (BroadcastViewHolder) convertView.getTag();
            else if (type == 4) {
                messageViewHolder = (MessageViewHolder) convertView.getTag();
            }
        }

        // Each holder is filled from the SearchResult getter for that type.
        if (type == 1)
            setContactDetails(contactViewHolder, result.getContact());
        else if (type == 2)
            setConversationDetails(conversationViewHolder, result.getConversation());
        else if (type == 0)
            setSectionHeader(headerViewHolder);
        else if (type == 3)
            setBroadcastDetails(broadcastVH, result.getBroadcast());
        else if (type == 4)
            setMessageDetails(messageViewHolder, result.getMessage());

        return convertView;
    }

    /**
     * Shared by all three tab labels. Each label's tag is the HeaderViewHolder set in
     * setSectionHeader, which setCurrentTab needs for relabelling. notifyDataSetChanged runs after
     * the switch so the list redraws from the new results.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvHeaderConversations:
                    setCurrentTab(TAB_CONVERSATIONS, (HeaderViewHolder) v.getTag());
                    break;
                case R.id.tvHeaderContacts:
                    setCurrentTab(TAB_CONTACTS, (HeaderViewHolder) v.getTag());
                    break;
                case R.id.tvHeaderMessages:
                    setCurrentTab(TAB_MESSAGES, (HeaderViewHolder) v.getTag());
                    break;
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Runs each time the header row is bound, so recycled header views get their tags and listener
     * again before the labels and colours are refreshed.
     */
    private void setSectionHeader(HeaderViewHolder holder) {
        holder.tvHeaderMessages.setTag(holder);
        holder.tvHeaderContacts.setTag(holder);
        holder.tvHeaderConversations.setTag(holder);
        holder.tvHeaderMessages.setOnClickListener(headerClickListener);
        holder.tvHeaderContacts.setOnClickListener(headerClickListener);
        holder.tvHeaderConversations.setOnClickListener(headerClickListener);
        updateHeadersOnTabChanged(holder);
    }

    /**
     * Appends the count in parentheses when it is non-zero, and the conversations tab adds the
     * broadcast (type 3) count. For example 2 conversations and 1 broadcast give the conversations
     * heading followed by " (3)", while a count of 0 leaves the heading bare.
     */
    private String getHeaderTitle(String title, int tabType) {
        int count = mMatchingResultCountArray[tabType];
        if( tabType == TAB_CONVERSATIONS ) {
            count += mMatchingResultCountArray[3];
        }
        if( count != 0) {
            title = title + " (" + count + ")";
        }
        return title;
    }

    /**
     * Relabels all three tabs with their counts, then shows the current tab in the theme colour
     * and makes it unclickable, while the other two turn gray and clickable. Any other mCurrentTab
     * value leaves colours and clickability as they were.
     */
    private void updateHeadersOnTabChanged(HeaderViewHolder holder) {
        holder.tvHeaderMessages.setText( getHeaderTitle(context.getString(R.string.messages_heading), TAB_MESSAGES) );
        holder.tvHeaderContacts.setText( getHeaderTitle(context.getString(R.string.contacts_heading), TAB_CONTACTS) );
        holder.tvHeaderConversations.setText( getHeaderTitle(context.getString(R.string.conversations_heading), TAB_CONVERSATIONS) );
        switch (mCurrentTab) {
            case TAB_CONTACTS:
                holder.tvHeaderContacts.setClickable(false);
                holder.tvHeaderContacts.setTextColor(context.getResources().getColor(R.color.alrerel_theme_color));
                holder.tvHeaderConversations.setClickable(true);
                holder.tvHeaderConversations.setTextColor(context.getResources().getColor(R.color.alrerel_gray));
                holder.tvHeaderMessages.setClickable(true);
                holder.tvHeaderMessages.setTextColor(context.getResources().getColor(R.color.alrerel_gray));
                break;
            case TAB_CONVERSATIONS:
                holder.tvHeaderConversations.setClickable(false);
                holder.tvHeaderConversations.setTextColor(context.getResources().getColor(R.color.alrerel_theme_color));
                holder.tvHeaderMessages.setClickable(true);
                holder.tvHeaderMessages.setTextColor(context.getResources().getColor(R.color.alrerel_gray));
                holder.tvHeaderContacts.setClickable(true);
                holder.tvHeaderContacts.setTextColor(context.getResources().getColor(R.color.alrerel_gray));
                break;
            case TAB_MESSAGES:
                holder.tvHeaderMessages.setClickable(false);
                holder.tvHeaderMessages.setTextColor(context.getResources().getColor(R.color.alrerel_theme_color));
                holder.tvHeaderConversations.setClickable(true);
                holder.tvHeaderConversations.setTextColor(context.getResources().getColor(R.color.alrerel_gray));
                holder.tvHeaderContacts.setClickable(true);
                holder.tvHeaderContacts.setTextColor(context.getResources().getColor(R.color.alrerel_gray));
                break;
            default:break;
        }
    }

    /**
     * Hides the empty-state label without changing the tab; it does nothing until the label has
     * been looked up.
     */
    public void hideEmptyView() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * ButterKnife fills in the three tab labels from the header layout when the holder is
     * constructed.
     */
    static class HeaderViewHolder {

        public HeaderViewHolder(View convertView) {
            ButterKnife.bind(this, convertView);
        }

        @BindView(R.id.tvHeaderMessages) TextView tvHeaderMessages;
        @BindView(R.id.tvHeaderContacts) TextView tvHeaderContacts;
        @BindView(R.id.tvHeaderConversations) TextView tvHeaderConversations;
    }

    /**
     * Public so SearchResultAdapter$BroadcastViewHolder_ViewBinding, which assigns these fields,
     * can reach them; ButterKnife.bind in the constructor sets them.
     */
    public class BroadcastViewHolder {
        @BindView(R.id.avatar) BroadcastSenderIcon mAvatar;
        @BindView(R.id.title) TitleTextView mSenderTitle;
        @BindView(R.id.headline) SecondaryTextView mCardHeadline;
        @BindView(R.id.time) TextView mTime;
        @BindView(R.id.icon)  ImageView mBcIcon;
        @BindView(R.id.unread_count) UnreadCountImageView mUnreadCount;
        public BroadcastViewHolder(View item) { ButterKnife.bind(this, item); }
    }

    static class ContactViewHolder {
        @BindView(R.id.avatar) AvatarIcon avatar;
        @BindView(R.id.full_name) TextView name;
        @BindView(R.id.contact_source) TextView contactSource;
        @BindView(R.id.alrerel_user) ImageView mAlrerelRegUserView;
        @BindView(R.id.communication_layout) LinearLayout mCommLayout;
        @BindView(R.id.contact_sms) ImageView mSmsButton;
        @BindView(R.id.contact_email) ImageView mEmailButton;

        public ContactViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    static class ConversationViewHolder {
        @BindView(R.id.title) TitleTextView mTitle;
        @BindView(R.id.message) SecondaryTextView mMessage;
        @BindView(R.id.time) TextView mTime;
        @BindView(R.id.unread_count) UnreadCountImageView mUnreadCount;
        @BindView(R.id.avatar) ConversationIconView mAvatar;
        @BindView(R.id.pin) ImageView mPin;
        @BindView(R.id.mute) ImageView mMute;

        public ConversationViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    static class MessageViewHolder {
        @BindView(R.id.title) TitleTextView mTitle;
        @BindView(R.id.message) SecondaryTextView mMessage;
        @BindView(R.id.time) TextView mTime;

        public MessageViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    private void setConversationDetails(ConversationViewHolder holder, Conversation conversation) {
        // Without a conversation the row is left untouched, so a recycled view keeps its earlier
        // contents.
        if (conversation == null)
            return;
        holder.mTitle.setText(getHighlightedString(conversation.getConvName()));
        String lastMsg;
        // With no stored last message the row prompts the user to download instead of showing
        // content.
        if (conversation.getLastMsg() == null) {
            lastMsg = context.getString(R.string.tap_to_download);
            holder.mMessage.setText(lastMsg);
        } else {
            holder.mMessage.setText(getDisplayableMessage(conversation));
        }

        holder.mAvatar.setConversation(conversation, this.listener);

        holder.mUnreadCount.setBadgeCount(conversation.getUnreadCount());

        // Uses the last message time when present and falls back to the conversation's creation
        // time.
        if (conversation.getLastMsgTime() != null)
            holder.mTime.setText(getMessageTime(conversation.getLastMsgTime()));
        else
            holder.mTime.setText(getMessageTime(conversation.getCreatedAt()));

        holder.mMute.setVisibility(conversation.isMuted() ? View.VISIBLE : View.GONE);
        holder.mPin.setVisibility(conversation.isPinned() ? View.VISIBLE : View.GONE);
    }

    private void setMessageDetails(MessageViewHolder holder, ChatMessage message) {
        if (message == null)
            return;
        // Only the message body is highlighted; the conversation name title is shown as it is.
        holder.mTitle.setText(message.getConversation().getConvName());
        AlrerelContact contact = message.getContact();
        // A message without a contact is treated as sent by the user and prefixed "Me : ";
        // otherwise the sender's first name is the prefix.
        if( contact == null ) {
            holder.mMessage.setText(TextUtils.concat("Me : ", getHighlightedString(message.getContent())));
        } else {
            holder.mMessage.setText(TextUtils.concat(contact.getFirstName() + " : ", getHighlightedString(message.getContent())));
        }
        // The time stays blank when the message has no creation date; otherwise the corrected
        // creation time is formatted.
        if (message.getCreated_at() != null)
            holder.mTime.setText(getMessageTime(message.getCreated_at_withTimeFix()));
        else
            holder.mTime.setText("");
    }


    private void setBroadcastDetails(BroadcastViewHolder holder, BroadcastSender broadcast) {

        // Only the sender name is highlighted; the headline and time are shown as they are.
        holder.mSenderTitle.setText(getHighlightedString(broadcast.getDisplayName()));
        holder.mCardHeadline.setText(broadcast.getLastCardHeadline());
        holder.mTime.setText(getMessageTime(broadcast.getLastCardTime()));
        holder.mAvatar.setFrameType(BroadcastSenderIcon.FrameType.NORMAL);
        holder.mAvatar.setBroadcastContact(broadcast, this.listener);

        // update unread cards
        int unreadCount = broadcast.getUnreadCardCount();
        // With no unread cards the badge is hidden rather than set to zero.
        if( unreadCount > 0 ) {
            holder.mUnreadCount.setVisibility(View.VISIBLE);
            holder.mUnreadCount.setBadgeCount(unreadCount);
        } else {
            holder.mUnreadCount.setVisibility(View.GONE);
        }

        holder.mBcIcon.setVisibility(View.VISIBLE);

    }

    /**
     * Fills the name, source line, action buttons and avatar of a contact row. Alrerel users get
     * the fixed secondary text and the registered-user icon, with the button layout hidden; other
     * contacts get their first email, or else their first phone number, as the source line.
     */
    private void setContactDetails(ContactViewHolder holder, AlrerelContact contact) {
        if (contact != null) {
            String firstName = Strings.nullToEmpty(contact.getDisplayName());
            String status = Optional.fromNullable(contact.getStatus()).or("0");
            String uuid = contact.getLayerId();
            boolean invitePending = contact.isContactInviting();
            // Falls back to an empty string when the contact has neither an email nor a phone
            // number.
            String usernameOrEmailOrPhone = Optional.fromNullable(contact.getFirstEmail())
                    .or(Optional.fromNullable(contact.getFirstPhoneNumber()).or(""));

            Spanned fullname = getHighlightedString(firstName);
            holder.name.setText(fullname);
            if (contact.isAlrerelUser()) {
                holder.contactSource.setText(context.getResources().getString(R.string.contact_secondary_text));
                holder.mCommLayout.setVisibility(View.GONE);
                holder.mAlrerelRegUserView.setVisibility(View.VISIBLE);
            } else {
                holder.mCommLayout.setVisibility(View.VISIBLE);
                holder.mAlrerelRegUserView.setVisibility(View.GONE);
                holder.contactSource.setText(usernameOrEmailOrPhone);

                boolean hasPh1;
                if (contact.getcPhones().size() == 0) {
                    hasPh1 = false;
                } else {
                    hasPh1 = true;
                }

                boolean hasEmail;
                if (contact.getEmail() == null) {
                    hasEmail = false;
                } else {
                    hasEmail = true;
                }

                // Email and phone together show both buttons, email alone shows only email, and
                // every other case, phone only or neither, shows only SMS.
                if (hasEmail && hasPh1) {
                    holder.mEmailButton.setVisibility(View.VISIBLE);
                    holder.mSmsButton.setVisibility(View.VISIBLE);
                } else if (hasEmail && !hasPh1) {
                    holder.mSmsButton.setVisibility(View.GONE);
                    holder.mEmailButton.setVisibility(View.VISIBLE);
                } else {
                    holder.mSmsButton.setVisibility(View.VISIBLE);
                    holder.mEmailButton.setVisibility(View.GONE);
                }
                // The contact is kept in each button's tag so that the click handlers below can
                // read it back.
                holder.mSmsButton.setTag(contact);
                holder.mEmailButton.setTag(contact);
            }
            holder.avatar.setContact(contact);
        }

        // Listeners are set on every bind, and each one reads its contact from the clicked
        // button's tag, not from this call's argument.
        holder.mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlrerelContact contact = (AlrerelContact) view.getTag();
                new ContactInvitation(context).initialInvite(contact, 11);
            }
        });

        holder.mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlrerelContact contact = (AlrerelContact) view.getTag();
                ChatActivity.open((Activity) context, 106, contact.getUuid(), contact);
            }
        });
    }

    private String getDisplayableMessage(Conversation conversation) {
        // Group conversations with a known last sender get the content prefixed with "Name: ", and
        // all others show the content alone. For example a group whose last sender is A, with text
        // hi, gives "A: hi".
        String lastMsg = conversation.getType().equals("group") ?
                conversation.getLastMsgByName() == null ?
                        getMessageContent(conversation) : conversation.getLastMsgByName() + ": " + getMessageContent(conversation)
                : getMessageContent(conversation);
        return lastMsg;
    }

    /**
     * Returns "" when the conversation has no ordered latest message. Control messages use the
     * conversation's stored last-message text, text and mixed messages return their own content,
     * and any other type becomes a localized label in parentheses.
     */
    private String getMessageContent(Conversation conversation) {
        ChatMessage lastMsg = conversation.getLatestMessageOrdered();
        String content = "";

        if( lastMsg == null ){
            return content;
        }
        String contentType = lastMsg.getMessageType();
        String messageContentType = lastMsg.getContentType();
        if ( "control".equals(contentType)) {
            return conversation.getLastMsg();
        } else if ( MessageContentType.TEXT.value().equals(messageContentType) || MessageContentType.MIXED.value().equals(messageContentType) ) {
            return lastMsg.getContent();
        } else {
            String localizedStrings = getLocalizedStrings(lastMsg.getContentType());
            return "(" + localizedStrings + ")";
        }
    }

    /**
     * Maps a content type to its string resource; an unrecognised type string, or a type with no
     * case here, gives "???". CARD and CARD_CAROUSEL share the card label.
     */
    private String getLocalizedStrings(String contentType) {
        String result;
        MessageContentType type = MessageContentType.fromString(contentType);
        if (type == null) {
            result = "???";
        } else {
            int stringId;
            switch (type) {
                case AUDIO:
                    stringId = R.string.audio;
                    break;
                case CALENDAR:
                    stringId = R.string.calendar;
                    break;
                case CONTACT:
                    stringId = R.string.contact;
                    break;
                case FILE:
                    stringId = R.string.file;
                    break;
                case IMAGE:
                    stringId = R.string.image;
                    break;
                case LOCATION:
                    stringId = R.string.location;
                    break;
                case PHOTO:
                    stringId = R.string.photo;
                    break;
                case FORM:
                    stringId = R.string.form;
                    break;
                case VIDEO:
                    stringId = R.string.video;
                    break;
                case LINK:
                    stringId = R.string.link;
                    break;
                case CARD:
                    stringId = R.string.card;
                    break;
                case CARD_RESPONSE:
                    stringId = R.string.card_response;
                    break;
                case CARD_CAROUSEL:
                    stringId = R.string.card;
                    break;
                default:
                    stringId = -1;
                    break;
            }
            if (stringId != -1) {
                // Phrase formats the resource with no keys filled in, using the application
                // context rather than the adapter's.
                result = Phrase.from(AlrerelApp.getContext(), stringId)
                        .format()
                        .toString();
            } else {
                result = "???";
            }
        }
        return result;
    }

    /**
     * Formats the timestamp relative to now with DateUtils, without a preposition.
     */
    private CharSequence getMessageTime(Date date) {
        CharSequence time = DateUtils.getRelativeTimeSpanString(context,
                Optional.fromNullable(date.getTime()).or(new Date().getTime()), false);
        return time;
    }

    @Override
    public boolean isEnabled(int position) {
        // The tab labels take their clicks through headerClickListener instead.
        return getItemViewType(position) != 0; // Disable clicks on tabs.
    }

    /**
     * Walks every match of the query pattern, HTML-encoding the text between matches and wrapping
     * each match in a coloured font tag, then parses the whole string into a Spanned. For the
     * query "an" and the text "Dan and", this gives D, the tagged an, a space, the tagged an, then
     * d.
     */
    private Spanned getHighlightedString(String toHighlight) {
        StringBuffer sb = new StringBuffer();
        matcher = pattern.matcher(toHighlight);
        String group;
        int last = 0;
        while (matcher.find()) {
            group = matcher.group(0);
            // htmlEncode keeps markup characters in the text from being read as HTML.
            sb.append(TextUtils.htmlEncode(toHighlight.substring(last, matcher.start())));
            sb.append("<font color='#00ACCC'>" + TextUtils.htmlEncode(group) + "</font>");
            last = matcher.end();
        }
        sb.append(TextUtils.htmlEncode(toHighlight.substring(last)));
        return Html.fromHtml(sb.toString());
    }

    /**
     * Removes the row from the visible list only; allResults still holds it, so the next
     * setCurrentTab rebuild brings it back. Observers are not notified here.
     */
    public void remove(int position) {
        results.remove(position);
    }

    /**
     * Sets the pin flag on the conversation behind the row, so the row at pos must be a
     * conversation result.
     */
    public void changePin(int pos, boolean value) {
        SearchResult item = (SearchResult) getItem(pos);
        Conversation conv = item.getConversation();
        conv.setPinned(value);
    }

}
