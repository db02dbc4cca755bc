/*
 * Shows a compact card for a conversation, contact or broadcast sender, chosen by the "type" and
 * "id" intent extras, with a name, an avatar and chat, call, info and full-image actions. init
 * resolves the entity and fills the shared fields cachedFileName, version, title and the phone
 * state, which setImageUri and loadHigherResolutionImage read later. Avatar loading shows a cached
 * medium file or a local image first. It then loads a remote image, saving each download under
 * cachedFileName so later visits can use the cached copy. Most actions start another screen and
 * then finish this one.
 */
package com.alrerel.android.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.persist.db.conversations.Member;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.FileStorage;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

import org.parceler.Parcels;

import timber.log.Timber;

public class QuickContactActivity extends AbstractAppsUpdatedActivity {

  private static final String TAG = QuickContactActivity.class.getName();

  /**
   * Holds "conversation", "contact" or "broadcast"; any other value leaves the card unfilled.
   */
  private String type;
  private long id;
  /**
   * File name inside the .cache directory where the downloaded medium avatar is saved and later
   * looked up.
   */
  private String cachedFileName;
  /**
   * Used as Picasso's stableKey, so a changed avatar version yields a different cache key.
   */
  private String version;
  private String title;

  @BindView (R.id.layoutInfo)
  RelativeLayout layoutInfo;

  @BindView (R.id.ivProfileImage)
  ImageView ivProfileImage;

  @BindView (R.id.layoutChat)
  RelativeLayout layoutChat;

  @BindView (R.id.ivChat)
  ImageView ivChat;

  @BindView (R.id.layoutCall)
  RelativeLayout layoutCall;

  @BindView (R.id.pBar)
  ProgressBar pBar;

  @BindView (R.id.tvProfileName)
  TextView tvProfileName;

  private Conversation mConversation;
  private AlrerelContact contact;
  private BroadcastSender broadcastSender;
  /**
   * True only for group conversations; onActionInfo uses it to choose the people list.
   */
  private boolean isGroup;
  private String phoneNumber;
  /**
   * Set only by displayContact, so it stays false for groups, broadcasts and conversations without
   * a member.
   */
  private boolean hasMobileNumber;
  /**
   * Kept in a field because Picasso holds Target objects weakly, and an unreferenced target could
   * be collected before the download ends.
   */
  private Target remoteTarget;


  /**
   * Both URIs are reset on each setImageUri call; onActionProfileImage uses them when no cached
   * file exists.
   */
  Uri imageUri;
  Uri remoteImageUri;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quick_contact);
    // A missing "id" extra reads as 0, which for a contact means the current user.
    id = getIntent().getExtras().getLong("id");
    type = getIntent().getExtras().getString("type");
    // Views must be bound before init, which writes into them.
    ButterKnife.bind(this);
    init();
  }

  private void init() {

    if (type.equals("conversation")) {
      mConversation = ConversationManager.getInstance().getConversationById(id);
      if (mConversation.isGroup()) {
        title = mConversation.getConvName();
        tvProfileName.setText(mConversation.getConvName());
        // The conversation_medium_ name and the avatar version are assigned before setImageUri runs.
        cachedFileName = "conversation_medium_" + mConversation.getUuid() + ".jpg";
        version = mConversation.getAvatar_updated_at();
        if (mConversation.isAvatar()) {
          setImageUri(mConversation.getGroupImageUri(), getGroupPhotoUri(mConversation.getUuid()));
        }
        isGroup = true;
      } else {
        displayOneToOneChatIcons();
      }
    } else if (type.equals("contact")) {
      // An id of 0 selects the signed-in user's own profile instead of a stored contact.
      if (id == 0) {
        contact = ProfileManager.getInstance().getCurrentUser();
      } else {
        contact = ContactsManager.getInstance().getContactById(id);
      }
      cachedFileName = "contact_medium_" + contact.getLayerId() + ".jpg";
      displayContact(contact);
    } else if (type.equals("broadcast")) {
      broadcastSender = BroadcastManager.getInstance().getBroadcastSenderById(id);
      cachedFileName = "broadcast_medium_" + broadcastSender.getUuid() + ".jpg";
      displayBroadcast(broadcastSender);
    }
    // The call button is hidden for groups and broadcasts. For contacts it is shown only with a
    // phone number. One-to-one conversations also hide it without a phone number.
    if (type.equals("conversation") && isGroup)
      layoutCall.setVisibility(View.GONE);
    else if (type.equals("conversation") && !hasMobileNumber)
      layoutCall.setVisibility(View.GONE);
    else if (type.equals("contact")) {
      layoutCall.setVisibility(hasMobileNumber ? View.VISIBLE : View.GONE);
    } else if (type.equals("broadcast")) {
      // Broadcasts hide both call and info, and the chat button shows the broadcast icon because
      // it opens the broadcast card.
      layoutCall.setVisibility(View.GONE);
      layoutInfo.setVisibility(View.GONE);
      ivChat.setImageResource(R.drawable.ic_broadcast_icon);
    }
  }

  /**
   * Takes the first member from getMembersList, falling back to getMembersAsList; with no member,
   * no name or avatar is set.
   */
  private void displayOneToOneChatIcons() {
    Member member = null;
    if (mConversation.getMembersList() != null && !mConversation.getMembersList().isEmpty()) {
      // The non-empty check just above guarantees first() has a value.
      member = FluentIterable.from(mConversation.getMembersList()).first().get();
    } else if (mConversation.getMembersAsList() != null && !mConversation.getMembersAsList().isEmpty()) {
      member = FluentIterable.from(mConversation.getMembersAsList()).first().get();
    }
    if (member != null) {
      contact = member.getContact();
      cachedFileName = "contact_medium_" + contact.getLayerId() + ".jpg";
      displayContact(contact);
    }
  }

  /**
   * Builds the medium-size avatar JSON URL for a sender uuid; String.valueOf turns a null uuid
   * into the text "null".
   */
  private String getBroadcastSenderUri(String uuid) {
    return Uri.parse("https://prod.service.example/s/").buildUpon()
        .appendPath("broadcast")
        .appendPath("senders")
        .appendPath(String.valueOf(uuid))
        .appendPath("avatar.json")
        .appendQueryParameter("size", "medium")
        .build()
        .toString();
  }

  private String getGroupPhotoUri(String uuid) {
    return "https://prod.service.example/s/conversations/" + uuid + "/avatar?size=medium";
  }
  private void displayContact(AlrerelContact contact) {
    this.version = contact.getDataVersion();
    this.phoneNumber = contact.getFirstPhoneNumber();
    // A number counts only when the first phone number is non-null and non-empty.
    this.hasMobileNumber = phoneNumber != null && !contact.getFirstPhoneNumber().isEmpty();
    if (contact.isBotContact()) layoutCall.setVisibility(View.GONE);
    // Four cases: photo URI with avatar loads local then remote, photo URI without avatar loads
    // local only, avatar without photo URI loads remote only, and anything else shows the default
    // image.
    if (contact != null && contact.getPhotoUri() != null) {
      if (contact.hasAvatar()) {
        setImageUri(contact.getPhotoUri(), getPhotoUri(contact.getAlrerelId()));
      } else {
        setImageUri(contact.getPhotoUri() == null ? null : contact.getPhotoUri(), null);
      }
    } else if (contact != null && contact.hasAvatar() && contact.getPhotoUri() == null){
      setImageUri(null, getPhotoUri(contact.getAlrerelId()));
    } else {
      setImageUri(null, null);
    }
    title = contact.getDisplayName();
    tvProfileName.setText(title);
  }

  private void displayBroadcast(BroadcastSender sender) {
    // Concatenation turns the updated-at value into the string used as the stable key.
    this.version = "" + sender.getAvatarUpdatedAt();
    cachedFileName = "broadcast_medium_" + sender.getUuid() + ".jpg";
    if (sender != null) {
      // Needs both the avatar flag and a local file path; otherwise the default broadcast avatar
      // is shown even if a remote avatar exists.
      if (sender.isAvatarPresent() && sender.getAvatarFilePath() != null) {
        setImageUri(sender.getAvatarFilePath(), getBroadcastSenderUri(sender.getUuid()));
      } else {
        setImageUri(null, null);
      }
    }
    title = sender.getDisplayName();
    tvProfileName.setText(title);
  }

  /**
   * A null id yields a null URI, which makes setImageUri skip the remote load.
   */
  private String getPhotoUri(String id) {
    return id == null ? null : "https://prod.service.example/s/users/" + id + "/avatar?size=medium";
  }

  /**
   * Resolves the local URI, shows the cached file or the local image, and only after a successful
   * display moves on to the remote image. With no local image it loads the remote one directly, or
   * falls back to a default drawable chosen by type.
   */
  private void setImageUri(String localUri, String remoteUri) {
    imageUri = null;
    remoteImageUri = null;
    if (remoteUri != null) remoteImageUri = Uri.parse(remoteUri);

    LogUtils.d(getClass().getSimpleName(), "Uri: " + localUri
        + " Remote Uri: " + remoteUri);

    if (localUri != null) {
      // A plain path such as a file under app storage is used only if the file exists, while a
      // string starting with "content" is parsed as is.
      if (!localUri.startsWith("content")) {
        File file = new File(localUri);
        if (file.exists()) {
          imageUri = Uri.fromFile(new File(localUri));
        } else {
          imageUri = null;
        }
      } else {
        imageUri = Uri.parse(localUri);
      }
    }
    if (imageUri != null) {
      File cacheFile = getCachedFile();
      // The saved medium image is preferred over the local source, since it is the
      // higher-resolution copy.
      if (cacheFile.exists()) {
        AlrerelApp.getPicasso().load(cacheFile)
            .stableKey(version).noFade()
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .into(ivProfileImage, new com.squareup.picasso.Callback() {
              @Override public void onSuccess() {
                // Chains to the remote load only after the first image is on screen.
                loadHigherResolutionImage(remoteImageUri);
              }

              @Override public void onError() {

              }
            });
      } else {
        AlrerelApp.getPicasso().load(imageUri)
            .stableKey(version)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .into(ivProfileImage, new com.squareup.picasso.Callback() {
              @Override public void onSuccess() {
                loadHigherResolutionImage(remoteImageUri);
              }

              @Override public void onError() {

              }
            });
      }
    } else {
      if (remoteUri != null) {
        loadHigherResolutionImage(remoteImageUri);
      } else {
        ivProfileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (type.equals("broadcast"))
          ivProfileImage.setImageResource(R.drawable.ic_broadcast_default_avatar);
        else
          ivProfileImage.setImageResource(R.drawable.ui_avatar_icon_large);
      }
    }
  }

  /**
   * Prefers the cached file and skips the network when it exists; otherwise it downloads with the
   * progress bar visible and saves the bitmap under cachedFileName for the next visit.
   */
  private void loadHigherResolutionImage(Uri remoteUri) {
    if (remoteUri != null) {
      LogUtils.d(TAG, "High Resolution: " + remoteUri + " Version: " + version);
      if (cachedFileExists()) {
        AlrerelApp.getPicasso().load(getCachedFile())
            .stableKey(version)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .into(ivProfileImage);
      } else {
        pBar.setVisibility(View.VISIBLE);
        AlrerelApp.getPicasso().load(remoteUri)
            .stableKey(version)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .into(remoteTarget = new Target() {
              @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                pBar.setVisibility(View.INVISIBLE);
                ivProfileImage.setImageBitmap(bitmap);
                LogUtils.d(TAG, "Downloaded Medium Image");
                try {
                  // A failed save is ignored; the downloaded bitmap is already displayed.
                  FileStorage storage = new FileStorage(QuickContactActivity.this);
                  storage.saveImageUncompressed(bitmap,
                      cachedFileName, false, true);
                  LogUtils.d(TAG, "Saved Medium Image");
                } catch (Exception ignored) {
                }
              }

              @Override public void onBitmapFailed(Drawable errorDrawable) {
                pBar.setVisibility(View.INVISIBLE);
              }

              @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
                pBar.setVisibility(View.VISIBLE);
              }
            });
      }
    } else {
      LogUtils.d(TAG,
          "High Resolution: remoteUri is null, Version: " + version);
      pBar.setVisibility(View.GONE); //hide progress bar
    }
  }

  @OnClick(R.id.ivProfileImage)
  public void onActionProfileImage() {
    Intent i = new Intent(this, MediaActivity.class);
    // Order of preference: cached file, then remote URI, then local URI, which may still be null.
    if (cachedFileExists()){
      i.setData(Uri.fromFile(getCachedFile()));
    } else {
      i.setData(remoteImageUri != null ? remoteImageUri : imageUri);
    }
    i.putExtra("title", title);
    i.putExtra("version", version);
    startActivity(i);
    finish();
  }

  @OnClick(R.id.layoutChat)
  public void onActionChat() {
    if (contact != null) {
      // A contact with neither a layer id nor an email cannot be chatted with, so an alert is
      // shown and the card stays open.
      if (TextUtils.isEmpty(contact.getLayerId()) && TextUtils.isEmpty(contact.getFirstEmail())) {
        Ui.alert(this, getString(R.string.cannot_start_conversation));
        return;
      }

      AlrerelContact alternateContact = ContactsManager.getInstance().findAlternateContact(contact, false);
      // A "default_bot" contact whose alternate has a bot type other than "dev_managed" opens the
      // web channel instead of the chat screen.
      if (contact.getType().equals("default_bot")
          && alternateContact.getBotType() != null
          && !alternateContact.getBotType().equals("dev_managed")) {

        Intent intent = ContactsManager.getInstance()
            .getWebChannelIntent(contact, this);

        startActivity(intent);
        return;
      }
      Timber.e("Alternate Contact: %s", contact);
      ChatActivity.open(this, contact.getUuid(), alternateContact, false, null);
    }
    else if (mConversation != null) {
      ChatActivity.open(this, 102, mConversation.getUuid(), mConversation.getConvName(),
          String.valueOf(mConversation.getId()), null);
    } else if (broadcastSender != null) {
      Ui.startActivity(this, BroadcastCardActivity.class,
          BundleBuilder.parcel("sender", Parcels.wrap(broadcastSender)));
    }
    // Runs after every branch except the two early returns, even when no entity was resolved.
    finish();
  }

  @OnClick(R.id.layoutCall)
  public void onActionCall() {
    Intent callIntent = new Intent(Intent.ACTION_VIEW);
    // phoneNumber comes from displayContact; init hides the call layout when there is no number.
    callIntent.setData(Uri.parse("tel:" + phoneNumber));
    startActivity(callIntent);
    finish();
  }

  @OnClick(R.id.layoutInfo)
  public void onActionInfo() {
    // isGroup is true only for group conversations. Otherwise the contact opens when it is set.
    if (isGroup) {
      Intent intent = new Intent(this, ConversationPeopleActivity.class);
      intent.putExtra("conversation_id", Long.toString(mConversation.getId()));
      intent.putExtra("convUuid", mConversation.getUuid());
      intent.putParcelableArrayListExtra("contacts",
          Lists.newArrayList(Utils.toParcelArrayList(getConvPeople())));
      startActivity(intent);
    } else if (contact != null) {
      Intent profileIntent = new Intent(this, ContactDetailsActivity.class);
      profileIntent.putExtra("contact_id", contact.getId());
      profileIntent.putExtra("layer_id", contact.getLayerId());
      startActivity(profileIntent);
    }
  }

  /**
   * Collects member contacts in member order, using getMembersAsList when getMembersList is null;
   * with no members it returns an empty list.
   */
  private List<AlrerelContact> getConvPeople() {
    List<AlrerelContact> mRecipients = Lists.newArrayList();
    List<Member> memberList = mConversation.getMembersList();
    // getMembersAsList is the fallback when getMembersList is null.
    if (memberList == null) memberList = mConversation.getMembersAsList();
    if (memberList != null && !memberList.isEmpty()) {
      for (Member member : memberList) {
        AlrerelContact co = member.getContact();
        mRecipients.add(co);
      }
    }
    return mRecipients;
  }

  /**
   * Tapping the surrounding layout closes the card.
   */
  @OnClick(R.id.layoutParent)
  public void onClickOutside() {
    finish();
  }

  @Override protected void onStop() {
    // Cancels pending Picasso loads aimed at ivProfileImage before the activity stops.
    AlrerelApp.getPicasso().cancelRequest(ivProfileImage);
    super.onStop();
  }

  private boolean cachedFileExists() {
    return getCachedFile().exists();
  }

  /**
   * Builds the path from the .cache directory and cachedFileName on each call and logs whether the
   * file exists.
   */
  private File getCachedFile() {
    String path =
        FileUtils.getDirectory(".cache") + File.separator + cachedFileName;
    LogUtils.d(TAG, "Cached File: " + path);
    File file = new File(path);
    LogUtils.d(TAG, "Cached File Exists: " + file.exists());
    return file;
  }
}
