/*
 * Click handler that routes the processing screen's back button through onBackPressed, so it
 * behaves like the system back key.
 */
package to.pho.visagelab;

import android.view.View;

final class ProcessingBackListener implements View.OnClickListener {
    final ProcessingActivity activity;

    ProcessingBackListener(final ProcessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.onBackPressed();
    }
}
