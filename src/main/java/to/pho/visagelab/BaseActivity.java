package to.pho.visagelab;

import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Base for the app's activities; passes low-memory and trim callbacks on to Glide.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Any throwable is caught and logged, so a memory callback can never crash the activity.
        try {
            Glide.with(this).onLowMemory();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            Glide.with(this).onTrimMemory(level);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
