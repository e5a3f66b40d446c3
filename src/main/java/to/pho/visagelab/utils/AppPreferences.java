/*
 * Keeps a few app values in a private SharedPreferences file named after the class: a processing
 * counter defaulting to 0, a count defaulting to 1, and the last used remote and local image URIs.
 * The URIs are stored as strings and parsed back with AppUtils.parseUri, so a missing value reads
 * as null.
 */
package to.pho.visagelab.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppPreferences {
    private SharedPreferences prefs;
    private static final String PREFS_NAME = AppPreferences.class.getSimpleName();

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setProcessingCount(int count) {
        prefs.edit()
                .putInt("processing", count)
                .apply();
    }

    public int getProcessingCount() {
        return prefs.getInt("processing", 0);
    }

    /**
     * Null or empty URIs are written as null, which removes that key; commit writes synchronously,
     * unlike the apply calls elsewhere, so both values are stored before this returns.
     */
    public void saveLastUsedUris(Uri localUri, Uri uri) {
        prefs.edit()
                .putString("last_used_local_uri", AppUtils.isEmptyUri(localUri) ? null : localUri.toString())
                .putString("last_used", AppUtils.isEmptyUri(uri) ? null : uri.toString())
                .commit();
    }

    public Uri getLastUsedUri() {
        return AppUtils.parseUri(prefs.getString("last_used", null));
    }

    public Uri getLastUsedLocalUri() {
        return AppUtils.parseUri(prefs.getString("last_used_local_uri", null));
    }

    public int getCount() {
        return prefs.getInt("count", 1);
    }

    public void setCount(int count) {
        prefs.edit().putInt("count", count).apply();
    }

}
