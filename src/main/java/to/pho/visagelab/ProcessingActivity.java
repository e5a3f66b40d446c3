/*
 * Shows a waiting screen for one processing session, identified by a double id, until a matching
 * result or error arrives as a sticky EventBus event. A result opens ResultActivity and an error
 * opens ErrorActivity, and either way this screen finishes. While it waits, ProgressTask counts a
 * percentage up on a background thread with eased delays. One of three ad layouts is picked from a
 * stored launch counter. A preview of the photo is loaded through Glide or from a bundled
 * drawable, and on low-end devices it is padded on a background thread. The progress value, ad
 * type and preview Uri are saved across recreation, and events are received only between onStart
 * and onStop.
 */
package to.pho.visagelab;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.concurrent.TimeUnit;

import it.sephiroth.android.library.easing.Cubic;
import it.sephiroth.android.library.easing.Easing;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import to.pho.visagelab.events.ErrorEvent;
import to.pho.visagelab.events.ResultEvent;
import to.pho.visagelab.services.VisageUploader;
import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.AppPreferences;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.ImageUtils;
import to.pho.visagelab.utils.InterstitialAdListener;
import to.pho.visagelab.utils.glide.GlideUriSignature;
import to.pho.visagelab.views.RotatedFrameLayout;
import to.pho.visagelab.views.ScaledDrawable;

public class ProcessingActivity extends BaseActivity {

    static final String TAG = ProcessingActivity.class.getSimpleName();
    /**
     * Bundle keys for restoring state after recreation; the session id is always read back from
     * the launching intent instead.
     */
    private static final String EXTRA_PROGRESS = "extra_progress" ;
    private static final String EXTRA_PREVIEW_URI = "extra_preview_Uri";
    private static final String EXTRA_AD_TYPE = "extra_ad_type";

    private ImageView previewView;
    private TextView timeText;
    /**
     * Percentage shown in timeText, from 0 to 100. ProgressTask writes it on its worker thread,
     * and onSaveInstanceState reads it on the main thread.
     */
    private int progress;
    private ProgressTask progressTask;
    /**
     * Holds -1 when the intent lacks the extra; onCreate rejects that. Incoming events are matched
     * to it by exact double equality.
     */
    private double sessionId;
    private Uri previewUri;
    InterstitialAd interstitialAd;
    AdView adView;
    /**
     * Selects the layout and ad kind: 1 is the smart banner layout, 2 is the plain layout with an
     * interstitial, 3 is the rectangle banner layout with no preview.
     */
    private int adType;
    /**
     * Set only for the interstitial path; openResult uses it to defer navigation while the
     * interstitial is open.
     */
    private InterstitialAdListener adListener;

    public ProcessingActivity() {
        super();
    }
    /**
     * The session id goes in the "session_id" extra that onCreate requires, and the preview Uri is
     * passed as the intent data.
     */
    public static Intent createIntent(final Context context, final double session, final Uri uri) {
        final Intent intent = new Intent(context, ProcessingActivity.class);
        intent.putExtra("session_id", session);
        intent.setData(uri);
        return intent;
    }

    /**
     * Sticky delivery means a result posted before this activity registered is still delivered
     * when onStart registers. Only pair.first is used.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(final Pair<ResultEvent, ResultEvent> pair) {
        if (pair == null) {
            return;
        }

        if (null == pair.first) {
            return;
        }

        if (pair.first.getSessionId() != sessionId) {
            return;
        }

        // If the activity is already destroyed, the sticky event is left in place.
        if (!AppUtils.isActivityDestroyed(this)) {
            // Removes the sticky event so a later instance or registration does not handle the
            // same result again.
            EventBus.getDefault().removeStickyEvent(pair);

            if (null != progressTask) {
                progressTask.cancel(true);
                progressTask = null;
            }

            // Sets progress to 100 so the label and any saved state show completion before
            // navigating.
            progress = 100;
            timeText.setText(getString(R.string.processing, 100));
            openResult(pair.first);
        }
    }

    /**
     * Mirrors the result handler: a matching error cancels the counter, opens the error screen and
     * finishes.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(final ErrorEvent error) {
        if (error.getSessionId() != sessionId) {
            // the event is not for us, ignore it
            return;
        }

        if (!AppUtils.isActivityDestroyed(this)) {
            EventBus.getDefault().removeStickyEvent(error);

            if (null != progressTask) {
                progressTask.cancel(true);
                progressTask = null;
            }

            startActivity(ErrorActivity.createErrorIntent(this, error.error));
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.lockPortraitIfNeeded(this);

        final Intent intent = getIntent();
        // The -1 default lets a missing extra be detected on the next line.
        sessionId = intent.getDoubleExtra("session_id", -1);

        if (sessionId == -1) {
            throw new IllegalStateException("SessionId not found!");
        }

        // On a fresh launch the ad counter is advanced; after recreation the saved type is reused,
        // so a rotation does not advance the counter or switch layouts.
        if (null == savedInstanceState) {
            previewUri = intent.getData();
            adType = nextAdType();
        } else {
            previewUri = savedInstanceState.getParcelable(EXTRA_PREVIEW_URI);
            adType = savedInstanceState.getInt(EXTRA_AD_TYPE);
            progress = savedInstanceState.getInt(EXTRA_PROGRESS);
        }

        switch (adType) {
            case 1:
                setContentView(R.layout.processing_ad_smart);
                attachAdView((AdView) findViewById(R.id.adViewSmart));
                break;

            case 2:
                setContentView(R.layout.processing);
                // The interstitial is requested only on first creation, so recreation does not
                // request a second one.
                if (null == savedInstanceState) {
                    loadInterstitial();
                }
                break;

            case 3:
                setContentView(R.layout.processing_ad_rect);
                attachAdView((AdView) findViewById(R.id.adViewRect));
                break;
        }

        // The rectangle layout (type 3) shows no preview, so only types 1 and 2 look up the image
        // view.
        if (adType != 3) {
            previewView = (ImageView) findViewById(R.id.image_preview);

            // A missing preview view or an empty Uri finishes the activity, but the rest of
            // onCreate still runs.
            if (null != previewView && !AppUtils.isEmptyUri(previewUri)) {
                final Point displaySize = AppUtils.getDisplaySize(this);
                // The preview is capped at half the display height or the configured maximum,
                // whichever is smaller. For example, with a 1920-pixel-tall display and a
                // configured maximum of 800, maxSize is min(960, 800) = 800.
                final int maxSize = Math.min(displaySize.y >> 1, getResources().getInteger(R.integer.max_size_preview));

                // The two built-in sample Uris are shown from bundled drawables rather than loaded
                // through Glide.
                if (ApiConfig.MAN_PREVIEW_URI.equals(previewUri)) {
                    showResourcePreview(R.drawable.man_index_little);
                } else if (ApiConfig.WOMAN_PREVIEW_URI.equals(previewUri)) {
                    showResourcePreview(R.drawable.woman_index_little);
                } else {
                    // Loads a bitmap no larger than maxSize on each side, with a signature tied to
                    // the Uri and a 10% thumbnail shown first. The memory cache is skipped, and
                    // only the transformed result is cached on disk.
                    GlideUriSignature
                            .applyUriSignature(Glide.with(this).load(previewUri), previewUri)
                            .asBitmap()
                            .thumbnail(0.1f)
                            .priority(Priority.IMMEDIATE)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .skipMemoryCache(true)
                            .override(maxSize, maxSize)
                            .into(new ProcessingBitmapTarget(this));
                }
            } else {
                // finish this activity
                finish();
            }
        }

        timeText = (TextView) findViewById(R.id.txtTime);
        timeText.setText(getString(R.string.processing, progress));

        findViewById(R.id.btnClick).setOnClickListener(new ProcessingBackListener(this));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("session_id", sessionId);
        outState.putParcelable(EXTRA_PREVIEW_URI, previewUri);
        outState.putInt(EXTRA_AD_TYPE, adType);
        outState.putInt(EXTRA_PROGRESS, progress);
    }

    /**
     * Registering here delivers any pending sticky result or error at once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A banner resumes here. Otherwise an interstitial that finished loading is shown once,
        // and the reference is cleared so a later resume does not show it again.
        if (null != adView) {
            try {
                adView.resume();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (null != interstitialAd && interstitialAd.isLoaded()) {
            if (null != adListener) {
                adListener.markLoaded();
            }

            interstitialAd.show();
            interstitialAd = null;
        }

        // The counter is not cancelled on pause, so a new task starts only when none exists, as
        // after creation or recreation. It continues from the current progress value.
        if (null == progressTask) {
            progressTask = new ProgressTask();
            progressTask.execute();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != adView) {
            try {
                adView.pause();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Events posted while the activity is stopped remain sticky and are delivered at the next
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        destroyAdView();

        if (null != progressTask) {
            progressTask.cancel(true);
            progressTask = null;
        }
    }

    /**
     * Leaving with back cancels the counter and stops the VisageUploader service before the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        if (null != progressTask) {
            progressTask.cancel(true);
            progressTask = null;
        }

        stopService(new Intent(ProcessingActivity.this, VisageUploader.class));

        super.onBackPressed();
    }

    /**
     * Any earlier banner is destroyed first, and the request is posted to the view's message queue
     * through ProcessingAdLoader.
     */
    private void attachAdView(final AdView adView) {
        // (Re)Load the ad
        destroyAdView();

        final AdRequest.Builder adBuilder = new AdRequest.Builder();

        this.adView = adView;
        this.adView.post(new ProcessingAdLoader(this, adBuilder));
    }

    private void destroyAdView() {
        if (null != adView) {
            try {
                adView.destroy();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            adView = null;
        }
    }

    /**
     * The listener is kept in adListener so openResult can see whether the interstitial is
     * showing. The load itself is posted to the main looper, and any failure is printed and
     * swallowed.
     */
    private void loadInterstitial() {
        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_id_for_processing));

            adListener = new ProcessingInterstitialListener(this);
            interstitialAd.setAdListener(adListener);

            // (Re)Load the interstitial ad
            new Handler(Looper.getMainLooper()).post(new ProcessingAdReloader(this));

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * While an interstitial is loaded and not yet closed, opening the result is handed to the
     * listener as its close action; otherwise the result screen opens now.
     */
    void openResult(ResultEvent event) {
        if (null != adListener && adListener.isLoaded() && !adListener.isClosed()) {
            adListener.setCloseAction(new ProcessingResultRunnable(this, event));
            return;
        }

        startActivity(ResultActivity.createIntent(this, event, sessionId));
        finish();
    }

    /**
     * The stored count is incremented and saved before it is tested. Counts 3, 9, 15 and so on
     * give type 2, because (n + 3) % 6 == 0 is checked first. Remaining multiples of 5 give type
     * 1, for example 10 but not 15, which has already matched. Every other count gives type 3.
     */
    private int nextAdType() {
        final AppPreferences prefs = new AppPreferences(this);
        final int processingCount = prefs.getProcessingCount() + 1;
        int type;

        prefs.setProcessingCount(processingCount);

        if (((processingCount + 3) % 6) == 0) {
            type = 2;
        } else if ((processingCount % 5) == 0) {
            type = 1;
        } else {
            type = 3;
        }
        return type;
    }

    /**
     * The preview is shown right away. On low-end devices a padded copy is then built off the main
     * thread and replaces it.
     */
    private void showResourcePreview(final int resourceId) {
        final Drawable drawable = ContextCompat.getDrawable(this, resourceId);
        showPreview(drawable);

        if (AppUtils.isLowEndDevice(this)) {
            final DrawablePreviewTask task = new DrawablePreviewTask(drawable);
            // THREAD_POOL_EXECUTOR keeps this task from queueing behind ProgressTask, which
            // execute() runs on the serial executor on Honeycomb and later.
            if (AppUtils.isHoneycombOrLater()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    void showBitmapPreview(final Bitmap bitmap) {
        showPreview(new BitmapDrawable(getResources(), bitmap));

        if (AppUtils.isLowEndDevice(this)) {
            final DrawablePreviewTask task = new DrawablePreviewTask(bitmap);
            if (AppUtils.isHoneycombOrLater()) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }
    }

    /**
     * Fits the drawable's size to the display, wraps it in a ScaledDrawable built from the raw
     * bitmap when there is one, applies the layout's paint flags and makes the view visible.
     */
    private void showPreview(final Drawable drawable) {
        final Point displaySize = AppUtils.getDisplaySize(this);
        final Point previewSize = ImageUtils.fitSizeToDrawable(drawable, displaySize.x, displaySize.y);
        ScaledDrawable scaled;

        if (drawable instanceof BitmapDrawable) {
            scaled = new ScaledDrawable(getResources(), ((BitmapDrawable) drawable).getBitmap(), previewSize.x, previewSize.y);
        } else {
            scaled = new ScaledDrawable(drawable, previewSize.x, previewSize.y);
        }

        RotatedFrameLayout.applyPaintFlags(scaled);

        previewView.setImageDrawable(scaled);
        previewView.setAdjustViewBounds(true);
        previewView.setVisibility(View.VISIBLE);
    }


    /**
     * Simulated progress that does not track the actual processing. Each step sleeps for the
     * difference between consecutive Cubic ease-out timestamps, computed over a 30000 ms span and
     * 100 steps.
     */
    private class ProgressTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            try {
                final Easing interpolator = new Cubic();
                long lastTime = 0;
                long now;

                // The loop stops at 99. Only a result or a cancellation sets progress to 100.
                for (int value = progress; value < 100; value++) {
                    now = (long) interpolator.easeOut(value, 100.0, 30000.0, 100.0);
                    TimeUnit.MILLISECONDS.sleep(now - lastTime);

                    // cancel(true) usually interrupts the sleep, and that InterruptedException
                    // ends the loop. This check handles a cancellation that does not interrupt the
                    // sleep.
                    if (isCancelled()) {
                        progress = 100;
                        publishProgress(100);
                        break;
                    }

                    progress = value;
                    publishProgress(value);
                    lastTime = now;
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "Ignored error InterruptedException");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            int value;

            super.onProgressUpdate(values);

            // Values are capped at 100, and a missing or null value is treated as 100.
            if (null != values && values.length > 0 && null != values[0]) {
                value = Math.min(values[0], 100);
            } else {
                value = 100;
            }

            timeText.setText(getString(R.string.processing, value));
        }
    }

    /**
     * Builds a padded version of the preview on a background thread and shows it if the activity
     * is still alive.
     */
    private class DrawablePreviewTask extends AsyncTask<Void, Void, Drawable> {
        private final Drawable drawable;

        private DrawablePreviewTask(Bitmap bitmap) {
            this(new BitmapDrawable(getResources(), bitmap));
        }

        private DrawablePreviewTask(Drawable drawable) {
            this.drawable = drawable;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return computeDrawable(params);
        }

        protected Drawable computeDrawable(Void[] params) {
            Drawable result;

            // Skips the work when the task was cancelled or the activity was destroyed before the
            // task ran.
            if (isCancelled() || AppUtils.isActivityDestroyed(ProcessingActivity.this)) {
                result = null;
            } else {
                try {
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap source = ((BitmapDrawable) drawable).getBitmap();
                        Bitmap destination = ImageUtils.addPadding(ProcessingActivity.this, source);
                        // When addPadding returns null, the unpadded source bitmap is used.
                        // Drawables that are not bitmaps pass through unchanged.
                        if (null == destination) {
                            destination = source;
                        }
                        result = new BitmapDrawable(getResources(), destination);
                    } else {
                        result = drawable;
                    }
                } catch (final Throwable t) {
                    // Any failure yields null, which showDrawable ignores, so the earlier preview
                    // stays.
                    t.printStackTrace();
                    result = null;
                }
            }

            return result;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        protected void onPostExecute(Drawable result) {
            showDrawable(result);
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        protected void showDrawable(Drawable result) {
            // Checked again on the main thread because the activity may have been destroyed during
            // the background work.
            if (null != result && !isCancelled() && !AppUtils.isActivityDestroyed(ProcessingActivity.this)) {
                showPreview(result);
            }
        }
    }
}
