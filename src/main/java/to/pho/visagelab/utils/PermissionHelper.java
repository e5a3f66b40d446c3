package to.pho.visagelab.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    /**
     * True when every permission is held. Otherwise the missing ones are requested with
     * requestCode and false is returned; the activity retries from onRequestPermissionsResult.
     */
    public static boolean ensurePermissions(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // At the first missing permission, the whole list is requested, held ones
                // included. The answer comes back with requestCode.
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        // This is also true for an empty list.
        return true;
    }
}
