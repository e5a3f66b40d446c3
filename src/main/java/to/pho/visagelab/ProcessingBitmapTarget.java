/*
 * Glide target that receives the decoded bitmap for the processing screen and hands it straight to
 * showBitmapPreview, ignoring the transition argument.
 */
package to.pho.visagelab;

import android.graphics.Bitmap;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

final class ProcessingBitmapTarget extends SimpleTarget<Bitmap> {
    final ProcessingActivity activity;

    ProcessingBitmapTarget(final ProcessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResourceReady(final Bitmap resource,
            final GlideAnimation<? super Bitmap> transition) {
        activity.showBitmapPreview(resource);
    }
}
