/*
 * Started service that turns one photo and a chosen retouch or effect into one or two processed
 * results. Each start creates an UploadThread that takes an http URI for the source when one is
 * given, or uploads a resized copy when none is. The thread then asks the API to process the image
 * and builds a ResultEvent for each result it gets back. The events are posted as a sticky Pair on
 * EventBus, and a failure becomes a sticky ErrorEvent. A newer start, or onDestroy, interrupts the
 * running thread and cancels its in-flight Glide request through the shared currentRequest field.
 * Every blocking step is followed by throwIfInterrupted, so a thread that has been replaced stops
 * at the next check.
 */
package to.pho.visagelab.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.util.Pair;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;

import to.pho.visagelab.events.ErrorEvent;
import to.pho.visagelab.events.ResultEvent;
import to.pho.visagelab.exceptions.InvalidImageException;
import to.pho.visagelab.model.Retouch;
import to.pho.visagelab.utils.AppPreferences;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.FaceDetectUtils;
import to.pho.visagelab.utils.ImageUtils;
import to.pho.visagelab.utils.OpeApiClient;
import to.pho.visagelab.utils.glide.GlideUriSignature;

public class VisageUploader extends Service {
    private static final String logTag = AppUtils.getLogTag(VisageUploader.class);
    /**
     * Holds the session of the latest start and is read only by the log message for ignored
     * interrupts.
     */
    private double currentSessionId;
    /**
     * Replaced only inside synchronized(this) and volatile so reads from other threads see the
     * latest thread.
     */
    private volatile UploadThread workerThread;

    /**
     * The extra keys written here must match the ones onStartCommand reads. A session id of -1 is
     * rejected there, because -1 is also the value used when the extra is missing.
     */
    public static Intent createIntent(Context context, double sessionId, Uri sourceImageUri, Uri sourceRemoteUri,
                                      Retouch retouch, String effect) {
        Intent intent = new Intent(context, VisageUploader.class);
        intent.putExtra("session_id", sessionId);
        intent.setData(sourceImageUri);
        intent.putExtra("extra_source_remote_uri", sourceRemoteUri);
        intent.putExtra(Retouch.tag, retouch);
        intent.putExtra("extra_effect_name", effect);
        return intent;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Locks on the same monitor as onStartCommand, so a start and a destroy never swap or
        // interrupt the thread at the same time.
        synchronized (this) {
            if (workerThread != null) {
                Log.d(logTag, "onDestroy(): mWorkerThread != null interrupt");
                workerThread.interrupt();
                // The interrupt alone does not wake a thread blocked in a Glide get(), so the
                // in-flight request is also cancelled.
                workerThread.cancelRequest();
                workerThread = null;
            }
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        double sessionId = -1;
        try {
            sessionId = intent.getDoubleExtra("session_id", -1);
            // A missing session extra reads as -1, so such an intent goes to handleError.
            if (sessionId == -1) throw new IllegalArgumentException("Invalid session id!");
            currentSessionId = sessionId;
            Uri sourceImageUri = intent.getData();
            Uri sourceRemoteUri = intent.getParcelableExtra("extra_source_remote_uri");
            Retouch retouch = intent.getParcelableExtra(Retouch.tag);
            String effect = intent.getStringExtra("extra_effect_name");

            synchronized (this) {
                // The older thread is interrupted, so its next throwIfInterrupted throws an
                // InterruptedException, which handleError only logs. Its own start id is still
                // passed to stopSelf when it exits.
                if (workerThread != null) {
                    Log.d(logTag, "onStartCommand(): mWorkerThread != null interrupt");
                    workerThread.interrupt();
                    workerThread.cancelRequest();
                }
                workerThread = new UploadThread(sessionId, sourceImageUri, sourceRemoteUri, retouch, effect, startId);
                workerThread.start();
            }
            // START_REDELIVER_INTENT makes the system restart the service with this same intent if
            // the process is killed before stopSelf(startId).
            return START_REDELIVER_INTENT;
        } catch (Throwable e) {
            handleError(e, sessionId, startId);
            // stopSelf() without an id stops the service even if other starts are still pending.
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override public IBinder onBind(Intent intent) {
        // Binding is not supported; clients only start the service.
        return null;
    }

    private class UploadThread extends Thread {
        private final double sessionId;
        private final Uri remoteUri;
        private final Retouch retouch;
        private final String effectName;
        private Uri sourceUri;
        /**
         * Holds the Glide request the thread is blocked on, or null between requests. It is set
         * before each get() and cleared in finally, so cancelRequest from another thread aborts
         * only a live request.
         */
        private volatile FutureTarget currentRequest;
        private final int startId;

        public UploadThread(double sessionId, Uri sourceUri, Uri remoteUri, Retouch retouch, String effectName, int startId) {
            this.sessionId = sessionId;
            this.startId = startId;
            this.sourceUri = sourceUri;
            this.remoteUri = remoteUri;
            this.retouch = retouch;
            this.effectName = effectName;
        }

        @Override public void run() {
            try {
                OpeApiClient api = new OpeApiClient();
                // The first http URI wins: remoteUri if it is http, else sourceUri if it is http,
                // and only when neither is does the source get uploaded.
                Uri serverRemoteUri = AppUtils.isHttpUri(remoteUri) ? remoteUri
                        : AppUtils.isHttpUri(sourceUri) ? sourceUri : api.uploadResizedImage(VisageUploader.this, sourceUri);
                throwIfInterrupted();
                Pair<OpeApiClient.OpeApiResult, OpeApiClient.OpeApiResult> result = api.processImage(VisageUploader.this, sourceUri, serverRemoteUri, retouch, effectName);
                Log.i(logTag, String.valueOf(result));
                throwIfInterrupted();
                boolean hasSecondPass = result.second != null;
                // When a second result exists it is processed first from the original source,
                // which is stored locally unless it already is the stored source file, and it also
                // gets the thumbnail step.
                ResultEvent event2 = hasSecondPass ? processImage(VisageUploader.this, result.second, sourceUri, !AppUtils.isSourceImageUri(sourceUri), true) : null;
                // With a second pass, the first result reuses the source stored by event2 and
                // skips the store and thumbnail steps. With no second pass, it does both steps
                // itself and event2 stays null.
                ResultEvent event1 = processImage(VisageUploader.this, result.first, hasSecondPass ? event2.sourceLocal : sourceUri, !hasSecondPass && !AppUtils.isSourceImageUri(sourceUri), !hasSecondPass);
                // Sticky posting lets a subscriber that registers later still receive the pair,
                // whose second element may be null.
                EventBus.getDefault().postSticky(new Pair<>(event1, event2));
            } catch (Throwable e) {
                handleError(e, sessionId, startId);
            }
            // Every finished thread stops the service with its own start id, so one that was
            // replaced by a newer start leaves the service running.
            stopSelf(startId);
        }

        private ResultEvent processImage(Context context, OpeApiClient.OpeApiResult apiResult, Uri sourceUri, boolean isSource, boolean isTargetThumb) throws IOException, InterruptedException, ExecutionException, TimeoutException {
            RequestManager requests = Glide.with(VisageUploader.this);
            Point targetImageSize = null;
            if (isSource || isTargetThumb) {
                Point size = ImageUtils.getImageSizeFromUri(context, sourceUri);
                // A size of zero or less on either side means the image could not be read, so
                // processing stops with InvalidImageException.
                if (size.x <= 0 || size.y <= 0) throw new InvalidImageException();
                targetImageSize = size;
            }
            throwIfInterrupted();

            Uri targetSourceUri = sourceUri;
            if (isSource) {
                Point serverScaledSize = AppUtils.getServerScaledSize(VisageUploader.this);
                if (targetImageSize.x < serverScaledSize.x && targetImageSize.y < serverScaledSize.y) {
                    // Integer.MIN_VALUE is Glide's original-size value, so a smaller source is not
                    // scaled up. With a server size of 1024x1024, an 800x600 source keeps its
                    // size, while a 2000x600 one is fit inside 1024x1024.
                    serverScaledSize.x = serverScaledSize.y = Integer.MIN_VALUE;
                }

                // Re-encode the source image as JPEG before storing it locally
                FutureTarget request = GlideUriSignature.applyUriSignature(requests.load(sourceUri), sourceUri).asBitmap().toBytes(Bitmap.CompressFormat.JPEG, 100).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).fitCenter()
                        .into(serverScaledSize.x, serverScaledSize.y);

                currentRequest = request;
                try {
                    // The cast is needed because the request is a raw FutureTarget built with
                    // toBytes.
                    byte[] bytes = (byte[]) request.get();
                    throwIfInterrupted();
                    File f = AppUtils.getSourceImageFile(context);
                    AppPreferences prefs = new AppPreferences(VisageUploader.this);
                    // The saved pair is cleared before the file is overwritten and saved again
                    // only after the write succeeds, so a failure in between leaves no pair
                    // pointing at this file.
                    prefs.saveLastUsedUris(null, null);
                    OutputStream out = new FileOutputStream(f);
                    try {
                        out.write(bytes);
                        out.flush();
                    } finally {
                        AppUtils.closeQuietly(out);
                    }
                    targetSourceUri = Uri.fromFile(f);
                    prefs.saveLastUsedUris(targetSourceUri, apiResult.sourceRemote);

                } finally {
                    // Clearing releases the request's resources, and nulling the field stops
                    // cancelRequest from acting on a finished request.
                    Glide.clear(request);
                    currentRequest = null;
                }
            }
            throwIfInterrupted();
            if (isTargetThumb) {
                Point size = AppUtils.getTargetSize(VisageUploader.this, targetImageSize.x, targetImageSize.y);
                FutureTarget<GlideDrawable> request = GlideUriSignature.applyUriSignature(requests.load(targetSourceUri), targetSourceUri).diskCacheStrategy(DiskCacheStrategy.NONE).into(size.x, size.y);

                currentRequest = request;
                try {
                    // The loaded drawable is discarded; the load runs only for its effect inside
                    // Glide.
                    request.get();
                } finally {
                    Glide.clear(request);
                    currentRequest = null;
                }
            }
            throwIfInterrupted();
            // downloadOnly at the original-size value fetches the whole file, and the 20 second
            // limit turns a stalled download into a TimeoutException.
            FutureTarget<File> requestFile = requests.load(apiResult.resultRemote).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
            Point resultSize = null;
            currentRequest = requestFile;
            try {
                resultSize = ImageUtils.getImageSizeFromFile(requestFile.get(20, TimeUnit.SECONDS));
            } finally {
                Glide.clear(requestFile);
                currentRequest = null;
            }
            throwIfInterrupted();
            Point size = AppUtils.getTargetSize(VisageUploader.this, resultSize.x, resultSize.y);
            // The bitmap is decoded at the target size derived from the real result size measured
            // above.
            FutureTarget<Bitmap> requestBitmap = requests.load(apiResult.resultRemote).asBitmap().diskCacheStrategy(DiskCacheStrategy.ALL).into(size.x, size.y);
            currentRequest = requestBitmap;
            Rect faceRect = null;
            try {
                Bitmap bitmap = requestBitmap.get();
                // The face rectangle is found on this scaled bitmap using the face points returned
                // by the API.
                faceRect = FaceDetectUtils.getFaceRect(bitmap, apiResult.facePoints);
            } finally {
                Glide.clear(requestBitmap);
                currentRequest = null;
            }
            throwIfInterrupted();
            return new ResultEvent(sessionId, targetSourceUri, apiResult.sourceRemote, apiResult.resultRemote, apiResult.resultRemoteThumb, faceRect, resultSize.x, resultSize.y);
        }

        /**
         * Called from other threads. It reads the volatile field once, so a concurrent reset to
         * null cannot make it act on null. Cancel and clear each catch their own failure, so one
         * failing does not skip the other.
         */
        public void cancelRequest() {
            FutureTarget request = currentRequest;
            if (request != null) {
                try {
                    request.cancel(true);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                try {
                    Glide.clear(request);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private void handleError(Throwable t, double sessionId, int startId) {
        // Interrupts come only from a replaced or destroyed thread, so they are logged without an
        // ErrorEvent.
        if (t instanceof InterruptedException) {
            Log.w(logTag, "Ignored error, old result uploader thread (OpeApiThread with SessionId: " + sessionId + ") was destroyed with SessionId: " + currentSessionId, t);
        } else {
            Log.e("ServiceDestroy", "Service was destroyed", t);
            // The sticky ErrorEvent reaches a subscriber even if it registers after the failure.
            // stopSelf(startId) ends only this start's share of the service.
            EventBus.getDefault().postSticky(new ErrorEvent(this, sessionId, t));
            stopSelf(startId);
        }
    }

    public static void throwIfInterrupted() throws InterruptedException {
        // isInterrupted leaves the flag set, so later checks on the same thread also throw.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }
}
