package to.pho.visagelab;

import android.view.View;
import android.view.animation.Animation;

/**
 * Shows the result's fading view once the fade-in animation ends. Nothing happens at start or on
 * repeat.
 */
class ResultFadeInListener implements Animation.AnimationListener {
    final ResultActivity activity;

    ResultFadeInListener(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(final Animation animation) {

    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        activity.fadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {

    }
}
