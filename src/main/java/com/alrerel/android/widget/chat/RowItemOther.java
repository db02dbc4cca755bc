/*
 * Shows a message received from another participant: a themed background, the sender's full name
 * and avatar, a tap handler on the avatar, the body through the base class, and a sent-on line.
 * setMessage is the entry point. It stores the message in a field that populateStatusMessage and
 * getSentOrReceivedDate read afterwards, so those two rely on it running first. Subclasses change
 * the layout by overriding getLayoutResourceId, which init calls during construction.
 */
package com.alrerel.android.widget.chat;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alrerel.android.R;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.ContactDetailsActivity;
import com.alrerel.android.utils.ProfileImageManager;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.AvatarIcon;
import com.alrerel.android.widget.TitleTextView;
import com.squareup.phrase.Phrase;

import java.util.Date;

public class RowItemOther extends AbstractRowItem {

  @BindView(R.id.avatar)
  AvatarIcon      mAvatar;
  @BindView(R.id.user_name)
  TitleTextView   mUserName;
  ChatMessage     mChatMessage;
  @BindView(R.id.message_container)
  LinearLayout    mContainer;
  @BindView(R.id.read_names)
  TextView        mReadNames;
  @BindView(R.id.sent_at)
  TextView        mSentAt;
  AlrerelContact   me;
  ProfileImageManager mManager;


  public RowItemOther(Context context, int position) {
    super(context, position);
    init();
  }

  public RowItemOther(Context context, AttributeSet attrs, int position) {
    super(context, attrs, position);
    init();
  }

  public RowItemOther(Context context, AttributeSet attrs, int defStyle, int position) {
    super(context, attrs, defStyle, position);
    init();
  }

  /**
   * The layout is inflated into this view before binding, so ButterKnife can find the avatar,
   * name, container, read-names and sent-at views by id.
   */
  private void init() {
    inflate(getContext(), getLayoutResourceId(), this);
    mManager = new ProfileImageManager();
    ButterKnife.bind(this);
  }

  public int getLayoutResourceId() {
    return R.layout.chat_row_other;
  }

  @Override
  public LinearLayout getContainer() {
    return mContainer;
  }

  @Override
  public void populateReadStatus (CharSequence names) {
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  public void setMessage(ChatMessage message) {
    mChatMessage = message;
    setBackground(Ui.getDrawableFromAttr(getContext(), R.attr.chat_row_other_bg));
    final AlrerelContact other = message.getContact();
    // Any exception while setting the name, avatar or click handler is printed and swallowed, so
    // the body and status line below are still filled in. A null contact ends up here as a
    // NullPointerException from getFullName.
    try {
      mUserName.setText(other.getFullName());
      // The secret flag for the avatar comes from the conversation, not from the message itself.
      mAvatar.setSecret(mChatMessage.getConversation().isSecret());
      mAvatar.setContact(other);
      mAvatar.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // Only contacts who are Alrerel users open the profile screen; taps on other avatars do
          // nothing.
          if (other.isAlrerelUser()) {
            Intent profileIntent = new Intent(getContext(), ContactDetailsActivity.class);
            // The profile screen receives the contact's id and layer id as extras under the keys
            // contact_id and layer_id.
            profileIntent.putExtra("contact_id", other.getId());
            profileIntent.putExtra("layer_id", other.getLayerId());
            getContext().startActivity(profileIntent);
          }
        }
      });

    } catch (Exception e) {
      e.printStackTrace();
    }
    handleMessage(mChatMessage);
    populateStatusMessage();
  }

  private void populateStatusMessage() {
    // The read-names line is always hidden for incoming rows, to match the empty
    // populateReadStatus.
    mReadNames.setVisibility(GONE);
    CharSequence text  = Phrase.from(getContext(), R.string.sent_on)
        .put("date", Utils.getReceivedDate(getSentOrReceivedDate()))
        .format();
    mSentAt.setText(text);
  }

  private Date getSentOrReceivedDate() {
    // The sent time is used when present. When it is null, the creation time from
    // getCreated_at_withTimeFix is used instead.
    return mChatMessage.getSentAt() == null ? mChatMessage.getCreated_at_withTimeFix() : mChatMessage.getSentAt();
  }
}
