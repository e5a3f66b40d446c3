/*
 * A Button whose typeface is chosen by an integer, read from its XML attributes or passed to
 * setCustomTypeface. loadAttributes runs once in each constructor. With no attributes it does
 * nothing, leaving the framework's default typeface in place.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import to.pho.visagelab.ResourceIds;
import to.pho.visagelab.utils.FontCache;

public class StylizedButton extends Button {

    public StylizedButton(Context context) {
        super(context);
        loadAttributes(context, null, 0, 0);
    }

    public StylizedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0, 0);
    }

    public StylizedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StylizedButton(
            Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void loadAttributes(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        if (attrs != null) {
            // Reads index 0 of the StylizedText styleable with the given default style and style
            // resource, so a value from a theme or style applies as well as one set in the layout;
            // an absent value maps to 0, which selects Typeface.DEFAULT.
            TypedArray a = context.obtainStyledAttributes(attrs,
                    ResourceIds.Styleables.StylizedText, defStyle, defStyleRes);
            setCustomTypeface(a.getInt(0, 0));
            a.recycle();
        }
    }

    /**
     * Set specified font on TextView by typeface id
     *
     * @see FontCache#getRobotoRegular
     * @see FontCache#getRobotoLight
     *
     * @param fontType id of one of supported font types
     *            1 - {@link FontCache#getRobotoRegular} font
     *            2 - {@link FontCache#getRobotoLight} font
     *            anything else - default font
     */
    public void setCustomTypeface(int fontType) {
        switch (fontType) {
            case 1:
                setTypeface(FontCache.getRobotoRegular(getContext()));
                break;
            case 2:
                setTypeface(FontCache.getRobotoLight(getContext()));
                break;
            default:
                setTypeface(Typeface.DEFAULT);
                break;
        }
    }
}
