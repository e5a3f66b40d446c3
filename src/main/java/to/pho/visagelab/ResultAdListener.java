/*
 * Interstitial ad listener that, after the base class handles a loaded ad, calls
 * showInterstitialIfReady on the result screen.
 */
package to.pho.visagelab;

import to.pho.visagelab.utils.InterstitialAdListener;

class ResultAdListener extends InterstitialAdListener {
    final ResultActivity activity;

    ResultAdListener(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        activity.showInterstitialIfReady();
    }
}
