/*
 * Measures images and computes sizes for them. The helpers read width and height from a stream or
 * file without decoding pixels, scale a size to fit inside limits while keeping the aspect ratio,
 * and copy a bitmap onto a larger canvas with a transparent border.
 */
package to.pho.visagelab.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import to.pho.visagelab.exceptions.InvalidImageException;

public class ImageUtils {

    /**
     * Returns null when the AppUtils.isHoneycombOrLater check passes or the bitmap is recycled;
     * otherwise a 100x80 bitmap with border 2 becomes 104x84, drawn at (2,2).
     */
    public static Bitmap addPadding(Context context, Bitmap bitmap) {
        if (AppUtils.isHoneycombOrLater() || bitmap.isRecycled()) return null;

        Bitmap dstBitmap = null;

        int borderWidth = AppUtils.getDisplayDensityCeil(context);
        final int bitmapWidth = bitmap.getWidth() + (borderWidth + borderWidth);
        final int bitmapHeight = bitmap.getHeight() + (borderWidth + borderWidth);

        dstBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        try {
            Canvas canvas = new Canvas(dstBitmap);
            canvas.drawBitmap(bitmap, borderWidth, borderWidth, null);
        } catch (Throwable th) {
            // On a drawing failure the new bitmap is recycled at once and the caller gets null.
            dstBitmap.recycle();
            dstBitmap = null;
        }

        return dstBitmap;
    }

    /**
     * HTTP URIs are opened as network streams and all others go through the content resolver; the
     * stream is always closed after the bounds are read.
     */
    public static Point getImageSizeFromUri(Context context, Uri uri) throws IOException {
        InputStream stream = null;
        if (AppUtils.isHttpUri(uri))
            stream = new URL(uri.toString()).openStream();
        else stream = context.getContentResolver().openInputStream(uri);

        if (stream == null) throw new InvalidImageException();

        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeStream(stream, null, o);
        } finally {
            AppUtils.closeQuietly(stream);
        }

        // If decoding fails, BitmapFactory leaves outWidth and outHeight at -1, so the returned
        // point can be (-1,-1) rather than an exception.
        return new Point(o.outWidth, o.outHeight);
    }

    public static Point getImageSizeFromFile(File file) {
        final BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), o);

        return new Point(o.outWidth, o.outHeight);
    }

    public static Point fitSizeToBitmap(Bitmap bitmap, int limitWidth, int limitHeight) {
        return calculateFitSize(bitmap.getWidth(), bitmap.getHeight(), limitWidth, limitHeight);
    }

    public static Point fitSizeToDrawable(Drawable d, int limitWidth, int limitHeight) {
        return calculateFitSize(d.getIntrinsicWidth(), d.getIntrinsicHeight(), limitWidth, limitHeight);
    }

    /**
     * Fits the whole image inside the limits, snug on the side that runs out first. 400x200 into
     * 300x300 gives 300x150, and 200x400 into 300x300 gives 150x300. The int casts truncate the
     * scaled side.
     */
    public static Point calculateFitSize(int currWidth, int currHeight, int limitWidth, int limitHeight) {
        if (currWidth <= 0 || currHeight <= 0) {
            throw new IllegalArgumentException("Invalid input size!");
        }
        if (limitWidth <= 0 || limitHeight <= 0) {
            throw new IllegalArgumentException("Invalid input limit size!");
        }

        final float ratio = (float) currWidth / currHeight;
        final Point result = new Point();

        if (ratio > (float) limitWidth / limitHeight) {
            result.y = (int) (limitWidth / ratio);
            result.x = limitWidth;
        } else {
            result.x = (int) (ratio * limitHeight);
            result.y = limitHeight;
        }

        return result;
    }

}
