/*
 * Finishes a system download for a stored attachment. Given the download id from the broadcast, a
 * background task finds the attachment by that id, marks its progress, builds its local file path
 * and saves it. It then broadcasts an image refresh carrying the attachment's server uuid.
 * Broadcasts without an id, or whose id matches no attachment, do nothing.
 */
package com.alrerel.android.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bolts.Task;

import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.Callable;

public class DownloadListener extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent data) {


        if(data != null){
            // A missing id extra yields -1, which the next check rejects.
            final long downloadID = data.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID != -1) {

                // The database work runs on a Bolts background thread, so onReceive returns before
                // the attachment is updated.
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        try {
                            com.alrerel.android.persist.db.conversations.Attachment attachment =
                                    DBHelper.getByFieldValue("downloadID", downloadID, com.alrerel.android.persist.db.conversations.Attachment.class);
                            if(attachment != null) {
                                attachment.setProgress(4);
                                // The name joins the server uuid with an MD5 of the server URI, so
                                // the same attachment always maps to the same file name.
                                String uniqueString = attachment.getServerUuid()+"_"+Utils.MD5(attachment.getServerUri());
                                String ext = AttachmentUtils.sMimeTypeExtension.get(attachment.getMimeType());
                                File file = AttachmentUtils.createFile(context, uniqueString, ext, "Alrerel %s Pictures");
                                // Only the path of the file is recorded; no download bytes are
                                // copied here.
                                attachment.setLocalUri(file.getAbsolutePath());

                                ConversationManager manager = ConversationManager.getInstance();
                                manager.updateAttachment(attachment);
                                Intent i = new Intent("com.alrerel.image.refresh");
                                i.putExtra("serverUuid", attachment.getServerUuid());
                                // Listeners get the server uuid so they can find and redraw the
                                // matching image.
                                Ui.sendBroadcast(context, i);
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
}
