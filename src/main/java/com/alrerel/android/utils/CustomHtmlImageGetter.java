/*
 * Supplies drawables for images in HTML shown in a TextView. Each getDrawable call returns a
 * URLDrawable at once with placeholder bounds and starts a Glide bitmap load. When both the width
 * and height query parameters in the source URI are positive, they set the final size. Otherwise
 * the height is fixed and the width is worked out from the bitmap once it arrives. When loading
 * finishes, the target from createTarget scales the bitmap, stores it in the URLDrawable and
 * invalidates the TextView so it redraws.
 */
package com.alrerel.android.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.widget.URLDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

public class CustomHtmlImageGetter implements Html.ImageGetter {
        /**
         * Replaced on every getDrawable call, so it refers only to the most recently requested
         * image.
         */
        public URLDrawable drawable;
        int height = Ui.dp(200);
        /**
         * Both size fields are reassigned on each call. createTarget receives copies of them, so a
         * later call cannot change the size used by an earlier load.
         */
        int width = 0;
        private TextView textView;
        public CustomHtmlImageGetter(TextView counter){
                textView = counter;
        }

        @Override
        public Drawable getDrawable(String source) {
                String actualWidth = null, actualHeight = null;
                Uri imageUri = Uri.parse(source);
                actualWidth = imageUri.getQueryParameter("width");
                actualHeight = imageUri.getQueryParameter("height");

                drawable = new URLDrawable();

                int parsedWidth = parsePositiveInt(actualWidth);
                int parsedHeight = parsePositiveInt(actualHeight);
                // Long arithmetic keeps the product from overflowing. For example, if Ui.dp(250)
                // is 750 and the URI has width=1000&height=500, the height is 750 * 500 / 1000 =
                // 375.
                long scaledHeight = parsedWidth > 0 && parsedHeight > 0
                        ? (long) Ui.dp(250) * parsedHeight / parsedWidth : 0;

                // A zero result, from missing or bad parameters, or one beyond int range, takes
                // the fixed-height branch.
                if(scaledHeight > 0 && scaledHeight <= Integer.MAX_VALUE){
                        width = Ui.dp(250);
                        height = (int) scaledHeight;
                        drawable.setBounds(0, 0, width, height);
                }
                else {
                        width = 0;
                        height = Ui.dp(200);
                        // A width of 0 tells the target to derive the width from the bitmap. The
                        // 50-wide bounds only hold space until then.
                        drawable.setBounds(0, 0, 50, height);

                }

                Glide
                        .with(AlrerelApp.getContext())
                        .load(source)
                        .asBitmap()
                        .into(createTarget(drawable, width, height));
                // Returned before the image has loaded. The Glide target fills it in later.
                return drawable;
        }

        /**
         * Returns -1 for null, non-numeric, zero or negative input. Surrounding spaces are
         * trimmed, so " 640 " gives 640.
         */
        private static int parsePositiveInt(String value) {
                if (value == null) {
                        return -1;
                }
                try {
                        int parsed = Integer.parseInt(value.trim());
                        return parsed > 0 ? parsed : -1;
                } catch (NumberFormatException e) {
                        return -1;
                }
        }

        private SimpleTarget<Bitmap> createTarget(final URLDrawable urlDrawable, final int targetWidth, final int targetHeight) {
                return new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                int displayWidth = targetWidth;
                                // With targetHeight 600 and a 400x300 bitmap, the width is 600 *
                                // 400 / 300 = 800. Integer division truncates.
                                if(targetWidth == 0){
                                        // keep the bitmap's aspect ratio at the fixed height
                                        displayWidth = targetHeight * bitmap.getWidth() / bitmap.getHeight();
                                }
                                urlDrawable.drawable = new BitmapDrawable(AlrerelApp.getContext().getResources(),
                                        Bitmap.createScaledBitmap(bitmap, displayWidth, targetHeight, true));
                                urlDrawable.drawable.setBounds(0, 0, displayWidth, targetHeight);
                                // The inner drawable is set after getDrawable has returned, so the
                                // TextView must redraw to show it.
                                textView.invalidate();
                        }
                };
        }
}
