/*
 * Click handler that opens InfoActivity from the main screen through an explicit intent, unless
 * the activity's click gate disallows the click.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

final class MainInfoListener implements View.OnClickListener {
    final MainActivity activity;

    MainInfoListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        if (!activity.isClickAllowed()) {
            return;
        }
        final Intent intent = new Intent(activity, InfoActivity.class);
        activity.startActivity(intent);
    }
}
