/*
 * An abstract Drawable that forwards a long list of drawing, bounds, state, tint, theme, hotspot
 * and inflation calls to one wrapped drawable. A subclass overrides only the calls whose arguments
 * or results it changes, as ScaledDrawable does for bounds and drawing. Because most calls go
 * straight to the delegate, the wrapper's own base-class fields (bounds, state, visibility) are
 * left as the Drawable base class sets them, and the delegate holds the real values.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class DrawableWrapper extends Drawable {

    /**
     * The wrapped drawable, set once in the constructor and never null-checked, so a null here
     * makes every forwarded call throw NullPointerException. Subclasses read it directly to
     * forward adjusted arguments.
     */
    protected final Drawable delegate;

    public DrawableWrapper(Drawable drawable) {
        delegate = drawable;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // super.setBounds is not called, so getBounds() on the wrapper itself keeps the base-class
        // rect while the delegate holds the real one.
        delegate.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(@NonNull Rect bounds) {
        // This overload forwards the Rect directly instead of going through the four-int overload,
        // so a subclass that changes bounds must override both.
        delegate.setBounds(bounds);
    }

    /**
     * Methods marked with TargetApi override platform methods that only exist from that API level,
     * so the framework only calls them on devices at or above it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Rect getDirtyBounds() {
        return delegate.getDirtyBounds();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        delegate.setHotspotBounds(left, top, right, bottom);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void getHotspotBounds(@NonNull Rect outRect) {
        delegate.getHotspotBounds(outRect);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // The delegate draws into its own bounds, which are the ones passed through setBounds
        // above.
        delegate.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and color filter change the delegate object itself, so they also show wherever
        // that same object is drawn.
        delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return delegate.getOpacity();
    }

    @Override
    public int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        // The result is the delegate's changed flag; the wrapper's own visibility flag is not
        // updated.
        return delegate.setVisible(visible, restart);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        delegate.setChangingConfigurations(configs);
    }

    @Override
    public int getChangingConfigurations() {
        return delegate.getChangingConfigurations();
    }

    @Override
    @Deprecated
    public void setDither(boolean dither) {
        delegate.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        delegate.setFilterBitmap(filter);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean isFilterBitmap() {
        return delegate.isFilterBitmap();
    }

    @Nullable
    @Override
    public Callback getCallback() {
        // Returns the delegate's callback, not one set on the wrapper, matching invalidateSelf and
        // scheduleSelf below, which also act through the delegate.
        return delegate.getCallback();
    }

    @Override
    public void invalidateSelf() {
        delegate.invalidateSelf();
    }

    @Override
    public void scheduleSelf(@NonNull Runnable what, long when) {
        delegate.scheduleSelf(what, when);
    }

    @Override
    public void unscheduleSelf(@NonNull Runnable what) {
        delegate.unscheduleSelf(what);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public int getLayoutDirection() {
        return delegate.getLayoutDirection();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean onLayoutDirectionChanged(int layoutDirection) {
        return delegate.onLayoutDirectionChanged(layoutDirection);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public int getAlpha() {
        return delegate.getAlpha();
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        delegate.setColorFilter(color, mode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setTint(int tintColor) {
        delegate.setTint(tintColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setTintList(ColorStateList tint) {
        delegate.setTintList(tint);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setTintMode(@Nullable PorterDuff.Mode tintMode) {
        delegate.setTintMode(tintMode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public ColorFilter getColorFilter() {
        return delegate.getColorFilter();
    }

    @Override
    public void clearColorFilter() {
        delegate.clearColorFilter();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setHotspot(float x, float y) {
        delegate.setHotspot(x, y);
    }

    @Override
    public boolean isStateful() {
        return delegate.isStateful();
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        // The wrapper's own onStateChange is not reached through this path; the delegate reacts
        // and its result is returned.
        return delegate.setState(stateSet);
    }

    @NonNull
    @Override
    public int[] getState() {
        return delegate.getState();
    }

    @Override
    public void jumpToCurrentState() {
        delegate.jumpToCurrentState();
    }

    @Nullable
    @Override
    public Drawable getCurrent() {
        // Exposes the delegate as the current drawable, so callers inspecting it see the wrapped
        // object, not the wrapper.
        return delegate.getCurrent();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setAutoMirrored(boolean mirrored) {
        delegate.setAutoMirrored(mirrored);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean isAutoMirrored() {
        return delegate.isAutoMirrored();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void applyTheme(@NonNull Resources.Theme t) {
        delegate.applyTheme(t);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean canApplyTheme() {
        return delegate.canApplyTheme();
    }

    @Nullable
    @Override
    public Region getTransparentRegion() {
        return delegate.getTransparentRegion();
    }

    @Override
    public int getMinimumWidth() {
        return delegate.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return delegate.getMinimumHeight();
    }

    @Override
    public boolean getPadding(@NonNull Rect padding) {
        return delegate.getPadding(padding);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void getOutline(@NonNull Outline outline) {
        delegate.getOutline(outline);
    }

    @NonNull
    @Override
    public Drawable mutate() {
        // The delegate's own mutate is never called, so any state it shares with other drawables
        // from the same constant state stays shared.
        return this;
    }

    @Override
    public void inflate(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs) throws IOException, XmlPullParserException {
        // The delegate parses the XML; the wrapper reads no attributes of its own.
        delegate.inflate(r, parser, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void inflate(@NonNull Resources r, @NonNull XmlPullParser parser, @NonNull AttributeSet attrs, @Nullable Resources.Theme theme) throws IOException, XmlPullParserException {
        delegate.inflate(r, parser, attrs, theme);
    }

    @Nullable
    @Override
    public ConstantState getConstantState() {
        // Cloning through this state yields a drawable of the delegate's type, without the wrapper
        // around it.
        return delegate.getConstantState();
    }
}
