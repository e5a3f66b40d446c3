/*
 * Size-change callback for the result image view that shows the result holder's bitmap as a
 * preview.
 */
package to.pho.visagelab;

import android.graphics.Bitmap;

import to.pho.visagelab.views.CustomImageViewTouch;

final class ResultSizeListener implements CustomImageViewTouch.OnSizeChangeListener {
    final ResultActivity activity;

    ResultSizeListener(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSizeChanged(CustomImageViewTouch view, int width, int height) {
        // Only the first size change is handled
        view.setOnSizeChangeListener(null);
        final Bitmap bitmap = activity.resultHolder.getBitmap();
        // If the holder has no bitmap yet, no preview is shown, and the listener is already
        // removed, so there is no retry.
        if (bitmap != null) {
            activity.showPreview(bitmap);
        }
    }
}
