/*
 * Runs one frame of an animated zoom and posts itself back to the view until the duration has
 * passed. Each frame eases the scale from startScale toward targetScale, maps the fixed point
 * (startX, startY) through the view's current image matrix, pans so that point lands on the view
 * center, and then zooms about that center. The final frame reports the reached scale and
 * recenters the image.
 */
package to.pho.visagelab.views;

import android.graphics.PointF;

class AnimatedZoomRunnable implements Runnable {

    final CustomImageViewTouch view;

    final long startTime;
    final long duration;

    final float startScale;
    final float targetScale;

    final float[] point;
    final float startX;
    final float startY;

    AnimatedZoomRunnable(final CustomImageViewTouch view, final long duration, final long startTime, final float startScale, final float targetScale, final float startX, final float startY) {
        this.view = view;
        this.duration = duration;
        this.startTime = startTime;
        this.startScale = startScale;
        this.targetScale = targetScale;
        this.startX = startX;
        this.startY = startY;
        this.point = new float[2];
    }

    /**
     * 애니메이션
     */
    public void run() {
        final long now = System.currentTimeMillis();
        // Clamping to duration makes the last frame land exactly on targetScale and also ends the
        // repost loop below.
        final long elapsed = Math.min(this.duration, now - this.startTime);

        final float currentScale = (float)view.helper.easeInOut(
                elapsed, this.startScale, this.targetScale - this.startScale, this.duration);

        this.point[0] = this.startX;
        this.point[1] = this.startY;
        // The two-element array is reused each frame instead of allocating a new one.
        view.getImageViewMatrix().mapPoints(this.point);
        final float pointX = this.point[0];
        final float pointY = this.point[1];

        final PointF pt = view.getCenter();
        view.panBy(pt.x - pointX, pt.y - pointY);
        view.zoomTo(currentScale, pt.x, pt.y);

        if (elapsed < this.duration) {
            view.post(this);
        } else {
            view.onZoomAnimationCompleted(view.getScale());
            view.center(true, true);
        }
    }
}
