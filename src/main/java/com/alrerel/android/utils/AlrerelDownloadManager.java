/*
 * Wraps the platform DownloadManager in a lazily created singleton that queues downloads for
 * broadcast attachments, showcase images, sender and contact avatars, and conversation images.
 * Each download method builds a request through createBaseRequest and points it at a file whose
 * name is either random or derived from ids. It hides the download from notifications and the
 * Downloads UI, then enqueues it. For broadcast entities, the returned id or local path is stored
 * on the entity and saved through BroadcastManager. The trackProgress methods read those ids back
 * as ProgressInfo snapshots, and resolve checks that the system download provider is enabled
 * before image downloads.
 */
package com.alrerel.android.utils;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.webkit.MimeTypeMap;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.ui.BroadcastImageManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class AlrerelDownloadManager {
    /**
     * Set once by instance() and never cleared, so every caller shares one DownloadManager handle
     * and one context.
     */
    private static AlrerelDownloadManager sAlrerelDownloadManager;
    private DownloadManager mDownloader;
    private Context mContext;
    /**
     * Package of the system download provider. resolveEnable reads its enabled state, and
     * enableDownloadManager opens its settings page.
     */
    private static final String DOWNLOAD_MANAGER_PACKAGE_NAME = "com.android.providers.downloads";
    /**
     * Used only when a broadcast attachment has no content type of its own.
     */
    private final static String DEFAULT_MIME_TYPE = "application/octet-stream";

    private AlrerelDownloadManager(Context context) {
        mContext = context;
        // Every enqueue, query and remove in this class goes through this one service handle.
        mDownloader = (DownloadManager) Utils.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Created lazily on the first call, with AlrerelApp.getContext(). Later calls return the same
     * instance.
     */
    public static AlrerelDownloadManager instance() {
        if (sAlrerelDownloadManager == null) {
            sAlrerelDownloadManager = new AlrerelDownloadManager(AlrerelApp.getContext());
        }
        return sAlrerelDownloadManager;
    }

    /**
     * A null limit means the platform sets none, so any size is allowed. With a limit of
     * 10,000,000 bytes, a size of 10,000,001 returns true, while a size of exactly 10,000,000
     * returns false.
     */
    public boolean isTooBigForMobile(long sizeInBytes) {
        Long maxBytes = DownloadManager.getRecommendedMaxBytesOverMobile(mContext);
        if (maxBytes == null) {
            return false;
        }
        return sizeInBytes > maxBytes;
    }

    /**
     * Every request in this class is built here, so each download gets the same auth headers that
     * AlrerelGlide sends.
     */
    private Request createBaseRequest(Uri uri) {
        Request request = new Request(uri);
        // Both header values are read when the request is built, so a token that changes later
        // does not reach downloads already queued.
        request.addRequestHeader("Access-Token", AuthTokenManager.getInstance(mContext).get());
        request.addRequestHeader("DEVICE-ID", Installation.id(mContext));
        return request;
    }

    private Request createBaseRequest(String url) {
        return createBaseRequest(Uri.parse(url));
    }

    /**
     * Returns the storage directory for the given file type.
     *
     * @param : fileType : Type can be : .cache, image, video, audio; anything else is a document
     * @return directory for the file type
     */
    private File getDirectoryByFileType(String fileType) {
        File file;
        // Matching is exact and case-sensitive, so "Image" falls through to the documents folder.
        // A null fileType throws NullPointerException from the string switch.
        switch (fileType) {
            case "image":
                file = new File(FileUtils.getDirectory("Alrerel %s Pictures"));
                break;
            case "video":
                file = new File(FileUtils.getDirectory("Alrerel %s Movies"));
                break;
            case "audio":
                file = new File(FileUtils.getDirectory("Alrerel %s Audios"));
                break;
            case ".cache":
                file = new File(FileUtils.getDirectory(".cache"));
                break;
            default:
                file = new File(FileUtils.getDirectory("Alrerel %s Documents"));
                break;
        }
        return file;
    }


    /**
     * Produces 20 lowercase alphanumeric characters and appends "-" plus the extension when one is
     * given. A null or empty extension leaves the bare name. With "pdf" the name ends in "-pdf",
     * and with ".jpg" it ends in "-.jpg".
     */
    private String getRandomFileName(@Nullable String extension) {
        extension = Optional.fromNullable(extension).or("");
        String filename = RandomStringUtils.randomAlphanumeric(20).toLowerCase();
        if (!extension.isEmpty()) {
            extension = "-".concat(extension);
        }
        filename = filename.concat(extension);
        return filename;
    }

    /**
     * Ask the download service to download the asset. Sets the file name
     * to a random 20 digit alphanumeric string
     */
    public BroadcastCardAttachment downloadBroadcastAttachment(BroadcastCardAttachment att) {
        Request request = createBaseRequest(BroadcastUtils.getAttachmentUrl(att));
        // getFileExtensionFromUrl returns the extension without its dot, or an empty string when
        // the URL has none. A URL ending in "a.pdf" therefore gives a name of 20 characters
        // followed by "-pdf".
        File target = new File(FileUtils.getExternalFilePath(), getRandomFileName(MimeTypeMap.getFileExtensionFromUrl(att.getFileUrl())));
        // Lets the media scanner index the file once the download completes.
        request.allowScanningByMediaScanner();
        request.setDescription(att.getDescription());
        request.setDestinationUri(Uri.fromFile(target));
        request.setMimeType(Optional.fromNullable(att.getContentType()).or(DEFAULT_MIME_TYPE));
        // The platform requires the DOWNLOAD_WITHOUT_NOTIFICATION permission for hidden downloads.
        // If it is missing, enqueue throws.
        request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        try {
            // The id is stored and persisted only after enqueue succeeds. On any failure the stack
            // trace is printed and att comes back with whatever download id it already had.
            long downloadId = mDownloader.enqueue(request);
            att.setDownloadId(downloadId);
            BroadcastManager.getInstance().updateAsync(att);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return att;
    }

    /**
     * The name must match the "profile_<id>.jpg" used by downloadAlrerelContactProfileImage.
     * Picasso is invalidated as well, so it does not keep showing the deleted image.
     */
    public void deleteAlrerelContactCachedFile(String alrerelId) {
        // Delete the cached profile image from the cache directory
        File cacheDir = getDirectoryByFileType(".cache");
        // Built by plain concatenation, so a null id yields "profile_null.jpg".
        String cachedFileName = "profile_" + alrerelId + ".jpg";
        String cachedFilePath = cacheDir.getAbsolutePath() + File.separator + cachedFileName;
        File cachedFile = new File(cachedFilePath);
        // delete returns false when the file is absent. That result is ignored, so calling this
        // for a contact with no cached image does nothing on disk.
        cachedFile.delete();
        // Drops Picasso's in-memory copy for this file, so the next load reads the disk again.
        AlrerelApp.getPicasso().invalidate(cachedFile);
    }

    /**
     * Returns the new download id, or -1 if enqueue throws. The cached file is deleted before
     * queuing, so no profile image exists at that path until the download finishes.
     */
    public long downloadAlrerelContactProfileImage(AlrerelContact alrerelContact) {
        long downloadReference = -1;
        // The avatar URL is built from the contact's id and asks for the medium size.
        Uri uri = Uri.parse("https://api.example/s/users/" + alrerelContact.getAlrerelId() + "/avatar?size=medium");
        Request request = createBaseRequest(uri);

        // Check if file Exists in cache directory
        File cacheDir = getDirectoryByFileType(".cache");
        String cachedFileName = "profile_" + alrerelContact.getAlrerelId() + ".jpg";
        File cachedFile = new File(cacheDir, cachedFileName);
        if (cachedFile.exists()) {
            cachedFile.delete();
        }

        request.setDestinationUri(Uri.fromFile(cachedFile));
        request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        try {
            downloadReference = mDownloader.enqueue(request);
        } catch (Exception e) {
            // Only the source, the target and a fresh exception are logged; the caught exception
            // itself is not passed on.
            LogUtils.crashlyticsLog("downloadAlrerelContactProfileImage", "Error while Downloading Broadcast Sender Avatar");
            LogUtils.crashlyticsLog("downloadAlrerelContactProfileImage", "Source: " + uri);
            LogUtils.crashlyticsLog("downloadAlrerelContactProfileImage", "Target: " + cachedFile.getAbsolutePath());
            LogUtils.crashlyticsLog(new Exception("Download Alrerel Contact"));
        }
        return downloadReference;
    }

    /**
     * Returns -1 when the download provider is disabled (after resolve shows its dialog) or when
     * enqueue throws; otherwise it returns the download id. The context argument is used only for
     * that dialog, while the target file is created with mContext.
     */
    public long downloadImage(Context context, Uri downloadPathUri, Attachment attachment) {
        Timber.d("Downloading Image : " + downloadPathUri.toString());
        if (!resolve(context)) {
            return -1;
        }
        // Joining the server uuid with an MD5 of the server URI gives the same file name every
        // time the same attachment is downloaded.
        String serverUuid = attachment.getServerUuid() + "_" + Utils.MD5(attachment.getServerUri());
        // The map returns null for a mime type it does not list, and that null is passed to
        // createFile as it stands.
        String ext = AttachmentUtils.sMimeTypeExtension.get(attachment.getMimeType());
        File target = AttachmentUtils.createFile(mContext, serverUuid, ext, "Alrerel %s Pictures");
        Request request = createBaseRequest(downloadPathUri);
        request.setDestinationUri(Uri.fromFile(target));
        request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        long downloadReference = -1;

        try {
            downloadReference = mDownloader.enqueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return downloadReference;
    }

    /**
     * Shows the dialog before returning false, so the context must be able to host an AlertDialog,
     * such as an Activity.
     */
    public static boolean resolve(Context context) {
        boolean success = resolveEnable(context);
        if (!success) {
            AlertDialog dialog = createDialog(context);
            dialog.show();
        }
        return success;
    }

    private static boolean resolveEnable (Context context) {
        boolean success = true;
        final PackageManager packageManager = context.getPackageManager();
        // PackageManager throws IllegalArgumentException here if the provider package is not
        // installed.
        final int setting = packageManager.getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE_NAME);
        // Above API 18, DISABLED_UNTIL_USED also counts as disabled; on older versions only
        // DISABLED and DISABLED_USER do. DEFAULT and ENABLED count as enabled on every version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
                success = false;
            } else {
                success = true;
            }
        } else {
            if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    || setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                success = false;
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * The dialog cannot be cancelled, so its only exit is the ok button. The message view is
     * padded 50, 30, 50, 30 pixels (left, top, right, bottom).
     */
    private static AlertDialog createDialog(final Context context) {
        final AppCompatTextView message = new AppCompatTextView(context);
        message.setTextSize(16);
        message.setText("DownloadManager is disabled. Please enable it.");

        AlertDialog.Builder builder =  new AlertDialog.Builder(context)
                .setView(message, 50, 30, 50, 30)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button opens settings without waiting for a result, so the next call
                        // to resolve checks the setting again.
                        enableDownloadManager(context);
                    }
                })
                .setCancelable(false);
        return builder.create();
    }

    /**
     * Tries the provider's own details screen first. A device without that screen throws
     * ActivityNotFoundException, and the general application list opens instead.
     */
    private static void enableDownloadManager(Context context) {
        // Fall back to the application list if the details screen is unavailable
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE_NAME));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            ignored.printStackTrace();
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * The avatar path is saved on the sender and persisted right after enqueue, before the file
     * exists. Readers may find no file until the download completes. The download id is not kept.
     */
    public BroadcastSender downloadBroadcastSenderAvatar(BroadcastSender sender) {
        Uri avatar = BroadcastImageManager.instance().getPhotoFetchUri(sender);
        Request dlr = createBaseRequest(avatar);
        Timber.d("Download BroadcastSenderAvatar: " + sender.getDisplayName());
        File dest = getDirectoryByFileType("image");
        // The extension passed here yields a name ending in "-.jpg".
        File target = new File(dest, getRandomFileName(".jpg"));
        dlr.setDestinationUri(Uri.fromFile(target));
        dlr.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        dlr.setVisibleInDownloadsUi(false);
        try {
            mDownloader.enqueue(dlr);
            sender.setAvatarFilePath(target.getAbsolutePath());
            BroadcastManager.getInstance().updateAsync(sender);
        } catch (Exception e) {
            LogUtils.crashlyticsLog("downloadBroadcastSender", "Error while Downloading Broadcast Sender Avatar");
            LogUtils.crashlyticsLog("downloadBroadcastSender", "Source: " + avatar.getPath());
            LogUtils.crashlyticsLog("downloadBroadcastSender", "Target: " + target.getAbsolutePath());
            LogUtils.crashlyticsLog(new Exception("Download Broadcast Sender"));
        }
        return sender;
    }

    /**
     * Download the Showcase Image for the specified card
     */
    public BroadcastCard downloadBroadcastCardImage(BroadcastCard c) {
        // Unlike the other download methods, enqueue here is not wrapped in a try. An exception
        // propagates to the caller and the card is left unchanged.
        Request request = createBaseRequest(BroadcastUtils.getShowcaseFileUrl(c));
        File dest = getDirectoryByFileType("image");
        // A null extension gives a bare 20-character name, and no mime type is set on this
        // request.
        File target = new File(dest, getRandomFileName(null));
        request.allowScanningByMediaScanner();
        request.setDescription(c.getHeadline());
        request.setDestinationUri(Uri.fromFile(target));
        request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
        request.setVisibleInDownloadsUi(false);
        long download = mDownloader.enqueue(request);
        c.setDownloadId(download);
        c.setShowcaseFileLocalPath(target.getAbsolutePath());
        BroadcastManager.getInstance().updateAsync(c);
        return c;
    }

    /**
     * Returns null when the provider has no row for the id, for example after remove, or when the
     * query throws. The cursor is closed in every case.
     */
    public ProgressInfo trackProgressSingle(long downloadID) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadID);
        Cursor cursor = null;
        try {
            cursor = mDownloader.query(query);
            if (cursor.moveToNext()) {
                return new ProgressInfo(cursor);
            }
        } catch (Throwable e) {
            Timber.e(e, "Error querying download manager");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * return the progress infos for the specified ids
     */
    public List<ProgressInfo> trackProgress(long... downloadId) {
        Timber.d("@@ In Track Progress: %s", downloadId[0]);
        // Rows follow the provider's order, not the order of the ids. Ids without a row are simply
        // absent, and after an error the list holds the rows read so far.
        List<ProgressInfo> result = Lists.newArrayList();
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = mDownloader.query(query);
            while (cursor.moveToNext()) {
                result.add(new ProgressInfo(cursor));
            }
            return result;
        } catch (Throwable e) {
            Timber.e(e, "Error querying download manager");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * The platform cancels each download and deletes any partial or complete file. The return
     * value is the count of downloads removed.
     */
    public int remove(long... downloadId) {
        return mDownloader.remove(downloadId);
    }

    /** Column names known to exist in the Android
     * download manager */
    private interface Columns {
        String ID = DownloadManager.COLUMN_ID;
        String LOCAL_URI = DownloadManager.COLUMN_LOCAL_URI;
        String STATUS = DownloadManager.COLUMN_STATUS;
        String BYTES_DOWNLOADED = DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR;
        String TOTAL_BYTES = DownloadManager.COLUMN_TOTAL_SIZE_BYTES;
    }

    /** Encapsulate the download progress */
    public static class ProgressInfo {
        private long mDownloadId;
        private long mTotalBytes;
        private long mBytesDownloaded;
        private int mStatus;
        private Uri mLocalUri;

        /**
         * Reads the cursor's current row, so the caller must already have moved onto a row.
         */
        public ProgressInfo(Cursor c) {
            mDownloadId = c.getLong(getIndex(c, Columns.ID));
            // The platform reports -1 here until the total size is known.
            mTotalBytes = c.getLong(getIndex(c, Columns.TOTAL_BYTES));
            mBytesDownloaded = c.getLong(getIndex(c, Columns.BYTES_DOWNLOADED));
            mStatus = c.getInt(getIndex(c, Columns.STATUS));
            String localUri = c.getString(getIndex(c, Columns.LOCAL_URI));
            mLocalUri = localUri == null ? null : Uri.parse(localUri);
        }

        private int getIndex(Cursor c, String colName) {
            return c.getColumnIndex(colName);
        }

        public long getDownloadId() {
            return mDownloadId;
        }

        public long getTotalBytes() {
            return mTotalBytes;
        }

        public long getBytesDownloaded() {
            return mBytesDownloaded;
        }

        public int getDownloadPercent() {
            // Truncates toward zero, so 2,500 of 10,000 bytes gives 25 and 9,999 of 10,000 gives
            // 99. When either count is zero or the total is still -1, the result is 0, which also
            // avoids dividing by zero.
            return mBytesDownloaded > 0 && mTotalBytes > 0 ? (int) ((mBytesDownloaded * 100d) / mTotalBytes) : 0;
        }

        public long getRemaining() {
            // With 25 percent downloaded this returns 75. An unknown total size makes it 100.
            return 100 - getDownloadPercent();
        }

        public int getStatus() {
            return mStatus;
        }

        public boolean isCompleted() {
            return DownloadManager.STATUS_SUCCESSFUL == mStatus;
        }

        public boolean isRunning() {
            return DownloadManager.STATUS_RUNNING == mStatus;
        }

        public boolean isPending() {
            return DownloadManager.STATUS_PENDING == mStatus;
        }

        public boolean isFailed() {
            return DownloadManager.STATUS_FAILED == mStatus;
        }

        public Uri getLocalUri() {
            return mLocalUri;
        }

        public boolean fileMissing() {
            // Returns false until the provider reports a local URI. After that, it returns true
            // only when no file exists at that path.
            return mLocalUri != null && !new File(mLocalUri.getPath()).exists();
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("Id", mDownloadId)
                    .add("TotalBytes", mTotalBytes)
                    .add("BytesDownloaded", mBytesDownloaded)
                    .add("Status", mStatus)
                    .add("Local Uri", mLocalUri)
                    .toString();
        }
    }

    public interface ProgressListener {
        void onDownloadProgress(ProgressInfo info);
    }
}
