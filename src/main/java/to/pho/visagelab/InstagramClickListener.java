/*
 * Click handler for the Instagram button: when that app's package is not installed it shows a long
 * toast and stops; otherwise it passes the click to ShareActivity.onClick, which routes it to
 * shareTo.
 */
package to.pho.visagelab;

import android.view.View;
import android.widget.Toast;

import to.pho.visagelab.utils.AppUtils;

class InstagramClickListener implements View.OnClickListener {
    final ShareActivity activity;

    InstagramClickListener(final ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!activity.isAppInstalled("com.instagram.android")) {
            AppUtils.showToast(activity, R.string.insta_is_absent, Toast.LENGTH_LONG);
            return;
        }
        activity.onClick(v);
    }
}
