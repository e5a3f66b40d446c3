/*
 * Runnable that asks the result screen's interstitial ad to load with a default AdRequest,
 * printing any Throwable instead of letting it escape.
 */
package to.pho.visagelab;

import com.google.android.gms.ads.AdRequest;

class AdLoadRunnable implements Runnable {
    final ResultActivity activity;

    AdLoadRunnable(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            activity.interstitialAd.loadAd(new AdRequest.Builder().build());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
