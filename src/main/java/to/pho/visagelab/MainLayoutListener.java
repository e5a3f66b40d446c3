/*
 * Global layout listener that waits for the last-used block to get a measured size, then asks
 * LoadLastUsedTask to load a preview at that width and height. It unregisters itself once the load
 * starts. It also unregisters at once if the task is cancelled, the activity is destroyed or the
 * stored image URI is empty.
 */
package to.pho.visagelab;

import android.view.ViewTreeObserver;

import to.pho.visagelab.utils.AppUtils;

final class MainLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final MainActivity.LoadLastUsedTask task;
    final ViewTreeObserver observer;

    MainLayoutListener(final MainActivity.LoadLastUsedTask task, final ViewTreeObserver observer) {
        this.task = task;
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        if (task.isCancelled() || AppUtils.isActivityDestroyed(task.activity) ||
                AppUtils.isEmptyUri(task.activity.imageUri)) {
            AppUtils.removeLayoutListener(task.activity.lastUsedBlock, observer, this);
            return;
        }

        // Waits until the block has been measured before loading the preview
        final int w = task.activity.lastUsedBlock.getWidth();
        final int h = task.activity.lastUsedBlock.getHeight();
        // A zero width or height means layout is not finished, so the listener stays registered
        // and tries again on the next layout pass.
        if (w > 0 && h > 0) {
            task.loadPreview(w, h);
            AppUtils.removeLayoutListener(task.activity.lastUsedBlock, observer, this);
        }
    }
}
