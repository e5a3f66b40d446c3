/*
 * Click handler that opens the FAQ screen from the share screen through an explicit intent naming
 * FaqActivity.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

final class ShareFaqListener implements View.OnClickListener {
    final ShareActivity activity;

    ShareFaqListener(final ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        final Intent intent = new Intent(activity, FaqActivity.class);
        activity.startActivity(intent);
    }
}
