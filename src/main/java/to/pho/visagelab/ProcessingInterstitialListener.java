/*
 * Interstitial callback for the processing screen that shows the ad as soon as it loads and then
 * drops the activity's reference to it.
 */
package to.pho.visagelab;

import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.InterstitialAdListener;

final class ProcessingInterstitialListener extends InterstitialAdListener {
    final ProcessingActivity activity;

    ProcessingInterstitialListener(final ProcessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // If the activity is destroyed by the time the ad arrives, the ad is neither marked loaded
        // nor shown.
        if (AppUtils.isActivityDestroyed(activity)) {
            return;
        }
        markLoaded();
        activity.interstitialAd.show();
        // Clearing the field makes ProcessingAdReloader skip any later reload.
        activity.interstitialAd = null;
    }
}
