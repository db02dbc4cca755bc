/*
 * Shows a file attachment as name, size, a transfer icon or progress bar, a delivery-status icon
 * and a timestamp, and downloads or opens the file on tap. setFileAttachment reloads the
 * attachment from the database and calls updateProgress. updateProgress fills the texts, may set
 * progress 5 or start a download, then picks the icon and bar from the attachment's integer
 * progress and the message's sent value. That progress value also drives performViewAction, and
 * the inner receiver rewrites it on refresh broadcasts. Bindings, manager and receiver are taken
 * in init and on attach and released on detach; setChatMessage supplies the timestamp and the
 * retry message.
 */
package com.alrerel.android.widget.attachments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.RetryMessageEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.loaders.MediaAutoDownloadSettingsTask;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLConnection;
import java.sql.SQLException;

import timber.log.Timber;

public class FileAttachmentView extends ChatView implements MessageStatusImpl {

  /**
   * onDetachedFromWindow nulls every bound field, so the receiver and the second half of
   * updateProgress check this one before touching the progress and icon views.
   */
  @BindView(android.R.id.progress) ProgressBar mProgress;
  @BindView(R.id.textViewFileName) TextView textViewFileName;
  @BindView(R.id.textViewFileSize) TextView textViewFileSize;
  @BindView(R.id.ivFile) ImageView ivFile;
  @BindView(R.id.status) ImageView mStatusIcon;
  @BindView(R.id.timestamp) TextView mTimeStamp;

  /**
   * Replaced by a fresh database copy in setFileAttachment and in each received broadcast. Its
   * progress value drives updateProgress, performViewAction and the receiver.
   */
  private Attachment mAttachment;
  /**
   * Set in init and on attach, nulled on detach. tryAgain, updateProgress and startFileDownload
   * call ConversationManager.getInstance() directly, so they do not depend on this field being
   * set.
   */
  private ConversationManager mManager;
  /**
   * Non-null exactly while a receiver is registered: registerReceiver sets it and
   * unregisterReceiver clears it, which lets onAttachedToWindow skip a second registration.
   */
  private UpdateFileUiBroadcastReceiver mUiUpdateReceiver;
  private Context mContext;
  /**
   * Set only through setChatMessage; read by displayTimeStamp and wrapped into the
   * RetryMessageEvent by tryAgain.
   */
  private ChatMessage chatMessage;

  public FileAttachmentView(Context context) {
    super(context);
    init(context);
  }

  public FileAttachmentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public FileAttachmentView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Null means the fields are not bound. Every path that binds checks it first, so the fields are
   * bound at most once at a time.
   */
  Unbinder unbinder;

  /**
   * Views must be bound before registerReceiver, since broadcasts touch them. Every constructed
   * instance listens for "com.alrerel.video.refresh" until it is detached.
   */
  private void init(Context context) {
    mContext = context;
    // Makes the view fill its parent's width and wrap its own height.
    setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    inflate(context, R.layout.chat_file_attachment, this);
    mManager = ConversationManager.getInstance();
    unbinder = ButterKnife.bind(this);
    registerReceiver();
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Rebinds only if a detach cleared the bindings, so the first attach after init does not bind
    // a second time.
    if (unbinder == null) unbinder = ButterKnife.bind(this);
    // Fetched again because onDetachedFromWindow sets it to null.
    mManager = ConversationManager.getInstance();
    // On the first attach, init has already registered a receiver, so this guard skips registering
    // again; two live receivers would each handle every broadcast.
    if (mUiUpdateReceiver == null) registerReceiver();
  }

  /**
   * init is not rerun on reattach; the bound fields and the receiver are restored on reattach or
   * on the next bind.
   */
  @Override protected void onDetachedFromWindow() {
    // Unbinding nulls every bound view field. The unbinder is then dropped so the next bind call
    // knows it must rebind.
    if (unbinder != null) unbinder.unbind();
    unbinder = null;
    mManager = null;
    unregisterReceiver();
    super.onDetachedFromWindow();
  }

  public void setFileAttachment(Attachment attachment) {
    // This can be called while the view is detached and its fields are null; binding first keeps
    // the ivFile and text calls below from failing.
    if (unbinder == null) unbinder = ButterKnife.bind(this);
    mAttachment = attachment;
    try {
      // The passed object serves only as a key, and the stored row with the same id replaces it.
      // If the query throws, the passed object is kept; if it yields null, nothing below is drawn.
      mAttachment = DBHelper.getByFieldValue("id", attachment.getId(), Attachment.class);
    } catch (Exception e) {
      // Muted
    }

    if (mAttachment != null) {
      Timber.d("setFileAttachment: " + mAttachment.isIncomingFile());
      // Provisional icon; updateProgress may replace it immediately afterwards.
      if (mAttachment.isIncomingFile()) {
        ivFile.setImageResource(R.drawable.download_pending);
      } else {
        ivFile.setImageResource(R.drawable.upload_pending);
      }
      updateProgress();
    }
  }

  public void setChatMessage(ChatMessage message) {
    chatMessage = message;
  }

  @Override public void displaySendingStatus() {
    displayStatusIcon(R.drawable.timer_icon_new);
  }

  @Override public void displaySentStatus() {
    displayStatusIcon(R.drawable.ui_icon_delivered);
  }

  @Override public void displaySeenStatus() {
    displayStatusIcon(R.drawable.read_msg_icon);
  }

  @Override public void displayRetryStatus() {
    ImageView statusImage = displayStatusIcon(R.drawable.ui_icon_send_message_error);
    statusImage.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Example: with tryCount 0 or 1, the dialog's button only dismisses it. With tryCount 2 or
        // more, the button calls tryAgain, which sets tryCount back to 1, so the next tap lands in
        // the first branch again.
        if (mAttachment.getTryCount() < 2) {
          Ui.retry(getContext(), getResources().getString(R.string.retry_title),
              getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });
        } else {
          Ui.retry(getContext(), getResources().getString(R.string.retry),
              getResources().getString(R.string.lab_retry_now), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                  tryAgain();
                  dialog.dismiss();
                }
              });
        }
      }
    });
  }

  @Override public void displayTimeStamp() {
    if (chatMessage != null) {
      Utils.displayTimeStamp(chatMessage, mTimeStamp);
    }
  }

  private void tryAgain() {
    // Writes the reset count through the conversation manager, then posts a RetryMessageEvent
    // built from the chatMessage last given to setChatMessage to the default EventBus.
    mAttachment.setTryCount(1);
    ConversationManager.getInstance().updateAttachment(mAttachment);
    RetryMessageEvent event = new RetryMessageEvent(chatMessage);
    EventBus.getDefault().post(event);
  }

  private ImageView displayStatusIcon(int resId) {
    mStatusIcon.setImageResource(resId);
    if (mAttachment != null) {
      // Besides swapping the icon, this sets the content description to the message's sent value
      // as text and changes the view id to R.id.sent_status; both are skipped while no attachment
      // is set.
      mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
      mStatusIcon.setId(R.id.sent_status);
    }
    return mStatusIcon;
  }

  private void updateProgress() {
    Timber.i("Update Progress : File name: " + mAttachment.getAttachmentName());
    Timber.i("Update Progress : File Uri: " + mAttachment.getLocalUri());
    // The name and size block runs only when a local URI exists; the download block further down
    // handles a null or empty URI.
    if (mAttachment.getLocalUri() != null) {
      File file = new File(Uri.parse(mAttachment.getLocalUri()).getPath());
      long size = 0;
      String name = "NoName";
      // Precedence: stored name with stored size; else the existing file's own name and length;
      // else "NoName" with stored size. Example: an empty stored name and an existing 2048-byte
      // file give the file's name and 2048.
      if (mAttachment.getAttachmentName() != null && !mAttachment.getAttachmentName().isEmpty()) {
        size = mAttachment.getSize();
        name = mAttachment.getAttachmentName();
      } else if (file.exists() && file.getName() != null) {
        size = file.length();
        name = file.getName();
      } else {
        size = mAttachment.getSize();
      }
      // A local URI whose file is missing is marked 6 and written straight to the database. Write
      // failures are ignored, and the check below still shows download_pending for 6.
      if (!file.exists()) {
        mAttachment.setProgress(6);
        try {
          DBHelper.update(mAttachment);
        } catch (Exception e) {
        }
      }
      textViewFileName.setText(name);
      textViewFileSize.setText(AttachmentUtils.humanReadableByteCount(size, false));
    }
    if (mProgress != null) {
      // No local copy yet: if MediaAutoDownloadSettingsTask.shouldWaitForDownload returns true for
      // "file_pref_key", progress becomes 5; otherwise startFileDownload sets 3. The progress read
      // below comes after this step, so it sees the new value.
      if (mAttachment.getLocalUri() == null || mAttachment.getLocalUri().isEmpty()) {
        Timber.d(mAttachment.getServerUri());
        textViewFileName.setText(mAttachment.getAttachmentName());
        textViewFileSize.setText(
            AttachmentUtils.humanReadableByteCount(mAttachment.getSize(), false));
        if (MediaAutoDownloadSettingsTask.shouldWaitForDownload(mContext, "file_pref_key")) {
          mAttachment.setProgress(5);
          ConversationManager.getInstance().updateAttachment(mAttachment);
        } else {
          startFileDownload();
        }
      }
      int progress = mAttachment.getProgress();
      ChatMessage message = mAttachment.getMessage();

      // A sent value of 2 or progress 6 takes priority over the switch: the bar is hidden and the
      // icon shown. Progress 6 always shows download_pending; otherwise incoming files show
      // download_pending and outgoing ones upload_pending.
      if (message.getSent() == 2 || mAttachment.getProgress() == 6) {
        Timber.d("Message retry: ");
        mProgress.setVisibility(View.GONE);
        if (mAttachment.getProgress() == 6) {
          ivFile.setImageResource(R.drawable.download_pending);
        } else {
          if (mAttachment.isIncomingFile()) {
            ivFile.setImageResource(R.drawable.download_pending);
          } else {
            ivFile.setImageResource(R.drawable.upload_pending);
          }
        }
        ivFile.setVisibility(View.VISIBLE);
      } else {
        // 0 and 3 show the bar and hide the icon, 2 and 4 show the document icon, 5 shows
        // download_pending; any other value leaves visibility as it was.
        switch (progress) {
          case 0:
          case 3: {
            mProgress.setVisibility(View.VISIBLE);
            ivFile.setVisibility(View.GONE);
            break;
          }
          case 2:
          case 4:
            ivFile.setImageResource(R.drawable.ui_icon_text_document);
            ivFile.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            break;
          case 5:
          case 6: {
            ivFile.setImageResource(R.drawable.download_pending);
            ivFile.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            break;
          }
          default:
            break;
        }
      }
    }
  }

  private void startFileDownload() {
    // Needs a non-empty server URI, or only a toast appears and progress stays unchanged. Progress
    // 3 is saved and the bar shown before the async download begins, so a tap in the meantime hits
    // the "Download in progress" case of performViewAction.
    if (mAttachment.getServerUri() != null && !mAttachment.getServerUri().isEmpty()) {
      mAttachment.setProgress(3);
      ConversationManager.getInstance().updateAttachment(mAttachment);
      mProgress.setVisibility(View.VISIBLE);
      ivFile.setVisibility(View.GONE);
      AttachmentUtils.downloadFileAsync(getContext(), mAttachment, "Chatapp %s Documents");
    } else {
      Ui.toast(getContext(), "Cannot download this file.");
    }
  }

  /**
   * Opens the local file in another app through ACTION_VIEW. The first try types the intent with
   * the stored MIME type in lower case. If no activity handles it, the method calls itself once
   * with retry true, typing by file name instead; a second miss logs and shows the not-supported
   * alert. Any other exception shows the preview-error alert. The context must be an Activity,
   * because both alert helpers cast it.
   */
  public static void previewAttachment(Context context, Attachment attachment, boolean retry) {
    File file = new File(attachment.getLocalUri());
    if (file.exists()) {
      try {
        final Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        Uri localFileUri;

        // With internal storage, a FileProvider content URI under the package's ".fileprovider"
        // authority is used together with a read grant. FileProvider throws
        // IllegalArgumentException for paths outside its configured roots, and those fall back to
        // a file URI.
        if (PrefHelper.shouldUseInternalStorage(false)) {
          try {
            localFileUri = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", new File(attachment.getLocalUri()));
          } catch (IllegalArgumentException e) {
            localFileUri = Uri.fromFile(new File(attachment.getLocalUri()));
          }
          fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
          localFileUri = Uri.fromFile(new File(attachment.getLocalUri()));
        }

        if (retry) {
          fileIntent.setDataAndType(localFileUri,
              URLConnection.guessContentTypeFromName(attachment.getLocalUri()));
        } else {
          fileIntent.setDataAndType(localFileUri, attachment.getMimeType().toLowerCase());
        }

        if (PrefHelper.shouldUseInternalStorage(false)) {
          FileUtils.grantTempPermissions(context, fileIntent, localFileUri);
        }

        context.startActivity(fileIntent);
      } catch (ActivityNotFoundException e) {
        if (!retry) {
          previewAttachment(context, attachment, true);
        } else {
          LogUtils.crashlyticsLog(e);
          LogUtils.crashlyticsLog("File "
              + attachment.getLocalUri()
              + ", mimetype: "
              + attachment.getMimeType().toLowerCase());
          showPreviewNotSupportedMessage(context);
        }
      } catch (Exception e) {
        LogUtils.crashlyticsLog(e);
        showPreviewErorrMessage(context);
      }
    } else {
      Ui.toast(context, R.string.file_doesnt_exist_on_phone);
    }
  }

  private void registerReceiver() {
    // Each call creates a new receiver and overwrites the field. Callers check the field first, so
    // an earlier receiver is never left registered without a reference.
    mUiUpdateReceiver = new UpdateFileUiBroadcastReceiver();
    IntentFilter intentFilter = new IntentFilter("com.alrerel.video.refresh");
    Ui.listenBroadcast(getContext(), mUiUpdateReceiver, intentFilter);
  }

  private void unregisterReceiver() {
    if (mUiUpdateReceiver != null) {
      Ui.unlistenBroadcast(getContext(), mUiUpdateReceiver);
      mUiUpdateReceiver = null;
    }
  }

  private static void showPreviewNotSupportedMessage(Context context) {
    Ui.alert((Activity) context, context.getString(R.string.title_error),
        context.getString(R.string.file_preview_not_supported), null);
  }

  private static void showPreviewErorrMessage(Context context) {
    Ui.alert((Activity) context, context.getString(R.string.title_error),
        context.getString(R.string.file_preview_error), null);
  }

  @Override public void performViewAction() {
    // Taps do nothing before setFileAttachment. After that: 5 or 6 start a download, 2 or 4 open
    // the file, 3 and 0 show progress toasts, and other values do nothing. Example: an attachment
    // marked 6 because its local file is gone downloads again from its server URI.
    if (mAttachment == null) return;
    switch (mAttachment.getProgress()) {
      case 5:
      case 6:
        startFileDownload();
        break;
      case 2:
      case 4:
        previewAttachment(getContext(), mAttachment, false);
        break;
      case 3:
        Ui.toast(getContext(), "Download in progress");
        break;
      case 0:
        Ui.toast(getContext(), "Upload in progress");
        break;
      default:
        break;
    }
  }

  /**
   * Inner, non-static class, so it can read and replace the outer view's mAttachment and views; it
   * keeps the outer view reachable until it is unregistered.
   */
  public class UpdateFileUiBroadcastReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      // A missing "serverUuid" extra gives -1, and a missing "success" extra counts as success.
      long id = intent.getLongExtra("serverUuid", -1L);
      boolean uploaded = intent.getBooleanExtra("success", true);

      try {
        // Reloads the attachment so the comparison and update use the stored row; a failed query
        // keeps the old object.
        mAttachment =
            DBHelper.getByFieldValue("id", mAttachment.getId(), Attachment.class);
      } catch (Exception e) {
      }

      // Only a broadcast with a matching server UUID acts; broadcasts for other attachments are
      // ignored.
      if (mAttachment != null && mAttachment.getServerUuid() == id) {
        if (!uploaded) {
          try {
            // On failure, progress 5 is persisted, so a later tap restarts the download through
            // performViewAction. On success the icon is only redrawn and nothing is written.
            mAttachment.setProgress(5);
            DBHelper.update(mAttachment);
            // mProgress is null once detach has unbound the views; the database update above still
            // happens in that case.
            if (mProgress != null) {
              mProgress.setVisibility(View.GONE);
              ivFile.setImageResource(R.drawable.download_pending);
              ivFile.setVisibility(View.VISIBLE);
            }
          } catch (SQLException e) {
            e.printStackTrace();
          }
        } else {
          if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
            ivFile.setImageResource(R.drawable.ui_icon_text_document);
            ivFile.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }
}
