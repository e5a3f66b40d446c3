/*
 * A button that can draw a drawable from its XML attributes behind its text, sized to the text
 * area, and that wraps a top bitmap compound drawable in a PressableBitmapDrawable. loadAttributes
 * reads the overlay and its padding once, during construction. onDraw then places and draws the
 * overlay on each frame. drawableStateChanged keeps the overlay's state in step with the button's
 * pressed or focused state.
 */
package to.pho.visagelab.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import to.pho.visagelab.ResourceIds;

public class AlphaButton extends StylizedButton {

    private Drawable overlay;
    private Rect padding;

    public AlphaButton(Context context) {
        // Without attributes loadAttributes is not called, so overlay stays null and onDraw draws
        // only the plain button.
        super(context);
    }

    public AlphaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public AlphaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
            Drawable bottom) {
        // Only the top slot is wrapped; left, right and bottom drawables pass through unchanged.
        if (top instanceof BitmapDrawable) {
            top = new PressableBitmapDrawable((BitmapDrawable) top);
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (overlay != null) {
            // overlay covers the text area, extended by the overlay's own padding
            int left, top, right, bottom;
            // Scroll offsets are added because the canvas given to onDraw is already translated by
            // the scroll position. Example: width 200, compound padding 20 on each side, scroll 0
            // and overlay padding 4 give horizontal bounds from 16 to 184.
            left = getCompoundPaddingLeft() + getScrollX();
            top = getExtendedPaddingTop() + getScrollY();
            right = getRight() - getLeft() - getCompoundPaddingRight() + getScrollX();
            bottom = getBottom() - getTop() - getExtendedPaddingBottom() + getScrollY();
            overlay.setBounds(left - padding.left,
                    top - padding.top,
                    right + padding.right,
                    bottom + padding.bottom);
            // Drawn before super.onDraw so the overlay sits under the text and compound drawables.
            overlay.draw(canvas);
        }
        super.onDraw(canvas);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.AlphaButton);
        // peekValue returns null when index 0 of the styleable is not set, leaving overlay null;
        // padding is allocated only in the same branch, so the null check on overlay in onDraw
        // also covers padding.
        if (a.peekValue(0) != null) {
            overlay = a.getDrawable(0);
            padding = new Rect();
            overlay.getPadding(padding);
        }
        a.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (overlay != null) {
            int[] myDrawableState = getDrawableState();
            overlay.setState(myDrawableState);
        }
    }
}
