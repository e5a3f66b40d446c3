/*
 * Camera button handler that checks three things in order before calling launchCamera: network
 * availability, the activity's click gate, and storage write permission.
 */
package to.pho.visagelab;

import android.Manifest;
import android.view.View;

import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.PermissionHelper;

final class MainCameraListener implements View.OnClickListener {
    final MainActivity activity;

    MainCameraListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Because the network check runs first, the connection error is shown even when clicks are
        // currently gated.
        if (!AppUtils.isNetworkAvailable(activity)) {
            activity.showError(R.string.check_connection);
            return;
        }

        if (!activity.isClickAllowed()) {
            return;
        }

        // When ensurePermissions returns false the launch is abandoned; the code 20001 differs
        // from the gallery listener's 20002.
        if (!PermissionHelper.ensurePermissions(activity, 20001, Manifest.permission
                .WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        activity.launchCamera();
    }
}
