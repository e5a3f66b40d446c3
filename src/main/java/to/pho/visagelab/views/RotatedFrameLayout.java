/*
 * A FrameLayout that shows its content rotated by rotationDeg, normalized to the range 0 to 360.
 * On Honeycomb and later, outside the layout editor, the rotation is handed to View.setRotation
 * and the layout and its children get hardware layers. Otherwise the canvas is rotated in
 * dispatchDraw, and invalidated rectangles are rotated the same way in invalidateChildInParent.
 * Whenever the angle is not 0, onMeasure turns the rotation into equal padding on opposite sides
 * so the rotated content fits. The matrix and rotatedBounds fields are scratch space reset by each
 * method that uses them, and pivot is set in onSizeChanged.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import to.pho.visagelab.ResourceIds;
import to.pho.visagelab.utils.AppUtils;

public class RotatedFrameLayout extends FrameLayout {

    public static final String          TAG = RotatedFrameLayout.class.getSimpleName();

    /**
     * Lets onMeasure find the natural size of the content with no limit from the parent.
     */
    private static final int UNSPECIFIED_SPEC = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    private final Point offset;
    private final Matrix matrix;
    private final RectF rotatedBounds;
    private final PointF pivot;
    private final Point size;
    private float rotationDeg;

    public RotatedFrameLayout(Context context) {
        super(context);

        offset = new Point();
        matrix = new Matrix();
        rotatedBounds = new RectF();
        pivot = new PointF();
        size = new Point();
        loadAttributes(context, null, 0, 0);
    }

    public RotatedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        offset = new Point();
        matrix = new Matrix();
        rotatedBounds = new RectF();
        pivot = new PointF();
        size = new Point();
        loadAttributes(context, attrs, 0, 0);
    }

    public RotatedFrameLayout(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        offset = new Point();
        matrix = new Matrix();
        rotatedBounds = new RectF();
        pivot = new PointF();
        size = new Point();
        loadAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RotatedFrameLayout(
            Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        offset = new Point();
        matrix = new Matrix();
        rotatedBounds = new RectF();
        pivot = new PointF();
        size = new Point();
        loadAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadAttributes(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        if (AppUtils.isHoneycombOrLater()) {
            // The whole layout draws through a hardware layer whose paint has filtering,
            // anti-aliasing and dithering flags, to smooth the rotated result.
            setLayerType(LAYER_TYPE_HARDWARE, new Paint(Paint.FILTER_BITMAP_FLAG
                    | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
        }
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleables.RotatedLayout, defStyle, defStyleRes);
            // Index 0 of the styleable is the angle in degrees; it goes through setRotationDeg, so
            // it is normalized and applied like any later change.
            setRotationDeg(a.getFloat(0, 0f));
            a.recycle();
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        // Every addView overload applies the same treatment. The framework overloads can call one
        // another, so a child may pass through more than once, which changes nothing because a
        // layer is set only when none exists and the paint flags are set to fixed values.
        applyLayerOptimizations(child);
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        applyLayerOptimizations(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        applyLayerOptimizations(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        applyLayerOptimizations(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        super.addView(child, width, height);
        applyLayerOptimizations(child);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void applyLayerOptimizations(View view) {
        if (view == null) {
            return;
        }

        if (AppUtils.isHoneycombOrLater()) {
            // On Honeycomb and later, a child that already has a layer type keeps it, and nothing
            // recurses into its children.
            if (view.getLayerType() == LAYER_TYPE_NONE) {
                view.setLayerType(LAYER_TYPE_HARDWARE, null);
            }
            return;
        }

        // Before Honeycomb there are no layers, so smoothing is set on bitmap paints instead: the
        // background, a FrameLayout foreground, an ImageView drawable, and recursively every
        // descendant.
        applyPaintFlags(view.getBackground());

        if (view instanceof ViewGroup) {
            if (view instanceof FrameLayout) {
                applyPaintFlags(((FrameLayout) view).getForeground());
            }
            ViewGroup group = ((ViewGroup) view);
            for (int i = group.getChildCount() - 1; i >= 0; --i) {
                final View child = group.getChildAt(i);
                applyLayerOptimizations(child);
            }
        } else if (view instanceof ImageView) {
            applyPaintFlags(((ImageView) view).getDrawable());
        }
    }

    public static void applyPaintFlags(Drawable drawable) {
        if (AppUtils.isHoneycombOrLater()) {
            return;
        } else if (drawable instanceof BitmapDrawable) {
            Paint paint = ((BitmapDrawable) drawable).getPaint();
            final int flag = Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG
                    | Paint.DITHER_FLAG;
            // setFlags replaces the paint's whole flag set rather than adding to it.
            paint.setFlags(flag);
        } else if (drawable instanceof NinePatchDrawable) {
            Paint paint = ((NinePatchDrawable) drawable).getPaint();
            // Nine-patches get filtering and dithering but not anti-aliasing.
            final int flag = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
            paint.setFlags(flag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rotationDeg == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Measure ourselves
        super.onMeasure(UNSPECIFIED_SPEC, UNSPECIFIED_SPEC);
        // The natural size is resolved against the parent's specs, giving the box the rotated
        // content must fit.
        final int measureWidth = resolveSize(getMeasuredWidth(), widthMeasureSpec);
        final int measureHeight = resolveSize(getMeasuredHeight(), heightMeasureSpec);

        final ViewGroup.LayoutParams lp = getLayoutParams();
        if (measureWidth <= 0 || measureHeight <= 0 || lp == null) {
            // Nothing to rotate; let the default measurement code deal with it.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Determine how large we are after rotation
        matrix.reset();
        // Rotation is about the centre of that box; integer division drops half a pixel for odd
        // sizes.
        matrix.postRotate(rotationDeg, measureWidth / 2, measureHeight / 2);
        rotatedBounds.set(0f, 0f, measureWidth, measureHeight);
        // When the view fills its parent in both directions its size is fixed, so the content is
        // scaled down until its rotation fits, and the padding is the space left around the
        // scaled, unrotated box.
        if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            // Determine how large we are after rotation
            matrix.mapRect(rotatedBounds);
            if (rotatedBounds.width() != 0 && rotatedBounds.height() != 0) {
                // Figure out how to scale to fill parent dimensions
                final float scale = Math.min(measureWidth / rotatedBounds.width(),
                        measureHeight / rotatedBounds.height());

                // Determine the bounds of the view at the desired
                // measurements with the scale applied back in
                matrix.postTranslate(-measureWidth / 2, -measureHeight / 2);
                matrix.postScale(scale, scale);
                matrix.postRotate(-rotationDeg);

                final float[] pts = new float[] { 0f, 0f, measureWidth, measureHeight };
                matrix.mapPoints(pts);
                final float measuredWidth = pts[2] - pts[0];
                final float measuredHeight = pts[3] - pts[1];
                // Half the leftover space, rounded up by the +1 before the shift. Example: (200 -
                // 100 + 1) >> 1 = 50 and (100 - 50 + 1) >> 1 = 25, leaving a 100x50 content box
                // whose 90-degree rotation, 50x100, fits in 200x100.
                offset.x = (measureWidth - (int) measuredWidth + 1) >> 1;
                offset.y = (measureHeight - (int) measuredHeight + 1) >> 1;
                applyOffset();
            }
        } else {
            matrix.mapRect(rotatedBounds);
            // Here the size is not scaled, and the padding is half of how much the rotated box
            // grows, rounded up. It can be negative: 200x100 at 90 degrees gives -50 horizontally
            // and 50 vertically, while 100x100 at 45 degrees gives 21 on each side.
            offset.x = (int) Math.ceil((rotatedBounds.width() - measureWidth) / 2f);
            offset.y = (int) Math.ceil((rotatedBounds.height() - measureHeight) / 2f);
            applyOffset();
        }

        // Measures again with the caller's specs so children are sized inside the new padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void applyOffset() {
        // setPadding is skipped when nothing differs, so repeated measure passes do not call it
        // again.
        if (getPaddingLeft() != offset.x
                || getPaddingRight() != offset.x
                || getPaddingTop() != offset.y
                || getPaddingBottom() != offset.y) {
            setPadding(offset.x, offset.y, offset.x, offset.y);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        size.set(w, h);
        // Pivot is the centre of the view in whole pixels; dispatchDraw and
        // invalidateChildInParent both read it.
        pivot.set(w / 2, h / 2);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // When setRotation does the work, or the angle is 0, children draw normally.
        if ((AppUtils.isHoneycombOrLater() && !isInEditMode()) || rotationDeg == 0) {
            super.dispatchDraw(canvas);
            return;
        }

        int saveCount = canvas.save();
        // The pivot is shifted by half the difference between opposite paddings; with the
        // symmetric padding from applyOffset that shift is 0, so rotation is about the view
        // centre.
        canvas.rotate(rotationDeg,
                pivot.x + (getPaddingLeft() - getPaddingRight()) / 2,
                pivot.y + (getPaddingTop() - getPaddingBottom()) / 2);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Calculate how dirty rect is effected
        if ((!AppUtils.isHoneycombOrLater() || isInEditMode())
                && rotationDeg != 0 && location != null && location.length == 2) {
            // Runs under the same conditions as the canvas rotation in dispatchDraw. The dirty
            // rect is moved by location, rotated about the same pivot the canvas uses, rounded
            // outward with floor and ceil so the rotated area is fully covered, then moved back.
            int xOffset = location[0];
            int yOffset = location[1];
            rotatedBounds.left = dirty.left + xOffset;
            rotatedBounds.top = dirty.top + yOffset;
            rotatedBounds.right = dirty.right + xOffset;
            rotatedBounds.bottom = dirty.bottom + yOffset;

            // Reset is needed because onMeasure leaves its own transform in the shared matrix.
            matrix.reset();
            matrix.postRotate(rotationDeg,
                    pivot.x + (getPaddingLeft() - getPaddingRight()) / 2,
                    pivot.y + (getPaddingTop() - getPaddingBottom()) / 2);
            matrix.mapRect(rotatedBounds);
            dirty.left = (int) Math.floor(rotatedBounds.left) - xOffset;
            dirty.top = (int) Math.floor(rotatedBounds.top) - yOffset;
            dirty.right = (int) Math.ceil(rotatedBounds.right) - xOffset;
            dirty.bottom = (int) Math.ceil(rotatedBounds.bottom) - yOffset;
        }

        return super.invalidateChildInParent(location, dirty);
    }

    public float getRotationDeg() {
        return rotationDeg;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setRotationDeg(float rotationDeg) {
        // Normalizes into the range 0 to 360, so -90 becomes 270 and 725 becomes 5 and equal
        // angles compare equal below.
        rotationDeg %= 360;
        if (rotationDeg < 0) {
            rotationDeg += 360;
        }

        if (this.rotationDeg != rotationDeg) {
            this.rotationDeg = rotationDeg;

            boolean useRequestLayout = true;
            // Here the view rotates itself through setRotation, which needs no new layout; the
            // padding from onMeasure is recomputed on the next measure pass.
            if (AppUtils.isHoneycombOrLater() && !isInEditMode()) {
                useRequestLayout = false;
                setRotation(rotationDeg);
            }

            if (useRequestLayout) {
                requestLayout();
                invalidate();
            }
        }
    }
}
