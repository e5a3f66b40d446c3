/*
 * Click handler on the error screen that returns to MainActivity, reusing an instance already on
 * the back stack through CLEAR_TOP and SINGLE_TOP, then finishes the error screen.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.view.View;

class ErrorHomeListener implements View.OnClickListener {
    final ErrorActivity activity;

    ErrorHomeListener(final ErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final Intent i = new Intent(activity, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
        activity.finish();
    }
}
