package cz.velvizo.whatsnew.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that zooms by pinch or double tap and pans the zoomed picture with one finger. While
 * zoomed it draws through its own image matrix (ScaleType.MATRIX); back at full view it returns to
 * its own scale type. A single tap still performs the click and a long press the long click (and
 * so the context menu).
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final Matrix fMatrix = new Matrix();
    private boolean fZoomed;
    /**
     * Zoom relative to the picture as the view's own scale type shows it.
     */
    private float fScale = 1f;
    private ScaleType fBaseScaleType;
    private ScaleGestureDetector fScaleDetector;
    private GestureDetector fGestureDetector;

    public TouchImageView(Context aContext) {
        this(aContext, null);
    }

    public TouchImageView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        fScaleDetector = new ScaleGestureDetector(aContext, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector aDetector) {
                zoomBy(aDetector.getScaleFactor(), aDetector.getFocusX(), aDetector.getFocusY());
                return true;
            }
        });
        fGestureDetector = new GestureDetector(aContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent aEvent) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent aEvent) {
                if (isLongClickable() && !fScaleDetector.isInProgress()) {
                    performLongClick();
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent aEvent) {
                if (fZoomed) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, aEvent.getX(), aEvent.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent aStart, MotionEvent aEvent, float aDistanceX, float aDistanceY) {
                if (fZoomed && !fScaleDetector.isInProgress()) {
                    fMatrix.postTranslate(-aDistanceX, -aDistanceY);
                    applyMatrix();
                }
                return fZoomed;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        fScaleDetector.onTouchEvent(aEvent);
        fGestureDetector.onTouchEvent(aEvent);
        // A parent pager must not take over a pinch or the panning of a zoomed picture.
        if (getParent() != null && (fZoomed || aEvent.getPointerCount() > 1)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        int lAction = aEvent.getActionMasked();
        if ((lAction == MotionEvent.ACTION_UP || lAction == MotionEvent.ACTION_CANCEL) && fZoomed && fScale <= 1.01f) {
            resetZoom();
        }
        return true;
    }

    @Override
    public void setImageDrawable(Drawable aDrawable) {
        resetZoom();
        super.setImageDrawable(aDrawable);
    }

    @Override
    public void setImageResource(int aResId) {
        resetZoom();
        super.setImageResource(aResId);
    }

    @Override
    protected void onSizeChanged(int aWidth, int aHeight, int aOldWidth, int aOldHeight) {
        super.onSizeChanged(aWidth, aHeight, aOldWidth, aOldHeight);
        resetZoom();
    }

    /**
     * Multiplies the zoom by the factor around the given view point, kept between full view and
     * MAX_SCALE.
     */
    private void zoomBy(float aFactor, float aX, float aY) {
        Drawable lDrawable = getDrawable();
        if (lDrawable == null || lDrawable.getIntrinsicWidth() <= 0 || lDrawable.getIntrinsicHeight() <= 0) {
            return;
        }
        if (!fZoomed) {
            // Zooming starts from the matrix the view's own scale type draws with.
            fBaseScaleType = getScaleType();
            if (fBaseScaleType == ScaleType.FIT_XY) {
                fMatrix.setRectToRect(new RectF(0, 0, lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight()),
                        new RectF(0, 0, contentWidth(), contentHeight()), Matrix.ScaleToFit.FILL);
            } else {
                fMatrix.set(getImageMatrix());
            }
            fScale = 1f;
            fZoomed = true;
            setScaleType(ScaleType.MATRIX);
        }
        float lScale = Math.max(1f, Math.min(MAX_SCALE, fScale * aFactor));
        fMatrix.postScale(lScale / fScale, lScale / fScale, aX - getPaddingLeft(), aY - getPaddingTop());
        fScale = lScale;
        applyMatrix();
    }

    /**
     * Keeps the picture over the view (centred on a side where it is smaller) and draws it.
     */
    private void applyMatrix() {
        Drawable lDrawable = getDrawable();
        if (lDrawable == null) {
            return;
        }
        RectF lRect = new RectF(0, 0, lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight());
        fMatrix.mapRect(lRect);
        fMatrix.postTranslate(correction(lRect.left, lRect.right, contentWidth()),
                correction(lRect.top, lRect.bottom, contentHeight()));
        setImageMatrix(fMatrix);
    }

    private static float correction(float aStart, float aEnd, float aSize) {
        if (aEnd - aStart <= aSize) {
            return (aSize - (aEnd - aStart)) / 2 - aStart;
        }
        if (aStart > 0) {
            return -aStart;
        }
        return aEnd < aSize ? aSize - aEnd : 0;
    }

    /**
     * Returns to the view's own scale type. Clearing the image matrix makes the view recompute
     * its drawing matrix at once.
     */
    private void resetZoom() {
        if (!fZoomed) {
            return;
        }
        fZoomed = false;
        fScale = 1f;
        setScaleType(fBaseScaleType);
        setImageMatrix(null);
    }

    private int contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
