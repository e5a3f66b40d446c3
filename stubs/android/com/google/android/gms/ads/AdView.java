// Stand-in for the Play services banner view, which needs Google Play services on the device: a
// plain placeholder box that reaches no network; every load is answered with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xCF, 0xD8, 0xDC));
        setTextColor(Color.DKGRAY);
        setText("Ad");
    }

    /**
     * Unlike the real AdView, this fetches nothing.
     */
    public void loadAd(AdRequest request) {
        setText("Ad (no fill)");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
