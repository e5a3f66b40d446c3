/*
 * Static helpers shared across the app: finding a cache directory with fallbacks and the fixed
 * camera and source image files inside it, copying files and streams, URI checks, API level tests,
 * screen and display sizes, image target sizes derived from the screen, toasts, FileProvider URIs
 * with read grants, and the device memory class. Screen size and memory class are read from the
 * system once and cached in volatile fields behind double-checked locking, so later calls get the
 * first reading. The image size helpers build on the cached screen size and resource integers;
 * getServerScaledSize combines getServerMaxImageSize with getDefaultImageSize.
 */
package to.pho.visagelab.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import to.pho.visagelab.R;
import to.pho.visagelab.exceptions.ExternalStorageAbsentException;

public class AppUtils {
    /**
     * Memory class in MB, null until getMemoryClass first reads it; guarded by the AppUtils class
     * monitor, not by lock.
     */
    private static volatile Integer cachedMemoryClass;
    /**
     * Monitor used only by fillCachedScreenSize when filling cachedScreenSize.
     */
    private static final Object lock = new Object();
    /**
     * Screen width and height in pixels from the first DisplayMetrics read, kept for all later
     * calls.
     */
    private static volatile Point cachedScreenSize;

    /**
     * Portrait is forced only when the holdPortraitOrientation boolean resource is true, so the
     * choice can vary by resource configuration.
     */
    public static void lockPortraitIfNeeded(final Activity activity) {
        if (activity.getResources().getBoolean(R.bool.holdPortraitOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * The name is fixed inside getAppCacheDir, so each capture overwrites the same file;
     * isCameraImageUri recognises URIs to it by that name.
     */
    @NonNull
    public static File getCameraImageFile(final Context context) throws ExternalStorageAbsentException {
        return new File(getAppCacheDir(context), "camera_image.jpg");
    }

    /**
     * Matches any file URI whose last segment is camera_image.jpg, whatever its directory; content
     * URIs from getFileUri fail the scheme check.
     */
    public static boolean isCameraImageUri(Uri uri) {
        return !AppUtils.isEmptyUri(uri)
                && "file".equals(uri.getScheme())
                && "camera_image.jpg".equals(uri.getLastPathSegment());
    }

    @NonNull
    public static File getSourceImageFile(final Context context) throws ExternalStorageAbsentException {
        return new File(getAppCacheDir(context), "source_image.png");
    }

    /**
     * Same check as isCameraImageUri, for the source_image.png name used by getSourceImageFile.
     */
    public static boolean isSourceImageUri(Uri uri) {
        return !AppUtils.isEmptyUri(uri)
                && "file".equals(uri.getScheme())
                && "source_image.png".equals(uri.getLastPathSegment());
    }

    /**
     * Tries three locations in order: the external cache dir when external storage is usable, the
     * internal cache dir, then a fixed path under /mnt/sdcard built from the package name. The
     * first one that is a directory is returned; ExternalStorageAbsentException is thrown if none
     * is.
     */
    @NonNull
    public static File getAppCacheDir(final Context context) throws ExternalStorageAbsentException {
        File result = null;
        if (AppUtils.isExternalStorageAvailable()) {
            result = context.getExternalCacheDir();
            if (result != null) {
                // mkdirs returns false both on failure and when the directory already exists, so
                // isDirectory decides which case this is.
                if (!result.mkdirs()) {
                    if (!result.isDirectory()) {
                        result = null;
                    }
                }
            }
        }
        if (result == null) {
            result = context.getCacheDir();
            if (result == null || !result.mkdirs()) {
                if (result == null || !result.isDirectory()) {
                    // Last resort; e.g. a package named a.b gives
                    // /mnt/sdcard/Android/data/a.b/cache/.
                    result = new File(String.format("/mnt/sdcard/Android/data/%s/cache/", context.getPackageName()));
                    if (!result.mkdirs()) {
                        if (!result.isDirectory()) {
                            throw new ExternalStorageAbsentException();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies through an 8 KB buffer until read reports end of stream with -1; FileOutputStream
     * creates or truncates the target.
     */
    public static void copyFile(File from, File to) throws IOException {
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            is = new FileInputStream(from);
            bis = new BufferedInputStream(is);
            // write the inputStream to a FileOutputStream
            fos = new FileOutputStream(to);
            int read;
            final byte[] bytes = new byte[1024 * 8];
            while ((read = bis.read(bytes)) > 0) {
                fos.write(bytes, 0, read);
            }
            fos.flush();
        } finally {
            // Streams are closed in reverse order of opening and nulls are skipped; closeQuietly
            // swallows close errors so an IOException from the copy itself is the one that
            // propagates.
            closeQuietly(fos);
            closeQuietly(bis);
            closeQuietly(is);
        }
    }

    /**
     * A network that is still connecting counts as available; no active network gives false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Half the longer screen side, capped by the max_size_preview resource; e.g. a 1080x1920
     * screen gives 960 unless the resource is smaller.
     */
    public static int getMaxPreviewSize(final Context context) {
        return Math.min(getScreenMaxDimension(context)/2, context.getResources().getInteger(R.integer.max_size_preview));
    }

    /**
     * Non-removable external storage counts as available without checking its mount state;
     * removable storage must be mounted.
     */
    public static boolean isExternalStorageAvailable() {
        return !Environment.isExternalStorageRemovable() || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Copies with a 10 KB buffer; only the output stream is closed here, so the caller keeps
     * ownership of inputStream and closes it.
     */
    public static void copyStreamToFile(InputStream inputStream, @NonNull File outputFile) throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            final byte[] bytes  = new byte[1024*10];
            is = inputStream;
            fos = new FileOutputStream(outputFile);
            // write the inputStream to a FileOutputStream
            int read;
            while ((read = is.read(bytes)) > 0) {
                fos.write(bytes, 0, read);
            }
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Null and Uri.EMPTY are treated alike, which lets callers test this before reading scheme or
     * path.
     */
    public static boolean isEmptyUri(final Uri uri) {
        return uri == null || Uri.EMPTY.equals(uri);
    }

    /**
     * Null or empty input gives null rather than Uri.EMPTY, matching how AppPreferences stores
     * cleared values.
     */
    @Nullable
    public static Uri parseUri(@Nullable String string) {
        return TextUtils.isEmpty(string) ? null : Uri.parse(string);
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @NonNull
    public static Point getScreenSize(final Context context) {
        return fillCachedScreenSize(context, new Point());
    }

    /**
     * The volatile read skips locking once the cache is set, and the second read inside lock keeps
     * two threads from both filling it. The cached Point is never handed out; its values are
     * copied into dest so callers may change the result.
     */
    private static Point fillCachedScreenSize(final Context context, final Point dest) {
        Point res = cachedScreenSize;
        if (res == null) {
            synchronized (lock) {
                res = cachedScreenSize;
                if (res == null) {
                    final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    res = new Point(metrics.widthPixels, metrics.heightPixels);
                    cachedScreenSize = res;
                }
            }
        }
        dest.set(res.x, res.y);
        return dest;
    }

    public static int getScreenMaxDimension(final Context context) {
        return getMaxScreenDimension(context, new Point());
    }
    
    /**
     * Fills dest with the cached screen size and returns its longer side, e.g. 1920 for 1080x1920.
     */
    public static int getMaxScreenDimension(final Context context, final Point dest) {
        final Point screenSize = fillCachedScreenSize(context, dest);
        return Math.max(screenSize.x, screenSize.y);
    }

    public static Point getDisplaySize(final Context context) {
        return fillDisplaySize(context, new Point());
    }

    /**
     * Unlike getScreenSize this asks the default display on every call; the cached screen size is
     * used only when no WindowManager is returned.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point fillDisplaySize(final Context context, final Point dest) {
        Point result = dest;
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return fillCachedScreenSize(context, dest);
        }
        final Display display = windowManager.getDefaultDisplay();
        // Display.getSize only exists from Honeycomb MR2; older releases use the deprecated width
        // and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(result);
        } else {
            result.x = display.getWidth();
            result.y = display.getHeight();
        }
        return result;
    }

    public static void showToast(final Context context, final int resId, final int duration) {
        showToast(context, context.getResources().getText(resId), duration);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void showToast(final Context context, final CharSequence cs, final int duration) {
        LayoutInflater inflater = LayoutInflater.from(context);
        TextView toastText = (TextView) inflater.inflate(R.layout.toast, null, false);
        toastText.setText(cs);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(toastText);
        toast.show();
    }

    /**
     * Rounds density up to a whole multiplier, e.g. 1.5 gives 2 and 2.0 stays 2.
     */
    public static int getDisplayDensityCeil(final Context context) {
        return (int) Math.ceil(context.getResources().getDisplayMetrics().density);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void doNothing() {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(final Activity activity) {
        // Null or finishing activities count as destroyed; isDestroyed exists only from API 17,
        // and because && binds tighter than || the version check guards just that call.
        return activity == null || activity.isFinishing() || AppUtils.isJellyBeanMr1OrLater() && activity.isDestroyed();
    }

    /**
     * The scheme test ignores case, so HTTPS matches too; null or empty URIs give false.
     */
    public static boolean isHttpUri(Uri uri) {
        if (!isEmptyUri(uri)) {
            final String scheme = uri.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }
        return false;
    }

    /**
     * From Honeycomb on a FileProvider content URI is returned; its authority, the package name
     * plus .fileprovider, has to match the provider declared in the manifest, and getUriForFile
     * throws IllegalArgumentException for files outside the provider's configured paths.
     */
    public static Uri getFileUri(Context context, File file) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Uri.fromFile(file)
                : FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Mutates and returns the same intent: adds the read flag and also grants read access on uri
     * to every package with an activity that resolves the intent. Any failure is printed and the
     * intent is still returned; below Honeycomb it is returned unchanged.
     */
    public static Intent grantUriPermissions(final Context context, final Intent intent,
            final Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                List<ResolveInfo> resInfoList = context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName,
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Names longer than 23 characters are cut to their first 23, the tag length limit of older
     * Android releases; shorter names are used whole.
     */
    public static String getLogTag(Class cls) {
        final String clsSimpleName = cls.getSimpleName();
        return clsSimpleName.length() > 23 ? clsSimpleName.substring(0, 23) : clsSimpleName;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static void removeLayoutListener(View view, ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener l) {
        ViewTreeObserver viewTreeObserver;
        if (vto == null || !vto.isAlive()) {
            if (view == null) {
                return;
            }
            viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver == null || !viewTreeObserver.isAlive()) {
                return;
            }
        } else {
            viewTreeObserver = vto;
        }
        if (AppUtils.isJellyBeanOrLater()) {
            viewTreeObserver.removeOnGlobalLayoutListener(l);
        } else {
            viewTreeObserver.removeGlobalOnLayoutListener(l);
        }
    }

    /**
     * Null is ignored and any Throwable from close is printed rather than thrown, so cleanup in
     * finally blocks cannot replace an earlier exception.
     */
    public static void closeQuietly(final Closeable cl) {
        if (cl != null) {
            try {
                cl.close();
            } catch (final Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    public static boolean alwaysTrue() {
        return true;
    }

    /**
     * Scales the default image size up until its longer side equals getServerMaxImageSize, keeping
     * the aspect ratio; it never scales down, and square sizes take the second branch. E.g. a
     * 1080x1920 screen gives 864x1536; with a max of 2048 the width becomes round(864*2048/1536) =
     * 1152, so the result is 1152x2048.
     */
    public static Point getServerScaledSize(final Context context) {
        final int maxSize = getServerMaxImageSize(context);
        final Point scaledSize = getDefaultImageSize(context);
        if (scaledSize.x > scaledSize.y) {
            if (maxSize > scaledSize.x) {
                scaledSize.y = Math.round((float) scaledSize.y * maxSize / scaledSize.x);
                scaledSize.x = maxSize;
            }
        } else {
            if (maxSize > scaledSize.y) {
                scaledSize.x = Math.round((float) scaledSize.x * maxSize / scaledSize.y);
                scaledSize.y = maxSize;
            }
        }
        return scaledSize;
    }

    /**
     * The server_max_image_size resource, capped at twice the longer screen side; e.g. a 1080x1920
     * screen allows at most 3840.
     */
    public static int getServerMaxImageSize(final Context context) {
        final int maxImageSize = context.getResources().getInteger(R.integer.server_max_image_size);
        final Point screenSize = getScreenSize(context);
        return Math.min(maxImageSize, Math.max(screenSize.x, screenSize.y) << 1);
    }

    public static Point getDefaultImageSize(final Context context) {
        return getTargetSize(context, -1, -1);
    }

    /**
     * With neither size positive, returns 80% of the screen, e.g. 864x1536 for 1080x1920.
     * Otherwise the longer of width and height becomes 80% of the longer screen side and the other
     * follows the ratio: 400x300 on that screen gives 1536x1152. Equal sides take the second
     * branch.
     */
    public static Point getTargetSize(final Context context, int width, int height) {
        final Point result = new Point();
        if (width <= 0 && height <= 0) {
            fillCachedScreenSize(context, result);
            result.x = Math.round(result.x * 0.8f);
            result.y = Math.round(result.y * 0.8f);
        } else {
            int maxHeight = getScreenMaxDimension(context);
            maxHeight = Math.round(maxHeight * 0.8f);
            if (width > height) {
                result.y = Math.round((float) maxHeight * height / width);
                result.x = maxHeight;
            } else {
                result.x = Math.round((float) maxHeight * width / height);
                result.y = maxHeight;
            }

        }
        return result;
    }

    /**
     * Per-app heap limit in megabytes from ActivityManager, read once under the class monitor and
     * then served from cachedMemoryClass.
     */
    public static int getMemoryClass(final Context context) {
        Integer res = cachedMemoryClass;
        if (res == null) {
            synchronized (AppUtils.class) {
                res = cachedMemoryClass;
                if (res == null) {
                    final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    res = manager.getMemoryClass();
                    cachedMemoryClass = res;
                }
            }
        }
        return res;
    }

    public static boolean isLowEndDevice(final Context context) {
        // Only pre-Honeycomb devices can be reported, and only those with a memory class under 48
        // MB.
        return !isHoneycombOrLater() && getMemoryClass(context) < 48;
    }

}
