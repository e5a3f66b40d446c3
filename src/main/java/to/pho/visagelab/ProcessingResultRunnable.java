/*
 * Runnable that logs under ProcessingActivity.TAG and then passes the stored ResultEvent to
 * openResult on the processing screen.
 */
package to.pho.visagelab;

import android.util.Log;

import to.pho.visagelab.events.ResultEvent;

final class ProcessingResultRunnable implements Runnable {
    final ProcessingActivity activity;
    final ResultEvent event;

    ProcessingResultRunnable(final ProcessingActivity activity, final ResultEvent event) {
        this.activity = activity;
        this.event = event;
    }

    @Override
    public void run() {
        Log.i(ProcessingActivity.TAG, "Show result");
        activity.openResult(event);
    }
}
