/*
 * Runnable that requests a fresh interstitial ad for the processing screen. It does nothing once
 * ProcessingInterstitialListener has shown the ad and cleared the field.
 */
package to.pho.visagelab;

import com.google.android.gms.ads.AdRequest;

final class ProcessingAdReloader implements Runnable {
    final ProcessingActivity activity;

    ProcessingAdReloader(ProcessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.interstitialAd != null) {
            try {
                activity.interstitialAd.loadAd(new AdRequest.Builder().build());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
