/*
 * Loads Roboto typefaces from the app's assets and keeps each one in a static map keyed by asset
 * path, so every font file is read only once per process.
 */
package to.pho.visagelab.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    public static final String TAG = FontCache.class.getSimpleName();

    private static final HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    private FontCache() {

    }

    public static Typeface getRobotoRegular(Context context) {
        return loadTypeface(context, "fonts/RobotoRegular.ttf");
    }

    public static Typeface getRobotoLight(Context context) {
        return loadTypeface(context, "fonts/RobotoLight.ttf");
    }

    /**
     * The map is checked once without the lock and again inside it, so two threads that miss
     * together still create the typeface only once.
     */
    private static Typeface loadTypeface(Context context, String fontPath) {
        Typeface typeface = fontCache.get(fontPath);
        if (typeface == null) {
            synchronized (fontCache) {
                typeface = fontCache.get(fontPath);
                if (typeface == null) {
                    try {
                        // The application context is used here so the cache never references the
                        // caller's own context.
                        typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontPath);
                        fontCache.put(fontPath, typeface);
                    } catch (Throwable e) {
                        // The DEFAULT fallback is not stored, so a failed load is tried again on
                        // the next call.
                        typeface = Typeface.DEFAULT;
                    }
                }
            }
        }
        return typeface;
    }

}
