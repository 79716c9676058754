/*
 * Shows an image through a matrix. fit() scales the image into the view, keeping its aspect ratio
 * and centring it, and resets the zoom whenever a bitmap is set or the view changes size. Pinches
 * go to a scale detector, and double taps and drags to a gesture detector. zoomBy scales the
 * matrix around the gesture's point, and update() then shifts the image back into view. zoom holds
 * the factor over the fitted image and stays between 1 and maxZoom.
 */
package com.mivivio.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image is fitted to the view and can be zoomed (pinch, double tap) and dragged.
 */
public class TouchImageView extends ImageView {
    private static final float MIN_ZOOM = 1;
    private static final float DOUBLE_TAP_ZOOM = 2;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float maxZoom = 3;
    private float zoom = MIN_ZOOM;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // zooms in step by step, back to the fitted image once at the maximum
                zoomBy(zoom < maxZoom ? DOUBLE_TAP_ZOOM : MIN_ZOOM / zoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The detector's distances are the previous position minus the current one, so the
                // image moves by their negatives to follow the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                update();
                return true;
            }
        });
    }

    /**
     * @param maxZoom - largest zoom factor over the fitted image
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, so its later move and up events keep arriving
        // at both detectors.
        return true;
    }

    private void fit() {
        Drawable drawable = getDrawable();
        // Before layout the width is 0; onSizeChanged calls fit again once the view has a size.
        if (drawable != null && getWidth() > 0) {
            matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            zoom = MIN_ZOOM;
            setImageMatrix(matrix);
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the requested zoom, then scales by its ratio to the current zoom: at zoom 2 with
        // factor 2 and maxZoom 3, newZoom is 3 and the matrix scales by 1.5.
        float newZoom = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * factor));
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        update();
    }

    // keeps the image on screen: centred where smaller than the view, edges outside otherwise
    private void update() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            matrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
            setImageMatrix(matrix);
        }
    }

    private static float offset(float start, float end, float size) {
        if (end - start <= size) {
            // An image smaller than the view is centred: one spanning 10–60 in a view of 100 moves
            // by (100-60-10)/2 = 15, to 25–75. A larger image has any edge that leaves a gap
            // pulled back to the view's edge.
            return (size - end - start) / 2;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
