/*
 * One-shot global layout listener that, after the given view has been laid out, anchors any
 * retouch dialog found in the result screen's fragment manager to that view.
 */
package to.pho.visagelab;

import android.view.View;
import android.view.ViewTreeObserver;

import to.pho.visagelab.dialogs.RetouchDialogFragment;
import to.pho.visagelab.utils.AppUtils;

final class ResultLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ResultActivity activity;
    final View view;
    final ViewTreeObserver observer;

    ResultLayoutListener(final ResultActivity activity, final View view,
                                 final ViewTreeObserver observer) {
        this.activity = activity;
        this.view = view;
        this.observer = observer;
    }

    @Override
    public void onGlobalLayout() {
        // The listener is removed first, so it runs only once even when the activity turns out to
        // be destroyed.
        AppUtils.removeLayoutListener(view, observer, this);
        if (AppUtils.isActivityDestroyed(activity)) {
            return;
        }
        final RetouchDialogFragment dialog = RetouchDialogFragment.find(activity.getSupportFragmentManager());
        // When find returns null there is no dialog to anchor, and nothing else happens.
        if (dialog != null) {
            dialog.setAnchor(view);
        }
    }
}
