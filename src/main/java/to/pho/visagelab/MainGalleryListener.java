/*
 * Gallery button handler that calls launchGallery only after four checks pass in order: external
 * storage, network, the activity's click gate and storage write permission.
 */
package to.pho.visagelab;

import android.Manifest;
import android.view.View;

import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.PermissionHelper;

final class MainGalleryListener implements View.OnClickListener {
    final MainActivity activity;

    MainGalleryListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Storage is checked before network, so with both missing only the no-SD-card error
        // appears.
        if (!AppUtils.isExternalStorageAvailable()) {
            activity.showError(R.string.no_sd_card);
            return;
        }

        if (!AppUtils.isNetworkAvailable(activity)) {
            activity.showError(R.string.check_connection);
            return;
        }

        if (!activity.isClickAllowed()) {
            return;
        }

        // A false result from ensurePermissions stops the launch here; the code 20002 differs from
        // the camera listener's 20001.
        if (!PermissionHelper.ensurePermissions(activity, 20002, Manifest.permission
                .WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        activity.launchGallery();
    }
}
