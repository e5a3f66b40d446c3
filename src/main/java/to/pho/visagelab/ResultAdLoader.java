/*
 * Runnable that loads a default ad request into the result screen's adView, printing and
 * swallowing anything thrown.
 */
package to.pho.visagelab;

import com.google.android.gms.ads.AdRequest;

final class ResultAdLoader implements Runnable {
    final ResultActivity activity;

    ResultAdLoader(final ResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            final AdRequest.Builder builder = new AdRequest.Builder();

            activity.adView.loadAd(builder.build());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
