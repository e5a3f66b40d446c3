/*
 * An ImageViewTouch whose minimum zoom is fixed at 1, which reports size changes to one optional
 * listener. It also offers an animated zoomTo that posts an AnimatedZoomRunnable to the view's
 * message queue. The runnable is given this view, the start time, the current scale and the target
 * scale, and calls back into the protected members re-declared below.
 */
package to.pho.visagelab.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import it.sephiroth.android.library.easing.Cubic;
import it.sephiroth.android.library.easing.Easing;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class CustomImageViewTouch extends ImageViewTouch {

    private final float baseScale = 1.0f;
    private OnSizeChangeListener sizeChangeListener;
    protected Easing helper;

    public CustomImageViewTouch(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        helper = new Cubic();
    }

    public CustomImageViewTouch(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (sizeChangeListener != null) {
            sizeChangeListener.onSizeChanged(this, w, h);
        }
    }

    public static interface OnSizeChangeListener {

        void onSizeChanged(CustomImageViewTouch imageViewTouch, int w, int h);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        sizeChangeListener = listener;
    }

    public void zoomTo(float scale, float centerX, float centerY, final long durationMs) {
        // The target is clamped to at least baseScale, and the maximum scale is then reset to
        // twice the target, so each animated zoom also changes how far the user can pinch
        // afterward. Example: zoomTo(0.5f, ...) animates to 1 and sets the maximum to 2.
        if (scale < baseScale) {
            scale = baseScale;
        }
        setMaxScale(2 * scale);

        if (scale > getMaxScale()) {
            scale = getMaxScale();
        }

        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();

        post(new AnimatedZoomRunnable(this,
                durationMs, startTime, oldScale, scale, centerX, centerY));
    }

    // The members below are protected in the library's package; overriding them here lets
    // AnimatedZoomRunnable, in this package, call them.
    @Override
    protected PointF getCenter() {
        return super.getCenter();
    }

    @Override
    protected void panBy(double dx, double dy) {
        super.panBy(dx, dy);
    }

    @Override
    protected void zoomTo(float scale, float centerX, float centerY) {
        super.zoomTo(scale, centerX, centerY);
    }

    @Override
    protected void onZoomAnimationCompleted(float scale) {
        super.onZoomAnimationCompleted(scale);
    }

    @Override
    protected void center(boolean horizontal, boolean vertical) {
        super.center(horizontal, vertical);
    }

    @Override
    protected float computeMinZoom() {
        // A constant, so the minimum zoom does not depend on image or view size.
        return baseScale;
    }

    @Override
    protected float onDoubleTapPost(float scale, float min, float max) {
        final float scaleFactor = getScaleFactor();
        // Jumps straight to max unless scale plus the factor is not above min or scale already
        // equals max. Example: scale 1, factor 0.5, min 1, max 3 returns 3; at scale 3 the result
        // is 3.5.
        if (scale + scaleFactor > min && scale != max) {
            return max;
        } else {
            return scale + scaleFactor;
        }
    }
}
