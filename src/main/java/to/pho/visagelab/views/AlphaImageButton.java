/*
 * An ImageButton that wraps any BitmapDrawable passed to setImageDrawable in a
 * PressableBitmapDrawable before handing it to the superclass; other drawables, including null,
 * pass through unchanged.
 */
package to.pho.visagelab.views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AlphaImageButton extends ImageButton {

    public AlphaImageButton(Context context) {
        super(context);
    }

    public AlphaImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A new wrapper is created on every call, so setting the same bitmap drawable twice
            // yields two separate wrappers.
            super.setImageDrawable(new PressableBitmapDrawable((BitmapDrawable) drawable));
        } else {
            super.setImageDrawable(drawable);
        }
    }
}
