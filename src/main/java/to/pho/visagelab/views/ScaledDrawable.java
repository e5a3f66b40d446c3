/*
 * Shows a wrapped drawable at a fixed intrinsic width and height. The scale factors are source
 * size over target size; bounds given to this drawable are divided by them before reaching the
 * delegate, and draw multiplies the canvas by them, so the delegate ends up filling the given
 * bounds. For example, a 200x100 source with width 100 and height 50 gives scale 2; bounds
 * (0,0,100,50) become (0,0,50,25) on the delegate, and the doubled canvas spreads that back to
 * 100x50.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;

public class ScaledDrawable extends DrawableWrapper {

    private final int width;
    private final int height;
    private final float scaleX;
    private final float scaleY;

    public ScaledDrawable(Drawable drawable, int width, int height) {
        super(drawable);
        this.width = width;
        this.height = height;

        final int dwidth = drawable.getIntrinsicWidth();
        final int dheight = drawable.getIntrinsicHeight();

        // Float division, so a width or height of 0 gives an infinite factor, and a source without
        // intrinsic size (-1) gives a negative one.
        scaleX = (float)dwidth/width;
        scaleY = (float)dheight/height;
    }

    public ScaledDrawable(Resources resources, Bitmap bitmap, int width, int height) {
        this(new BitmapDrawable(resources, bitmap), width, height);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The int casts truncate toward zero; left 5 with scaleX 2 becomes 2.
        delegate.setBounds((int)(left/scaleX), (int)(top/scaleY), (int)(right/scaleX), (int)(bottom/scaleY));
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Rect getDirtyBounds() {
        final Rect r = delegate.getDirtyBounds();
        // Maps the delegate's rect back to outer coordinates by multiplying, the inverse of
        // setBounds.
        return new Rect((int)(r.left * scaleX), (int)(r.top * scaleY), (int)(r.right * scaleX), (int)(r.bottom * scaleY));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        delegate.setHotspotBounds((int)(left/scaleX), (int)(top/scaleY), (int)(right/scaleX), (int)(bottom/scaleY));
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void getHotspotBounds(@NonNull Rect outRect) {
        delegate.getHotspotBounds(outRect);
        // Each compound assignment multiplies in float and then truncates back to int.
        outRect.left *= scaleX;
        outRect.top *= scaleY;
        outRect.right *= scaleX;
        outRect.bottom *= scaleY;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Saving and restoring to the count keeps the scale from leaking into whatever the caller
        // draws next.
        int cnt = canvas.save();
        canvas.scale(scaleX, scaleY);
        delegate.draw(canvas);
        canvas.restoreToCount(cnt);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getMinimumWidth() {
        final int intrinsicWidth = getIntrinsicWidth();
        // Reports the fixed width, with negative values clamped to 0.
        return intrinsicWidth > 0 ? intrinsicWidth : 0;
    }

    @Override
    public int getMinimumHeight() {
        final int intrinsicHeight = getIntrinsicHeight();
        return intrinsicHeight > 0 ? intrinsicHeight : 0;
    }
}
