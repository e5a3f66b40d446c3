/*
 * Click handler on the info screen that starts whatever intent IntentUtils.createMoreAppsIntent
 * builds.
 */
package to.pho.visagelab;

import android.view.View;

import to.pho.visagelab.utils.IntentUtils;

final class InfoMoreAppsListener implements View.OnClickListener {
    final InfoActivity activity;

    InfoMoreAppsListener(final InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        activity.startActivity(IntentUtils.createMoreAppsIntent());
    }
}
