/*
 * Listens to interstitial ad callbacks, logs each one, and keeps two flags that callers poll. The
 * loaded flag changes only when a caller runs markLoaded, since onAdLoaded only logs. The closed
 * flag is set when the ad is dismissed. A Runnable stored with setCloseAction runs on every close
 * callback, after closed is set.
 */
package to.pho.visagelab.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Interstitial callbacks shared by the processing and result screens: remembers whether the ad was
 * shown and closed, and runs a deferred action on close.
 */
public class InterstitialAdListener extends AdListener {
    private static final String TAG = AppUtils.getLogTag(InterstitialAdListener.class);
    private boolean loaded = false;
    private boolean closed = false;
    private Runnable closeAction;

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Log.i(TAG, "Interstitial failed with error: " + errorCode);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onAdLoaded() {
        Log.i(TAG, "Interstitial loaded");
    }

    @Override
    public void onAdOpened() {
        Log.i(TAG, "Interstitial opened");
    }

    @Override
    public void onAdClosed() {
        Log.i(TAG, "Interstitial closed");
        // This is set before the action runs, so an action that checks isClosed already sees true.
        closed = true;
        if (null != closeAction) {
            closeAction.run();
        }
    }

    @Override
    public void onAdLeftApplication() {
        Log.i(TAG, "Interstitial clicked");
    }

    public void markLoaded() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * This replaces any earlier action. Passing null leaves the close callback with nothing to
     * run.
     */
    public void setCloseAction(final Runnable closeAction) {
        this.closeAction = closeAction;
    }
}
