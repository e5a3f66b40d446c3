package to.pho.visagelab;

import android.graphics.Bitmap;

import to.pho.visagelab.utils.AppUtils;

/**
 * Glide target that receives the decoded bitmap for the share screen preview.
 */
final class ShareBitmapTarget extends com.bumptech.glide.request.b.c<Bitmap> {
    final ShareActivity activity;

    ShareBitmapTarget(final ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(final Bitmap resource,
            final com.bumptech.glide.request.a.c<? super Bitmap> transition) {
        // Low-end devices prepare the bitmap in the background before it is shown
        if (AppUtils.isLowEndDevice(activity)) {
            // Inner task of the activity, so it is bound to that activity instance.
            activity.new PrepareBitmapTask().execute(resource);
        } else {
            // Other devices show the bitmap directly, with no background step.
            activity.showPreview(resource);
        }
    }
}
