/*
 * Loads bot avatar and showcase images into ImageViews and keeps downloaded bitmaps on disk,
 * storing each saved file path on the bot and persisting it with DBHelper. Avatars go through
 * Glide. A remote URI, or a missing cache file, starts a download into GlideBitmapTarget, which
 * passes the bitmap to saveBotAvatarAsync. Otherwise the local file is loaded straight into the
 * view. The static imagesInProgress set is shared by every instance and keeps one download per bot
 * uuid: the uuid is added before the request and removed on failure or after the save. Showcases
 * go through Picasso into ShowcaseLoadedTarget, which saves only bitmaps that came from the
 * network.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import bolts.Task;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.events.BotImageDownloadedEvent;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.ui.AllBotsActivity;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class BotAvatarManager {

  private static final String TAG = BotAvatarManager.class.getName();
  protected Picasso mPicasso;

  // Uuids of bots whose avatar download is currently running
  private static Set<String> imagesInProgress = Collections.synchronizedSet(new HashSet<String>());

  public BotAvatarManager() {
    mPicasso = AlrerelApp.getPicasso();
  }

  /**
   * Returns nothing and works only through side effects on the view. A null bot, a bot without an
   * avatar or a bot with an empty uuid stops the load, and the last two show defaultResId.
   */
  public void getBotAvatarStoreUri(ImageView avatar, int defaultResId, Bot bot, int
      height) {
    if (bot == null) {
      Timber.e("bot is null");
      return;
    }
    String photoUriString = bot.getAvatarImagePath();
    if (!bot.getIsAvatarPresent()) {
      avatar.setImageResource(defaultResId);
      return;
    }
    if (TextUtils.isEmpty(bot.getUuid())) {
      LogUtils.crashlyticsLog(getClass().getName(), "Unable to load bot avatar image");
      avatar.setImageResource(defaultResId);
      return;
    }
    // getAvatarUri gives a file URI when the stored avatar path exists, and the server URL
    // otherwise, so the http check below is true exactly when no local file was found.
    Uri photoUri = getAvatarUri(bot);
    LogUtils.d(TAG, "Avatar Uri: " + photoUri.toString());
    try {
      RequestManager requestManager = Glide.with(AlrerelApp.getContext());
      String fileDir = FileUtils.getDirectory(".cache") + File.separator +
          "profile_bot_" + bot.getUuid() + ".jpg";
      File file = new File(fileDir);
      // Example: a bot with a stored avatar file but no profile_bot_<uuid>.jpg in the .cache
      // directory still takes the download branch, because either condition is enough.
      if (photoUri.toString().startsWith("http") || !file.exists()) {
        // A second call for the same uuid returns here without touching its view, so only the
        // first caller's target receives the bitmap.
        if (imagesInProgress.contains(bot.getUuid())) {
          return;
        }
        LogUtils.d(TAG, "Downloading Bot Avatar: " + bot.getDisplayName());
        // The uuid is removed in saveBotAvatarAsync after the save is attempted, or when the load fails.
        imagesInProgress.add(bot.getUuid());
        GlideUrl glideUrl = AlrerelGlide.getGlideUrl(photoUri);
        DrawableTypeRequest<GlideUrl> glidee = requestManager.load(glideUrl);
        glidee.priority(Priority.HIGH);
        // The signature ties Glide's cache entry to the avatar update time, so a changed timestamp
        // makes Glide fetch again instead of reusing the old bitmap.
        glidee.signature(new StringSignature(bot.getAvatarUpdatedAt() + ""));
        // asBitmap makes the target receive a Bitmap that can be written to disk. This branch sets
        // no placeholder, so the view keeps its current image until the target sets one.
        glidee.asBitmap().into(new GlideBitmapTarget(avatar, bot));
      } else {
        // Local branch: the placeholder shows defaultResId while the file decodes, and the same
        // update-time signature is applied below.
        DrawableTypeRequest glidee = requestManager.load(photoUri);
        glidee.priority(Priority.HIGH);
        DrawableRequestBuilder builder = glidee.placeholder(defaultResId);
        // Both callbacks return false, so Glide keeps its default handling. The ready callback
        // also sets the drawable on the view itself.
        builder.listener(new RequestListener() {
          @Override
          public boolean onException(Exception e, Object model, Target target, boolean
              isFirstResource) {
            return false;
          }

          @Override
          public boolean onResourceReady(Object resource, Object model, Target target, boolean
              isFromMemoryCache, boolean isFirstResource) {
            LogUtils.d(TAG, "Success: " + isFromMemoryCache);
            GlideDrawable gd = (GlideDrawable) resource;
            avatar.setImageDrawable(gd);
            return false;
          }
        });
        builder.signature(new StringSignature(bot.getAvatarUpdatedAt() + ""));
        builder.into(avatar);
      }
    } catch (MalformedURLException mue) {
      mue.printStackTrace();
    }
  }

  /**
   * Shows nothing by default. It returns silently when the bot has no showcase image or no uuid,
   * so the view keeps whatever it already shows.
   */
  public void getBotShowcaseUri(ImageView showcase, Bot bot) {
    if (bot == null) {
      Timber.e("bot is null");
      return;
    }
    String photoUriString = bot.getShowcaseImagePath();
    if (!bot.hasShowcaseImage()) {
      return;
    }
    if (TextUtils.isEmpty(bot.getUuid())) {
      LogUtils.crashlyticsLog(getClass().getName(), "Unable to load bot showcase image");
      return;
    }
    Timber.d(photoUriString + " for: " + bot.toString());
    Uri photoUri = getBotShowcaseImageUri(bot);
    Timber.d("load showcase: " + photoUri);

    ShowcaseLoadedTarget imageLoadedTarget = new ShowcaseLoadedTarget(showcase, bot);
    // Picasso holds its Target weakly, so storing the target as the view's tag keeps it alive
    // until the callback runs.
    showcase.setTag(imageLoadedTarget);
    // ARGB_8888 keeps full color and alpha for the decoded showcase.
    AlrerelApp.getPicasso().load(photoUri)
        .priority(Picasso.Priority.HIGH)
        .config(Bitmap.Config.ARGB_8888)
        .into(imageLoadedTarget);
  }

  private String getTransformKey(Bot bot) {
    return bot.getUuid() + "-" + bot.getAvatarUpdatedAt();
  }

  private Uri getAvatarUri(Bot bot) {
    String photoUriString = bot.getAvatarImagePath();
    if (!TextUtils.isEmpty(photoUriString)) {
      File path = new File(photoUriString);
      if (path.exists()) {
        return Uri.fromFile(path);
      }
    }
    return getPhotoUri(bot.getUuid());
  }

  /**
   * The uuid is concatenated into the path without escaping.
   */
  protected Uri getPhotoUri(String uuid) {
    return Uri.parse("https://prod.service.example/s/bots/" + uuid +
        "/avatar.json");
  }

  /**
   * Only null is checked here. An empty path makes a File that does not exist, so it also falls
   * back to the server URL.
   */
  private Uri getBotShowcaseImageUri(Bot bot) {
    if (bot.getShowcaseImagePath() != null) {
      File showcaseFile = new File(bot.getShowcaseImagePath());
      if (showcaseFile.exists()) {
        return Uri.fromFile(showcaseFile);
      }
    }
    return getShowcaseServerUri(bot.getUuid());
  }

  private Uri getShowcaseServerUri(String uuid) {
    return Uri.parse("https://prod.service.example/s/bots/" + uuid + "/showcase_image" +
        ".json?size=mobile");
  }

  /**
   * Runs on a background thread. A non-empty returned path updates the bot, persists it and posts
   * BotImageDownloadedEvent with the bot's layer id. The finally block clears the uuid even when
   * saving throws, so a later call can download again.
   */
  private void saveBotAvatarAsync(final Bot bot, final Bitmap bitmap) {
    Task.callInBackground(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        try {
          FileStorage fileStorage = new FileStorage(AlrerelApp.getContext());
          String filePath = fileStorage.saveProfilePhotoUncompressed(bitmap,
              "profile_bot_" + bot.getUuid() + ".jpg");
          if (!TextUtils.isEmpty(filePath)) {
            bot.setAvatarImagePath(filePath);
            DBHelper.update(bot);
            EventBus.getDefault().post(new BotImageDownloadedEvent(bot.getLayerId(), filePath));
          }
        } finally {
          imagesInProgress.remove(bot.getUuid());
        }
        return null;
      }
    });
  }

  /**
   * Unlike the avatar save, this names the file by the bare uuid, posts no event and tracks
   * nothing in progress.
   */
  private void saveBotShowcaseAsync(final Bot bot, final Bitmap bitmap) {
    Task.callInBackground(new Callable<Object>() {
      @Override
      public Object call() throws Exception {
        FileStorage fileStorage = new FileStorage(AlrerelApp.getContext());
        String filePath = fileStorage.saveProfilePhoto(bitmap, bot.getUuid());
        if (!TextUtils.isEmpty(filePath)) {
          bot.setShowcaseImagePath(filePath);
          DBHelper.update(bot);
        }

        return null;
      }
    });
  }

  /**
   * Draws a grey disc and then the image clipped to a circle, on a square canvas the size of
   * conversation_icon_size; outWidth and outHeight are not used for sizing.
   */
  public class CircleTransformation implements Transformation<Bitmap> {

    private BitmapPool mBitmapPool;

    public CircleTransformation(Context context) {
      mBitmapPool = Glide.get(context).getBitmapPool();
    }

    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
      int stroke = Ui.dp(1);
      int size = AlrerelApp.getContext().getResources().getDimensionPixelSize(R.dimen.conversation_icon_size);
      Bitmap source = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(source);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      Bitmap bitmap = resource.get();
      // Scaling to a square ignores aspect ratio: a 200x100 input is stretched to size by size.
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, false);
      BitmapShader shader = new BitmapShader(scaled, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);

      paint.setShader(shader);

      Paint paint1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

      paint1.setColor(0xffa1a1a1);
      paint1.setStrokeWidth(stroke);
      paint1.setStyle(Paint.Style.FILL_AND_STROKE);
      // Example with size 48 and stroke 2: the center is 24, the grey disc has radius 22 and the
      // image circle drawn next has radius 24. Odd sizes round down through integer division.
      canvas.drawCircle(size / 2 , size / 2, size / 2 - stroke, paint1);
      paint1.setColor(0xffffffff);
      canvas.drawCircle(size / 2 , size / 2, size / 2, paint);
      // The input bitmap stays owned by Glide; only a separate scaled copy is recycled here.
      if (scaled != bitmap) {
        scaled.recycle();
      }
      // The new bitmap is returned wrapped with Glide's pool.
      return BitmapResource.obtain(source, mBitmapPool);
    }

    @Override
    public String getId() {
      // This id is part of Glide's cache key, and it does not vary with size or color.
      return "circle";
    }
  }

  /**
   * Receives the downloaded avatar bitmap for a single bot.
   */
  class GlideBitmapTarget extends SimpleTarget<Bitmap> {
    private ImageView mImageView;
    private Bot mBot;

    public GlideBitmapTarget(ImageView image, Bot bot) {
      mImageView = image;
      mBot = bot;
    }

    @Override
    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
      LogUtils.d(TAG, "Downloaded via glide. " + mBot.getDisplayName());
      // The bitmap is shown only when the view is tagged with the premium bot list's view holder.
      // In every case it is then saved.
      if (mImageView.getTag() != null && mImageView.getTag() instanceof AllBotsActivity.PremiumBotListAdapter.CustomViewHolder) {
        mImageView.setImageBitmap(bitmap);
      }
      saveBotAvatarAsync(mBot, bitmap);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
      // Clearing the uuid on failure lets the next getBotAvatarStoreUri call retry the download.
      imagesInProgress.remove(mBot.getUuid());
    }
  }

  private class ImageLoadedTarget implements com.squareup.picasso.Target {

    private ImageView mImageView;
    private Bot mBot;

    public ImageLoadedTarget(ImageView image, Bot bot) {
      mImageView = image;
      mBot = bot;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      switch (from) {
        case NETWORK:
          Timber.d("From network: " + mBot);
          saveBotAvatarAsync(mBot, bitmap);
          break;
        default:
          Timber.d("From other: " + mBot);
          break;
      }
      if (mImageView != null) {
        mImageView.setImageBitmap(bitmap);
      }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
  }

  /**
   * Receives the showcase bitmap for a single bot.
   */
  private class ShowcaseLoadedTarget implements com.squareup.picasso.Target {

    private ImageView mImageView;
    private Bot mBot;

    public ShowcaseLoadedTarget(ImageView image, Bot bot) {
      mImageView = image;
      mBot = bot;
    }

    /**
     * The view is updated for every source, but only NETWORK loads are saved, so memory or disk
     * cache hits do not rewrite the file.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      if (mImageView != null) {
        mImageView.setImageBitmap(bitmap);
      }
      switch (from) {
        case NETWORK:
          Timber.d("From network: " + mBot);
          saveBotShowcaseAsync(mBot, bitmap);
          break;
        default:
          Timber.d("From other: " + mBot);
          break;
      }
    }

    /**
     * On failure the view keeps its previous content and nothing is saved.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
  }
}
