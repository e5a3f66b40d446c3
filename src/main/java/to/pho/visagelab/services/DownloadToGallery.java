/*
 * Downloads the image at each intent's data URL into a "VisageLab" folder under the public
 * Pictures directory and then hands the file to MediaScanner. While it downloads it shows an
 * ongoing progress notification, which is replaced by an error notification if the download fails.
 * After a successful download the worker thread blocks on a lock and condition until onFileScanned
 * reports the scan, or until 30 seconds pass. onFileScanned posts a finished notification with a
 * preview under the same notificationId, so the two methods share that id, the notification
 * manager and the scanned flag.
 */
package to.pho.visagelab.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import to.pho.visagelab.R;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.MediaScanner;

public class DownloadToGallery extends IntentService implements MediaScanner.ScanListener {
    private static final String logTag = AppUtils.getLogTag(DownloadToGallery.class);
    private NotificationManager notificationManager;
    /**
     * Holds every URL this instance has accepted; add returns false for one already present, so a
     * repeated URL is skipped without any notification.
     */
    private final HashSet<String> activeUrls = new HashSet<>();
    private final Lock lock = new ReentrantLock();
    private final Condition scanCondition = lock.newCondition();
    /**
     * Written under lock by the scan callback, so the worker can tell that the signal already came
     * before it reached await.
     */
    private boolean scanned;

    /**
     * Chosen at random for each handled intent and reused by onFileScanned, so its notification
     * replaces this download's.
     */
    private int notificationId;


    public DownloadToGallery() {
        super(logTag);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getDataString();
        // A URL seen before by this instance returns here before any notification is shown.
        if (!activeUrls.add(url)) return;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationId = new Random().nextInt();
        int percentage = 0;
         NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        Notification notification = builder
                .setContentTitle(getString(R.string.downloading_title))
                .setProgress(100, percentage, true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // The ongoing flag keeps the progress notification from being swiped away while the
        // download runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(notificationId, notification);

        MediaScanner mediaScanner = null;
        try {
            URL imageUrl = new URL(url);
            // The extension comes from the URL text, so a URL ending in photo.png yields png.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VisageLab");
            // The result of mkdirs is ignored; it is false when the folder already exists, and any
            // real failure surfaces as an IOException while the file is written.
            saveDir.mkdirs();
            // A random UUID name means repeated downloads never overwrite one another.
            File resultFile = new File(saveDir, UUID.randomUUID().toString() + "." + ext);
            InputStream in = imageUrl.openStream();
            try {
                AppUtils.copyStreamToFile(in, resultFile);
            } finally {
                AppUtils.closeQuietly(in);
            }
            // Reset before the scanner is created, so only a callback for this file can set it.
            scanned = false;
            mediaScanner = new MediaScanner(this, resultFile.getPath(), DownloadToGallery.this);
        } catch (IOException e) {
            String errorText = e.getMessage();
            // getMessage may be null, so a generic text is used instead.
            if (errorText == null) errorText = getString(R.string.error_occurred);
            AppUtils.showToast(getApplicationContext(), errorText, Toast.LENGTH_LONG);

            notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.error_occurred))
                    .setContentText(errorText)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .build();
            // The error replaces the progress notification under the same id and has no ongoing
            // flag, so the user can dismiss it. No scanner exists yet, so the method returns
            // without waiting.
            notificationManager.notify(notificationId, notification);
            return;
        }

        // The progress notification is removed before waiting; the finished one is posted by
        // onFileScanned.
        notificationManager.cancel(notificationId);

        //☼ Ждем пока сработает callback
        lock.lock();
        try {
            // A scan that completed before this point has already signalled.
            if (!scanned) scanCondition.await(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            // An interrupt or other failure during the wait is only printed, and the finally block
            // still runs.
            e.printStackTrace();
        } finally {
            // The scanner is released whether the callback came, the 30 second wait ran out, or
            // the wait threw.
            mediaScanner.release();
            lock.unlock();
        }
    }

    @Override public void onFileScanned(String fileName, Uri uri) {
        //☼ Тут у нас callback для mediaScanner
        Resources resources = getResources();

        Bitmap largeIcon = null;
        try {
            // get() blocks until Glide returns a 300x300 center-cropped bitmap, read with both
            // caches skipped.
            largeIcon = Glide.with(this).load(uri).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).centerCrop().into(300, 300).get();
        } catch (Exception e) {
            Log.e(logTag, "onScanCompleted", e);
            // On a preview failure the finished notification is posted without its picture.
        }

        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(resources.getString(R.string.downloaded_title))
                .setTicker(resources.getString(R.string.downloaded_title))
                .setContentText(resources.getString(R.string.downloaded_text))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_VIEW, uri), 0))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(largeIcon)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIcon).bigLargeIcon(null))
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);

        lock.lock(); //☼ разблокируем поток
        try {
            // The flag is set before signal, so a worker that has not yet reached await skips the
            // wait instead of missing the signal.
            scanned = true;
            scanCondition.signal();
        } finally {
            lock.unlock();
        }
    }
}
