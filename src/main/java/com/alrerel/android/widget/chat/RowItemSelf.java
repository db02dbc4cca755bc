/*
 * Shows a message sent by the current user: the user's first name, an avatar that opens the
 * settings screen, the body through the base class, and a sent-on line shown only for sent
 * messages. It also shows read-status text, with a button that opens the reader list in group
 * conversations that have acknowledgements. The self contact is loaded once during construction,
 * while the avatar's contact is fetched again on every setMessage. populateReadStatus and the
 * button handler read the stored message, so setMessage must run before them.
 */
package com.alrerel.android.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.UserSettingsActivity;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.TitleTextView;
import com.squareup.phrase.Phrase;

public class RowItemSelf extends AbstractRowItem {

  @BindView(R.id.avatar)
  AvatarIcon   mAvatar;
  @BindView(R.id.user_name)
  TitleTextView mUserName;
  ChatMessage  mChatMessage;
  @BindView(R.id.message_container)
  LinearLayout mContainer;
  @BindView(R.id.read_names)
  TextView     mReadNames;
  @BindView(R.id.show_read_list)
  ImageButton  mReadingStatus;
  @BindView(R.id.sent_at)
  TextView     mSentAt;
  AlrerelContact me;
  Unbinder     unbinder;

  public RowItemSelf(Context context, int position) {
    super(context, position);
    init();
  }

  public RowItemSelf(Context context, AttributeSet attrs, int position) {
    super(context, attrs, position);
    init();
  }

  public RowItemSelf(Context context, AttributeSet attrs, int defStyle, int position) {
    super(context, attrs, defStyle, position);
    init();
  }

  private void init() {
    // Inflating with attachToRoot set to true places the layout under this view before
    // ButterKnife.bind looks up all the bound views by id. The Unbinder that bind returns is kept
    // in a field.
    View selfView = LayoutInflater.from(getContext()).inflate(getLayoutResourceId(), this, true);
    mReadingStatus = (ImageButton) selfView.findViewById(R.id.show_read_list);
    mSentAt = (TextView) selfView.findViewById(R.id.sent_at);
    mUserName = (TitleTextView) selfView.findViewById(R.id.user_name);
    unbinder = ButterKnife.bind(this);
    loadCurrentContact();
  }

  public int getLayoutResourceId() {
    return R.layout.chat_row_self;
  }

  private void loadCurrentContact() {
      // setMessage checks me for null and leaves the name view unchanged when no self contact was
      // found.
      me = ContactsManager.getInstance().getSelf(true);
  }

  @Override
  public LinearLayout getContainer() {
    return mContainer;
  }

  @Override
  public void populateReadStatus (CharSequence text) {
    // The read-names text is shown for every message. The reader-list button appears only when the
    // conversation is a group and at least one contact has acknowledged the message.
    mReadNames.setVisibility(VISIBLE);
    if (isGroupConv(mChatMessage) && !getAckContacts(mChatMessage).isEmpty()) {
      mReadingStatus.setVisibility(VISIBLE);
    } else {
      mReadingStatus.setVisibility(GONE);
    }
    mReadNames.setText(text);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  public void setMessage(ChatMessage message) {
    mChatMessage = message;
    setBackground(Ui.getDrawableFromAttr(getContext(), R.attr.chat_row_self_bg));
    if (me != null) {
      mUserName.setText(me.getFirstName());
    }
    // The avatar uses the messaging profile from ProfileManager, fetched on each call, while the
    // name comes from the contact loaded at construction.
    AlrerelContact self = ProfileManager.getInstance().getCurrentUserForMessaging(true);
    mAvatar.setSecret(mChatMessage.getConversation().isSecret());
    mAvatar.setContact(self);
    mAvatar.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent settingsIntent = new Intent(getContext(), UserSettingsActivity.class);
        getContext().startActivity(settingsIntent);
      }
    });
    handleMessage(mChatMessage);
    populateStatusMessage();
  }

  private void populateStatusMessage() {
    // Unlike incoming rows, this row always uses the creation time as its timestamp, even when a
    // sent time exists.
    CharSequence text  = Phrase.from(getContext(), R.string.sent_on)
        .put("date", Utils.getReceivedDate(mChatMessage.getCreated_at_withTimeFix()))
        .format();
    // The line is shown only when getSent() returns 1. Any other value hides it, so messages not
    // marked as sent show no time.
    if (mChatMessage.getSent() == 1) {
      mSentAt.setText(text);
      mSentAt.setVisibility(VISIBLE);
    } else {
      mSentAt.setVisibility(GONE);
    }
  }

  /**
   * ButterKnife binds this handler to the show_read_list button. It opens the reader-list dialog
   * for the message stored by setMessage.
   */
  @OnClick(R.id.show_read_list)
  public void onReadingStatus(ImageButton btn) {
    showReadingListDialog(mChatMessage);
  }
}
