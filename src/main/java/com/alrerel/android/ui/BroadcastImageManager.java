/*
 * Supplies broadcast images through a lazily created shared instance. It builds the server address
 * of a sender's avatar and loads that avatar into an image view, from a saved file if there is one
 * and otherwise from the server. It also saves a card's showcase bitmap to storage on a background
 * thread. Loaded avatars are cropped to a circle whose key holds the sender's uuid and the
 * avatar's update time.
 */
package com.alrerel.android.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.broadcasts.BroadcastManager;
import com.alrerel.android.persist.db.broadcasts.BroadcastCard;
import com.alrerel.android.persist.db.broadcasts.BroadcastSender;
import com.alrerel.android.utils.AlrerelDownloadManager;
import com.alrerel.android.utils.AvatarCircleTransformation;
import com.alrerel.android.utils.FileStorage;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Images of broadcast senders and cards, kept as local files once fetched.
 */
public class BroadcastImageManager {

    private static BroadcastImageManager sInstance;

    /**
     * Synchronized, so two threads calling it at once still share one instance.
     */
    public static synchronized BroadcastImageManager instance() {
        if (sInstance == null) {
            sInstance = new BroadcastImageManager();
        }
        return sInstance;
    }

    /**
     * The uuid becomes one path segment; for uuid 42 the address ends in
     * broadcast/senders/42/avatar.json.
     */
    public Uri getPhotoFetchUri(BroadcastSender sender) {
        return Uri.parse("https://prod.service.example/s/").buildUpon()
                .appendPath("broadcast")
                .appendPath("senders")
                .appendPath(String.valueOf(sender.getUuid()))
                .appendPath("avatar.json")
                .build();
    }

    /**
     * Shows the saved avatar file. Until there is one, the server copy is shown and a download of
     * it is started once.
     */
    public void loadAvatar(BroadcastSender sender, ImageView view, int size) {
        // A sender without an avatar gets the default drawable and no request at all.
        if (!sender.isAvatarPresent()) {
            view.setImageResource(R.drawable.ic_broadcast_default_avatar);
            return;
        }
        String path = sender.getAvatarFilePath();
        RequestCreator request;
        // There are three cases. An existing file is loaded. A recorded path whose file is gone
        // falls back to the server without a new download. No path at all also loads from the
        // server and starts the download.
        if (path != null && new File(path).exists()) {
            request = AlrerelApp.getPicasso().load(new File(path));
        } else {
            if (path == null) {
                AlrerelDownloadManager.instance().downloadBroadcastSenderAvatar(sender);
            }
            request = AlrerelApp.getPicasso().load(getPhotoFetchUri(sender));
        }
        // The transform key changes whenever the avatar's update time changes.
        request.placeholder(R.drawable.ic_broadcast_default_avatar)
                .transform(AvatarCircleTransformation.getTransformation("broadcast_" + sender.getUuid()
                        + "_" + sender.getAvatarUpdatedAt(), size))
                .into(view);
    }

    public void saveShowcaseImageAsync(final BroadcastCard card, final Bitmap bitmap) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                String path = new FileStorage(AlrerelApp.getContext()).saveBroadcastPhoto(bitmap);
                // A null or empty path means the save failed, so the card keeps its old local path
                // and is not updated.
                if (!TextUtils.isEmpty(path)) {
                    card.setShowcaseFileLocalPath(path);
                    BroadcastManager.getInstance().updateAsync(card);
                }
                return null;
            }
        });
    }
}
