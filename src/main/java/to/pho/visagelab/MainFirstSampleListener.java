/*
 * Click handler that sends the first sample URI from ApiConfig to processUris, with a null second
 * argument. It does nothing while the activity's click gate is closed.
 */
package to.pho.visagelab;

import android.view.View;

import to.pho.visagelab.utils.ApiConfig;

final class MainFirstSampleListener implements View.OnClickListener {
    final MainActivity activity;

    MainFirstSampleListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        if (!activity.isClickAllowed()) {
            return;
        }
        activity.processUris(ApiConfig.firstSample, null);
    }
}
