/*
 * Handles the rate button: it stores -1 as the count in AppPreferences, then starts the intent
 * from IntentUtils.getRateAppIntent through the fragment.
 */
package to.pho.visagelab.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import to.pho.visagelab.utils.AppPreferences;
import to.pho.visagelab.utils.IntentUtils;

class RateUsRateListener implements DialogInterface.OnClickListener {
    final RateUsDialogFragment dialog;

    RateUsRateListener(RateUsDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        final Context context = dialog.getContext();
        // Written before the activity is started, so the value is saved even if starting the
        // intent throws.
        new AppPreferences(context).setCount(-1);
        dialog.startActivity(IntentUtils.getRateAppIntent(context));
    }
}
