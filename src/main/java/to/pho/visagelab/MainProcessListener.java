/*
 * Click handler that reprocesses the remembered image, passing both imageUri and previewUri to
 * processUris.
 */
package to.pho.visagelab;

import android.view.View;

final class MainProcessListener implements View.OnClickListener {
    final MainActivity activity;

    MainProcessListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // With no remembered image the last-used block is hidden instead of processing anything.
        if (activity.imageUri == null) {
            activity.setLastUsedVisible(View.GONE);
            return;
        }

        if (!activity.isClickAllowed()) {
            return;
        }

        activity.processUris(activity.imageUri, activity.previewUri);
    }
}
