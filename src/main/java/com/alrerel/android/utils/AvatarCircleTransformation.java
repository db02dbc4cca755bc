/*
 * A Picasso Transformation that scales an image to an avatarSize square and draws it inside a
 * circle on a transparent bitmap. Instances are shared per key and size through a static map.
 * key() includes both values, so Picasso caches one result for each avatar and size.
 */
package com.alrerel.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

import java.util.HashMap;
import java.util.Map;

public class AvatarCircleTransformation implements Transformation {
    /**
     * Created on first use and never cleared. Entries are keyed by the key text followed by the
     * size digits.
     */
    private static Map<String, AvatarCircleTransformation> transformationMap;
    private String key;
    private int avatarSize;

    public static AvatarCircleTransformation getTransformation(String key, int avatarSize) {
        if (transformationMap == null) {
            transformationMap = new HashMap<>();
        }
        AvatarCircleTransformation transformation = transformationMap.get(key + avatarSize);
        if (transformation == null) {
            transformation = new AvatarCircleTransformation(key, avatarSize);
            transformationMap.put(key + avatarSize, transformation);
        }
        return transformation;
    }

    private AvatarCircleTransformation(String key, int avatarSize) {
        this.key = key;
        this.avatarSize = avatarSize;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int strokeWidth = Ui.dp(1);
        Bitmap result = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Scaling straight to a square ignores the aspect ratio, so a non-square source is
        // stretched. Filtering is off, so pixels are sampled without smoothing.
        BitmapShader shader = new BitmapShader(Bitmap.createScaledBitmap(source, avatarSize, avatarSize, false), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paintBorder.setColor(0xffa1a1a1);
        paintBorder.setStrokeWidth(strokeWidth);
        paintBorder.setStyle(Paint.Style.FILL_AND_STROKE);

        // The circle is centred at (r, r) with radius r. An odd size such as 45 gives r = 22,
        // leaving the last pixel column and row transparent.
        int r = avatarSize / 2;
        paintBorder.setColor(0xffffffff);
        canvas.drawCircle(r, r, r, paint);
        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();

        return result;
    }

    @Override
    public String key() {
        return "avatar-circle-transform-" + key + "-" + avatarSize;
    }
}
