/*
 * Shows the pro-version banner screen and attaches ProBannerClickListener to its get-pro button.
 * Unlike the other screens it extends Activity directly, so it does not pass memory callbacks on
 * to Glide.
 */
package to.pho.visagelab;

import android.app.Activity;
import android.os.Bundle;

import to.pho.visagelab.utils.AppUtils;

public class ProBannerActivity extends Activity {

    public static final String TAG = ProBannerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.lockPortraitIfNeeded(this);
        setContentView(R.layout.pro);
        findViewById(R.id.btnGetProVersion).setOnClickListener(new ProBannerClickListener(this));
    }
}
