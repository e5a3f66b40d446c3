/*
 * Click handler on the pro banner screen that starts the intent IntentUtils.createProIntent
 * builds, passing false for both boolean options.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

import to.pho.visagelab.utils.IntentUtils;

final class ProBannerClickListener implements View.OnClickListener {
    final ProBannerActivity activity;

    ProBannerClickListener(final ProBannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Intent intent = IntentUtils.createProIntent(activity, false, false);
        activity.startActivity(intent);
    }
}
