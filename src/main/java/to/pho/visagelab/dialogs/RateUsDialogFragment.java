/*
 * Shows a two-button rating prompt as an AlertDialog, with RateUsRateListener and
 * RateUsLaterListener handling the buttons. On Honeycomb and later the dialog is built with a Holo
 * dialog theme. onResume then recolors the platform title divider and, on older platforms, the
 * button text.
 */
package to.pho.visagelab.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.View;

import to.pho.visagelab.R;
import to.pho.visagelab.utils.AppUtils;

public class RateUsDialogFragment extends DialogFragment {
    public static final String TAG = AppUtils.getLogTag(RateUsDialogFragment.class);


    public static void show(FragmentManager fm) {
        final RateUsDialogFragment dialog = new RateUsDialogFragment();
        // commitAllowingStateLoss lets the prompt be added even after the activity has saved its
        // state, instead of throwing.
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        if (AppUtils.isHoneycombOrLater()) {
            // The theme wrapper replaces the context only for building this dialog.
            context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        }

        return new AlertDialog.Builder(context)
                .setTitle(R.string.title_of_dialog)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_rate, new RateUsRateListener(this))
                .setNegativeButton(R.string.rate_us_later, new RateUsLaterListener(this))
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The divider is looked up by name in the platform's own resources, since it has no
            // public id. When no view is found, the recolor is skipped.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = getDialog().findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.default_active_crimson));
            }

            if (!AppUtils.isHoneycombOrLater()) {
                final int buttonTextColor = ContextCompat.getColor(getContext(), R.color.button_grey_text);
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(buttonTextColor);
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(buttonTextColor);
            }
        } catch (Throwable throwable) {
            // Styling runs inside a catch-all block, so a failure in these lookups or casts only
            // prints the stack trace and leaves the dialog as built.
            throwable.printStackTrace();
        }
    }
}
