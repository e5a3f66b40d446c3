/*
 * An AppCompatCheckedTextView whose typeface comes from attribute index 0 of the StylizedText
 * styleable. Only three constructors are offered, so defStyleRes is always 0. Code 1 picks Roboto
 * Regular, code 2 picks Roboto Light, and any other value picks Typeface.DEFAULT.
 */
package to.pho.visagelab.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import to.pho.visagelab.ResourceIds;
import to.pho.visagelab.utils.FontCache;

public class StylizedTextView extends AppCompatCheckedTextView {

    public StylizedTextView(Context context) {
        super(context);
        applyAttributes(context, null, 0, 0);
    }

    public StylizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0, 0);
    }

    public StylizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr, 0);
    }

    private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Without attrs the base typeface is kept; setCustomTypeface can still be called later.
        if (attrs != null) {
            final TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.StylizedText, defStyleAttr, defStyleRes);
            // A missing attribute reads as 0, so Typeface.DEFAULT replaces any typeface from the
            // base style.
            setCustomTypeface(array.getInt(0, 0));
            // The array must not be read after recycling.
            array.recycle();
        }
    }

    public void setCustomTypeface(int type) {
        switch (type) {
            case 1:setTypeface(FontCache.getRobotoRegular(getContext()));break;
            case 2:setTypeface(FontCache.getRobotoLight(getContext()));break;
            default: setTypeface(Typeface.DEFAULT); break;
        }
    }
}
