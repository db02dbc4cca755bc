/*
 * Shows an image attachment inside a chat bubble, choosing among a fixed placeholder, a Base64
 * low-resolution preview, a network download and a locally stored file. setChatMessage and
 * setImageAttachment fill the view, and setImageAttachment picks a branch from the attachment's
 * local path, its progress code and the image auto-download setting. It either waits for a tap,
 * starts a Glide download-only request, or loads the local file. When a download finishes,
 * CustomTarget copies the file into the pictures directory on a background task, saves the path,
 * then calls setImageAttachment again on the UI thread so the local-file branch draws it. A static
 * parentWidth, cached in preferences, sizes every branch, and ButterKnife bindings are dropped on
 * detach and rebound on attach or on the next setter call.
 */
package com.alrerel.android.widget.attachments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.events.RetryMessageEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.ChatViewFragment;
import com.alrerel.android.ui.MediaActivity;
import com.alrerel.android.ui.loaders.MediaAutoDownloadSettingsTask;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.ChatViewWithImage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.google.common.io.Files;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class ImageAttachmentView extends ChatViewWithImage implements MessageStatusImpl {
    private static final String TAG = ImageAttachmentView.class.getSimpleName();
    public static final String IMAGE_WIDTH = "image-width";
    /**
     * Shared by all instances and read from preferences once, when the class loads; 0 means no
     * width has been measured yet, and each sizing helper then falls back to 300dp.
     */
    private static int parentWidth = AlrerelApp.getPrefs().getInt(IMAGE_WIDTH, 0);

    @BindView(R.id.caption) TextView mCaptionText;
    @BindView(android.R.id.progress) ProgressBar mProgress;
    @BindView(R.id.status) ImageView mStatusIcon;
    @BindView(R.id.timestamp) TextView mTimeStamp;
    @BindView(R.id.file_size) TextView mFileSize;
    @BindView(R.id.download_label) TextView mDownloadLabel;
    @BindView(R.id.ivDownloadIcon)  ImageView ivDownloadIcon;
    @BindView(R.id.layoutNotDownloaded)  RelativeLayout layoutNotDownloaded;

    Context mContext;
    ImageView mImageView;
    private Attachment mAttachment;
    ConversationManager mManager;
    private ChatMessage chatMessage;
    Unbinder unbinder;

    public ImageAttachmentView(Context context) {
        super(context);
        init(context);
    }

    public ImageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Fills the parent's width; the height is set later by the image sizing helpers.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        mContext = context;
        inflate(context, R.layout.chat_image_attachment, this);

        // Children never take focus; the enclosing chat bubble handles interaction
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        // The photo view is looked up directly rather than bound, so unlike the @BindView fields
        // it stays set after unbind.
        mImageView = (ImageView) findViewById(R.id.photo);
        unbinder = ButterKnife.bind(this);
    }

    /**
     * Shows the message text as a linkified caption and hides the caption when the text is null or
     * empty; binding first keeps the caption field non-null after a detach.
     */
    public void setChatMessage(ChatMessage chatMessage) {
        bindViewsIfNeeded();
        this.chatMessage = chatMessage;
        String caption = chatMessage.getContent();
        if ((caption != null) && (!caption.isEmpty())) {
            mCaptionText.setVisibility(VISIBLE);
            mCaptionText.setText(caption);
            Linkify.addLinks(mCaptionText, Linkify.ALL);
        } else {
            mCaptionText.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bindViewsIfNeeded();
    }

    /**
     * Rebinds only after onDetachedFromWindow has cleared the unbinder, so repeated calls while
     * attached do not bind twice.
     */
    private void bindViewsIfNeeded() {
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
        }
    }

    /**
     * After unbind the bound views are null until the next attach or bind binds them again.
     * Clearing the bitmap lets the image be released once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        mManager = null;
        mImageView.setImageBitmap(null);
        super.onDetachedFromWindow();
    }

    /**
     * Entry point for drawing an attachment, and re-entered from CustomTarget once a download has
     * been copied to disk. A null attachment leaves the view as it was, and a null URI from
     * getImageUri skips every branch, updateProgress included.
     */
    public void setImageAttachment(Attachment attachment) {
        bindViewsIfNeeded();
        mAttachment = attachment;
        if (mAttachment != null) {
            // A non-empty info field holds the Base64 preview that showLowResImage decodes.
            boolean hasLowResImage = attachment.getInfo() != null && !attachment.getInfo().isEmpty();
            LogUtils.d(TAG, "Has Low Resolution image: " + hasLowResImage);
            if(mDownloadLabel!=null){
                mDownloadLabel.setVisibility(GONE);
            }
            // A new target on each call carries this attachment's id, so a finished download can
            // tell whether the view has since been reused for another attachment.
            initTargets();
            mManager = ConversationManager.getInstance();
            // Measures once per process: the posted runnable runs after layout, so getWidth
            // returns a real value, and only a non-zero width is kept and persisted.
            if (parentWidth == 0) {
                RelativeLayout parent = (RelativeLayout) mImageView.getParent();
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        // Remember the view's width for sizing images
                        parentWidth = ImageAttachmentView.this.getWidth();
                        if (parentWidth != 0) {
                            AlrerelApp.getPrefs().edit().putInt(IMAGE_WIDTH, parentWidth).commit();
                        }
                    }
                });
            }
            Uri uri = getImageUri();
            LogUtils.d(getClass().getSimpleName(),"URI: " + uri);
            if (uri != null) {
                // Waits for a tap only when nothing is stored locally, no download is marked
                // (progress 3 is what downloadImageAttachment sets) and the image download setting
                // says to wait.
                if ((mAttachment.getLocalUri() == null) && (mAttachment.getProgress() != 3)
                        && MediaAutoDownloadSettingsTask.shouldWaitForDownload(mContext, "image_pref_key")) {
                    //Download onClick due to downloadPref setting.
                    mAttachment.setProgress(5);

                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            ConversationManager.getInstance().updateAttachment(mAttachment);
                            return null;
                        }
                    });
                    setDefaultImageviewDimensions();
                    if(hasLowResImage){
                        showLowResImage();
                    }else{
                        Glide.with(getContext()).load(Integer.valueOf(R.drawable.image)).into(mImageView);
                    }
                    mDownloadLabel.setVisibility(VISIBLE);
                    mFileSize.setText(AttachmentUtils.humanReadableByteCount(mAttachment.getSize(), false));
                    mFileSize.setVisibility(VISIBLE);
                } else if (mAttachment.getLocalUri() == null) {
                    if(hasLowResImage){
                        showLowResImage();
                    }else {
                        Glide.with(getContext()).load(Integer.valueOf(android.R.color.transparent)).into(mImageView);
                    }
                    downloadImageAttachment(uri);
                } else {
                    LogUtils.d(TAG, "Local Uri: " + attachment.getLocalUri());
                    // Cancels any pending Glide request on the view before the local file is
                    // loaded into it.
                    Glide.clear(mImageView);
                    File file = new File(attachment.getLocalUri());
                    if (file.exists()) {
                        Uri localUri = Uri.fromFile(new File(attachment.getLocalUri()));
                        // Sizes the view from the file header before Glide loads it, so the row
                        // height is right before the bitmap arrives; the listener then notifies
                        // the chat fragment.
                        setImageViewLayoutParamsByImageDecode(file);
                        Glide.with(AlrerelApp.getContext()).load(localUri).diskCacheStrategy(DiskCacheStrategy.SOURCE).listener(glideLoadListener).into(mImageView);
                    } else {
                        LogUtils.d(TAG, "Cached file deleted");
                        // The recorded file no longer exists, so progress 6 is stored;
                        // performViewAction treats 6 as a cue to download again from the server
                        // URI.
                        mAttachment.setProgress(6);
                        try {
                            DBHelper.update(mAttachment);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mProgress.setVisibility(GONE);
                        setDefaultImageviewDimensions();
                        mImageView.setImageResource(R.drawable.image);
                        mDownloadLabel.setVisibility(VISIBLE);
                    }
                }
                updateProgress(mAttachment);
            }
        }
    }

    /**
     * Decodes only the bounds, not the pixels, then swaps width and height for EXIF orientations 6
     * and 8, the 90 and 270 degree rotations, so a sideways-stored portrait photo is sized as
     * portrait. The height follows the width: for a 1000x750 image and a parentWidth of 720, the
     * height is 720 × 0.75 = 540. If reading EXIF fails, the unswapped bounds are used.
     */
    private void setImageViewLayoutParamsByImageDecode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        try {
            ExifInterface exif =
                    new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == 6 || orientation == 8) {
                //Rotated image
                int temp = imageHeight;
                imageHeight = imageWidth;
                imageWidth = temp;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        final float aspectRatio = (float) imageHeight / (float) imageWidth;
        params.width = parentWidth;
        if (parentWidth == 0) {
            params.width = Ui.dp(300);
        }
        params.height = (int) (params.width * aspectRatio);
        mImageView.setLayoutParams(params);
    }

    /**
     * Same sizing as the file variant, but from an already decoded bitmap and with no orientation
     * check.
     */
    private void setImageViewLayoutParamsByImageDecode(Bitmap bitmap) {
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        final float aspectRatio = (float) imageHeight / (float) imageWidth;
        params.width = parentWidth;
        if (parentWidth == 0) {
            params.width = Ui.dp(300);
        }
        params.height = (int) (params.width * aspectRatio);
        mImageView.setLayoutParams(params);
    }

    /**
     * Sizes a placeholder with a fixed 536:305 ratio; with a parentWidth of 720 the height is
     * (int)(720 × 305 / 536) = 409.
     */
    private void setDefaultImageviewDimensions() {
        int imageWidth = 536;
        int imageHeight = 305;
        ViewGroup.LayoutParams params = mImageView.getLayoutParams();
        final float aspectRatio = (float) imageHeight / (float) imageWidth;
        params.width = parentWidth;
        if (parentWidth == 0) {
            params.width = Ui.dp(300);
        }
        params.height = (int) (params.width * aspectRatio);
        mImageView.setLayoutParams(params);
    }

    /**
     * Receives the file Glide downloaded for one attachment. It holds the image view weakly and
     * keeps the attachment id, so the result is saved even if this view was recycled, while the UI
     * is refreshed only if the view still shows that attachment.
     */
    class CustomTarget extends SimpleTarget<File> {

        WeakReference<ImageView> imageViewWeakReference;
        private final long attachmentId;

        CustomTarget(ImageView imageView, long attachmentId) {
            this.attachmentId = attachmentId;
            imageViewWeakReference = new WeakReference<>(imageView);
        }

        @Override
        public void onResourceReady(final File resource, GlideAnimation<? super File> glideAnimation) {
            // copy the file glide downloaded into the app's pictures folder
            // and store that local path in the database

            ImageView imageView = imageViewWeakReference.get();
            // If the image view has been garbage-collected, the download result is dropped and
            // nothing is saved.
            if (imageView != null) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            // Reloads the attachment from the database by id instead of using
                            // mAttachment, which may by now refer to another attachment.
                            final Attachment attachment = DBHelper.getByFieldValue("id", attachmentId, Attachment.class);
                            if (attachment != null) {
                                // Set to 4 here; it is persisted only by the successful copy
                                // below, and the failure path overwrites it with 6.
                                attachment.setProgress(4);

                                // The file name uses the server id, or the last segment of the
                                // server URI when the id is 0; an MD5 of the server URI is
                                // appended, so two attachments sharing an id or segment still get
                                // distinct names.
                                long serverId = attachment.getServerUuid();
                                String fileId = "" + serverId;
                                if (serverId == 0) {
                                    Uri uri = Uri.parse(attachment.getServerUri());
                                    fileId = uri.getLastPathSegment();
                                }
                                String fileName = fileId + "_" + Utils.MD5(attachment.getServerUri());
                                String extension = AttachmentUtils.sMimeTypeExtension.get(attachment.getMimeType());
                                File destination = new File(FileUtils.getDirectory("Alrerel %s Pictures") + File.separator + fileName + extension);
                                try {
                                    Files.copy(resource, destination);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failed copy is stored as progress 6, and if the view still
                                    // shows this attachment the download label reappears so a tap
                                    // can retry.
                                    attachment.setProgress(6);
                                    ConversationManager.getInstance().updateAttachment(attachment);
                                    AlrerelApp.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mAttachment != null && mAttachment.getId() == attachmentId) {
                                                mAttachment.setProgress(6);
                                                updateProgress(mAttachment);
                                                if (mDownloadLabel != null) {
                                                    mDownloadLabel.setVisibility(VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    return null;
                                }

                                // Storing the local path makes the next setImageAttachment call
                                // take the local-file branch.
                                attachment.setLocalUri(destination.getAbsolutePath());
                                ConversationManager manager = ConversationManager.getInstance();
                                manager.updateAttachment(attachment);

                                // update the ui
                                AlrerelApp.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Redraws only when the view still holds the same
                                        // attachment id.
                                        if (mAttachment != null && mAttachment.getId() == attachmentId) {
                                            setImageAttachment(attachment);
                                        }
                                    }
                                });


                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });

            }
        }
    }

    private void initTargets() {
        // Needs mAttachment to be set; setImageAttachment calls this only after its null check.
        target = new CustomTarget(mImageView, mAttachment.getId());
    }

    // Lets the chat fragment know the image has been loaded into the view
    private void notifyFragmentToScroll() {
        // Notifies only when the context is an Activity hosting a ChatViewFragment tagged
        // chat_fragment; otherwise nothing happens. It passes the chat message id, so
        // setChatMessage must have run first.
        Context context = getContext();
        if (context != null && (context instanceof Activity)) {
            Activity activity = (Activity) context;
            Fragment fragment = activity.getFragmentManager().findFragmentByTag("chat_fragment");
            if (fragment instanceof ChatViewFragment) {
                ChatViewFragment cvf = (ChatViewFragment) fragment;
                cvf.onImageLoaded(chatMessage.getId());
            }
        }
    }

    private CustomTarget target;
    /**
     * Used only for local-file loads. Both callbacks return false, so Glide still applies the
     * result or handles the error itself, and a successful load triggers the scroll notification.
     */
    RequestListener glideLoadListener = new RequestListener<Uri, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            notifyFragmentToScroll();
            return false;
        }
    };

    /**
     * Paths starting with a slash become file URIs, and anything else is parsed as-is; a null or
     * empty attachment URI yields null.
     */
    public Uri getImageUri() {
        Uri uri = null;

        String aUri = mAttachment.getAttachmentUri();
        if (!TextUtils.isEmpty(aUri)) {
            if (aUri.startsWith("/")) {
                uri = Uri.fromFile(new File(aUri));
            } else {
                uri = Uri.parse(aUri);
            }
        }

        return uri;
    }

    /**
     * Shows the spinner only while progress is 3, a download under way. If the message has no
     * contact and getSent is 2, the spinner is hidden regardless. Progress 5 hides the spinner but
     * leaves the not-downloaded layout as it is, and any other state hides the spinner, the
     * download icon and that layout. After unbind, mProgress is null and nothing changes.
     */
    public void updateProgress(Attachment attachment) {

        if (mProgress != null) {
            int progressState = attachment.getProgress();
            ChatMessage msg = attachment.getMessage();

            if (msg.getContact() == null && msg.getSent() == 2) {
                mProgress.setVisibility(GONE);
            } else if (progressState == 5) {
                mProgress.setVisibility(GONE);
            } else if (progressState == 3) {
                if (mProgress != null) {
                    mProgress.setVisibility(VISIBLE);
                }
                ivDownloadIcon.setVisibility(View.GONE);
            }else {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
                layoutNotDownloaded.setVisibility(View.GONE);
                ivDownloadIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void displaySendingStatus() {
        displayStatusIcon(R.drawable.timer_icon_new);
    }

    @Override
    public void displaySentStatus() {
        displayStatusIcon(R.drawable.ui_icon_delivered);
    }

    @Override
    public void displaySeenStatus() {
        displayStatusIcon(R.drawable.read_msg_icon);
    }

    /**
     * Adds a click handler to the error icon: with fewer than two tries the dialog only dismisses
     * itself, and from two tries on its button calls tryAgain.
     */
    @Override
    public void displayRetryStatus() {
        ImageView retry = displayStatusIcon(R.drawable.ui_icon_send_message_error);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAttachment.getTryCount() < 2) {
                    Ui.retry(getContext(),
                            getResources().getString(R.string.retry_title),
                            getResources().getString(R.string.retry_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.dismiss();
                                }
                            }
                    );

                } else {
                    Ui.retry(getContext(),
                            getResources().getString(R.string.retry),
                            getResources().getString(R.string.lab_retry_now),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    tryAgain();
                                    dialog.dismiss();
                                }
                            }
                    );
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
     * Resets the try count to 1, saves it, and posts a RetryMessageEvent carrying the chat message
     * on the default EventBus.
     */
    private void tryAgain() {
        mAttachment.setTryCount(1);
        ConversationManager.getInstance().updateAttachment(mAttachment);
        RetryMessageEvent event = new RetryMessageEvent(chatMessage);
        EventBus.getDefault().post(event);
    }

    /**
     * Sets the icon and, when an attachment is present, records the message's sent value as the
     * content description and changes the view id to R.id.sent_status; it returns the icon so
     * callers can attach a click handler.
     */
    private ImageView displayStatusIcon(int iconId) {
        mStatusIcon.setImageResource(iconId);
        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    /**
     * Forwards a click to the nearest ancestor with the id message_container, if there is one.
     */
    public void performClickOnMessageContainer(View view) {
        ViewParent parentView = AttachmentViewUtil.findParentRecursively(view, R.id.message_container);
        if (parentView != null && (parentView instanceof View)) {
            ((View) parentView).performClick();
        }
    }

    /**
     * Handles a tap. When the attachment is waiting for a tap (progress 5 with no local file), or
     * has progress 6 whatever its local path, it downloads from the server URI. During a download
     * (progress 3) the tap is ignored, and otherwise MediaActivity opens with the attachment.
     */
    @Override
    public void performViewAction() {
        Intent intent;
        Uri uri = getImageUri();
        if (uri != null) {
            if (((mAttachment.getProgress() == 5) &&
                    (mAttachment.getLocalUri() == null) ||
                    (mAttachment.getProgress() == 6))) {
                mFileSize.setVisibility(GONE);
                mDownloadLabel.setVisibility(GONE);
                // Any parse or download error is logged rather than thrown, and the labels stay
                // hidden.
                try {
                    Uri downloadUri = Uri.parse(mAttachment.getServerUri());
                    downloadImageAttachment(downloadUri);
                } catch (Exception e) {
                    LogUtils.crashlyticsLog("URI: " + mAttachment.toString());
                    LogUtils.crashlyticsLog(e);
                }
            } else {
                if (mAttachment.getProgress() == 3) {
                    // still downloading
                    return;
                } else {
                    intent = new Intent(mContext, MediaActivity.class);
                    intent.putExtra("attachment", mAttachment);
                    mContext.startActivity(intent);
                }
            }
        }
    }

    /**
     * Starts a download-only Glide request with auth headers; the access token and device id are
     * read inside getHeaders rather than when the header object is built. Progress 3 is set and
     * saved right away, so a tap during the download is ignored until CustomTarget receives the
     * file.
     */
    private void downloadImageAttachment(final Uri uri) {
        // An empty URI string shows a toast and leaves the attachment's state unchanged.
        if (uri.toString() != null && !uri.toString().isEmpty()) {
            Headers authHeader = new Headers() {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> customHeaders = new HashMap<>(2);
                    customHeaders.put("Access-Token", AuthTokenManager.getInstance(mContext).get());
                    customHeaders.put("DEVICE-ID", Installation.id(mContext));
                    return customHeaders;
                }
            };
            GlideUrl glideUrl = new GlideUrl(uri.toString(), authHeader);
            // get the file from cache or download it, onResourceReady() of the target will be called afterwards
            Glide.with(AlrerelApp.getContext()).load(glideUrl).downloadOnly(target);
            mAttachment.setProgress(3);
            updateProgress(mAttachment);
            ConversationManager.getInstance().updateAttachment(mAttachment);
        } else {
            Ui.toast(getContext(), "Cannot download this file.");
        }
    }

    private void showLowResImage() {
        // Decodes the Base64 preview from the info field; the view is sized from the dimensions of
        // the blurred bitmap, while the decoded bitmap itself is what gets displayed.
        byte[] decodedString = Base64.decode(mAttachment.getInfo(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        setImageViewLayoutParamsByImageDecode(blur(decodedByte));
        mImageView.setImageBitmap(decodedByte);
        LogUtils.d(TAG, "Showing Low res image");
    }
}
