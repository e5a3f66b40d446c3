/*
 * A FrameLayout that keeps a width-to-height ratio, either by shrinking its measured size or, when
 * applyPadding is set, by keeping its size and adding centering padding on the longer axis. The
 * ratio, basicSide and applyPadding values come from XML through loadAttributes or from the
 * setters, and each setter requests a new layout on change. The padding rect holds the padding
 * this class last computed and is reapplied at the start of every measure pass. A ratio of 0 turns
 * the adjustment off.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import to.pho.visagelab.ResourceIds;

public class ProportionalFrameLayout extends FrameLayout {

    public static final String TAG = ProportionalFrameLayout.class.getSimpleName();

    private float          ratio;
    private int            basicSide; // 0, 1 or 2
    /**
     * Padding this class computed on an earlier pass; it is overwritten only when the content
     * ratio drifts by more than 0.01.
     */
    private final Rect     padding;
    private boolean        applyPadding;

    public ProportionalFrameLayout(Context context) {
        super(context);
        ratio = 0;
        basicSide = 0;
        padding = new Rect();
        applyPadding = false;
        loadAttributes(context, null, 0, 0);
    }

    public ProportionalFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ratio = 0;
        basicSide = 0;
        padding = new Rect();
        applyPadding = false;
        loadAttributes(context, attrs, 0, 0);
    }

    public ProportionalFrameLayout(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ratio = 0;
        basicSide = 0;
        padding = new Rect();
        applyPadding = false;
        loadAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProportionalFrameLayout(
            Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ratio = 0;
        basicSide = 0;
        padding = new Rect();
        applyPadding = false;
        loadAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void loadAttributes(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleables.ProportionalFrameLayout, defStyle, defStyleRes);
            // Index 1 holds the basic side, 0 the ratio and 2 the applyPadding flag, each
            // defaulting to 0 or false when absent.
            setBasicSide(a.getInt(1, 0));
            setRatio(a.getFloat(0, 0));
            setApplyPadding(a.getBoolean(2, false));
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reinstates the stored padding if something else changed it, so the content size compared
        // below is measured with the padding this class owns.
        if (applyPadding
                && (getPaddingLeft() != padding.left
                    || getPaddingTop() != padding.top
                    || getPaddingRight() != padding.right
                    || getPaddingBottom() != padding.bottom)) {
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        }

        // do default measure
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // ratio is width divided by height; 0 leaves the default measurement as it is.
        if (ratio != 0) {
            int measuredWidth = getMeasuredWidth();
            int measuredHeight = getMeasuredHeight();

            // Only one side needs to be positive; with a height of 0 the float division is
            // infinite, so the width branch is taken.
            if (measuredWidth > 0 || measuredHeight > 0) {
                if (applyPadding) {
                    final float width = measuredWidth - padding.left - padding.right;
                    final float height = measuredHeight - padding.top - padding.bottom;
                    // The check uses the content area inside the current padding, so once the
                    // padding matches the ratio, later passes leave it alone.
                    if (Math.abs(width - height * ratio) > 0.01) {
                        float diff;
                        // Wider than the ratio: the surplus width is split between left and right,
                        // left taking the rounded half. Example: 1000x500 with ratio 1 gives diff
                        // 500, so left and right are 250 and top and bottom 0; a surplus of 501
                        // gives left 251 and right 250.
                        if ((float) measuredWidth / measuredHeight > ratio) {
                            diff = measuredWidth - measuredHeight * ratio;
                            padding.left = Math.round(diff / 2f);
                            padding.right = Math.round(diff - padding.left);
                            padding.bottom = padding.top = 0;
                        } else {
                            // Taller than the ratio: the surplus height, height minus width over
                            // ratio, is split between top and bottom in the same way.
                            padding.left = padding.right = 0;
                            diff = measuredHeight - measuredWidth / ratio;
                            padding.top = Math.round(diff / 2f);
                            padding.bottom = Math.round(diff - padding.top);
                        }
                        setPadding(padding.left, padding.top, padding.right, padding.bottom);
                        // Measures again with the original specs so children are measured inside
                        // the new padding.
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    final float width = measuredWidth;
                    final float height = measuredHeight;
                    // Without padding the longer side is cut to fit the ratio and the view
                    // remeasures with exact specs. Example: 1000x500 with ratio 1 becomes 500x500,
                    // and 300x600 with ratio 1 becomes 300x300.
                    if (Math.abs(width - height * ratio) > 0.01) {
                        if ((float) measuredWidth / measuredHeight > ratio) {
                            measuredWidth = Math.round(measuredHeight * ratio);
                        } else {
                            measuredHeight = Math.round(measuredWidth / ratio);
                        }
                        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth,
                                        MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(measuredHeight,
                                        MeasureSpec.EXACTLY));
                    }
                }
            }
        }
    }

    /**
     * Get proportional basic side
     *
     * @return proportional basic side
     */
    public float getBasicSide() {
        return basicSide;
    }

    /**
     * Set proportional basic side on new value; values other than 0, 1 and 2 become 0
     *
     * @param basicSide - new value of proportional basic side
     */
    public void setBasicSide(int basicSide) {
        if (basicSide != 1 && basicSide != 2) {
            basicSide = 0;
        }
        if (this.basicSide != basicSide) {
            this.basicSide = basicSide;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Get proportional ratio
     *
     * @return proportional ratio
     */
    public float getRatio() {
        return ratio;
    }

    /**
     * Set proportional ratio on new value
     *
     * @param ratio - new value of proportional ratio
     */
    public void setRatio(float ratio) {
        // Exact float comparison, so any change, however small, triggers a relayout.
        if (this.ratio != ratio) {
            this.ratio = ratio;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Set proportional applyPadding
     *
     * @param applyPadding - proportional applyPadding
     */
    public void setApplyPadding(boolean applyPadding) {
        if (this.applyPadding != applyPadding) {
            this.applyPadding = applyPadding;
            requestLayout();
            invalidate();
        }
    }
}
