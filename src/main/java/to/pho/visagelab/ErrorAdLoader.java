/*
 * Runnable that builds a default ad request and loads it into the given ad view. Any failure
 * during the request or load is printed and swallowed, so an ad error cannot crash the error
 * screen.
 */
package to.pho.visagelab;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

final class ErrorAdLoader implements Runnable {
    final ErrorActivity activity;
    final AdView adView;

    ErrorAdLoader(ErrorActivity activity, AdView adView) {
        this.activity = activity;
        this.adView = adView;
    }

    @Override
    public void run() {
        try {
            final AdRequest.Builder builder = new AdRequest.Builder();

            adView.loadAd(builder.build());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
