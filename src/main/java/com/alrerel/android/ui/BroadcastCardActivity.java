/*
 * Shows the broadcast cards of one sender, passed in the launch intent, in a RecyclerView fed by a
 * loader, and reports unread cards to the server once they arrive. CardsAdapter picks a holder for
 * each card: a default card with text, showcase image, reply-to names and downloadable
 * attachments; a separator row between read and unread cards; a collapsed smart card; or, for a
 * non-default card in the last position, a smart card page in a WebView. That page talks back
 * through a JavaScript bridge and through app-scheme links that start image or location pickers.
 * Their results return through onActivityResult and onImagesChosen and are pushed into the same
 * WebView as javascript: calls. Activity fields such as webview, questionNo, jsonParams,
 * chooserPath and the pickers carry state from the page's request to that later result.
 */
package com.alrerel.android.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.components.BroadcastCardFetchService;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.custom.view.CustomWebView;
import com.alrerel.android.model.Place;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment;
import com.alrerel.android.persist.db.broadcasts.BroadcastReplyToUser;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.request.model.ReadCardRequest;
import com.alrerel.android.response.model.SuccessResponse;
import com.alrerel.android.ui.listener.OverScrollListener;
import com.alrerel.android.ui.loaders.BroadcastCardsLoader;
import com.alrerel.android.utils.AlrerelDownloadManager;
import com.alrerel.android.utils.AlrerelDownloadManager.ProgressInfo;
import com.alrerel.android.utils.BitmapHelper;
import com.alrerel.android.utils.BroadcastUtils;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.DebounceExecutor;
import com.alrerel.android.utils.ImageUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.MultiPickerUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.DonutProgressView;
import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.j256.ormlite.dao.CloseableIterator;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class BroadcastCardActivity extends AbstractServiceBaseActivity
    implements LoaderManager.LoaderCallbacks<List<BroadcastCard>>, ImagePickerCallback {
  /**
   * Type value given to the placeholder card that CardsAdapter shows as the separator row between
   * read and unread cards.
   */
  private static final String DUMMY_SEPARATOR = "dummy_separator";
  /**
   * Intent extra holding one card's uuid; when it is present, onLoadFinished shows only that card.
   */
  private static final String EXTRA_CARD_UUID = "card_uuid";
  static final String KEY_SAVE_STATE = "cards.state.save";
  /**
   * Loader id shared by initLoader in onCreate and restartLoader in deleteBroadcastCard, so a
   * restart replaces the same loader.
   */
  static final int LOADER_ID = 0x0f44;
  /**
   * Request code for the location picker started by pickLocation; onActivityResult matches it to
   * push the chosen place into the page.
   */
  private static final int REQUEST_CODE_ATTACHMENT = 1019;
  @BindView(R.id.recycler) RecyclerView mRecycler;
  Unbinder unbinder;
  BroadcastSender mSender;
  CardsAdapter mAdapter;
  View networkFailureView;
  LinearLayoutManager mLayoutManager;
  Typeface mRobotoRegular;
  /**
   * Adapter position of the separator row after onLoadFinished, or -1 when there is none;
   * sendReadAcknowledgement uses it to drop the separator before collecting uuids.
   */
  private int firstUnreadPosition = -1;
  /**
   * Smart card WebView that sent the latest app-scheme request; image and location results are
   * delivered to it as javascript: URLs.
   */
  private WebView webview;
  /**
   * Question number parsed from the page's file-attach request and passed back as the last
   * argument of setFile.
   */
  private int questionNo;
  private ImagePicker imagePicker;
  private ProgressDialog pDialog;
  private CameraImagePicker cameraImagePicker;
  /**
   * Query parameters of the page's location request, later completed with the chosen place and
   * sent to setLocation.
   */
  private JSONObject jsonParams;
  /**
   * Saved to and restored from the instance state together with chooserPath; -1 means there is
   * nothing to save.
   */
  private int chooserType = -1;
  /**
   * Output path returned by the camera picker's pickImage, used to reinitialize a rebuilt camera
   * picker before its result is submitted.
   */
  private String chooserPath = null;
  /**
   * Set in onDestroy so the delayed too-slow prompt in SmartCardViewHolder is not shown on a
   * destroyed activity.
   */
  private boolean isDestroyed;
  ProgressBar horizontalProgress;
  /**
   * Uuid from EXTRA_CARD_UUID, or null to show every card of the sender.
   */
  private String cardUUID;

  @SuppressLint("MissingSuperCall")
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.broadcast_cards);

    horizontalProgress = findViewById(R.id.progressBar);

    networkFailureView = findViewById(R.id.network_failure);

    mRobotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

    // The sender arrives wrapped by Parceler under "sender"; the title, the loader and the fetch
    // all read it.
    mSender = Parcels.unwrap(getIntent().getParcelableExtra("sender"));

    // Without a sender the activity stops here, before any loader or fetch is started.
    if (mSender == null) {
      Ui.toast(this, R.string.broadcast_could_not_be_loaded);
      LogUtils.crashlyticsLog(new Exception("Broadcast Sender is null"));
      finish();
      return;
    }

    cardUUID = getIntent().getStringExtra(EXTRA_CARD_UUID);

    setWindowTitle(mSender);
    setupRecyclerView();
    // Offline, neither the loader nor the fetch starts, so the list stays empty behind the failure
    // view; connectivity is checked only here, on create.
    if (Connectivity.isConnected(this)) {
      // The loader starts before the fetch, so cards already stored are delivered to
      // onLoadFinished without waiting for the service.
      getLoaderManager().initLoader(LOADER_ID, null, this);
      fetchBroadcastCards();
      networkFailureView.setVisibility(View.GONE);
    } else {
      networkFailureView.setVisibility(View.VISIBLE);
    }
  }

  @Override public ServiceBinder initServiceBinder() {
    return new ServiceBinder(this, getLocalClassName());
  }

  /**
   * Shows the up arrow without the home icon; the title is the sender's display name when a sender
   * is given.
   */
  private void setWindowTitle(BroadcastSender sender) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayHomeAsUpEnabled(true);
      if (sender != null) {
        actionBar.setTitle(sender.getDisplayName());
      }
    }
  }

  private void setupRecyclerView() {
    // The adapter starts with an empty list and is filled by onLoadFinished; fixed size tells the
    // RecyclerView its own size does not depend on the adapter's contents.
    mRecycler.setHasFixedSize(true);
    mLayoutManager = new LinearLayoutManager(this);
    mRecycler.setLayoutManager(mLayoutManager);
    mAdapter = new CardsAdapter(new ArrayList<BroadcastCard>());
    mRecycler.setAdapter(mAdapter);
  }

  @Override public Loader<List<BroadcastCard>> onCreateLoader(int i, Bundle bundle) {
    // Loads the cards of mSender by its id; mSender is non-null here because onCreate returns
    // before initLoader when it is null.
    return new BroadcastCardsLoader(this, mSender.getId());
  }

  /**
   * Builds the displayed list from the loaded cards and acknowledges the unread ones. With
   * cardUUID set, only the matching card is shown, or nothing if none matches. Otherwise a
   * separator card is inserted after the last unread card in loaded order and the list is
   * reversed, so in display order the separator sits just before that card.
   */
  @Override
  public void onLoadFinished(Loader<List<BroadcastCard>> loader, List<BroadcastCard> cards) {
    firstUnreadPosition = -1;
    if (cardUUID != null) {
      List<BroadcastCard> cardList = new ArrayList<>(1);
      for (BroadcastCard card : cards) {
        if (cardUUID.equals(card.getUuid())) {
          cardList.add(card);
          break;
        }
      }
      mAdapter.setCards(cardList);
    } else {
      // The loader's list is copied before the insert and the reverse, so the loader's own list is
      // not changed.
      cards = new ArrayList<>(cards);
      // Lists of zero or one card get no separator, and firstUnreadPosition stays -1.
      if (cards.size() > 1) {
        // Scans from the end, so the unread card with the highest index is found and the separator
        // goes right after it.
        for (int index = cards.size() - 1; index > -1; index--) {
          BroadcastCard card = cards.get(index);
          if (!card.isAcknowledged()) {
            firstUnreadPosition = index + 1;
            BroadcastCard dummy = new BroadcastCard();
            dummy.setType(DUMMY_SEPARATOR);

            // When the unread card is the last one the separator is appended. Example: [A, B, C]
            // with C unread gives [A, B, C, S], reversed to [S, C, B, A], and 4 - 1 - 3 = 0 is the
            // separator's position.
            if (firstUnreadPosition < cards.size()) {
              cards.add(firstUnreadPosition, dummy);
            } else {
              cards.add(dummy);
            }
            break;
          }
        }
      }

      Collections.reverse(cards);

      if (firstUnreadPosition > -1) {
        // Maps the index from before the reverse to the reversed list. Example: loaded [A, B, C]
        // with only B unread puts the separator at 2, giving [A, B, S, C]; reversed this is [C, S,
        // B, A], and 4 - 1 - 2 = 1 is the separator's new index.
        firstUnreadPosition = cards.size() - 1 - firstUnreadPosition;
      }

      mAdapter.setCards(cards);
    }
    // In the single-card branch, cards is still the full loaded list and firstUnreadPosition is
    // -1, so every unread card of the sender is acknowledged, not just the one shown.
    sendReadAcknowledgement(cards);
  }

  @Override public void onLoaderReset(Loader<List<BroadcastCard>> loader) {

  }

  /**
   * Saves the list's scroll position and, when a chooser is pending, its type and camera path, so
   * a picker result that arrives after recreation can still be handled.
   */
  @Override protected void onSaveInstanceState(@Nullable Bundle state) {
    if (state != null) {
      state.putParcelable(KEY_SAVE_STATE, mLayoutManager.onSaveInstanceState());

      if (chooserType != -1) {
        state.putInt("chooser_type", chooserType);
        state.putString("chooser_path", chooserPath);
      }
    }
    super.onSaveInstanceState(state);
  }

  @Override protected void onRestoreInstanceState(@Nullable Bundle state) {
    super.onRestoreInstanceState(state);
    if (state != null) {
      Parcelable savedState = state.getParcelable(KEY_SAVE_STATE);
      // mLayoutManager already exists here because onCreate ran setupRecyclerView before any
      // restore.
      mLayoutManager.onRestoreInstanceState(savedState);
      if (state.containsKey("chooser_type")) {
        chooserType = state.getInt("chooser_type");
        chooserPath = state.getString("chooser_path");
      }
    }
  }

  /**
   * Sends the uuids of loaded cards that are not yet acknowledged to the server in one request and
   * marks them read locally only on success. The separator at firstUnreadPosition is removed
   * first, so its placeholder card is never included. On failure nothing is marked, so the same
   * cards are sent again the next time the loader delivers them.
   */
  public void sendReadAcknowledgement(List<BroadcastCard> cardsList) {
    // Works on a copy so removing the separator leaves the adapter's list, which is the same list
    // object, intact.
    final List<BroadcastCard> cards = new ArrayList<>(cardsList);
    if (firstUnreadPosition > -1) {
      cards.remove(firstUnreadPosition);
    }

    final List<String> uuids = FluentIterable.from(cards)
        .filter(new Predicate<BroadcastCard>() {
          @Override public boolean apply(@Nullable BroadcastCard input) {
            return input != null && !input.isAcknowledged();
          }
        })
        .transform(new Function<BroadcastCard, String>() {
          @Nullable @Override public String apply(@Nullable BroadcastCard input) {
            return input != null ? input.getUuid() : null;
          }
        })
        .toList();

    if (!uuids.isEmpty()) {
      AlrerelApp.getApi()
          .acknowledgeReadCards(ReadCardRequest.create(uuids), new Callback<SuccessResponse>() {
            @Override public void success(SuccessResponse successResponse, Response response) {
              BroadcastManager.getInstance().markAsRead(uuids, mSender.getId());
            }

            @Override public void failure(RetrofitError error) {

            }
          });
    }
  }

  /**
   * Starts the background fetch only when the sender's cards were not fetched before; otherwise
   * the loader alone supplies them. The service gets the sender's uuid and runs under a wake lock
   * through WakefulIntentService.
   */
  public void fetchBroadcastCards() {
    if (!mSender.hasCardsFetched()) {
      Intent card = new Intent(this, BroadcastCardFetchService.class);
      card.putExtra("uuid", mSender.getUuid());
      WakefulIntentService.sendWakefulWork(this, card);
    }
  }

  /**
   * Picker failure callback: closes the progress dialog opened in onActivityResult and tells the
   * user.
   */
  @Override public void onError(String s) {
    dismissAttachingProgress();
    Ui.toast(this, "Failed. Please try again");
  }

  /**
   * Picker success callback for both the gallery and the camera picker. Only the first chosen
   * image is used, and its small thumbnail rather than the full image is Base64-encoded and handed
   * to the page's setFile with the file name, a fixed image MIME type and questionNo. The call
   * goes to webview, the WebView that asked for the attachment.
   */
  @Override public void onImagesChosen(List<ChosenImage> list) {
    try {
      File file = new File(list.get(0).getThumbnailSmallPath());

      String base64File = BitmapHelper.base64EncodedStringFromFile(file, true, getApplicationContext());

      String jsToCall = "javascript:setFile('" + base64File + "','" + file.getName() + "','image/jpg', '"
          + questionNo + "')";

      webview.loadUrl(jsToCall);

      dismissAttachingProgress();
    } catch (Exception ex) {
      LogUtils.crashlyticsLog(ex);
      dismissAttachingProgress();
    }
  }

  /**
   * The flag is set before super so delayed runnables posted by smart card holders can check it.
   */
  @Override protected void onDestroy() {
    isDestroyed = true;
    super.onDestroy();
  }

  /**
   * Opens a chat for the card's reply conversation. The conversation is looked up by uuid on a
   * background thread with Bolts. When it does not exist yet, the uuid is stored on the card, the
   * card is saved asynchronously, and a new chat is opened with the sender's name and the reply-to
   * contacts; otherwise the existing conversation is opened by uuid, name and id.
   */
  public void openChatActivity(final BroadcastCard card) {
    // The conversation uuid is derived from the card by BroadcastUtils, so it is known before any
    // conversation exists.
    final String convUuid = BroadcastUtils.getBroadcastConvId(card);
    Task.callInBackground(new Callable<Conversation>() {
      @Override public Conversation call() throws Exception {
        return ConversationManager.getInstance().getConversationByUuidAndSecret(convUuid, false);
      }
    }).onSuccess(new Continuation<Conversation, Object>() {
      @Override public Object then(Task<Conversation> task) throws Exception {
        Conversation conv;
        conv = task.getResult();
        Context ctx = BroadcastCardActivity.this;
        if (conv == null) {
          card.setConvUuid(convUuid);
          BroadcastManager.getInstance().updateAsync(card);
          ChatActivity.open(ctx, 105, convUuid,
              card.getSender().getDisplayName(), null, getContactsFromReplyToUsers(card), true);
        } else {
          ChatActivity.open(ctx, 102, conv.getUuid(), conv.getConvName(),
              String.valueOf(conv.getId()));
        }

        return null;
      }
    });
  }

  /**
   * Maps reply-to users to their contacts, dropping null users and users without a contact; the
   * result is a list that may be empty.
   */
  public List<AlrerelContact> getContactsFromReplyToUsers(BroadcastCard card) {
    return FluentIterable.from(card.getReplyToUsers())
        .transform(new Function<BroadcastReplyToUser, AlrerelContact>() {
          @Nullable @Override public AlrerelContact apply(@Nullable BroadcastReplyToUser input) {
            return input != null && input.getAlrerelContact() != null ? input.getAlrerelContact() : null;
          }
        })
        .filter(Predicates.notNull())
        .toList();
  }

  /**
   * Home finishes the activity; true is returned for every item, so no item is passed on to other
   * handlers.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }
    return true;
  }

  /**
   * Handles two kinds of results. Results for the image picker (3111) and the camera picker (4222)
   * are submitted to the matching picker, whose callbacks onImagesChosen or onError close the
   * progress dialog shown here. A location result carries a Place under "place" and is merged into
   * jsonParams and sent to the page.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if ((requestCode == 4222 || requestCode == 3111)
        && resultCode == RESULT_OK) {

      if (requestCode == 3111) {
        // The picker is null when the activity was recreated while the picker was open, so it is
        // rebuilt with this activity as the callback before the result is submitted.
        if (imagePicker == null) {
          imagePicker = MultiPickerUtils.getImagePicker(this, this);
          imagePicker.shouldGenerateThumbnails(true);
        }
        imagePicker.submit(intent);
        showAttachingProgress();
      } else if (requestCode == 4222) {
        if (cameraImagePicker == null) {
          cameraImagePicker = MultiPickerUtils.getCameraImagePicker(this, this);
          // Reinitializing with the saved chooserPath lets a rebuilt camera picker find the photo
          // it asked the camera to write.
          cameraImagePicker.reinitialize(chooserPath);
          cameraImagePicker.shouldGenerateThumbnails(true);
        }
        cameraImagePicker.submit(intent);
        showAttachingProgress();
      }
    }

    if (requestCode == REQUEST_CODE_ATTACHMENT
        && resultCode == RESULT_OK
        && intent.hasExtra("place")) {
      Place place = (Place) intent.getSerializableExtra("place");
      LogUtils.d(getClass().getName(), "Got place: " + place.toString());
      try {
        // Adds the place as "description" (name, a dash, then vicinity), "lat" and "long" to the
        // parameters the page sent with its request, so the page gets back its own keys plus the
        // place.
        if (jsonParams != null) {
          jsonParams.put("description",
              place.getName() + " - " + place.getVicinity());
          jsonParams.put("lat", place.getGeometry().location.lat);
          jsonParams.put("long", place.getGeometry().location.lng);
        }
        String jsToCall =
            "javascript:setLocation(" + jsonParams.toString() + ");";
        LogUtils.d(getClass().getName(), "Attach Location: " + jsToCall);
        webview.loadUrl(jsToCall);
      } catch (Exception ex) {
        ex.printStackTrace();
        LogUtils.crashlyticsLog(ex);
      }
    }
  }

  /**
   * Long-press menu for default cards; index 0 copies the text and index 1 asks to delete,
   * matching the order of items.
   */
  private void showActionsForBroadcast(final BroadcastCard card) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.label_actions);

    CharSequence[] items =
        { getString(R.string.label_copy_text), getString(R.string.label_delete) };

    builder.setItems(items, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
          case 0:
            copyTextFromBroadcastCard(card);
            break;
          case 1:
            showDeleteConfirmation(card);
            break;
        }
      }
    });

    AlertDialog dialog = builder.create();
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Copies the headline and the body as plain text separated by a blank line; a null body copies
   * only the headline and the blank line. The headline is also used as the clip label.
   */
  private void copyTextFromBroadcastCard(BroadcastCard card) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    String label = card.getHeadline();
    String text = "";
    if (card.getBody() != null) {
      text = card.getBody();
    }
    ClipData data = ClipData.newPlainText(label, label + "\n\n" + text);
    clipboardManager.setPrimaryClip(data);
    Ui.toast(this, R.string.label_card_contents_copied);
  }

  /**
   * Deletion happens only after the user confirms; "No" just closes the dialog.
   */
  private void showDeleteConfirmation(final BroadcastCard card) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Alert");
    builder.setMessage("Do you want to delete this card?");
    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        deleteBroadcastCard(card);
      }
    });
    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Soft delete: the card is flagged and saved, then the loader is restarted and forced so the
   * list is read again from the database. Errors are only printed, and the list is left as it was.
   */
  private void deleteBroadcastCard(BroadcastCard card) {
    try{
      card.setDeleted(true);
      DBHelper.update(card);
      getLoaderManager().restartLoader(LOADER_ID, null, this).forceLoad();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Holder for "default" cards: headline, HTML body, time, optional showcase image, reply-to names
   * and attachment links, with a long press opening the copy and delete menu. NO_ATTACHMENTS and
   * NO_REPLY_USERS are bit flags collected during render to decide whether the divider is shown.
   */
  public class DefaultCardViewHolder extends BaseCardViewHolder implements View.OnClickListener {
    final int NO_ATTACHMENTS = 0x1;
    final int NO_REPLY_USERS = 0x2;
    TextView mTime;
    TextView mHeadline;
    ImageView mShowcase;
    FrameLayout mShowcaseContainer;
    ProgressBar mLoading;
    TextView mBody;
    TextView mReplyToUsers;
    LinearLayout mAttachmentsContainer;
    ImageLoadedTarget mLoadTarget;
    /**
     * Debounces taps on the reply-to names, with the 100 ms delay given in onClick.
     */
    DebounceExecutor mDebouncer = new DebounceExecutor();
    /**
     * Card last rendered; the click, long-click and image-save paths read it, so they act on the
     * card currently bound.
     */
    BroadcastCard mCard = null;
    LinearLayout mReplyContainer;

    public DefaultCardViewHolder(View itemView) {
      super(itemView);
      mTime = ButterKnife.findById(itemView, R.id.time);
      mHeadline = ButterKnife.findById(itemView, R.id.headline);
      mShowcase = ButterKnife.findById(itemView, R.id.showcase);
      mShowcaseContainer = ButterKnife.findById(itemView, R.id.showcase_container);
      mLoading = ButterKnife.findById(itemView, R.id.showcase_progress);
      mBody = ButterKnife.findById(itemView, R.id.body);
      mReplyToUsers = ButterKnife.findById(itemView, R.id.reply_to_users);
      mAttachmentsContainer = ButterKnife.findById(itemView, R.id.attachments_container);
      mLoadTarget = new ImageLoadedTarget(mShowcase);
      mReplyContainer = ButterKnife.findById(itemView, R.id.reply_container);
      // The typeface is loaded once by the activity in onCreate and shared by all holders.
      mHeadline.setTypeface(BroadcastCardActivity.this.mRobotoRegular, Typeface.BOLD);
      mBody.setTypeface(BroadcastCardActivity.this.mRobotoRegular);
    }

    /**
     * Holders are reused, so each optional part (reply-to row, showcase, attachments, divider) is
     * shown or hidden explicitly for every card.
     */
    @Override public void render(BroadcastCard card) {
      // Hides the shared page progress bar, since a default card has no page to load.
      horizontalProgress.setVisibility(View.GONE);
      mCard = card;
      mHeadline.setText(card.getHeadline());
      if (card.getBody() != null) {
        // Newlines become <br /> before Html.fromHtml, which would otherwise treat them as plain
        // whitespace. Example: "a\nb" renders as two lines.
        String strippedHTML = card.getBody().replaceAll("(\r\n|\n)", "<br />");
        mBody.setText(Html.fromHtml(strippedHTML));
      } else {
        mBody.setText(null);
      }
      mTime.setText(BroadcastUtils.getTime(card.getCreatedAt()));

      // status collects NO_REPLY_USERS and NO_ATTACHMENTS; the divider is hidden only when both
      // bits are set, so status equals 3.
      int status = 0;
      boolean mLoadFrmServer = true;

      if (!card.getReplyToUsers().isEmpty()) {
        mReplyToUsers.setText(getReplyToUsersNames(card));
        mReplyToUsers.setOnClickListener(this);
        mReplyContainer.setVisibility(View.VISIBLE);
      } else {
        mReplyContainer.setVisibility(View.GONE);
        status |= NO_REPLY_USERS;
      }

      // A local copy is preferred; the URL is used when no local path is set or the file at that
      // path is gone.
      if (card.isShowcaseFilePresent()) {
        mShowcaseContainer.setVisibility(View.VISIBLE);

        if (card.getShowcaseFileLocalPath() != null) {
          File imgFile = new File(card.getShowcaseFileLocalPath());

          if (imgFile.exists()) {
            mLoadFrmServer = false;
            // Local images are scaled down to at most 2048 px per side by CustomTransform.
            AlrerelApp.getPicasso()
                .load(imgFile)
                .transform(new CustomTransform(2048, 2048))
                .into(mShowcase);
          } else {
            mLoadFrmServer = true;
          }
        }

        if (mLoadFrmServer) {
          Uri uri = Uri.parse(BroadcastUtils.getShowcaseFileUrl(card));
          // Remote images go to mLoadTarget, which shows the spinner while loading and saves the
          // loaded bitmap through BroadcastImageManager.
          AlrerelApp.getPicasso()
              .load(uri)
              .into(mLoadTarget);
        }
      } else {
        // The image is cleared so a reused holder does not show the previous card's showcase.
        mShowcaseContainer.setVisibility(View.GONE);
        mShowcase.setImageDrawable(null);
      }

      Context ctx = BroadcastCardActivity.this;
      int numOfAttachments = 0;
      // Old attachment links are removed first, since the holder may have shown another card
      // before.
      mAttachmentsContainer.removeAllViews();
      // ORMLite's closeable iterator holds a database cursor, so it is closed in the finally block
      // even if building a view fails.
      CloseableIterator<BroadcastCardAttachment> iterator = card.getAttachments().closeableIterator();

      try {
        while (iterator.hasNext()) {
          numOfAttachments++;
          BroadcastCardAttachment att = iterator.next();
          AttachmentLinkView alv = new AttachmentLinkView(BroadcastCardActivity.this, att);
          // Each attachment is followed by a divider inflated straight into the container, so n
          // attachments add 2n children.
          mAttachmentsContainer.addView(alv, getDefaultLayoutParams());

          // Add divider
          LayoutInflater.from(ctx).inflate(R.layout.divider, mAttachmentsContainer);
        }
      } finally {
        try {
          iterator.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }

      if (numOfAttachments == 0) {
        mAttachmentsContainer.setVisibility(View.GONE);
        status |= NO_ATTACHMENTS;
      } else {
        mAttachmentsContainer.setVisibility(View.VISIBLE);
      }

      if (status == (NO_ATTACHMENTS | NO_REPLY_USERS)) {
        ButterKnife.findById(itemView, R.id.divider).setVisibility(View.GONE);
      } else {
        ButterKnife.findById(itemView, R.id.divider).setVisibility(View.VISIBLE);
      }
    }

    /**
     * Full width and wrapped height, with a 10 dp margin above and below each attachment link.
     */
    private LinearLayout.LayoutParams getDefaultLayoutParams() {
      Context ctx = BroadcastCardActivity.this;
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lp.setMargins(0, (int) Ui.dp2px(10, ctx), 0, (int) Ui.dp2px(10, ctx));
      return lp;
    }

    /**
     * Builds "first last" for each reply-to user, using empty text for a missing part, and joins
     * the names with ", ". Example: users (X, Y) and (Z, null) give "X Y, Z " with a trailing
     * space left by the missing last name.
     */
    private String getReplyToUsersNames(BroadcastCard card) {
      return FluentIterable.from(card.getReplyToUsers())
          .transform(new Function<BroadcastReplyToUser, String>() {
            @Nullable @Override public String apply(@Nullable BroadcastReplyToUser user) {
              return user != null
                  ? Optional.fromNullable(user.getFirstName()).or("") + " "
                  + Optional.fromNullable(user.getLastName()).or("")
                  : null;
            }
          })
          .filter(Predicates.notNull())
          .join(Joiner.on(", "));
    }

    /**
     * Only taps on the reply-to names react, and only when enableChat allows a chat.
     */
    @Override public void onClick(View view) {
      if (view.getId() == R.id.reply_to_users) {
        if (enableChat()) {
          mDebouncer.debounce(100, new Runnable() {
            @Override public void run() {
              openChatActivity(mCard);
            }
          });
        }
      }
    }

    /**
     * Returns false, so the long press is not consumed and other long-click handling can still
     * run.
     */
    @Override public boolean onLongClick(View view) {
      Timber.d("Long Click: %s", mCard.getId());
      showActionsForBroadcast(mCard);
      return false;
    }

    /**
     * A chat is possible when at least one reply-to user has a contact, except when the single
     * contact is the current user, compared by layer id. Example: contacts [self] give false,
     * while [self, other] give true.
     */
    private boolean enableChat() {
      List<AlrerelContact> replyContacts = getContactsFromReplyToUsers(mCard);
      return (replyContacts != null && !replyContacts.isEmpty())
          && !(replyContacts.size() == 1
          && replyContacts.get(0)
          .getLayerId()
          .equals(ContactsManager.getInstance().getSelf(false).getLayerId()));
    }

    /**
     * Picasso target for remote showcase images. It is kept in the mLoadTarget field because
     * Picasso holds targets only weakly, and it drives the mLoading spinner through the load.
     */
    private class ImageLoadedTarget implements Target {
      private ImageView mImageView;

      public ImageLoadedTarget(ImageView image) {
        mImageView = image;
      }

      @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
        mLoading.setVisibility(View.GONE);
        mImageView.setImageBitmap(bitmap);

        // Save the bitmap
        BroadcastImageManager.instance().saveShowcaseImageAsync(mCard, bitmap);
      }

      /**
       * On failure the spinner stops and Picasso's error drawable is shown.
       */
      @Override public void onBitmapFailed(Drawable errorDrawable) {
        mLoading.setVisibility(View.GONE);
        mImageView.setImageDrawable(errorDrawable);
      }

      @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
        mLoading.setVisibility(View.VISIBLE);
        mImageView.setImageDrawable(placeHolderDrawable);
      }
    }
  }

  /**
   * Holder for smart cards that are not the last item: a compact row with time, headline, a type
   * icon or showcase image, and the time left before expiry. Tapping it reopens this activity for
   * just that card, where the card is the only and last item and so gets the full
   * SmartCardViewHolder.
   */
  public class CollapsedSmartCardViewHolder extends BaseCardViewHolder implements View.OnClickListener {
    private final TextView mTime;
    private final TextView title;
    private final ImageView icon;
    private final TextView expiryMessage;
    private BroadcastCard card;
    /**
     * Draws the bitmap as a rectangle with 10 px rounded corners into a new ARGB_8888 bitmap and
     * recycles the source, as Picasso requires when a transformation returns a new bitmap; key()
     * names the result for Picasso's cache.
     */
    private Transformation circleTransformation = new Transformation() {
      int radius = 10;

      @Override public Bitmap transform(Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Bitmap output =
            Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(
            new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);

        if (source != output) {
          source.recycle();
        }

        return output;
      }

      @Override public String key() {
        return "rounded";
      }
    };

    public CollapsedSmartCardViewHolder(View view) {
      super(view);
      view.setOnClickListener(this);
      mTime = (TextView) view.findViewById(R.id.time);
      title = (TextView) view.findViewById(R.id.title);
      icon = (ImageView) view.findViewById(R.id.icon);
      expiryMessage = (TextView) view.findViewById(R.id.message_expiry);
    }

    @Override public void render(BroadcastCard card) {
      this.card = card;
      mTime.setText(BroadcastUtils.getTime(card.getCreatedAt()));
      title.setText(card.getHeadline());

      // Only the exact lowercase "default" hides the expiry line; every other type gets a
      // countdown or an expired label.
      if ("default".equals(card.getType())) {
        expiryMessage.setVisibility(View.GONE);
      } else {
        Calendar currTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // When no expiry is stored, it is derived as createdAt plus expiresIn hours and kept on
        // the card object. Example: expiresIn 48 adds 48 * 3600000 = 172800000 ms.
        if (card.getmExpiresAt() == null) {
          card.setmExpiresAt(new Date());
          card.getmExpiresAt().setTime((card.getCreatedAt().getTime() + (card.getExpiresIn() * 60L * 60L * 1000L)));
        }
        boolean expired = card.getmExpiresAt().before(currTime.getTime());
        if (!expired) {
          // Remaining whole seconds; each unit below is a truncated total, not a remainder of the
          // larger unit.
          int seconds =
              (int) ((card.getmExpiresAt().getTime() - currTime.getTime().getTime()) / 1000);
          int days = (seconds / (24 * 3600));
          int hours = seconds / (60 * 60);
          int mins = seconds / 60;
          // The largest non-zero unit is shown, raised by one. Example: 90000 s gives days 1,
          // shown as 2 DAYS; 5400 s gives days 0 and hours 1, shown as 2 HOURS; 45 s has no whole
          // minute and shows 45 SECONDS unchanged.
          if (days > 0) {
            days += 1;
            expiryMessage.setText(
                Html.fromHtml("EXPIRES IN <font color=red><big><big>" + days + "</big></big></font> DAYS"));
          } else if (hours > 0) {
            hours += 1;
            expiryMessage.setText(Html.fromHtml(
                "EXPIRES IN <font color=red><big><big>" + hours + "</big></big></font> HOURS"));
          } else if (mins > 0) {
            mins += 1;
            expiryMessage.setText(Html.fromHtml(
                "EXPIRES IN <font color=red><big><big>" + mins + "</big></big></font> MINUTES"));
          } else {
            expiryMessage.setText(Html.fromHtml(
                "EXPIRES IN <font color=red><big><big>" + seconds
                    + "</big></big></font> SECONDS"));
          }
          expiryMessage.setTextColor(getResources().getColor(R.color.gray));
        } else {
          // An expired card gets a smaller red label in place of the countdown.
          expiryMessage.setText(getString(R.string.expired));
          expiryMessage.setTextSize(12f);
          expiryMessage.setTextColor(
              BroadcastCardActivity.this.getResources().getColor(R.color.leave_conversation_red));
        }
      }

      // The type icon serves as placeholder and error image for the remote showcase; unknown types
      // keep the generic broadcast icon.
      int iconImage = R.drawable.ic_broadcast_icon;
      if ("poll".equals(card.getType())) {
        iconImage = R.drawable.pollbtn;
      } else if ("rating".equals(card.getType())) {
        iconImage = R.drawable.ratingbtn;
      } else if ("approval".equals(card.getType())) {
        iconImage = R.drawable.yesnobtn;
      } else if ("aggregate".equals(card.getType())) {
        iconImage = R.drawable.smartcard;
      } else if ("location_request".equals(card.getType())) {
        iconImage = R.drawable.locationbtn;
      } else if ("data_capture".equals(card.getType())) {
        iconImage = R.drawable.datacapturbtn;
      } else if ("custom_card".equals(card.getType())) {
        iconImage = R.drawable.textfieldicn;
      } else if ("checklist".equals(card.getType())) {
        iconImage = R.drawable.checklist;
      }

      // Same order as default cards: a local showcase file is used if present, otherwise the URL
      // is tried with the type icon covering loading and failure.
      boolean localNotAvailable = true;
      if (card.getShowcaseFileLocalPath() != null) {
        File imgFile = new File(card.getShowcaseFileLocalPath());
        if (imgFile.exists()) {
          localNotAvailable = false;

          AlrerelApp.getPicasso()
              .load(imgFile)
              .fit()
              .centerCrop()
              .into(icon);
        } else {
          localNotAvailable = true;
        }
      }

      if (localNotAvailable) {
        Uri uri = Uri.parse(BroadcastUtils.getShowcaseFileUrl(card));
        AlrerelApp.getPicasso()
            .load(uri)
            .error(iconImage)
            .placeholder(iconImage)
            .fit()
            .centerCrop()
            .into(icon);
      }
    }

    /**
     * Long press does nothing on collapsed cards.
     */
    @Override public boolean onLongClick(View v) {
      return false;
    }

    /**
     * Opens a new instance of this activity with the card's uuid and the same sender, so its
     * onLoadFinished shows only this card.
     */
    @Override public void onClick(View view) {
      Intent intent =
          new Intent(BroadcastCardActivity.this.getApplicationContext(), BroadcastCardActivity.class);
      intent.putExtra(BroadcastCardActivity.EXTRA_CARD_UUID, card.getUuid());
      intent.putExtra("sender", Parcels.wrap(BroadcastCardActivity.this.mSender));
      BroadcastCardActivity.this.startActivity(intent);
    }
  }

  /**
   * Holder that shows a smart card page in a WebView. The page is loaded with access-token and
   * device-id headers, answers through the "Alrerel" JavaScript bridge (changeHeight, reposition)
   * and through app-scheme links that start pickers. If the page has not finished within the
   * configured time, the user is offered to open it in a browser instead.
   */
  public class SmartCardViewHolder extends BaseCardViewHolder implements View.OnTouchListener {
    /**
     * Headers built once per holder and sent with each card page load in render.
     */
    Map<String, String> mHeaders = Maps.newHashMap();

    WebView mWebView;
    TextView mTime;
    /**
     * Handler for the thread that built the holder, which is the UI thread, used for delays and to
     * move bridge calls onto that thread.
     */
    Handler mHandler = new Handler();
    private View errorView;

    public SmartCardViewHolder(View view) {
      super(view);
      mWebView = ButterKnife.findById(view, R.id.smart_view);
      mTime = ButterKnife.findById(view, R.id.time);
      errorView = view.findViewById(R.id.smart_view_error);
      mHeaders.put("Access-Token", AuthTokenManager.getInstance(view.getContext()).get());
      mHeaders.put("DEVICE-ID", Installation.id(view.getContext()));
      configureWebView();
    }

    @Override public boolean onLongClick(View view) {
      return false;
    }

    /**
     * JavaScript is enabled, and wide viewport with overview mode makes the page use its viewport
     * setting and fit the screen width; zoom controls are off. The touch and over-scroll listeners
     * decide whether the RecyclerView or the WebView gets vertical drags.
     */
    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" }) private void configureWebView() {
      mWebView.setWebViewClient(mWebViewClient);
      mWebView.setHorizontalScrollbarOverlay(false);
      mWebView.setVerticalScrollBarEnabled(true);
      mWebView.setVerticalScrollbarOverlay(true);
      mWebView.getSettings().setJavaScriptEnabled(true);
      mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
      mWebView.getSettings().setDisplayZoomControls(false);
      mWebView.getSettings().setBuiltInZoomControls(false);
      mWebView.getSettings().setLoadWithOverviewMode(true);
      mWebView.getSettings().setUseWideViewPort(true);
      mWebView.setOnTouchListener(this);
      ((CustomWebView) mWebView).addOverScrollListener(new OverScrollListener() {
        @Override public void overScrolled() {
          mRecycler.requestDisallowInterceptTouchEvent(false);
        }
      });

      mWebView.getSettings().setGeolocationEnabled(true);
      mWebView.setWebChromeClient(new WebChromeClient() {

        // Location access is granted and remembered only for origins whose host equals the fixed
        // allowed host or ends with it as a subdomain, compared without case. For any other origin
        // the callback is not invoked, so no permission is given.
        public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
          Timber.d("Origin: %s", origin);
          String originHost = origin != null ? Uri.parse(origin).getHost() : null;
          if (originHost != null && (originHost.equalsIgnoreCase("app.example")
              || originHost.toLowerCase().endsWith(".app.example"))) {
            callback.invoke(origin, true, true);
          }
        }

        // Page progress drives the activity-wide horizontal bar, which is hidden once loading
        // reaches 100.
        @Override public void onProgressChanged(WebView view, int progress) {
          horizontalProgress.setProgress(progress);

          if (progress == 100) {
            horizontalProgress.setVisibility(View.GONE);
          }
        }
      });

      // Exposes this holder's @JavascriptInterface methods to page scripts as window.Alrerel.
      mWebView.addJavascriptInterface(this, "Alrerel");
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        // Waits 150 ms after page finish before marking the card loaded and asking the page,
        // through the "Alrerel" bridge, to report its height to changeHeight.
        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            // Marks the page loaded, so the timeout check scheduled in render skips its prompt.
            isLoaded = true;
            view.loadUrl("javascript:window.scrollTo(0,0)");
            view.loadUrl("javascript:Alrerel.changeHeight(document.body.getBoundingClientRect().height)");
          }
        }, 150l);
      }

      @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mHandler.postDelayed(new Runnable() {
          @Override public void run() {
            errorView.setVisibility(View.VISIBLE);
          }
        }, 100l);
      }

      // Returning true keeps the WebView from loading the URL itself. Only http(s) URLs and the
      // "alrerel" scheme are intercepted. Everything else falls through to the WebView.
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Starts as intercepted; only unknown schemes reset it to false.
        boolean isIntercepted = true;
        Uri uri = Uri.parse(url);
        // http(s) links to another host open in an outside app. Links on the card host reload in
        // place when they equal the page's original URL, and otherwise open in WebViewActivity
        // with closing disabled.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
          String cardHost = Uri.parse("https://prod.app.example/s/").getHost();
          if (!cardHost.equalsIgnoreCase(uri.getHost())) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
          } else {
            String origUrl = view.getOriginalUrl();
            Timber.d("Original Url: %s", origUrl);
            if (origUrl.equalsIgnoreCase(url)) {
              mWebView.loadUrl(url);
            } else {
              Ui.startActivity(view.getContext(), WebViewActivity.class,
                  new BundleBuilder().putString("url", url).putBoolean("disable_close", true).build());
            }
          }
        } else if (uri.getScheme().equalsIgnoreCase("alrerel")) {

          // Remembers which WebView asked, so results from the picker activities are sent to this
          // page.
          webview = mWebView;
          if (uri.getHost().equalsIgnoreCase("attach")) {
            if (uri.getLastPathSegment().equalsIgnoreCase("file")) {
              // questionNo is read from every file request and echoed back to setFile, so the page
              // knows which question the image answers.
              questionNo = Integer.parseInt(uri.getQueryParameter("questionNo"));
              LogUtils.crashlyticsLog(getClass().getName() + "Query Param: " + questionNo);
              if (uri.getQueryParameter("type") != null && !uri.getQueryParameter("type")
                  .equalsIgnoreCase("image")) {
                pickFile("file/*");
              } else {
                pickFile("image/*");
              }
            }
            if (uri.getLastPathSegment().equalsIgnoreCase("location")) {
              // Every query parameter is copied as a string into a fresh JSON object, replacing
              // any earlier request; lat and long, when both are present, also seed the location
              // picker.
              jsonParams = new JSONObject();

              Set<String> keys = uri.getQueryParameterNames();

              for (String key : keys) {
                try {
                  jsonParams.put(key, uri.getQueryParameter(key));
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }

              String lat = uri.getQueryParameter("lat");
              String lng = uri.getQueryParameter("long");
              pickLocation(lat, lng);
            }
          }
        } else {
          isIntercepted = false;
        }
        return isIntercepted;
      }
    };

    /**
     * Starts image selection from the gallery or the camera. On devices whose manufacturer name
     * contains one fixed string, the gallery picker starts directly; elsewhere a dialog lets the
     * user choose, where index 0 is the camera and index 1 the gallery, in the order of the
     * image_attach_options array.
     */
    private void pickFile(String type) {
      if (Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {
        imagePicker = MultiPickerUtils.getImagePicker(BroadcastCardActivity.this, BroadcastCardActivity.this);
        imagePicker.shouldGenerateThumbnails(true);
        imagePicker.pickImage();
      } else {
        AlertDialog.Builder builder = new AlertDialog.Builder(BroadcastCardActivity.this);
        builder.setItems(R.array.image_attach_options, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            if (which == 1) {
              imagePicker =
                  MultiPickerUtils.getImagePicker(BroadcastCardActivity.this, BroadcastCardActivity.this);
              imagePicker.shouldGenerateThumbnails(true);
              imagePicker.pickImage();
            } else if (which == 0) {
              cameraImagePicker =
                  MultiPickerUtils.getCameraImagePicker(BroadcastCardActivity.this, BroadcastCardActivity.this);
              cameraImagePicker.shouldGenerateThumbnails(true);
              // The camera picker returns its output path, kept in chooserPath for reinitialize in
              // onActivityResult after recreation.
              chooserPath = cameraImagePicker.pickImage();
            }
          }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
      }
    }

    /**
     * Called by page scripts on a bridge thread, so the scroll is posted to the UI thread. Scrolls
     * the last item so its top sits above the list top by yPositionFromTop, converted with
     * Ui.dp2px, bringing that point of the page into view.
     */
    @JavascriptInterface public void reposition(final int yPositionFromTop) {
      mHandler.post(new Runnable() {
        @Override public void run() {
          mLayoutManager.scrollToPositionWithOffset(mLayoutManager.getItemCount() - 1,
              -(int) Ui.dp2px(yPositionFromTop, mWebView.getContext()));
        }
      });
    }

    /**
     * Called by the page after load with its body height in CSS pixels. On the UI thread the
     * height is converted with Ui.dp2px, and the WebView's layout height is animated from its
     * current value to that height over 100 ms.
     */
    @JavascriptInterface public void changeHeight(final float height) {
      AlrerelApp.runOnUiThread(new Runnable() {
        @Override public void run() {
          // A copy of the current params is animated and set again on each frame, so the layout is
          // redone as the height changes.
          final LinearLayout.LayoutParams lp =
              new LinearLayout.LayoutParams(mWebView.getLayoutParams());
          int desiredHeight = (int) Ui.dp2px(height, mWebView.getContext());
          final ValueAnimator va = ValueAnimator.ofInt(lp.height, desiredHeight);
          va.setDuration(100);
          va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animator) {
              lp.height = (int) animator.getAnimatedValue();
              mWebView.setLayoutParams(lp);
            }
          });

          va.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
              // Clean up
              va.removeListener(this);
            }
          });

          va.start();
        }
      });
    }

    /**
     * Loads the card page with the auth headers and schedules a check after
     * PrefHelper.getBrowserTimer() seconds. Example: a timer of 15 gives 15000 ms; if
     * onPageFinished has not set isLoaded by then and the activity is still alive, the user is
     * asked whether to open the card in a browser.
     */
    @Override public void render(final BroadcastCard card) {
      // Reset on each bind, since a reused holder may still hold an earlier page's loaded flag.
      isLoaded = false;
      mWebView.loadUrl(BroadcastUtils.getSmartCardUrl(card), mHeaders);
      mTime.setText(BroadcastUtils.getTime(card.getCreatedAt()));

      mHandler.postDelayed(new Runnable() {
        @Override public void run() {
          if (!isLoaded && !isDestroyed && !BroadcastCardActivity.this.isFinishing()) {
            new AlertDialog.Builder(BroadcastCardActivity.this).setTitle(
                getString(R.string.broadcast_taking_too_long))
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                  }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialog, int which) {
                    Uri.Builder builder = Uri.parse(
                        BroadcastUtils.getSmartCardUrl(card)).buildUpon();
                    // inBrowser=true is added to the card URL. Any app that handles web links may
                    // take the intent, so the auth headers stay here. This activity finishes after
                    // the hand-off.
                    builder.appendQueryParameter("inBrowser", "true");
                    Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW, builder.build());
                    startActivity(browserIntent);
                    finish();
                  }
                })
                .create()
                .show();
          }
        }
      }, PrefHelper.getBrowserTimer() * 1000);
    }

    /**
     * Set after onPageFinished's delayed runnable runs; read by the timeout check in render.
     */
    private boolean isLoaded = false;

    /**
     * A finger down on the page stops the RecyclerView from taking the gesture so the page can
     * scroll, and a finger up gives control back. Returning false lets the WebView still handle
     * every event.
     */
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        mRecycler.requestDisallowInterceptTouchEvent(true);
      } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
        mRecycler.requestDisallowInterceptTouchEvent(false);
      }
      return false;
    }
  }

  /**
   * Adapter over the prepared card list, with view types 0 for a default card, 1 for the full
   * smart card, 2 for a collapsed smart card and 3 for the separator.
   */
  public class CardsAdapter extends RecyclerView.Adapter<BaseCardViewHolder> {

    List<BroadcastCard> mCards;

    public CardsAdapter(List<BroadcastCard> cards) {
      mCards = cards;
    }

    /**
     * Replaces the list wholesale and jumps to the last position, 10 px from the top, so the end
     * of the list, where the full smart card sits, is in view.
     */
    public void setCards(List<BroadcastCard> cards) {
      mCards = cards;
      notifyDataSetChanged();
      mLayoutManager.scrollToPositionWithOffset(mLayoutManager.getItemCount() - 1, 10);
    }

    @Override public BaseCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      BaseCardViewHolder holder = null;
      View view = null;
      switch (viewType) {
        case 0:
          view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.broadcast_card_item, parent, false);
          holder = new DefaultCardViewHolder(view);
          break;
        case 1:
          view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.broadcast_smart_card_item, parent, false);
          holder = new SmartCardViewHolder(view);
          break;
        case 2:
          view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.layout_collapsed_smart_card, parent, false);
          holder = new CollapsedSmartCardViewHolder(view);
          break;
        case 3:
          view = LayoutInflater.from(parent.getContext())
              .inflate(R.layout.layout_broadcast_separator, parent, false);
          view.invalidate();
          // The separator row has nothing to bind and ignores long presses.
          holder = new BaseCardViewHolder(view) {
            @Override public void render(BroadcastCard card) {

            }

            @Override public boolean onLongClick(View view) {
              return false;
            }
          };
          break;
      }
      return holder;
    }

    @Override public void onBindViewHolder(BaseCardViewHolder holder, int position) {
      holder.render(mCards.get(position));
    }

    @Override public int getItemCount() {
      return mCards.size();
    }

    /**
     * The separator is checked first; "default" cards, compared without case, get 0; any other
     * type is collapsed (2) unless it is the last item, which gets the WebView holder (1).
     * Example: in [poll, rating] the poll gets 2 and the rating gets 1.
     */
    @Override public int getItemViewType(int position) {
      String type = mCards.get(position).getType();
      return DUMMY_SEPARATOR.equals(mCards.get(position).getType())
          ? 3
          : "default".equalsIgnoreCase(type) ? 0 : position < (mCards.size() - 1) ? 2 : 1;
    }
  }

  /**
   * Base for every row holder: registers the whole item view for long presses and leaves binding
   * to render, which onBindViewHolder calls.
   */
  public abstract class BaseCardViewHolder extends RecyclerView.ViewHolder
      implements View.OnLongClickListener {
    public BaseCardViewHolder(View itemView) {
      super(itemView);
      itemView.setOnLongClickListener(this);
    }

    public abstract void render(BroadcastCard card);
  }

  /**
   * Row for one card attachment. File attachments are downloaded through AlrerelDownloadManager
   * and polled every 200 ms while running or pending, with a donut progress shown until the file
   * can be previewed; link and video link attachments open through a view intent.
   */
  public class AttachmentLinkView extends RelativeLayout {
    @BindView(R.id.progress) DonutProgressView mProgress;
    @BindView(R.id.att_name) TextView mName;
    @BindView(R.id.att_icon) ImageView mIcon;
    AlrerelDownloadManager mDownloadManager;
    BroadcastCardAttachment mAttachment;
    /**
     * Last status seen for this row's download, or null before the first check; a change from
     * running to completed triggers the preview.
     */
    ProgressInfo mLastProgressInfo = null;
    /**
     * Latest scheduled poll, removed from the view's queue on detach.
     */
    TrackProgressRunnable mRunnable;
    Unbinder unbinder;

    public AttachmentLinkView(Context context, BroadcastCardAttachment attachment) {
      super(context);
      mAttachment = attachment;
      initialize();
    }

    private void initialize() {
      setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT));
      // Inflates into this view and binds the @BindView fields; onAttachedToWindow binds again
      // after a detach has unbound them.
      inflate(getContext(), R.layout.broadcast_attachment_item, this);
      unbinder = ButterKnife.bind(this);
      mName.setText(BroadcastUtils.getAttachmentFileName(mAttachment));
      setAttachmentIcon();
      mDownloadManager = AlrerelDownloadManager.instance();
    }

    /**
     * Icon per attachment type; other types keep the icon from the layout.
     */
    private void setAttachmentIcon() {
      switch (mAttachment.getAttachmentType()) {

        case "file":
          mIcon.setImageResource(R.drawable.ic_broadcast_att_download);
          break;

        case "link":
          mIcon.setImageResource(R.drawable.ic_broadcast_att_link);
          break;

        case "video link":
          mIcon.setImageResource(R.drawable.ic_broadcast_att_video);
          break;
      }
    }

    public boolean isFileAttachment() {
      return mAttachment.getAttachmentType().equalsIgnoreCase("file");
    }

    /**
     * Rebinds the views and resumes polling for a file whose download had already started, since
     * detaching stopped the polling.
     */
    @SuppressLint("MissingSuperCall") @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      unbinder = ButterKnife.bind(this);
      if (mAttachment != null && mAttachment.getDownloadId() > 0L && isFileAttachment()) {
        trackDownloadProgress();
      }
    }

    /**
     * Unbind errors are ignored; the pending poll is removed so it does not run on a detached row.
     */
    @Override protected void onDetachedFromWindow() {
      try {
        unbinder.unbind();
      } catch (Exception ex) {
      }
      removeCallbacks(mRunnable);
      super.onDetachedFromWindow();
    }

    /**
     * Files go through the download flow and links build a view intent; other types leave the
     * intent null, so nothing opens.
     */
    @OnClick(R.id.root) public void onClick(final View view) {
      Intent viewIntent = null;

      switch (mAttachment.getAttachmentType()) {

        case "file":
          handleFileAttachment();
          break;

        case "link":
        case "video link":
          String url = mAttachment.getFileUrl();
          if (!url.startsWith("http") && !url.startsWith("mailto")) {
            url = "https://" + url;
          }
          Uri deeplinkUri = Uri.parse(url.replaceAll("#", "%23"));
          viewIntent = new Intent(Intent.ACTION_VIEW, deeplinkUri);
          // Links to the web app host or with the app scheme are pinned to this package, so this
          // app handles them, and the chat fragment's current conversation uuid is cleared.
          if (url.contains("web.app.example") || deeplinkUri.getScheme()
              .contains("alrerel")) {
            viewIntent.setPackage(getPackageName());
            ChatViewFragment.currentConvUUID = null;
          }
          break;
      }

      openActivity(viewIntent);
    }

    /**
     * Null intents are skipped; when no app can handle the intent, a toast says preview is not
     * supported.
     */
    protected void openActivity(final Intent viewIntent) {
      if (viewIntent != null) {
        try {
          startActivity(viewIntent);
        } catch (ActivityNotFoundException ex) {
          ex.printStackTrace();
          Ui.toast(getContext(), R.string.preview_not_supported);
        }
      }
    }

    /**
     * Decides what a tap on a file does. With no download id, a download starts. Otherwise the
     * status is read once if not yet known: completed opens the file, or downloads it again when
     * the file is missing; failed downloads again; running or pending refreshes the row, which
     * keeps polling. If the manager reports no status at all, the tap does nothing.
     */
    public void handleFileAttachment() {
      final Context context = BroadcastCardActivity.this;
      if (mAttachment.getDownloadId() > 0L) {
        if (mLastProgressInfo == null) {
          // Get the status once.
          List<ProgressInfo> infos = mDownloadManager.trackProgress(mAttachment.getDownloadId());
          if (infos != null && !infos.isEmpty()) {
            mLastProgressInfo = infos.get(0);
          }
        }

        Timber.d("Last Progress Info: %s", mLastProgressInfo);

        if (mLastProgressInfo != null) {
          if (mLastProgressInfo.isCompleted()) {
            // It is already completed, preview it again / download again.
            if (mLastProgressInfo.fileMissing()) {
              startFileDownload(context);
            } else {
              previewFile();
            }
          } else if (mLastProgressInfo.isFailed()) {
            // Last download failed.
            startFileDownload(getContext());
          } else {
            // It is running or pending...
            setDownloadStatus(mLastProgressInfo);
          }
        }
      } else {
        startFileDownload(context);
      }
    }

    /**
     * On mobile data, a file the manager deems too big needs confirmation, and declining leaves it
     * unstarted; otherwise the download starts at once. The returned attachment, which carries the
     * new download id, replaces mAttachment before polling starts.
     */
    private void startFileDownload(Context context) {
      if (Connectivity.isConnectedMobile(context)) {
        long sizeBytes = mAttachment.getFileSize();
        if (mDownloadManager.isTooBigForMobile(sizeBytes)) {
          Ui.confirm(context, R.string.mobile_network_prompt,
              new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  if (which == DialogInterface.BUTTON_POSITIVE) {
                    mAttachment = mDownloadManager.downloadBroadcastAttachment(mAttachment);
                    trackDownloadProgress();
                  }
                }
              });

          return;
        }
      }

      mAttachment = mDownloadManager.downloadBroadcastAttachment(mAttachment);
      trackDownloadProgress();
    }

    /**
     * Opens the downloaded file through a chooser, with a MIME type taken from its extension and
     * NEW_TASK set on the chooser intent; without a local URI nothing happens.
     */
    private void previewFile() {
      Uri uri = mLastProgressInfo.getLocalUri();
      if (uri != null) {
        // Open the uri in a new activity.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, getMimeType(uri.toString()));
        Intent viewIntent = Intent.createChooser(i, "Open with");
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openActivity(viewIntent);
      }
    }

    /**
     * MIME type from the URL's extension, lower-cased first; null when there is no extension or no
     * known type for it.
     */
    private String getMimeType(String url) {
      String type = null;
      String extension = MimeTypeMap.getFileExtensionFromUrl(url);
      if (extension != null) {
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension.toLowerCase());
      }

      Timber.d("MimeType: " + type);
      return type;
    }

    /**
     * Schedules one poll 200 ms later for the current download id; setDownloadStatus schedules the
     * next one while the download runs, giving a poll loop that ends on completion or failure.
     */
    public void trackDownloadProgress() {
      Timber.d("@@ Checking download Progress: %s / %s", mAttachment.getDownloadId(), mAttachment.getId());
      mRunnable = new TrackProgressRunnable(mAttachment.getDownloadId());
      postDelayed(mRunnable, 200L);
    }

    /**
     * Updates the row from a status. mProgress is null while the view is unbound, and then nothing
     * happens, which also ends the polling.
     */
    public void setDownloadStatus(ProgressInfo pInfo) {
      Timber.d("Setting download status: %s", mProgress);
      if (mProgress != null) {
        Timber.d("Status PInfo: %s", pInfo);
        if (pInfo.isCompleted()) {
          Timber.d("Download completed");
          mProgress.setProgress(pInfo.getDownloadPercent());
          mProgress.setVisibility(View.GONE);

          if (pInfo.fileMissing()) {
            mIcon.setImageResource(R.drawable.ic_broadcast_att_download);
          } else {
            mIcon.setImageResource(R.drawable.ic_broadcast_att_file);
          }

          mIcon.setVisibility(View.VISIBLE);
          mName.setText(BroadcastUtils.getAttachmentFileName(mAttachment));
        } else if (pInfo.isRunning() || pInfo.isPending()) {
          Timber.d("Download running or pending");
          mProgress.setVisibility(View.VISIBLE);
          mIcon.setVisibility(View.GONE);
          // Pending shows 0 percent; running shows the real percent.
          if (pInfo.isRunning()) {
            mProgress.setProgress(pInfo.getDownloadPercent());
          } else {
            mProgress.setProgress(0);
          }
          trackDownloadProgress();
          mName.setText("Opening... please wait!");
        } else {
          Timber.d("Download failed");
          mProgress.setVisibility(View.GONE);
          mIcon.setVisibility(View.VISIBLE);
          mIcon.setImageResource(R.drawable.ic_broadcast_att_download);
          mName.setText(BroadcastUtils.getAttachmentFileName(mAttachment));
        }
      }
    }

    /**
     * One poll of the download manager for a fixed download id.
     */
    class TrackProgressRunnable implements Runnable {
      long downloadId;

      TrackProgressRunnable(long id) {
        downloadId = id;
      }

      @Override public void run() {
        List<ProgressInfo> files =
            AttachmentLinkView.this.mDownloadManager.trackProgress(downloadId);
        Timber.d("@@ Download Id: %s", downloadId);
        if (files != null && files.size() != 0) {
          ProgressInfo pInfo = files.get(0);

          // Only a change seen across two polls, from running to completed, opens the file, so a
          // file already complete at the first check is not opened automatically.
          if (mLastProgressInfo != null
              && mLastProgressInfo.isRunning()
              && pInfo.isCompleted()) {
            // Download just completed, open it!
            Ui.toast(getContext(), R.string.downloaded);
            previewFile();
          }

          mLastProgressInfo = pInfo;
          setDownloadStatus(pInfo);
        }
      }
    }
  }

  /**
   * Blocking, non-cancelable dialog shown while a picked image is processed; onImagesChosen or
   * onError closes it.
   */
  private void showAttachingProgress() {
    pDialog = new ProgressDialog(this);
    pDialog.setTitle(R.string.please_wait);
    pDialog.setMessage(getString(R.string.exporting_file));
    pDialog.setCancelable(false);
    pDialog.setCanceledOnTouchOutside(false);
    pDialog.show();
  }

  /**
   * Does nothing when no dialog is showing; the reference is cleared so the next attach creates a
   * new dialog.
   */
  private void dismissAttachingProgress() {
    if (pDialog != null && pDialog.isShowing()) {
      pDialog.dismiss();
      pDialog = null;
    }
  }


  // Reads the file, optionally compressed first, into a Base64 string
  private String getBase64Data(File imgFile, boolean compress) {
    // Returns null on any read or compression failure; Base64.DEFAULT inserts line breaks into the
    // encoded output.
    try {
      File actualImage;
      if (compress) {
        String imagePath = imgFile.getAbsolutePath();
        imagePath = ImageUtils.compressImage(this, imagePath);
        actualImage = new File(imagePath);
      } else {
        actualImage = imgFile;
      }

      InputStream inputStream = new FileInputStream(actualImage.getAbsolutePath());
      // Reads in 8 KB chunks, so the file is encoded as a stream rather than loaded whole first.
      byte[] buffer = new byte[8192];
      int bytesRead;
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

      try {

        while ((bytesRead = inputStream.read(buffer)) != -1) {
          output64.write(buffer, 0, bytesRead);
        }
        // Flush the pending Base64 tail before reading the result
        output64.close();
        return new String(output.toByteArray());
      } catch (IOException e) {
        e.printStackTrace();
        output64.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Opens the location picker; a start point is passed only when both lat and long were given. The
   * result returns to onActivityResult under REQUEST_CODE_ATTACHMENT.
   */
  private void pickLocation(String lat, String lng) {
    Intent intent = new Intent(this, LocationAttachmentActivity.class);
    if (lat != null && lng != null) {
      intent.putExtra("lat", lat);
      intent.putExtra("lng", lng);
    }
    startActivityForResult(intent, REQUEST_CODE_ATTACHMENT);
  }

  /**
   * Picasso transformation that scales a bitmap down to fit within maxWidth by maxHeight while
   * keeping its aspect ratio; smaller bitmaps are returned unchanged. key() includes the limits,
   * so results with different caps are cached apart.
   */
  private static class CustomTransform implements Transformation {
    private int maxWidth;
    private int maxHeight;

    public CustomTransform(int maxWidth, int maxHeight) {
      this.maxHeight = maxHeight;
      this.maxWidth = maxWidth;
    }

    @Override public Bitmap transform(Bitmap source) {
      double aspectRatio = (double) source.getHeight() / source.getWidth();
      int targetWidth, targetHeight;
      Bitmap result = source;

      // Examples with 2048 x 2048: 4000x3000 (ratio 0.75) becomes 2048x1536; 3000x6000 (ratio 2)
      // first gives 2048x4096, then is capped to 1024x2048; 1000x3000 (ratio 3) takes the height
      // branch and becomes 682x2048.
      if (source.getWidth() > maxWidth || source.getHeight() > maxHeight) {
        if (source.getWidth() > maxWidth) {
          targetWidth = maxWidth;
          targetHeight = (int) (targetWidth * aspectRatio);

          if (targetHeight > maxHeight) {
            targetHeight = maxHeight;
            targetWidth = (int) (targetHeight / aspectRatio);
          }
        } else {
          // Only the height exceeds its limit
          targetHeight = maxHeight;
          targetWidth = (int) (targetHeight / aspectRatio);
        }

        result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
        // Picasso requires the source to be recycled when a transformation returns a different
        // bitmap.
        if (result != source) {
          // Clean up
          source.recycle();
        }

        source = result;
      }

      return result;
    }

    @Override public String key() {
      return maxWidth + "x" + maxHeight;
    }
  }
}
