/*
 * Glide target for the share screen that routes the decoded bitmap one of two ways. On low-end
 * devices it is passed to a new BitmapProcessTask. On other devices it goes directly to
 * showPreview.
 */
package to.pho.visagelab;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import to.pho.visagelab.utils.AppUtils;

final class ShareBitmapTarget extends SimpleTarget<Bitmap> {
    final ShareActivity activity;

    ShareBitmapTarget(final ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResourceReady(final Bitmap resource,
            final GlideAnimation<? super Bitmap> transition) {
        // Low-end devices prepare the bitmap in the background before it is shown
        if (AppUtils.isLowEndDevice(activity)) {
            activity.new BitmapProcessTask().execute(resource);
        } else {
            activity.showPreview(resource);
        }
    }
}
