/*
 * Loads a conversation's avatar into an ImageView with Picasso, cropped by
 * AvatarCircleTransformation and falling back to a drawable. When the conversation is flagged as
 * having an avatar, the image comes from its stored local file if that exists, or else from a
 * server URL built from the uuid, and is delivered to a GroupImageLoadedTarget. Otherwise the
 * stored uri string is loaded straight into the view. For network loads the target saves the
 * bitmap as a profile photo and records the path through ConversationManager. getAvatarStoreUri
 * keeps the view, drawable and conversation in fields that the private loaders read.
 */
package com.alrerel.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

import timber.log.Timber;

/**
 * Loads group avatar images into an ImageView
 */

public class GroupAvatarManager {

    private static final String TAG = GroupAvatarManager.class.getName();
    private Conversation mConversation;

    // Avatar drawable to show in case of error
    private int mDrawable;
    // Imageview on which avatar should be loaded
    private ImageView mAvatar;
    // Reference to the picasso object
    private Picasso mPicasso = AlrerelApp.getPicasso();

    /**
     * Picasso keeps only a weak reference to a Target, so this field and the view tag keep it
     * alive until the load finishes.
     */
    private GroupImageLoadedTarget mTarget;

    public void getAvatarStoreUri(ImageView imageView, int drawable, Conversation conversation, int avatarSize)
    {

        if (conversation== null) {
            Timber.e("conversation is null ");
            return;
        }
        mDrawable = drawable;
        mAvatar = imageView;
        mConversation = conversation;
        // Uri stored for the group image
        String photoUri = conversation.getGroupImageUri();
        LogUtils.d(TAG,"Conversation: " + conversation.getConvName() +" Uri: " + photoUri);
        // This field tells where to fetch the picture from
        if (conversation.isAvatar()) {
            LogUtils.d(TAG,"Conversation: Has Group Avatar");
            // Created again whenever the conversation or ImageView differs from the previous call.
            if(mTarget == null || mTarget.groupAvatar != imageView
                    || mTarget.conversation != conversation) {
                mTarget = new GroupImageLoadedTarget(imageView,conversation);
            }
            imageView.setTag(mTarget);
            Uri uri = getGroupImageUri(conversation);
            loadAvatar(uri, mTarget, avatarSize);
        } else {
            LogUtils.d(TAG,"Conversation: Has no group Avatar");
            setAvatar(photoUri, avatarSize);

        }
    }

    /**
     * The local file is used first; a missing path or deleted file falls back to the server URL,
     * so the image is fetched again.
     */
    private Uri getGroupImageUri(Conversation conversation) {
        if(conversation.getGroupImageUri() != null) {
            File f = new File(conversation.getGroupImageUri());
            if (f.exists()) {
                return Uri.fromFile(f);
            }
        }

        return getGroupPhotoUri(conversation.getUuid());
    }

    public static class GroupImageLoadedTarget implements Target {

        private Conversation conversation;
        private ImageView groupAvatar;

        public GroupImageLoadedTarget(ImageView p, Conversation conv) {
            conversation = conv;
            groupAvatar = p;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Timber.d("Loading bitmap from: " + from);
            if (groupAvatar != null) {
                groupAvatar.setImageBitmap(bitmap);
            }

            // Only network loads are written to storage, so images served from Picasso's disk or
            // memory cache are not saved again.
            switch (from) {
                case NETWORK:
                    Timber.d("Storing in local storage");
                    FileStorage storage = new FileStorage(AlrerelApp.getContext());
                    // Each save gets a new timestamped "_prof" file name, and that path is then
                    // recorded on the conversation.
                    final String imagePath = storage.saveProfilePhoto(bitmap, conversation.getUuid());
                    Timber.d("image path--->" + imagePath);
                    ConversationManager.getInstance().updateGroupPhotoUri(imagePath, conversation);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            groupAvatar.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            groupAvatar.setImageDrawable(placeHolderDrawable);
        }
    }
    /**
     * Combined with the size, the uuid gives each conversation and size its own transformation
     * key.
     */
    private String getTransformKey() {
        return mConversation.getUuid();
    }

    private Uri getGroupPhotoUri(String uuid) {
        Timber.d("Getting server fetch uri");
        return Uri.parse("https://api.example/s/conversations/" + uuid +  "/avatar?size=thumb");
    }

    private void setAvatar(String photoUri,int size) {
        Timber.i("SET AVATAR photo uri = " + photoUri+" and size " + size);
        // The transformation key is the uri string plus the size, e.g. "p.jpg" at 48 gives
        // "p.jpg48".
        mPicasso.load(photoUri)
                .config(Bitmap.Config.ARGB_8888)
                .placeholder(mDrawable)
                .error(mDrawable)
                .transform(AvatarCircleTransformation.getTransformation(photoUri+size, size))
                .into(mAvatar);
    }

    private void loadAvatar(Uri path, GroupImageLoadedTarget target,int size) {
        if (path != null) {
            mPicasso.load(path)
                    .config(Bitmap.Config.ARGB_8888)
                    .stableKey(mConversation.getAvatar_updated_at())
                    .placeholder(mDrawable)
                    .error(mDrawable)
                    .transform(AvatarCircleTransformation.getTransformation(getTransformKey() + size, size))
                    .into(target);
        } else {
            mAvatar.setImageResource(mDrawable);
        }
    }

}
