/*
 * Click handler for the info screen that opens a fixed social page address through an ACTION_VIEW
 * intent, leaving the system to pick the app that handles it.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

import to.pho.visagelab.utils.AppUtils;

final class InfoFacebookListener implements View.OnClickListener {
    final InfoActivity activity;

    InfoFacebookListener(final InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, AppUtils
                .parseUri("http://www.facebook.com/example.page"));
        activity.startActivity(intent);
    }
}
