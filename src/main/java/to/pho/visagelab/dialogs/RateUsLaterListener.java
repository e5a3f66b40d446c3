/*
 * Closes the rating prompt by cancelling it when the later button is pressed.
 */
package to.pho.visagelab.dialogs;

import android.content.DialogInterface;

class RateUsLaterListener implements DialogInterface.OnClickListener {
    final RateUsDialogFragment dialog;

    RateUsLaterListener(RateUsDialogFragment dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // This is the DialogInterface parameter, which shadows the fragment field of the same
        // name.
        dialog.cancel();
    }
}
