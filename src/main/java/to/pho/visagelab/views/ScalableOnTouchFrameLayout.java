/*
 * A FrameLayout that grows by 2.5 percent about its centre while pressed and returns to normal
 * size on release, reserving room so the enlarged content stays inside the space it was given.
 * onMeasure computes that room. For a MATCH_PARENT side it shrinks the measure spec and records an
 * offset that dispatchDraw translates by. For other sides it sets padding from the content size.
 * onTouchEvent starts the expand animation on down and the shrink animation on up, cancel or
 * outside.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

public class ScalableOnTouchFrameLayout extends FrameLayout {

    private final ScaleAnimation expandAnimation;
    private final ScaleAnimation shrinkAnimation;
    private final Point          offset;

    public ScalableOnTouchFrameLayout(Context context) {
        super(context);
        // Both animations scale between 1 and 1.025 on each axis about the view's centre, 0.5
        // relative to itself.
        expandAnimation = new ScaleAnimation(1f, 1.025f, 1f, 1.025f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation = new ScaleAnimation(1.025f, 1f, 1.025f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        offset = new Point();
        initAnimations();
    }

    public ScalableOnTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        expandAnimation = new ScaleAnimation(1f, 1.025f, 1f, 1.025f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation = new ScaleAnimation(1.025f, 1f, 1.025f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        offset = new Point();
        initAnimations();
    }

    public ScalableOnTouchFrameLayout(
            Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        expandAnimation = new ScaleAnimation(1f, 1.025f, 1f, 1.025f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation = new ScaleAnimation(1.025f, 1f, 1.025f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        offset = new Point();
        initAnimations();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScalableOnTouchFrameLayout(
            Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        expandAnimation = new ScaleAnimation(1f, 1.025f, 1f, 1.025f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation = new ScaleAnimation(1.025f, 1f, 1.025f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        offset = new Point();
        initAnimations();
    }

    private void initAnimations() {
        expandAnimation.setDuration(100);
        // fillAfter keeps the enlarged scale after the 100 ms expand ends, until the shrink
        // animation replaces it; the shrink has no fill and ends at scale 1.
        expandAnimation.setFillAfter(true);
        shrinkAnimation.setDuration(100);
    }

    private int insetForSize(int size) {
        // Room on each side so that the size fits after scaling by 1.025, with the total rounded
        // up to an even number. Example: 100 gives 100 - 97 = 3, bumped to 4, so 2 per side; 400
        // gives 400 - 390 = 10, so 5 per side.
        int s = size - (int) Math.floor(size / 1.025f);
        if (s % 2 == 1) {
            ++s;
        }
        return s >> 1;
    }

    private int computeInset(int size, int paddingLeft, int paddingRight) {
        // About 2.5 percent of the content size inside the current padding, rounded up, made even,
        // then split per side; -1 means the total already equals the current padding sum and
        // nothing changes. Example: size 420 with padding 10 and 10 gives content 400, which
        // yields 10, not 20, so 5 per side.
        int s = (int) Math.ceil((size - paddingLeft - paddingRight) * 0.024999976f);
        if (s % 2 == 1) {
            ++s;
        }
        if (s != paddingLeft + paddingRight) {
            return s >> 1;
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reset on every pass so a side that stops being MATCH_PARENT draws without translation.
        offset.set(0, 0);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                int size = MeasureSpec.getSize(widthMeasureSpec);
                offset.x = insetForSize(size);
                // The inset is taken off both ends, so the spec becomes size minus twice the
                // offset, keeping the parent's mode.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(size - (offset.x << 1),
                        MeasureSpec.getMode(widthMeasureSpec));
            }
            if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                int size = MeasureSpec.getSize(heightMeasureSpec);
                offset.y = insetForSize(size);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(size - (offset.y << 1),
                        MeasureSpec.getMode(heightMeasureSpec));
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sides that are not MATCH_PARENT use padding instead of the offset, computed from the
        // size just measured; -1 marks a side to leave alone.
        if (params != null) {
            // Horizontal
            int horizontalInset;
            if (params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                int width = resolveSize(getMeasuredWidth(), widthMeasureSpec);
                horizontalInset = computeInset(width, getPaddingLeft(), getPaddingRight());
            } else {
                horizontalInset = -1;
            }

            // Vertical
            int verticalInset;
            if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                int height = resolveSize(getMeasuredHeight(), heightMeasureSpec);
                verticalInset = computeInset(height, getPaddingTop(), getPaddingBottom());
            } else {
                verticalInset = -1;
            }

            // Re-measure if necessary
            if (horizontalInset >= 0 || verticalInset >= 0) {
                // Only changed sides get new padding, and children are measured again inside it
                // with the same specs.
                setPadding(horizontalInset >= 0 ? horizontalInset : getPaddingLeft(),
                        verticalInset >= 0 ? verticalInset : getPaddingTop(),
                        horizontalInset >= 0 ? horizontalInset : getPaddingRight(),
                        verticalInset >= 0 ? verticalInset : getPaddingBottom());
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (offset.x == 0 && offset.y == 0) {
            super.dispatchDraw(canvas);
            return;
        }

        int saveCount = canvas.save();
        // Moves children in by the inset that onMeasure took off the MATCH_PARENT sides.
        canvas.translate(offset.x, offset.y);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so click and press handling still happen; returning true claims the
        // gesture, so the later up or cancel event reaches this view and the shrink runs.
        super.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startExpandAnimation();
                break;
            case MotionEvent.ACTION_CANCEL:
            // Any of these ends the press and starts the shrink from 1.025 back to 1.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
                startShrinkAnimation();
                break;
            default:
                break;
        }
        return true;
    }

    private void startShrinkAnimation() {
        startAnimation(shrinkAnimation);
    }

    private void startExpandAnimation() {
        startAnimation(expandAnimation);
    }
}
