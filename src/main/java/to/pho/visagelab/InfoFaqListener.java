/*
 * Click handler that opens the FAQ screen from the info screen through an explicit intent naming
 * FaqActivity.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

final class InfoFaqListener implements View.OnClickListener {
    final InfoActivity activity;

    InfoFaqListener(final InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Intent intent = new Intent(activity, FaqActivity.class);
        activity.startActivity(intent);
    }
}
