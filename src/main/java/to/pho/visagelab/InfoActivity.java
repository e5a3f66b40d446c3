/*
 * Shows the about screen with the installed app version and attaches a listener to each of the
 * contact, Facebook, Twitter, more-apps and FAQ controls. Each listener receives this activity.
 */
package to.pho.visagelab;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import to.pho.visagelab.utils.AppUtils;

public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.lockPortraitIfNeeded(this);
        setContentView(R.layout.info);

        TextView txtAppVersion  = (TextView) findViewById(R.id.txtAppVersion);
        try {
            // Reads versionName from the app's own package. If the lookup fails, the version label
            // turns INVISIBLE, which hides it but keeps its layout space so the other controls do
            // not shift.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            txtAppVersion.setText(getResources().getString(R.string.version) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            txtAppVersion.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.btnContacts).setOnClickListener(new InfoFeedbackListener(this));
        findViewById(R.id.btnFacebook).setOnClickListener(new InfoFacebookListener(this));
        findViewById(R.id.btnTwitter).setOnClickListener(new InfoTwitterListener(this));
        findViewById(R.id.moreAppsLink).setOnClickListener(new InfoMoreAppsListener(this));
        findViewById(R.id.btnFaq).setOnClickListener(new InfoFaqListener(this));
    }
}
