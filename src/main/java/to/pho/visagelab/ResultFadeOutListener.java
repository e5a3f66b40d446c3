package to.pho.visagelab;

import android.annotation.TargetApi;
import android.view.View;
import android.view.animation.Animation;

/**
 * At the end of the fade-out, the result's fading view becomes INVISIBLE. That keeps its layout
 * space, unlike GONE.
 */
class ResultFadeOutListener implements Animation.AnimationListener {
    final ResultActivity activity;

    ResultFadeOutListener(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(final Animation animation) {

    }

    @TargetApi(17)
    @Override
    public void onAnimationEnd(final Animation animation) {
        activity.fadingView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {

    }
}
