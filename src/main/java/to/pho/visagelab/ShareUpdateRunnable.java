/*
 * Runnable that calls shareTo with pendingShareAction, reaching the share activity through the
 * upload task.
 */
package to.pho.visagelab;

final class ShareUpdateRunnable implements Runnable {
    final ShareActivity.UploadTask task;

    ShareUpdateRunnable(ShareActivity.UploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.shareActivity.shareTo(task.shareActivity.pendingShareAction);
    }
}
