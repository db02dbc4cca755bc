/*
 * Downloads attachment files with OkHttp, writes them or decoded bitmaps into local storage, and
 * records the resulting local path on the Attachment through ConversationManager. Network
 * downloads add the Access-Token and DEVICE-ID headers, run asynchronously, and hand the response
 * stream to storeDownloadedFile or writeInputStreamToFile, which close it once copied. File names
 * come from the server uuid plus an MD5 of the server URI or random characters, and extensions
 * come from the sMimeTypeExtension table, with the attachment name as fallback. Stored files are
 * announced to the media scanner, and conversation downloads signal completion with a local
 * "com.alrerel.video.refresh" broadcast.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import bolts.Task;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.Callable;

import timber.log.Timber;

/**
 * Utils for Downloading/Storing/Fetching files to/from local storage
 */

public class AttachmentUtils {
    /**
     * 30 * 1024 * 1024 is 31,457,280 bytes, a 30 MiB cap expressed in bytes.
     */
    public static final int MAX_ALLOWED_FILE_SIZE = 30 * 1024 * 1024;

    /**
     * Maps mime types to file extensions that include the leading dot. Keys are matched exactly,
     * so a case-insensitive lookup needs the caller to lowercase first, as storeDownloadedFile
     * does. The map is public and mutable and is filled once by the static block below.
     */
    public static final HashMap<String, String> sMimeTypeExtension = Maps.newHashMap();

    /**
     * Receives the outcome of the listener-based downloadFileAsync: onFailure covers a failed
     * request, a non-success status, a failed write and an exception while building or queuing the
     * request, and onComplete follows a finished write. Calls come from OkHttp's callback thread,
     * except a build or queue failure, which is reported on the calling thread.
     */
    public interface FileDownloadListener{
        void onComplete();
        void onFailure();
    }

    static {
        //Pictures
        sMimeTypeExtension.put("image/jpg", ".jpg");
        sMimeTypeExtension.put("image/jpeg", ".jpg");
        sMimeTypeExtension.put("image/png", ".png");
        // HashMap.put replaces the value for an existing key, so this second entry wins and
        // image/jpeg resolves to .jpeg, while image/jpg keeps .jpg.
        sMimeTypeExtension.put("image/jpeg", ".jpeg");
        sMimeTypeExtension.put("image/gif", ".gif");

        //Audio
        sMimeTypeExtension.put("audio/webm", ".webm");
        sMimeTypeExtension.put("audio/mpeg", ".mp3");
        sMimeTypeExtension.put("audio/ogg", ".ogg");
        sMimeTypeExtension.put("audio/mp3", ".mp3");
        sMimeTypeExtension.put("audio/mp4", ".mp4");
        sMimeTypeExtension.put("audio/m4a", ".m4a");
        sMimeTypeExtension.put("audio/3gpp", ".3gpp");
        sMimeTypeExtension.put("application/ogg", ".ogg");

        //Docs
        sMimeTypeExtension.put("application/doc", ".doc");
        // Generic binary data maps to the placeholder ".octet-stream"; storeDownloadedFile treats
        // that value like a missing mapping and tries the attachment name's extension instead.
        sMimeTypeExtension.put("application/octet-stream", ".octet-stream");
        sMimeTypeExtension.put("application/docx", ".docx");
        sMimeTypeExtension.put("application/ppt", ".ppt");
        sMimeTypeExtension.put("application/pptx", ".pptx");
        sMimeTypeExtension.put("application/pdf", ".pdf");
        sMimeTypeExtension.put("application/zip", ".zip");
        sMimeTypeExtension.put("application/xls", ".xls");
        sMimeTypeExtension.put("application/txt", ".txt");
        sMimeTypeExtension.put("application/gzip", ".gz");
        sMimeTypeExtension.put("application/rtf", ".rtf");
        sMimeTypeExtension.put("text/rtf", ".rtf");

        //Videos
        sMimeTypeExtension.put("video/mpeg", ".mp4");
        sMimeTypeExtension.put("video/mp4", ".mp4");
        sMimeTypeExtension.put("video/3gpp", ".3gp");
        sMimeTypeExtension.put("video/webm", ".webm");
        sMimeTypeExtension.put("video/mkv", ".mkv");
        sMimeTypeExtension.put("video/mov", ".mov");
    }

    /**
     * Runs storeDownloadedImage on a Bolts background thread and returns at once; the returned
     * Task is dropped, so the caller gets no result and any exception stays inside that task.
     */
    public static void storeDownloadedImageAsync(final Bitmap bitmap, final Attachment attachment) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return storeDownloadedImage(bitmap, attachment);
            }
        });
    }

    /**
     * Same fire-and-forget pattern for the Uri overload, which writes the bitmap without touching
     * any attachment record.
     */
    public static void storeDownloadedImageAsync(final Bitmap bitmap, final Uri attachmentUri) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return storeDownloadedImage(bitmap, attachmentUri);
            }
        });
    }

    /**
     * Background wrapper for storeDownloadedVideoImage; the thumbnail path is saved by the
     * background call, not before this method returns.
     */
    public static void storeDownloadedVideoImageAsync(final Bitmap bitmap, final Attachment attachment) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return storeDownloadedVideoImage(bitmap, attachment);
            }
        });
    }

    /**
     * Fetches the attachment's server URI with the auth headers and, on a success status, stores
     * the body under folder, sets progress to 4, saves the attachment and broadcasts a refresh for
     * its serverUuid. Request failures and non-success statuses are only logged, with no
     * broadcast.
     */
    public static void downloadVideoImageAsync(final Context context, final Attachment attachment, final String folder) {
        OkHttpClient client = new OkHttpClient();

        // Read once here and captured by the callback; it may be null, which the callback checks
        // before saving.
        ConversationManager mManager = ConversationManager.getInstance();

        try {
            // Token and device id are read synchronously before the request is queued; an
            // exception from either lands in the catch below.
            String authToken = AuthTokenManager.getInstance(context).get();
            String deviceId = Installation.id(context);
            Request request = new Request.Builder()
                    .url(attachment.getServerUri())
                    .header("Access-Token", authToken)
                    .addHeader("DEVICE-ID", deviceId)
                    .build();

            // enqueue returns immediately and the callback runs later on an OkHttp worker thread,
            // so the store, save and broadcast below happen off the calling thread.
            client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Timber.d("okHttP failed called  : %s", request.toString());
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // storeDownloadedFile closes the body stream after copying, which releases
                        // the response; an IOException from it leaves onResponse before the
                        // progress update and broadcast.
                        storeDownloadedFile(response.body().byteStream(), attachment, folder, context);
                        attachment.setProgress(4);

                        Timber.d("UpdateManager %s", mManager == null ? null : "not null");
                        if (mManager != null) {
                            mManager.updateAttachment(attachment);
                        }

                        // Local broadcasts reach receivers in this process only; the serverUuid
                        // extra tells them which attachment finished.
                        Intent mIntent = new Intent("com.alrerel.video.refresh");
                        mIntent.putExtra("serverUuid", attachment.getServerUuid());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                    } else {
                        // Nothing reads the body of an unsuccessful response, so it is closed here
                        // to release the connection.
                        response.body().close();
                    }
                }
            });
        } catch (Exception e) {
            // Reached only if reading the token or device id, building the request or queuing it
            // throws; the asynchronous outcomes never get here.
            LogUtils.crashlyticsLog("Unable to download file: " + attachment.getServerUri());
            Timber.e(e, "downloading video exp");
        }
    }

    /**
     * Every outcome that reaches a callback or the catch block ends in a
     * "com.alrerel.video.refresh" broadcast for this serverUuid. Failures carry success=false, and
     * the success path sends no "success" extra.
     */
    public static void downloadFileAsync(final Context context, final Attachment attachment, final String folder) {
        // Same download as downloadVideoImageAsync, except that the mime type is first inferred
        // from the attachment name when it is missing or generic, and failures are broadcast as
        // well.
        OkHttpClient client = new OkHttpClient();

        ConversationManager mManager = ConversationManager.getInstance();

        try {
            String authToken = AuthTokenManager.getInstance(context).get();
            String deviceId = Installation.id(context);

            String ext = null;

            // Example: name "report.final.pdf" splits on its last dot into "report.final" and
            // "pdf", so the mime type becomes "application/pdf", which storeDownloadedFile later
            // maps to ".pdf".
            if( (attachment.getMimeType() == null) || (attachment.getMimeType().contains("octet-stream")) ) {
                String fileServerName = attachment.getAttachmentName();
                if(fileServerName != null){
                    // A name with no dot, or one ending in a dot such as "notes.", yields no
                    // extension, because the lookahead needs at least one non-dot character after
                    // the split point; then a null mime type falls back to
                    // application/octet-stream and an existing octet-stream type is kept.
                    if (fileServerName.contains(".")) {
                        // split on the last dot only
                        String[] parts = fileServerName.split("\\.(?=[^\\.]+$)");
                        if (parts.length > 1) {
                            ext = parts[1];
                        }
                    }
                    if (ext != null) {
                        // The inferred type is set on the attachment before the request is sent,
                        // so storeDownloadedFile sees it when choosing the file extension.
                        attachment.setMimeType("application/" + ext);
                    } else if (attachment.getMimeType() == null) {
                        attachment.setMimeType("application/octet-stream");
                    }
                }
            }

            Request request = new Request.Builder()
                    .url(attachment.getServerUri())
                    .header("Access-Token", authToken)
                    .addHeader("DEVICE-ID", deviceId)
                    .build();

            client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Timber.d("okHttP failed called  : %s", request.toString());
                    Intent mIntent = new Intent("com.alrerel.video.refresh");
                    mIntent.putExtra("serverUuid", attachment.getServerUuid());
                    mIntent.putExtra("success",false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                }

                @Override
                public void onResponse(Response response) throws IOException {

                    if (!response.isSuccessful()) {
                        Timber.d("okHttP failed called  : %s", response.request().toString());
                        response.body().close();
                        Intent mIntent = new Intent("com.alrerel.video.refresh");
                        mIntent.putExtra("serverUuid", attachment.getServerUuid());
                        mIntent.putExtra("success",false);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                    }else {
                        // A failed store ends in the same failure broadcast as a failed request.
                        try {
                            // Only IOException is caught here; the body stream is closed by
                            // writeInputStreamToFile whether the copy succeeds or fails.
                            storeDownloadedFile(response.body().byteStream(), attachment, folder, context);
                        } catch (IOException e) {
                            Timber.e(e, "storing file exp");
                            Intent mIntent = new Intent("com.alrerel.video.refresh");
                            mIntent.putExtra("serverUuid", attachment.getServerUuid());
                            mIntent.putExtra("success",false);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                            return;
                        }
                        // Progress is set to 4 and saved only after storeDownloadedFile returned
                        // without an exception.
                        attachment.setProgress(4);
                        Timber.d("UpdateManager %s", mManager == null ? null : "not null");
                        
                        if (mManager != null) {
                            mManager.updateAttachment(attachment);
                        }

                        Intent mIntent = new Intent("com.alrerel.video.refresh");
                        mIntent.putExtra("serverUuid", attachment.getServerUuid());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
                    }

                }
            });
        } catch (Exception e) {
            Timber.e(e, "downloading file exp");
            Intent mIntent = new Intent("com.alrerel.video.refresh");
            mIntent.putExtra("serverUuid", attachment.getServerUuid());
            mIntent.putExtra("success",false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
        }
    }

    /**
     * Downloads the file with this uid from the fixed files endpoint straight into the given File,
     * without touching any Attachment, and reports through the listener. The listener must not be
     * null, because every outcome calls it.
     */
    public static void downloadFileAsync(final Context context, final String attachment_uid, File file, FileDownloadListener fileDownloadListener) {
        OkHttpClient client = new OkHttpClient();
        try {
            String authToken = AuthTokenManager.getInstance(context).get();
            String deviceId = Installation.id(context);

            Request request = new Request.Builder()
                    .url("https://files.example/s/files/" + attachment_uid)
                    .header("Access-Token", authToken)
                    .addHeader("DEVICE-ID", deviceId)
                    .build();
            // Copied into a final local so the anonymous callback can capture it.
            final File mDestinationFile = file;
            client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    fileDownloadListener.onFailure();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        fileDownloadListener.onFailure();
                    } else {
                        try {
                            // writeInputStreamToFile closes the body stream, and on a write error
                            // it deletes the partial file before rethrowing, which leads to
                            // onFailure here.
                            AttachmentUtils.writeInputStreamToFile(response.body().byteStream(), mDestinationFile);
                        } catch (IOException e) {
                            fileDownloadListener.onFailure();
                            return;
                        }
                        fileDownloadListener.onComplete();
                    }

                }
            });
        } catch (Exception e) {
            fileDownloadListener.onFailure();
        }
    }

    /**
     * Compresses a decoded image to storage under "<serverUuid>_<md5 of server URI>" plus the
     * mapped extension, saves the path as the attachment's local URI and asks the media scanner to
     * index it. The name depends only on the attachment, so storing the same attachment again
     * writes to the same file.
     */
    public static Attachment storeDownloadedImage(Bitmap bitmap, Attachment attachment) {
        Context c = AlrerelApp.getContext();
        ConversationManager manager = ConversationManager.getInstance();

        String fileName = attachment.getServerUuid() + "_" + Utils.MD5(attachment.getServerUri());
        // Example: "image/png" gives ".png" and PNG compression; "image/jpeg" gives ".jpeg", which
        // the switch sends to the JPEG default; a null or unknown type gives ".jpg".
        String ext = sMimeTypeExtension.get(attachment.getMimeType());
        if (ext == null) {
            ext = ".jpg";
        }
        File file = createFile(c, fileName, ext,
                "Alrerel %s Pictures");
        Bitmap.CompressFormat format;
        // An unmapped mime type is stored as JPEG.
        switch (ext) {
            case ".jpg":
                format = Bitmap.CompressFormat.JPEG;
                break;
            case ".png":
                format = Bitmap.CompressFormat.PNG;
                break;
            case ".webp":
                format = Bitmap.CompressFormat.WEBP;
                break;
            default:
                format = Bitmap.CompressFormat.JPEG;
                break;
        }
        writeBitmapToFile(bitmap, file, format);

        attachment.setLocalUri(file.getAbsolutePath());
        manager.updateAttachment(attachment);
        callMediaScanner(file, c);
        return attachment;
    }

    /**
     * Writes the bitmap under an MD5 of the URI plus 16 random characters, so each call creates a
     * new file. With an empty extension the file name has no suffix and the switch picks JPEG;
     * nothing is recorded and null is returned.
     */
    public static com.alrerel.android.persist.db.broadcasts.BroadcastCardAttachment storeDownloadedImage(Bitmap bitmap, Uri attachment) {
        Context c = com.alrerel.android.AlrerelApp.getContext();

        String fileName = Utils.MD5(attachment.toString()) + "_" + RandomStringUtils.randomAlphanumeric(16);
        String ext = "";
        File file = createFile(c, fileName, ext,
                "Alrerel %s Pictures");
        Bitmap.CompressFormat format;
        switch (ext) {
            case ".jpg":
                format = Bitmap.CompressFormat.JPEG;
                break;
            case ".png":
                format = Bitmap.CompressFormat.PNG;
                break;
            case ".webp":
                format = Bitmap.CompressFormat.WEBP;
                break;
            default:
                format = Bitmap.CompressFormat.JPEG;
                break;
        }
        writeBitmapToFile(bitmap, file, format);
        return null;
    }

    /**
     * Stores a video thumbnail as JPEG under the serverUuid plus 16 random characters, so each
     * call makes a new file, and saves its path as the attachment's video image URI rather than
     * its local URI.
     */
    public static com.alrerel.android.persist.db.conversations.Attachment storeDownloadedVideoImage(Bitmap bitmap,
                                                                                                    com.alrerel.android.persist.db.conversations.Attachment attachment) {
        Context c = com.alrerel.android.AlrerelApp.getContext();
        ConversationManager manager = ConversationManager.getInstance();

        String fileName = attachment.getServerUuid() + "_" + RandomStringUtils.randomAlphanumeric(16);
        String ext = ".jpg";
        File file = createFile(c, fileName, ext,
                "Alrerel %s Pictures");
        Bitmap.CompressFormat format;
        // ext is fixed to ".jpg" just above, so this switch always selects JPEG.
        switch (ext) {
            case ".jpg":
                format = Bitmap.CompressFormat.JPEG;
                break;
            case ".png":
                format = Bitmap.CompressFormat.PNG;
                break;
            case ".webp":
                format = Bitmap.CompressFormat.WEBP;
                break;
            default:
                format = Bitmap.CompressFormat.JPEG;
                break;
        }
        writeBitmapToFile(bitmap, file, format);

        attachment.setVideoImageLocalUri(file.getAbsolutePath());
        manager.updateAttachment(attachment);
        callMediaScanner(file, c);
        return attachment;
    }


    /**
     * Compresses at quality 90, which PNG ignores because it is lossless. Returns true after
     * flushing and closing, false after a logged IOException; null arguments throw
     * IllegalArgumentException instead.
     */
    public static boolean writeBitmapToFile(Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat) {
        if (null == bitmap || null == file) {
            throw new IllegalArgumentException("Either the bitmap or the source file is null");
        }

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(compressFormat, 90, fos);
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Only builds the File path; nothing is created on disk. The extension is appended verbatim,
     * so it must carry its own leading dot. When external storage is writable the file goes into
     * the directory FileUtils returns for folder, otherwise into the app's private files
     * directory, where folder plays no part.
     */
    public static File createFile(Context c, String fileName, String extension, String folder) {
        String filename = fileName + extension;
        File file;

        if (Utils.isExternalStorageWritable()) {
            // create the file in the given folder on external storage
            file = new File(FileUtils.getDirectory(folder), filename);
        } else {
            // create the file in app private storage
            file = new File(c.getFilesDir(), filename);
        }
        Timber.d("infofile  create file: %s", file.getAbsolutePath());
        return file;
    }

    /**
     * The name is 16 random alphanumeric characters; the extension still needs its dot, for
     * example ".mp4" gives "<16 chars>.mp4".
     */
    public static File createFileRandom(Context c, String extension, String folder) {
        String fileName = RandomStringUtils.randomAlphanumeric(16);
        File file = createFile(c, fileName, extension, folder);
        return file;
    }

    /**
     * Copies a downloaded stream into storage under "<serverUuid>_<md5 of server URI>", picks the
     * extension from the lowercased mime type, records the local path and saves the attachment. It
     * throws IOException when the file can't be created or written. The attachment's mime type
     * must be non-null, since it is lowercased directly.
     */
    public static Attachment storeDownloadedFile(InputStream inputStream, Attachment attachment, String folder, Context ctxt) throws IOException {
        Context c = AlrerelApp.getContext();
        ConversationManager manager = ConversationManager.getInstance();

        String fileName = attachment.getServerUuid() + "_" + Utils.MD5(attachment.getServerUri());

        Timber.i("### %s", fileName);
        Timber.i("### %s", attachment.getMimeType());

        String ext = sMimeTypeExtension.get(attachment.getMimeType().toLowerCase());

        // Example: mime "application/octet-stream" with name "notes.txt" gives ".txt". The part
        // after the last dot is used only if isPlainExtension accepts it; "a.b/../x" splits into
        // "a.b/." and "/x", and "/x" is rejected, so ext keeps its looked-up value.
        if (ext == null || ext.equals(".octet-stream")) {
            String fileServerName = attachment.getAttachmentName();
            if(fileServerName == null){
                fileServerName = fileName;
            }

            if (fileServerName.contains(".")) {
                String[] parts = fileServerName.split("\\.(?=[^\\.]+$)");
                if (parts.length > 1 && isPlainExtension(parts[1])) {
                    ext = "." + parts[1];
                }
            }
        }

        File file = createFile(c, fileName, ext,
                folder);

        // If creating the file fails, the error is logged and rethrown.
        if(!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Timber.e(e, "ioe");
                throw e;
            }
        }

        if(file.exists()){
            // writeInputStreamToFile either returns true or throws, so the local URI is set
            // whenever it returns normally.
            boolean isSucceed = writeInputStreamToFile(inputStream, file);

            if (isSucceed) {
                attachment.setLocalUri(file.getAbsolutePath());

                //needs to get mimeType
                if (attachment.getAttachmentType().equals("application/octet-stream") ) {
                    String mimeType = attachment.getMimeType();
                }

                manager.updateAttachment(attachment);
            }
        }
        // The scan uses the caller's context ctxt, while the file location was chosen with the
        // application context.
        callMediaScanner(file, ctxt);
        return attachment;
    }

    /**
     * Rejects an extension containing a forward slash, a backslash, the platform separator or a
     * NUL character, so the extension cannot add directory parts to the file name.
     */
    private static boolean isPlainExtension(String extension) {
        return extension.indexOf('/') < 0
                && extension.indexOf('\\') < 0
                && extension.indexOf(File.separatorChar) < 0
                && extension.indexOf('\0') < 0;
    }

    /**
     * Copies the stream into file in 1 KB chunks, replacing any existing content, and closes both
     * streams in every case. On an IOException it deletes the partial file and rethrows, so a
     * normal return always yields true.
     */
    private static boolean writeInputStreamToFile(InputStream inputStream, File file) throws IOException {
        if (null == inputStream || null == file) {
            throw new IllegalArgumentException("Either the inputStream or the source file is null");
        }
        boolean isSucceed = true;

        final File mFile = file;
        final InputStream mInputStream = inputStream;

        // write the inputStream to a FileOutputStream
        OutputStream mFileOutputStream = null;

            try {
                mFileOutputStream = new FileOutputStream(mFile);

                int read;
                byte[] bytes = new byte[1024];

                // read returns -1 only at end of stream, and write uses the count read rather than
                // the buffer length, so a short final chunk is written exactly.
                while ((read = mInputStream.read(bytes)) != -1) {
                    mFileOutputStream.write(bytes, 0, read);
                }

            } catch (IOException e) {
                isSucceed= false;
                if(mFile.exists()) {
                    mFile.delete();
                }
                Timber.e(e, "ioe");
                throw e;
            } finally { //close streams
                // The finally block runs after both normal completion and the rethrow; close
                // errors are only logged, so they never replace the original exception.
                if (mInputStream != null) {
                    try {
                        mInputStream.close();
                    } catch (IOException e1) {
                        Timber.e(e1, "ioe");
                    }
                }

                if (mFileOutputStream != null) {
                    try {
                        mFileOutputStream.close();
                    } catch (IOException e1) {
                        Timber.e(e1, "ioe");
                    }
                }
            }

        return isSucceed;
    }

    /**
     * Converts byte value to human readable string
     *
     * @param bytes number of bytes, use to convert from
     * @param si    boolean value to determine whether to use SI or IEC standards
     * @return returns the human readable string of bytes
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        // Example with 1536 bytes: IEC uses 1024, exp = floor(log 1536 / log 1024) = 1, prefix
        // 'K', 1536 / 1024 = 1.5, giving "1.5 KB"; SI uses 1000 and prefix 'k', giving "1.5 kB".
        // Values below the unit, such as 999, print as "999 B". String.format uses the default
        // locale, so the decimal separator may be a comma.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Asks the system media scanner, through an ordinary broadcast on the given context, to index
     * the file so it shows up in media apps.
     */
    private static void callMediaScanner(File file, Context c) {
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        c.sendBroadcast(scanFileIntent);
    }

    /**
     * Looks up the exact, case-sensitive mime type and returns the extension with its dot, or null
     * when unmapped. An unmapped type is also reported as an "Unhandled Extension" Answers event
     * carrying the user id, display name and mime type.
     */
    public static String getAttachmentExtension(Attachment attachment){
        String mimeType = attachment.getMimeType();
        String extension = sMimeTypeExtension.get(mimeType);
        if(extension == null){
            CustomEvent customEvent = new CustomEvent("Unhandled Extension");
            customEvent.putCustomAttribute("user_id", PrefHelper.getUserId());
            customEvent.putCustomAttribute("user_name", ProfileManager.getInstance().getCurrentUserForMessaging(false).getDisplayableName());
            customEvent.putCustomAttribute("mime_type", mimeType);
            if(!"release".equals("debug"))
                Answers.getInstance().logCustom(customEvent);
        }
        return extension;
    }

}
