/*
 * Describes a chat screen to open: its conversation ids, group and secret flags, display mode,
 * title, members and any share payload. It is passed between components as a Parceler-wrapped
 * parcelable stored in a Bundle under KEY_EXTRA. Builder collects the values, and build() works
 * out the group and secret flags from the member count and creates a GUID for a new chat that has
 * no id. start and getIntent send secret chats to SecretChatActivity and every other chat to
 * ChatActivity, passing toBundle(). fromParcel reverses this and returns a default Chat when the
 * extra is absent.
 */
package com.alrerel.android.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.ui.ChatActivity;
import com.alrerel.android.ui.SecretChatActivity;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.parceler.Parcel;
import org.parceler.Parcels;
import org.parceler.Transient;

import timber.log.Timber;

/**
 * Chat model made parcelable by Parceler, which generates Chat$$Parcelable.
 * Parcels is used to wrap it into a parcelable and to unwrap it again.
 *
 * @see org.parceler.Parcel
 */
@Parcel
public class Chat {

  /**
   * Returned by getConvTableId and set through Builder.setConvTableId, separately from the string
   * id in mConvId.
   */
  protected long mConversationId;

  protected String mConvId;

  protected boolean mGroupChat;

  protected boolean mSecretChat;

  protected int mDisplayMode;

  protected String mTitle;

  /**
   * Starts as an empty list, but parceling can restore it as null, which is why getMembers guards
   * against null.
   */
  protected List<AlrerelContact> mMembers = Lists.newArrayList();

  protected boolean mFromNotification;

  protected boolean mNewChat;

  protected String mShareType;

  protected String mShareAction;

  protected Bundle mShareBundle;

  protected String mShareData;

  @Transient
  public static final String KEY_EXTRA = "chat";

  /**
   * Used by the generated Chat$$Parcelable, by Builder.build and by the fromParcel fallbacks.
   */
  protected Chat() {
    // required by parceler
  }

  /**
   * When the intent has no "chat" extra, returns a default Chat: no ids, no title, an empty member
   * list, mode 0 and every flag false.
   */
  public static Chat fromParcel(Intent intent) {
    Parcelable parcelable = intent.getParcelableExtra(KEY_EXTRA);
    return parcelable != null ? Parcels.unwrap(parcelable) : new Chat();
  }

  /**
   * Same lookup as the Intent version, but reads a Bundle that must not be null.
   */
  public static Chat fromParcel(@Nonnull Bundle extras) {
    Parcelable parcelable = extras.getParcelable(KEY_EXTRA);
    return parcelable != null ? Parcels.unwrap(parcelable) : new Chat();
  }

  public Parcelable toParcel() {
    return Parcels.wrap(this);
  }

  public Bundle toBundle() {
    return new BundleBuilder().putParcelable(KEY_EXTRA, toParcel()).build();
  }

  /**
   * Copies the wrapped chat into the caller's bundle, replacing any existing "chat" entry, and
   * returns that same bundle rather than a new one.
   */
  public Bundle toBundle(@Nonnull Bundle extras) {
    extras.putAll(toBundle());
    Timber.e("toBundle: %s", extras);
    Timber.e("toBundle: %s", this.getTitle());
    Timber.e("toBundle: %s", this.getChatId());
    return extras;
  }

  public String getShareAction(){
    return mShareAction;
  }

  public Bundle getShareBundle(){
    return mShareBundle;
  }

  public String getShareType(){
    return mShareType;
  }

  public String getShareData(){
    return mShareData;
  }

  public long getConvTableId() {
    return mConversationId;
  }

  public String getChatId() {
    return mConvId;
  }

  /**
   * When the id is null or empty, each call creates a fresh GUID and does not store it, so two
   * calls can return different values.
   */
  public String getChatIdOrRandom() {
    return TextUtils.isEmpty(mConvId) ? Utils.generateGUID() : mConvId;
  }

  /**
   * Only a non-group chat with at least one member gets a value: the first member's layer id. A
   * group chat, an empty member list or a null first member gives "".
   */
  public String getLayerId() {
    String layerId = "";
    if (!isGroupChat() && !getMembers().isEmpty()) {
      AlrerelContact recipient = getMembers().iterator().next();
      layerId = recipient == null
          ? ""
          : recipient.getLayerId();
    }

    return layerId;
  }

  public boolean isGroupChat() {
    return mGroupChat;
  }

  public boolean isSecretChat() {
    return mSecretChat;
  }

  public boolean isNewChat() {
    return mNewChat;
  }

  public boolean isOneToOneChat() {
    return !isGroupChat() && !isSecretChat();
  }

  public int getDisplayMode() {
    return mDisplayMode;
  }

  /**
   * An empty or null mTitle falls back to the member names joined by ", ". For example, members
   * Ann and Bob give "Ann, Bob", and a null entry adds an empty name, as in "Ann, ".
   */
  public String getTitle() {
    String title = mTitle;
    if (TextUtils.isEmpty(title)) {
      title = Joiner.on(", ").join(
          FluentIterable.from(mMembers).transform(new Function<AlrerelContact, String>() {
            @Nullable
            @Override
            public String apply(@Nullable AlrerelContact input) {
              return input == null ? "" : input.getDisplayableName();
            }
          })
      );
    }

    return title;
  }

  public List<AlrerelContact> getMembers() {
    // Returns the field itself when it is set, so changes to the returned list change the chat. It
    // returns a new empty list only when the field is null.
    return Optional.fromNullable(mMembers).or(new ArrayList<AlrerelContact>());
  }

  public AlrerelContact getRecipient() {
    // Takes the first member. On an empty list, iterator().next() throws NoSuchElementException.
    return getMembers().iterator().next();
  }

  public boolean isOpenFromNotification() {
    return mFromNotification;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("mConvId", mConvId)
        .add("mGroupChat", mGroupChat)
        .add("mSecretChat", mSecretChat)
        .add("mDisplayMode", mDisplayMode)
        .add("mTitle", mTitle)
        .add("mMembers", mMembers)
        .add("mFromNotification", mFromNotification)
        .toString();
  }

  /**
   * Only the secret flag decides the screen. Group and one-to-one chats both open ChatActivity
   * with this chat packed by toBundle().
   */
  public void start(Context cxt) {
    if (isSecretChat()) {
      Ui.startActivity(cxt, SecretChatActivity.class, toBundle());
    } else {
      Ui.startActivity(cxt, ChatActivity.class, toBundle());
    }
  }

  /*
   * returns an intent that opens this chat
   */
  public Intent getIntent(Context c) {
    // Makes the same activity choice as start, but returns the intent instead of launching it.
    return isSecretChat()
        ? Ui.getIntent(c, SecretChatActivity.class, toBundle())
        : Ui.getIntent(c, ChatActivity.class, toBundle());
  }

  public static class Builder {

    private long convTableId;

    private String conversationId;

    private boolean groupChat;

    private boolean secretChat;

    private int displayMode;

    private String screenTitle;

    /**
     * setMembers(Conversation) and setMember add to this list, while setMembers(List) replaces it
     * with the caller's own list, which build then shares with the Chat.
     */
    private List<AlrerelContact> members = Lists.newArrayList();

    private boolean fromNotification;

    private boolean newChat;

    private String shareType;

    private String shareAction;

    private Bundle shareBundle;

    private String shareData;

    public Builder() {
    }

    public Builder setShareType(String shareType){
      this.shareType = shareType;
      return this;
    }

    public Builder setShareData(String data){
      this.shareData = data;
      return this;
    }

    public Builder setShareBundle(Bundle bundle){
      this.shareBundle = bundle;
      return this;
    }

    public Builder setShareAction(String action){
      this.shareAction = action;
      return this;
    }

    /**
     * Copies the intent's action, extras, data string and MIME type, each of which may be null. A
     * null intent leaves the values set earlier unchanged.
     */
    public Builder setShareIntent(Intent intent){
      if(intent != null) {
        this.shareAction = intent.getAction() != null ? intent.getAction() : null;
        this.shareBundle = intent.getExtras() != null ? intent.getExtras() : null;
        this.shareData = intent.getDataString() != null ? intent.getDataString() : null;
        this.shareType = intent.getType() != null ? intent.getType() : null;
      }
      return this;
    }

    public Builder setConvTableId(long id) {
      this.convTableId = id;
      return this;
    }

    public Builder setChatId(String id) {
      this.conversationId = id;
      return this;
    }

    public Builder setDisplayMode(int mode) {
      this.displayMode = mode;
      return this;
    }

    /**
     * isGroup and isSecret each clear the other flag, so the last call wins. build still overrides
     * both based on the member count.
     */
    public Builder isGroup(boolean isGroup) {
      this.groupChat = isGroup;
      this.secretChat = false;
      return this;
    }

    public Builder isSecret(boolean isSecret) {
      this.secretChat = isSecret;
      this.groupChat = false;
      return this;
    }

    public Builder setNewChat(boolean newChat) {
      this.newChat = newChat;
      return this;
    }

    public Builder setTitle(String title) {
      this.screenTitle = title;
      return this;
    }

    public Builder setMembers(@Nonnull List<AlrerelContact> members) {
      this.members = members;
      return this;
    }

    /**
     * Adds each conversation member's contact to whatever list is already held, so members added
     * earlier are kept.
     */
    public Builder setMembers(@Nonnull Conversation convo) {
      for (Member m : convo.getMembers()) {
        members.add(m.getContact());
      }

      return this;
    }

    public Builder setMember(AlrerelContact contact) {
      // Recreates the list if it is null, so contacts can still be added after it was emptied that
      // way.
      if (members == null) {
        members = Lists.newArrayList();
      }
      members.add(contact);

      return this;
    }

    public Builder isFromNotification(boolean isFromNotify) {
      this.fromNotification = isFromNotify;
      return this;
    }

    /**
     * Copies each collected value into a new Chat. It creates the id when needed and derives the
     * group and secret flags from the members.
     */
    public Chat build() {
      Chat chatObj = new Chat();
      chatObj.mConversationId = convTableId;
      chatObj.mConvId = conversationId;
      chatObj.mTitle = screenTitle;
      chatObj.mDisplayMode = displayMode;
      chatObj.mNewChat = newChat;
      chatObj.mShareAction = shareAction;
      chatObj.mShareBundle = shareBundle;
      chatObj.mShareData = shareData;
      chatObj.mShareType = shareType;
      // A GUID is created only when the chat is marked new and has no id. An existing chat with an
      // empty id keeps it.
      if (newChat && TextUtils.isEmpty(conversationId)) {
        chatObj.mConvId = Utils.generateGUID();
      }

      chatObj.mMembers = members;
      // More than one member always makes a group chat that is not secret. Otherwise the chat is
      // never a group and keeps the secret flag. For example, isGroup(true) with one member builds
      // a non-group chat, while isSecret(true) with three members builds a non-secret group chat.
      if (members.size() > 1) {
        chatObj.mGroupChat = true;
        chatObj.mSecretChat = false;
      } else {
        chatObj.mGroupChat = false;
        chatObj.mSecretChat = secretChat;
      }

      chatObj.mFromNotification = fromNotification;
      return chatObj;
    }
  }

  public void setChatId(String convId) {
    this.mConvId = convId;
  }
}
