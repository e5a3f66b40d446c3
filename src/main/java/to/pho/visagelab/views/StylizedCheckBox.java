/*
 * A CheckBox whose typeface comes from attribute index 0 of the StylizedText styleable. Each
 * constructor passes its style arguments to applyAttributes, which maps code 1 to Roboto Regular,
 * code 2 to Roboto Light, and any other value to Typeface.DEFAULT.
 */
package to.pho.visagelab.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import to.pho.visagelab.ResourceIds;
import to.pho.visagelab.utils.FontCache;

public class StylizedCheckBox extends CheckBox {

    public StylizedCheckBox(Context context) {
        super(context);
        applyAttributes(context, null, 0, 0);
    }

    public StylizedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0, 0);
    }

    public StylizedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr, 0);
    }

    /**
     * This constructor exists on the base class only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StylizedCheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Without attrs, as in code-only construction, the base typeface is kept;
        // setCustomTypeface can still be called later.
        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.StylizedText, defStyleAttr, defStyleRes);
            // A missing attribute reads as 0 and so sets Typeface.DEFAULT, replacing any typeface
            // the base style applied.
            setCustomTypeface(array.getInt(0, 0));
            // The array goes back to the pool and must not be read after this.
            array.recycle();
        }
    }

    public void setCustomTypeface(int type) {
        // Typefaces come from FontCache through this view's context.
        switch (type) {
            case 1:setTypeface(FontCache.getRobotoRegular(getContext()));break;
            case 2:setTypeface(FontCache.getRobotoLight(getContext()));break;
            default: setTypeface(Typeface.DEFAULT); break;
        }
    }
}
