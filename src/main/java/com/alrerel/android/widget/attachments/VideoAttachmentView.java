/*
 * Renders one video attachment inside a chat bubble and drives its download and playback.
 * setVideoAttachment picks a local path or server URI. It then either loads a thumbnail through
 * Picasso, sized by AspectRatioTransform, into the image view or into ImageLoadedTarget, or shows
 * a blurred low-resolution preview, and records a progress code on the attachment. updateProgress
 * maps that code and the message's send state onto the spinner and play/download controls.
 * performViewAction either starts a deferred download or opens VideoPlayerActivity with the
 * orientation computed in the background, and a refresh broadcast carrying a matching server UUID
 * re-runs setVideoAttachment.
 */
package com.alrerel.android.widget.attachments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.RetryMessageEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.VideoPlayerActivity;
import com.alrerel.android.ui.loaders.MediaAutoDownloadSettingsTask;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.BitmapHelper;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.RandomStringUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.ChatViewWithImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Chat bubble for a video attachment: thumbnail, caption, size label, progress spinner and send
 * status. While attached to a window, it listens for the "com.alrerel.video.refresh"
 * broadcast.
 */
public class VideoAttachmentView extends ChatViewWithImage implements MessageStatusImpl {

    /**
     * Log tag, used by showLowResImage.
     */
    private static final String TAG = VideoAttachmentView.class.getName();

    @BindView(R.id.video_thumbnails)
    ImageView mVideoThumbNails;

    @BindView(R.id.caption_video)
    TextView mCaptionText;

    @BindView(R.id.file_size)
    TextView mFileSize;

    @BindView(R.id.download_label)
    TextView mDownloadLabel;

    @BindView(R.id.ivDownloadIcon)
    ImageView ivDownloadIcon;

    @BindView(R.id.layoutNotDownloaded)
    RelativeLayout layoutNotDownloaded;

    @BindView(R.id.ivPlayButton)
    ImageView ivPlayButton;

    @BindView(R.id.status)
    ImageView mStatusIcon;

    @BindView(android.R.id.progress)
    ProgressBar mProgress;

    @BindView(R.id.timestamp)
    TextView mTimeStamp;

    /**
     * Holds the local file path when the attachment has one, otherwise its server URI;
     * setVideoAttachment treats a leading slash as the mark of a local file.
     */
    private String mLocalServerUri;
    /**
     * Non-null while views are bound; onDetachedFromWindow clears it and onAttachedToWindow
     * rebinds only when it is null, so bind and unbind stay paired.
     */
    Unbinder unbinder;

    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, and reused for
     * every server thumbnail load so its callbacks can record or store a local copy.
     */
    ImageLoadedTarget mLoadTarget;
    Picasso mPicasso;

    private ConversationManager mManager;

    public VideoAttachmentView(Context context) {
        super(context);
        init(context);
    }

    public VideoAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors: inflates the bubble layout into this view, binds the
     * fields and then creates the load target, which must come after binding because it captures
     * mVideoThumbNails.
     */
    private void init(Context context) {
        mPicasso = AlrerelApp.getPicasso();
        // Full parent width, height wrapping the inflated content.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        inflate(context, R.layout.chat_video_attachment, this);
        unbinder = ButterKnife.bind(this);
        mManager = ConversationManager.getInstance();
        mLoadTarget = new ImageLoadedTarget(mVideoThumbNails);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first attach reuses the binding made in init; rebinding happens only after a detach
        // has cleared unbinder.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
            mManager = ConversationManager.getInstance();
        }
        // The receiver is registered on attach and unregistered in onDetachedFromWindow.
        registerReceiver();
    }

    /**
     * Message shown by this bubble; read for the timestamp and for the retry event.
     */
    private ChatMessage chatMessage;

    /**
     * Stores the message and hides the caption entirely when its content is null or empty, so the
     * caption takes no space.
     */
    public void setChatMessage(ChatMessage msg) {
        chatMessage = msg;

        String caption = msg.getContent();
        if (caption == null || caption.isEmpty() ) {
            mCaptionText.setVisibility(View.GONE);
        } else {
            mCaptionText.setVisibility(View.VISIBLE);
            mCaptionText.setText(caption);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // After this the bound views are null until the view is attached again, which
        // setVideoAttachment and updateProgress check for.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        mManager = null;
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    /**
     * Attachment currently displayed, possibly the stored copy rather than the instance passed in;
     * the receiver, transform key, load target and click handlers all read it.
     */
    private Attachment mAttachment;

    /**
     * With an existing local file it shows the saved thumbnail or fetches the server one; with a
     * local path whose file is gone it sets progress 6 and shows the blurred preview; with a
     * server URI it either sets progress 5 and waits, per the video auto-download setting, or sets
     * progress 3 and starts the download. Most paths end in updateProgress.
     */
    public void setVideoAttachment(Attachment attachment) {
        if (mVideoThumbNails == null) {
            return;
        }
        // Hidden first so a re-run, such as one from the refresh broadcast, starts from a clean
        // state; only the missing-file and waiting branches show it again.
        mDownloadLabel.setVisibility(View.GONE);

        this.mAttachment = attachment;
        // Prefers the stored row with the same id. If the lookup throws or finds nothing, the
        // passed attachment is kept.
        try { this.mAttachment = DBHelper.getByFieldValue("id", attachment.getId(), Attachment.class); } catch(Exception ignored) {}
        if (mAttachment == null) mAttachment = attachment;
        // Example: an empty local URI with a server URI set yields the server URI; any non-empty
        // local URI wins.
        mLocalServerUri = TextUtils.isEmpty(mAttachment.getLocalUri()) ? mAttachment.getServerUri() : mAttachment.getLocalUri();

        Timber.d("Local Server URI: %s", mLocalServerUri);

        // With neither URI there is nothing to load, and updateProgress is skipped.
        if (TextUtils.isEmpty(mLocalServerUri)) return;

        if (mLocalServerUri.startsWith("/")) {
            File videoFile = new File(mLocalServerUri);
            if (videoFile.exists()) {
               // Uses the thumbnail path recorded earlier, loading it straight into the view only
               // if that file still exists.
               if (mAttachment.getVideoImageLocalUri() != null && new File(mAttachment.getVideoImageLocalUri()).exists()) {
                    mPicasso.load(Uri.fromFile(new File(mAttachment.getVideoImageLocalUri())))
                            .error(R.drawable.ic_ui_icon_attaches_photo)
                            .transform(new AspectRatioTransform(mVideoThumbNails))
                            .into(mVideoThumbNails);
                    // The video is on disk, so the not-downloaded overlay goes away.
                    layoutNotDownloaded.setVisibility(View.GONE);
                    // Orientation is computed only here because it reads frames from the file on
                    // disk; until the task finishes mOrientation keeps its previous value.
                    updateOrientationAsync(mLocalServerUri);
                  } else {
                    // No saved thumbnail: the medium size is fetched from the server into
                    // mLoadTarget, whose callbacks record or store a local copy for the next bind.
                    mPicasso.load(mAttachment.getServerUri() + "?size=medium")
                            .transform(new AspectRatioTransform(mVideoThumbNails))
                            .into(mLoadTarget);
                   updateOrientationAsync(mLocalServerUri);
                }
            } else {
                // The local file is missing: play and download controls are shown and progress is
                // set to 6, which performViewAction handles like 5 by restarting the download on
                // tap.
                ivPlayButton.setVisibility(View.VISIBLE);
                mDownloadLabel.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                mAttachment.setProgress(6);

                showLowResImage();

                try {
                    // Persisted so the stored row, which the next call prefers, carries progress
                    // 6; a failed update is ignored.
                    DBHelper.update(mAttachment);
                } catch (Exception ignored) {
                }
            }

        } else {
            ivPlayButton.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(mAttachment.getServerUri())) {
                if (mLocalServerUri.startsWith("/")) {
                    mAttachment.setProgress(3);
                }
                // Progress 3 means a download was already started, so the auto-download wait check
                // is skipped; otherwise, when the video_pref_key setting says to wait, the size
                // and download labels are shown, progress becomes 5 and only the blurred preview
                // is displayed.
                if (mAttachment.getProgress() != 3 && MediaAutoDownloadSettingsTask.shouldWaitForDownload(getContext(), "video_pref_key")) {

                    mFileSize.setText(AttachmentUtils.humanReadableByteCount(mAttachment.getSize(), false));
                    mFileSize.setVisibility(View.VISIBLE);
                    mDownloadLabel.setVisibility(View.VISIBLE);

                    mAttachment.setProgress(5);
                    ConversationManager.getInstance().updateAttachment(mAttachment);

                    showLowResImage();
                } else {
                    // Starts the download only when it has not been started yet, so repeated binds
                    // do not launch it twice.
                    if (mAttachment.getProgress() != 3) {
                        AttachmentUtils.downloadVideoImageAsync(getContext(), mAttachment, "Alrerel %s Movies");
                    }
                    mAttachment.setProgress(3);
                    ConversationManager.getInstance().updateAttachment(mAttachment);
                    mPicasso.load(mAttachment.getServerUri() + "?size=medium")
                            .error(R.drawable.ic_ui_icon_attaches_photo)
                            .transform(new AspectRatioTransform(mVideoThumbNails))
                            .into(mLoadTarget);

                }
            }
        }
        // Brings the spinner and controls in line with the progress code just set.
        updateProgress(mAttachment);
    }

    /**
     * 1 when a frame of the video is taller than wide, else 0; written by updateOrientationAsync
     * and passed to VideoPlayerActivity.
     */
    private int mOrientation = 0;

    /**
     * Checks in order: a message with no contact and sent value 2 hides the spinner; progress 5
     * hides it; progress 0 or 3 shows it and hides the download icon; any other value shows the
     * play button and hides the overlay and the spinner. Example: progress 6 from a missing file
     * falls to the last branch.
     */
    public void updateProgress(Attachment attachment) {

        // Returns early while views are unbound, for example when a Picasso callback or the
        // receiver fires after detach.
        if (mProgress == null) {
            return;
        }
        int progress = attachment.getProgress();
        ChatMessage message = attachment.getMessage();

        Timber.d("Video Attachment Progress: %s", progress);
        Timber.d("Message Send Status: %s", message.getSent());

        if (message.getContact() == null && message.getSent() == 2) {
            mProgress.setVisibility(View.GONE);
        } else if (progress == 5) {
            mProgress.setVisibility(View.GONE);
        } else if (progress == 0 || progress == 3) {
            mProgress.setVisibility(View.VISIBLE);
            ivDownloadIcon.setVisibility(View.GONE);
        } else {
            ivPlayButton.setVisibility(View.VISIBLE);
            layoutNotDownloaded.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a mini thumbnail from the file on a Bolts background task and compares its height
     * with its width; onSuccess stores the result, and if the task fails, mOrientation is left
     * unchanged.
     */
    private void updateOrientationAsync(final String uri) {

        Task.callInBackground(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                Bitmap bmp = ThumbnailUtils.createVideoThumbnail(uri, MediaStore.Images.Thumbnails.MINI_KIND);
                int temp = getOrientation(bmp.getHeight(), bmp.getWidth());
                // Only the dimensions were needed, so the pixel memory is released at once.
                bmp.recycle();
                return temp;
            }

        }).onSuccess(new Continuation<Integer, Object>() {
            @Override
            public Object then(Task<Integer> task) throws Exception {
                mOrientation = task.getResult();
                return null;
            }
        });
    }

    private UpdateVideoUiBroadcastReceiver mUiUpdateReceiver;

    /**
     * A new receiver is created on every attach and replaces the field; unregisterReceiver removes
     * whichever one is current at detach.
     */
    private void registerReceiver() {
        mUiUpdateReceiver = new UpdateVideoUiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.alrerel.video.refresh");
        Ui.listenBroadcast(getContext(), mUiUpdateReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (mUiUpdateReceiver != null) {
            Ui.unlistenBroadcast(getContext(), mUiUpdateReceiver);
        }
    }

    /**
     * Example: a 1080x1920 frame (height 1920 > width 1080) gives 1; a square or landscape frame
     * gives 0.
     */
    private int getOrientation(int height, int width) {
        if (height > width) {
            return 1;
        }
        return 0;
    }

    /**
     * Picasso transformation that sizes a thumbnail for the bubble: portrait or square images go
     * to a square of image_attach_height_width, and landscape ones go to the parent's width with
     * the height kept in proportion.
     */
    private class AspectRatioTransform implements Transformation {

        private View mView;

        public AspectRatioTransform(View view) {
            this.mView = view;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int targetSize = getResources().getInteger(R.integer.image_attach_height_width);

            int width = source.getWidth();
            int height = source.getHeight();

            Bitmap result = null;

            // Check if image is landscape or portrait
            if (height >= width) {
                result = BitmapHelper.scaleBitmap(source, targetSize, targetSize);
            } else {
                // The parent's width is read when Picasso transforms; before layout it is 0, which
                // leads to the square size.
                int destWidth = ((View) mView.getParent()).getWidth();
                if (height == 0 || destWidth == 0) {
                    result = BitmapHelper.scaleBitmap(source, targetSize, targetSize);
                } else {
                    // For a 600 px wide parent and a 320x180 source, destHeight is 600*180/320 =
                    // 337.
                    int destHeight = (destWidth * height) / width;
                    result = BitmapHelper.scaleBitmap(source, destWidth, destHeight);
                }
            }

            // Fall back to scaling with the parent's size
            if (result == null) {
                // Reached only when BitmapHelper.scaleBitmap returned null.
                int boundBoxX = ((View) mView.getParent()).getWidth();
                int boundBoxY = ((View) mView.getParent()).getHeight();

                // Example: a 400x600 parent gives boundBoxX 600; a 300x200 source then gets xScale
                // 2.0 and yScale 3.0, producing a 600x600 bitmap.
                if (boundBoxX < boundBoxY) boundBoxX = boundBoxY;

                // Scale both sides to the larger parent dimension
                float xScale = ((float) boundBoxX) / width;
                float yScale = ((float) boundBoxX) / height;

                // Create a matrix for the scaling and add the scaling data
                Matrix m = new Matrix();
                m.postScale(xScale, yScale);

                // Create the scaled bitmap
                result = Bitmap.createBitmap(source, 0, 0, width, height, m, false);
            }

            // Picasso expects a transformation to recycle its source when it returns a different
            // bitmap; when scaling returned the same object, it must stay alive.
            if (result != source) {
                source.recycle();
            }

            return result;
        }

        @Override
        public String key() {
            // Includes the attachment id so thumbnails of different attachments are cached under
            // different keys; mAttachment is read when Picasso asks, not when the transform is
            // created.
            return "transform-" + mAttachment.getId();
        }
    }

    /**
     * Picasso target for server thumbnails: it shows the bitmap and then acts on where Picasso got
     * it from.
     */
    private class ImageLoadedTarget implements Target {

        private ImageView mImageView;

        public ImageLoadedTarget(ImageView image) {
            this.mImageView = image;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            mImageView.setImageBitmap(bitmap);
            Timber.d("From: %s", from);
            switch(from) {
                case MEMORY:
                    // A memory-cache hit with no local path yet: a file name is built from the
                    // server UUID plus 16 random characters, and the path is recorded on the
                    // attachment; this bitmap is not written here.
                    if (mAttachment.getVideoImageLocalUri() == null) {
                        String fileName = mAttachment.getServerUuid() + "_" + RandomStringUtils.randomAlphanumeric(16);
                        String ext = AttachmentUtils.sMimeTypeExtension.get(mAttachment.getMimeType());
                        File videoImage = AttachmentUtils.createFile(getContext(), fileName, ext, "Alrerel %s Pictures");
                        mAttachment.setVideoImageLocalUri(videoImage.getAbsolutePath());
                        ConversationManager.getInstance().updateAttachment(mAttachment);
                    }
                    break;
                case NETWORK:
                    if (mAttachment != null) {
                        Timber.d("Storing the Network image to disk");
                        // Store in local for future use.
                        AttachmentUtils.storeDownloadedVideoImageAsync(bitmap, mAttachment);
                    }
                    break;
                // Loads from disk land here and refresh the controls.
                default:
                    if (mAttachment != null)
                        updateProgress(mAttachment);
                    break;
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            mImageView.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            mImageView.setImageDrawable(placeHolderDrawable);
        }
    }

    @Override
    public void displaySendingStatus() {
        displayStatusIcon(R.drawable.timer_icon_new);
    }

    @Override
    public void displaySentStatus() {
        Timber.e("Video sent status");
        displayStatusIcon(R.drawable.ui_icon_delivered);
    }

    @Override
    public void displaySeenStatus() {
        Timber.e("Video seen status");
        displayStatusIcon(R.drawable.read_msg_icon);
    }

    @Override
    public void displayRetryStatus() {
        // displayStatusIcon returns the status view so a click listener can be attached to it.
        ImageView status = displayStatusIcon(R.drawable.ui_icon_send_message_error);
        status.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a try count below 2 the dialog only dismisses; from 2 up it offers an
                // immediate retry that calls tryAgain.
                if (mAttachment.getTryCount() < 2) {
                    Ui.retry(getContext(), getResources().getString(R.string.retry_title),
                            getResources().getString(R.string.retry_text), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    Ui.retry(getContext(), getResources().getString(R.string.retry),
                            getResources().getString(R.string.lab_retry_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    tryAgain();
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });
    }

    @Override
    public void displayTimeStamp() {
        if (chatMessage != null) {
            Utils.displayTimeStamp(chatMessage, mTimeStamp);
        }
    }
    /**
     * Resets the try count to 1 and persists it before posting a RetryMessageEvent for chatMessage
     * on the default EventBus.
     */
    private void tryAgain() {
        mAttachment.setTryCount(1);
        ConversationManager.getInstance().updateAttachment(mAttachment);
        RetryMessageEvent event = new RetryMessageEvent(chatMessage);
        EventBus.getDefault().post(event);
    }

    /**
     * Besides the icon, when an attachment is loaded, it writes the message's sent value as the
     * content description and changes the view's id to sent_status.
     */
    private ImageView displayStatusIcon(int statusIcon) {
        mStatusIcon.setImageResource(statusIcon);

        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    /**
     * Forwards a click to the nearest ancestor with id message_container, if there is one.
     */
    public void performClickOnMessageContainer(View view) {
        ViewParent container = AttachmentViewUtil.findParentRecursively(view, R.id.message_container);
        if (container != null && container instanceof View) {
            ((View)container).performClick();
        }
    }

    /**
     * For progress 5 or 6, set while waiting on the auto-download setting or when the local file
     * is missing, it sets progress 3, updates the controls, persists, reloads the server thumbnail
     * and starts the video download. Otherwise it opens the player for a local URI with the
     * current orientation, and without a local URI the tap does nothing.
     */
    @Override
    public void performViewAction() {
        if (mAttachment.getProgress() == 5 || mAttachment.getProgress() == 6) {
            mFileSize.setVisibility(GONE);
            mDownloadLabel.setVisibility(GONE);

            mAttachment.setProgress(3);
            updateProgress(mAttachment);
            ConversationManager.getInstance().updateAttachment(mAttachment);

            mPicasso.load(mAttachment.getServerUri() + "?size=medium")
                    .error(R.drawable.ic_ui_icon_attaches_photo)
                    .transform(new AspectRatioTransform(mVideoThumbNails))
                    .into(mLoadTarget);

            AttachmentUtils.downloadVideoImageAsync(getContext(), mAttachment, "Alrerel %s Movies");
        } else {
            if (mAttachment.getLocalUri() != null) {
                Timber.d("LocalUri %s", mAttachment.getLocalUri());
                Ui.startActivity(getContext(), VideoPlayerActivity.class, new BundleBuilder()
                        .putString("url", mAttachment.getLocalUri())
                        .putInt("orientation", mOrientation).build());
            }
        }
    }

    /**
     * Decodes the Base64 info field into a bitmap, scales it with getScaledBitmap and shows it
     * blurred; nothing happens when info is null or empty.
     */
    private void showLowResImage() {
        if (mAttachment.getInfo() != null && !mAttachment.getInfo().isEmpty()) {
            byte[] decodedString = Base64.decode(mAttachment.getInfo(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            decodedByte = getScaledBitmap(decodedByte);

            mVideoThumbNails.setImageBitmap(blur(decodedByte));
            LogUtils.d(TAG, "Showing Low res image");
        }
    }

    /**
     * Same sizing as AspectRatioTransform, except that the landscape width comes from the
     * thumbnail view itself rather than its parent. Example: a 500 px wide view and a 160x90
     * source give 500*90/160 = 281 px height.
     */
    private Bitmap getScaledBitmap(Bitmap originalBitmap) {
        int targetSize = getResources().getInteger(R.integer.image_attach_height_width);
        Bitmap result;
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();

        // Check if image is landscape or portrait
        if (height >= width) {
            result = BitmapHelper.scaleBitmap(originalBitmap, targetSize, targetSize);
        } else {
            int destWidth = mVideoThumbNails.getWidth();
            if (height == 0 || destWidth == 0) {
                result = BitmapHelper.scaleBitmap(originalBitmap, targetSize, targetSize);
            } else {
                int destHeight = (destWidth * height) / width;
                result = BitmapHelper.scaleBitmap(originalBitmap, destWidth, destHeight);
            }
        }

        // Fall back to scaling with the parent's size
        if (result == null) {
            int boundBoxX = ((View) mVideoThumbNails.getParent()).getWidth();
            int boundBoxY = ((View) mVideoThumbNails.getParent()).getHeight();

            if (boundBoxX < boundBoxY) boundBoxX = boundBoxY;

            // Scale both sides to the larger parent dimension
            float xScale = ((float) boundBoxX) / width;
            float yScale = ((float) boundBoxX) / height;

            // Create a matrix for the scaling and add the scaling data
            Matrix m = new Matrix();
            m.postScale(xScale, yScale);

            // Create the scaled bitmap
            result = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, m, false);
        }

        if (result != originalBitmap) {
            originalBitmap.recycle();
        }

        return result;
    }

    /**
     * Re-runs setVideoAttachment for the current attachment when the broadcast's serverUuid extra
     * matches it; a missing extra reads as -1.
     */
    public class UpdateVideoUiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            long serverUuid = intent.getLongExtra("serverUuid", -1);
            if (mAttachment != null && mAttachment.getServerUuid() == serverUuid) {
                setVideoAttachment(mAttachment);
            }
        }
    }
}
