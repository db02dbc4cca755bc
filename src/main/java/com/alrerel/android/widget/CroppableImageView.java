/*
 * Shows an image with a square crop box over it, stored as a center and a half-side called radius.
 * The area outside the box is dimmed and four corner handles are drawn; the user can drag the box
 * with one finger or resize it by pinching. setImageBitmap calls detectFaces, which after layout
 * sets the bounds and radius limits, places the box, and then fires ReadyCallback. Drags and
 * pinches both go through checkAndDraw, which only accepts a box that, with its handle margin
 * added, lies strictly inside bounds inset by sideGap. onDraw derives left, top, right and bottom,
 * and getCroppedBitmap cuts that area out of the drawing cache.
 */
package com.alrerel.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.FaceDetector;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import timber.log.Timber;

public class CroppableImageView extends ImageView {
    private static final String TAG = "CroppableImageView";
    
    /**
     * radius is half the box side in view pixels. minRadius and maxRadius limit pinching, and
     * resizeMinRadius is the lowest radius a drag will shrink the box to.
     */
    float radius, centerX, centerY, minRadius, maxRadius, resizeMinRadius;
    /**
     * These are recomputed from the center and radius in each onDraw, so getCroppedBitmap reflects
     * the last drawn box.
     */
    float left, top, right, bottom;
    private PointF midpoint;
    private float eyesDistance;
    private FaceDetector faceDetector;
    private FaceDetector.Face[] face;
    private Bitmap originalBitmap;
    private byte[] data;
    private ReadyCallback readyCallback;
    /**
     * Half the side of each corner handle, also added as a margin around the box when checking
     * bounds.
     */
    final int boxWidth = 8*2;
    /**
     * Inset of the allowed bounds from each view edge.
     */
    final int sideGap = 8;
    final int initialPaddingFactor = 4;
    private int leftBound;
    private int rightBound;
    private int topBound;
    private int bottomBound;
    private static final int INVALID_POINTER_ID = 3;
    private static final int MOVEMENT_THRESHOLD = 10;
    private static final int RESIZE_THRESHOLD = 10;
    /**
     * Set back to INVALID_POINTER_ID on up or cancel, so later moves find no pointer index and are
     * ignored.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    private float mLastTouchX;
    private float mLastTouchY;

    private float mScaleFactor = 1.f;
    private ScaleGestureDetector scaleListener;

    /**
     * The callback must be set before the posted runnable in detectFaces runs, or that run's ready
     * event is missed.
     */
    public void setReadyCallback(ReadyCallback callback) {
        this.readyCallback = callback;
    }
    
    public interface ReadyCallback {
        public void onReady();
    }

    /**
     * This and setCameraData write the same field.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public CroppableImageView(Context context) {
        super(context);
        init(context);
    }
    
    public CroppableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public CroppableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Each new bitmap resets the crop box through detectFaces, so the previous position is not
     * kept.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.detectFaces();
    }

    private void init(Context context) {
        // On API 11 to 17, clipPath is not supported on a hardware-accelerated canvas, so a
        // software layer is used there.
        if(android.os.Build.VERSION.SDK_INT < 18 && android.os.Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Needed so getIVBitmap can read the rendered pixels through the drawing cache.
        this.setDrawingCacheEnabled(true);
        scaleListener = new ScaleGestureDetector(context, new ScaleListener());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is this event's scale change, clamped to 0.4..5. Only which side of
            // 1 it is on matters here: each scale event moves the radius by 10 px, limited to
            // minRadius..maxRadius.
            mScaleFactor = detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(0.4f, Math.min(mScaleFactor, 5.0f));

            float newRad;
            if(mScaleFactor < 1.f){
                newRad = Math.max(minRadius, radius - RESIZE_THRESHOLD);
            }
            else{
                newRad = Math.min(maxRadius, radius + RESIZE_THRESHOLD);
            }

            // Only the radius changes, with the center kept. If the new box would leave the
            // bounds, the radius stays as it was; for example, radius 100 becomes 110 only if the
            // larger box still fits.
            checkAndDraw(centerX, centerY, newRad, true);

            return true;
        }
    }
    
    public void setCameraData(byte[] data) {
        this.data = data;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        Timber.d("On Draw: CroppableImageView");
        // Must run before both draw calls, which read left, top, right and bottom.
        this.calculateMetrics();
        this.drawFaceBoundaries(canvas);
        this.drawDragHolders(canvas);
    }
    
    /**
     * Each handle is a 32 px square (2 * boxWidth) centred on a box corner.
     */
    private void drawDragHolders(Canvas canvas) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(0x99FFFFFF);
        
        RectF rectLeftTop = new RectF( left - boxWidth, top - boxWidth, left + boxWidth, top + boxWidth);
        RectF rectRightTop = new RectF(right - boxWidth, top - boxWidth, right + boxWidth, top + boxWidth);
        RectF rectLeftBottom = new RectF( left - boxWidth, bottom - boxWidth, left + boxWidth, bottom + boxWidth);
        RectF rectRightBottom = new RectF(right - boxWidth, bottom - boxWidth, right + boxWidth, bottom + boxWidth);

        canvas.drawRect(rectLeftTop, paint);
        canvas.drawRect(rectRightTop, paint);
        canvas.drawRect(rectLeftBottom, paint);
        canvas.drawRect(rectRightBottom, paint);
    }
    
    private void calculateMetrics() {
        left = centerX-radius;
        right = centerX+radius;
        top = centerY-radius;
        bottom = centerY+radius;
        
        Timber.d("Center %f, %f, Radius %f",centerX,centerY,radius);
        Timber.d("Left %f Top %f Right %f Bottom %f",left,top,right,bottom);
    }
    
    /**
     * XOR against the full-canvas clip leaves everything except the box, so drawARGB darkens only
     * the outside. The clip is not restored, so the white outline and the handles drawn after it
     * show only where they fall outside the box.
     */
    private void drawFaceBoundaries(Canvas canvas) {
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(0x99000000);
        
        paint.setStyle(Paint.Style.STROKE);
        
        Path path = new Path();
        
        path.addRect(new RectF(left, top, right, bottom), Path.Direction.CCW);
        canvas.clipPath(path,Region.Op.XOR);
        canvas.drawARGB(200,45,44,0);
        
        RectF rectangle = new RectF(left, top, right, bottom);
        
        paint.setColor(0x99FFFFFF);
        paint.setStrokeWidth(3);
        canvas.drawRect(rectangle, paint);
    }
    
    private Bitmap getIVBitmap() {
        buildDrawingCache();
        Bitmap bitmap = getDrawingCache();
        return bitmap;
    }
    
    /**
     * Posted so it runs after layout, when getWidth and getHeight are known. Example with a 1080 x
     * 1200 view: the bounds are 8..1072 and 8..1192, maxRadius = 540 - 4 - 16 = 520, minRadius =
     * 135 and resizeMinRadius = 337.5.
     */
    public void detectFaces() {
        this.post(new Runnable() {
            
            @Override
            public void run() {
            	leftBound = topBound = sideGap;
            	rightBound = getWidth() - sideGap;
            	bottomBound = getHeight() - sideGap;
                maxRadius = (getWidth()/2) - 4 - boxWidth;
                minRadius = (getWidth()/8);
                resizeMinRadius = minRadius * 2.5f;

                // Passing null makes myFace.confidence() throw, so the catch branch always runs
                // here and centres the box at maxRadius.
                CroppableImageView.this.initializeValues(null);

                if (readyCallback != null) {
                    readyCallback.onReady();
                }
            }
        });
    }

    /**
     * With a face whose confidence is above 0.7, the center is shifted from the eye midpoint by
     * eyesDistance on both axes, and the radius is the smaller of twice eyesDistance and half the
     * width minus 60. Low confidence or any exception falls back to the centred box. The box
     * placed here is not checked against the bounds.
     */
    private void initializeValues(FaceDetector.Face myFace){
        try {
            if(!(myFace.confidence()>0.7f))
                throw new Exception("Not confident Enough");
            midpoint = new PointF();
            myFace.getMidPoint(midpoint);

            eyesDistance = myFace.eyesDistance();
            // Set appropriate upper bound so that the crop box does not exceed dimensions.
            eyesDistance = Math.min(eyesDistance, this.getWidth() / 2);

            centerX = midpoint.x + eyesDistance;
            centerY = midpoint.y + eyesDistance;
            radius = Math.min(eyesDistance * 2,
                    (this.getWidth() / 2) - 60);
        } catch(Exception e) {
            centerX = getWidth()/2;
            centerY = getHeight()/2;
            radius = maxRadius;
        }
        invalidate();
    }

    /**
     * The scale detector sees every event first, and dragging is skipped while a pinch is in
     * progress. The method always returns true, so the view keeps receiving the rest of the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleListener.onTouchEvent(ev);
        if(!scaleListener.isInProgress()) {
            final int action = MotionEventCompat.getActionMasked(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);

                    // Remember where we started (for dragging)
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Save the ID of this pointer (for dragging)
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex =
                            MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                    // The active pointer is not in this event, for example after up or cancel.
                    if (pointerIndex < 0 || pointerIndex >= ev.getPointerCount()) {
                        break;
                    }
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);

                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // The last touch point only moves when a move is accepted, so small moves add
                    // up against the old anchor. For example, a 6 px move is ignored, and a
                    // further 6 px makes 12 from the anchor, which moves the box by 12.
                    if (Math.abs(dx) + Math.abs(dy) > MOVEMENT_THRESHOLD) {
                        float newCenterX = centerX + dx, newCenterY = centerY + dy;

                        // Remember this touch position for the next move event
                        if(checkAndDraw(newCenterX, newCenterY, radius, false)) {
                            mLastTouchX = x;
                            mLastTouchY = y;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                        mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                        mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * A resize is all or nothing. A drag shrinks the radius 5 px at a time for each edge that
     * crosses its bound while the radius is at least resizeMinRadius, then applies the result only
     * if all four edges fit strictly inside. Example from the 1080-wide case: center 560, radius
     * 520 gives a right edge of 1096, which is past 1072; shrinking to 495 gives 1071, which is
     * accepted. Returns whether the state changed.
     */
    private boolean checkAndDraw(float newCenterX, float newCenterY, float newRadius, boolean isResize) {
        float newLeft = newCenterX - newRadius - boxWidth;
        float newTop = newCenterY - newRadius - boxWidth;
        float newBottom = newCenterY + newRadius + boxWidth;
        float newRight = newCenterX + newRadius + boxWidth;

        if(isResize) {
            if (newLeft > leftBound && newRight < rightBound && newTop > topBound && newBottom < bottomBound) {
                radius = newRadius;
                invalidate();
                return true;
            }
        }
        else {
            float rad = newRadius;

            // Shrink the box step by step until it fits inside the bounds
            while (newLeft <= leftBound && rad >= resizeMinRadius) {
                rad -= 5;

                newLeft = newCenterX - rad - boxWidth;
            }
            while (newRight >= rightBound && rad >= resizeMinRadius) {
                rad -= 5;

                newRight = newCenterX + rad + boxWidth;
            }
            while (newTop <= topBound && rad >= resizeMinRadius) {
                rad -= 5;

                newTop = newCenterY - rad - boxWidth;
            }
            while (newBottom >= bottomBound && rad >= resizeMinRadius) {
                rad -= 5;

                newBottom = newCenterY + rad + boxWidth;
            }

            if (newLeft > leftBound && newRight < rightBound && newTop > topBound && newBottom < bottomBound) {
                centerX = newCenterX;
                centerY = newCenterY;
                radius = rad;
                invalidate();
                return true;
            }
        }
        return false;
    }
    
    /**
     * The float edges are truncated to int. A negative origin is clamped to 0 by shrinking the
     * size, and overflow past the cache is cut with min. For example, left -4 and right 1036 give
     * x 0 and width 1036. Returns null when the box has no area.
     */
    public Bitmap getCroppedBitmap() {
        int x = (int)left;
        int y = (int)top;
        int width = (int)(right-left);
        int height = (int)(bottom-top);
        Bitmap bitmap = null;
        if(width>0 && height>0) {
            //clamp negative x and y coords to the image origin

            if(x<0) {
                width += x;
                x = 0;
            }
            if(y<0) {
                height += y;
                y = 0;
            }
            Bitmap source = getIVBitmap();
            width = Math.min(width, source.getWidth() - x);
            height = Math.min(height, source.getHeight() - y);
            bitmap = Bitmap.createBitmap(source,
                    x, y, width, height);

        } 
        return bitmap;
    }

    /**
     * Uses no view state. It scales the whole source to the target size and keeps only a circle
     * centred at ((w-1)/2, (h-1)/2) with radius min(w, h)/2; for example, 100 x 80 gives a center
     * of (49.5, 39.5) and a radius of 40. Pixels outside the circle stay transparent.
     */
    public Bitmap getRoundedShape(Bitmap scaleBitmapImage, int targetWidth, int targetHeight) {
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(targetBitmap);
        Path path = new Path();
        path.addCircle(((float) targetWidth - 1) / 2, ((float) targetHeight - 1) / 2, (Math.min(((float) targetWidth), ((float) targetHeight)) / 2), Path.Direction.CCW);
        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, 0, targetWidth, targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return targetBitmap;
    }
}
