/*
 * Click handler that builds a chooser intent with IntentUtils.createChooserIntent, passing false
 * for both flag arguments, and starts it from the share screen.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

import to.pho.visagelab.utils.IntentUtils;

class ChooserClickListener implements View.OnClickListener {
    final ShareActivity activity;

    ChooserClickListener(final ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = IntentUtils.createChooserIntent(activity, false, false);
        activity.startActivity(intent);
    }
}
