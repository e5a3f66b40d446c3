/*
 * Animation listener that sets the given TextView to View.GONE when the animation ends and again
 * on each repeat, so the text stops taking layout space; the start callback does nothing.
 */
package to.pho.visagelab;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

class HideViewAnimationListener implements Animation.AnimationListener {
    final ResultActivity activity;
    final TextView textView;

    HideViewAnimationListener(final ResultActivity activity, final TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    @Override
    public void onAnimationStart(final Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        textView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        textView.setVisibility(View.GONE);
    }
}
