/*
 * Wraps a BitmapDrawable as a stateful drawable whose alpha follows the view state: pressed or
 * selected dims it to 100, enabled alone restores 255. Drawing, size, padding and opacity come
 * from the bitmap, and bounds are kept in step on both the bitmap and this drawable.
 */
package to.pho.visagelab.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class PressableBitmapDrawable extends Drawable {

    private final BitmapDrawable bitmap;

    /**
     * Passed as the first state set, it holds pressed and selected, so the drawable starts dimmed
     * at alpha 100 until the view pushes its real state.
     */
    private static final int[] stateAttrs = new int[] {
            android.R.attr.state_pressed,
            android.R.attr.state_selected,
            android.R.attr.state_enabled
    };

    public PressableBitmapDrawable(BitmapDrawable bitmapDrawable) {
        bitmap = bitmapDrawable;
        // Starts with whatever bounds the bitmap already has.
        super.setBounds(bitmap.getBounds());
        setState(stateAttrs);
    }

    public void draw(android.graphics.Canvas canvas) {
        bitmap.draw(canvas);
    }

    public void setAlpha(int alpha) {
        bitmap.setAlpha(alpha);
    }

    public void setColorFilter(ColorFilter cf) {
        bitmap.setColorFilter(cf);
    }

    public boolean isStateful() {
        // Returning true makes the owning view push its drawable state here, which drives
        // onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        // Pressed or selected dims wherever it stands in the array; enabled alone gives full alpha.
        boolean dimmed = false;
        // A set that holds neither enabled nor pressed or selected leaves alpha as it was; for
        // example {enabled, pressed} first sets 255, then 100.
        for (int state : states) {
            switch (state) {
                case android.R.attr.state_enabled:
                    if (!dimmed) {
                        setAlpha(255);
                        invalidateSelf();
                    }
                    break;
                case android.R.attr.state_pressed:
                case android.R.attr.state_selected:
                    dimmed = true;
                    setAlpha(100);
                    invalidateSelf();
                    break;
            }
        }
        // Always reports a change, so the owner redraws after every state update even when alpha
        // did not move.
        return true;
    }

    @Override
    public Drawable getCurrent() {
        // Exposes the bitmap as the current drawable, not this wrapper.
        return bitmap;
    }

    public int getOpacity() {
        return bitmap.getOpacity();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bitmap.setBounds(left, top, right, bottom);
        // Updating both keeps this drawable's getBounds equal to the rect the bitmap draws into.
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        bitmap.setBounds(bounds);
        super.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return bitmap.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return bitmap.getMinimumHeight();
    }

    public boolean getPadding(Rect padding) {
        return bitmap.getPadding(padding);
    }
}
