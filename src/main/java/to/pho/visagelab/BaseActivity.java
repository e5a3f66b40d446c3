package to.pho.visagelab;

import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.h_2;

/**
 * Base for the app's activities; passes low-memory and trim callbacks on to h_2.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Any throwable is caught and logged, so a memory callback can never crash the activity.
        try {
            h_2.a(this).a();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            h_2.a(this).a(level);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
