package to.pho.visagelab;

import to.pho.visagelab.dialogs.WaitDialogFragment;

/**
 * Passes value changes from the wait dialog to the result scale.
 */
final class ResultScaleListener implements WaitDialogFragment.CancelListener {

    final ResultActivity activity;

    ResultScaleListener(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onValueChanged(double progress) {
        // Progress is passed on unchanged as a double.
        activity.applyScale(progress);
    }
}
