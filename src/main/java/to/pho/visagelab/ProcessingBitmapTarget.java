package to.pho.visagelab;

import android.graphics.Bitmap;

/**
 * Glide target that shows the decoded bitmap on the processing screen.
 */
final class ProcessingBitmapTarget extends com.bumptech.glide.request.b.c<Bitmap> {
    final ProcessingActivity activity;

    ProcessingBitmapTarget(final ProcessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(final Bitmap resource,
            final com.bumptech.glide.request.a.c<? super Bitmap> transition) {
        activity.showBitmapPreview(resource);
    }
}
