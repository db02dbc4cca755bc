// Stand-in for renderscript-v8 (not served): holds a copy of a bitmap's pixels.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    Bitmap mBitmap;

    private Allocation(Bitmap bitmap) {
        mBitmap = bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * The stub ignores rs; in RenderScript the allocation belongs to that context.
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        int[] pixels = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        bitmap.setPixels(pixels, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    }

    public void destroy() {
        mBitmap = null;
    }
}
