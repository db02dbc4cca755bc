/*
 * Loads images into ImageViews with Glide and adds Access-Token and DEVICE-ID headers to remote
 * requests, so authenticated server images can be fetched. Each load creates a fresh instance
 * through a factory, with an optional listener and an optional center-crop flag. load or
 * loadCustom then starts a request and reports success or failure through onGlideComplete. load
 * caches remote source data on disk and can also show existing local files, while loadCustom
 * handles only remote URIs with no caching.
 */
package com.alrerel.android.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.alrerel.android.AuthTokenManager;
import com.alrerel.android.AlrerelApp;
import com.alrerel.android.Installation;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import timber.log.Timber;

public class AlrerelGlide {
    /**
     * May be null, in which case load results are only logged.
     */
    private GlideLoadListener listener;

    /**
     * Set by setCenterCrop and read only by loadCustom; load ignores it.
     */
    private boolean mCenterCrop = false;
    private static final String TAG = AlrerelGlide.class.getName();

    /**
     * Each call returns a new instance, so the listener and crop flag never carry over between
     * loads.
     */
    public static AlrerelGlide getAlrerelGlide(GlideLoadListener listener) {
        AlrerelGlide glideInstance = new AlrerelGlide(listener);
        return glideInstance;
    }

    public static AlrerelGlide getAlrerelGlide() {
        AlrerelGlide glideInstance = new AlrerelGlide(null);
        return glideInstance;
    }

    private AlrerelGlide(GlideLoadListener listener) {
        this.listener = listener;
    }

    public AlrerelGlide setCenterCrop() {
        mCenterCrop = true;
        return this;
    }

    /**
     * Uses the application context for the token and device id. Throws MalformedURLException when
     * the URI string is not a valid URL, for example one with no scheme.
     */
    public static GlideUrl getGlideUrl(Uri uri) throws MalformedURLException {
        AuthTokenManager authTokenManager = AuthTokenManager.getInstance(AlrerelApp.getContext());
        String token = authTokenManager.get();
        String deviceId = Installation.id(AlrerelApp.getContext());
        LazyHeaders headers = new LazyHeaders.Builder().addHeader("Access-Token", token).addHeader("DEVICE-ID", deviceId).build();
        URL url = new URL(uri.toString());
        GlideUrl glideUrl = new GlideUrl(url, headers);
        return glideUrl;
    }

    /**
     * A null URI, or one not starting with "http", does nothing and never calls the listener. With
     * the disk cache set to NONE and the memory cache skipped, every call fetches from the network
     * again.
     */
    public void loadCustom(Context context, Uri uri, ImageView into, String cachekey) {
        if (uri != null) {
            AuthTokenManager authTokenManager = AuthTokenManager.getInstance(context);
            String token = authTokenManager.get();
            String deviceId = Installation.id(context);
            LazyHeaders headers = new LazyHeaders.Builder().addHeader("Access-Token", token).addHeader("DEVICE-ID", deviceId).build();
            // The prefix check also matches https URIs.
            if (uri.toString().startsWith("http")) {
                try {
                    URL url = new URL(uri.toString());
                    GlideUrl glideUrl = new GlideUrl(url, headers);
                    DrawableRequestBuilder<?> glide = Glide.with(context).load(glideUrl)
                            .dontTransform()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    onGlideComplete(false);
                                    // Returning false lets Glide continue its own handling of the
                                    // target, such as showing an error drawable.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    Timber.d("onResourceReady from memory: " + isFromMemoryCache);
                                    onGlideComplete(true);
                                    return false;
                                }
                            });
                    // centerCrop is applied after dontTransform, so it replaces the empty
                    // transformation with a crop.
                    if (mCenterCrop) {
                        glide.centerCrop();
                    }
                    // The signature makes Glide treat a different cachekey as a different image,
                    // even for the same URL.
                    glide.signature(new StringSignature(cachekey)).into(into);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Remote URIs keep their source data in the disk cache, keyed by URL plus the cachekey
     * signature. Any other URI is treated as a local file path, and a missing file reports failure
     * at once without starting Glide. A null URI does nothing.
     */
    public void load(Context context, Uri downloadPathUri, ImageView into, String cachekey) {
        if (downloadPathUri != null) {
            AuthTokenManager authTokenManager = AuthTokenManager.getInstance(context);
            String token = authTokenManager.get();
            String deviceId = Installation.id(context);
            LazyHeaders headers = new LazyHeaders.Builder().addHeader("Access-Token", token).addHeader("DEVICE-ID", deviceId).build();
            if (downloadPathUri.toString().startsWith("http")) {
                try {
                    URL url = new URL(downloadPathUri.toString());
                    GlideUrl glideUrl = new GlideUrl(url, headers);
                    Glide.with(context).load(glideUrl)
                            .dontTransform()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .skipMemoryCache(true)
                            .listener(new RequestListener<GlideUrl, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    onGlideComplete(false);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    Timber.d("onResourceReady from memory: " + isFromMemoryCache);
                                    onGlideComplete(true);
                                    return false;
                                }
                            })
                            .signature(new StringSignature(cachekey))
                            .into(into);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } else {
                // Only the URI's path is checked, so a content URI whose path is not a real file
                // takes the failure branch.
                File file = new File(downloadPathUri.getPath());
                if (file.exists()) {
                    // Unlike the remote branch, this one uses Glide's default caching and does not
                    // disable transformations.
                    Glide.with(context).load(downloadPathUri)
                            .dontAnimate()
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri uri, Target<GlideDrawable> target, boolean b) {
                                    onGlideComplete(false);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable glideDrawable, Uri uri, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean b1) {
                                    LogUtils.d(TAG, "Is From Memory: " + isFromMemoryCache);
                                    onGlideComplete(true);
                                    return false;
                                }
                            })
                            .signature(new StringSignature(cachekey))
                            .into(into);

                } else {
                    // Local file is missing, so report the load as failed.
                    onGlideComplete(false);
                }
            }
        }
    }

    private void onGlideComplete(boolean isSuccess) {
        Log.d(getClass().getSimpleName(), "onResourceReady: " + isSuccess);
        if (listener != null) {
            listener.onGlideComplete(isSuccess);
        }

    }

    public interface GlideLoadListener {
        // If image is not available onGlideComplete will be false. If image is available, it will be true.
        void onGlideComplete(boolean isSuccess);
    }
}
