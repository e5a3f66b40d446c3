/*
 * Runnable that loads a request built from the supplied builder into the processing screen's
 * adView. It does nothing when that view is null, and it prints and swallows any thrown error.
 */
package to.pho.visagelab;

import com.google.android.gms.ads.AdRequest;

final class ProcessingAdLoader implements Runnable {
    final ProcessingActivity activity;
    final AdRequest.Builder builder;

    ProcessingAdLoader(final ProcessingActivity activity, final AdRequest.Builder builder) {
        this.activity = activity;
        this.builder = builder;
    }

    @Override
    public void run() {
        if (activity.adView != null) {
            try {
                activity.adView.loadAd(builder.build());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
