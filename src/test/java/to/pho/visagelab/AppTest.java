package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.bumptech.glide.Glide;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import to.pho.visagelab.dialogs.EffectsDialogFragment;
import to.pho.visagelab.services.VisageUploader;
import to.pho.visagelab.views.CheckableLinearLayout;

/** Runs the app as a user would, the tests playing the host's part: the system, other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    static {
        // This runs in a static block, so the server setting exists before any test class touches
        // ApiConfig.
        Backend.start();
    }

    final Application app = RuntimeEnvironment.getApplication();

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startHost() {
        // Sticky events outlive a test in the EventBus singleton, so one test's posts would
        // otherwise reach the next.
        EventBus.getDefault().removeAllStickyEvents();
        // The scanned list is static and shared by all tests. It is cleared so each test sees only
        // its own scans.
        MediaStoreStandIn.scanned.clear();
        // The provider is registered under the MediaStore authority, so the app's media queries
        // and scans reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Each test is a fresh start of the app's process: its screens are destroyed, and Glide's
     * singleton and the FileProvider's cached roots, which name the old process's folders, go.
     */
    @After
    public void endProcess() throws Exception {
        for (ActivityController<?> screen : screens) {
            // Screens are torn down in the system's order, so each screen's pause, stop and
            // destroy callbacks run.
            screen.pause().stop().destroy();
        }
        // tearDown is private and is reached by reflection. Without it, Glide would keep the
        // previous test's context and caches.
        java.lang.reflect.Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        // sCache maps authorities to roots resolved in an earlier test's folders. Clearing it
        // makes FileProvider resolve them again.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** Opens the activity that `from` started last, from the intent it started. */
    <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from, intent);
        // Comparing by class name makes a wrong target fail here rather than as a cast error
        // later.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Starts a screen as the system would, first destroying the screens that have finished. */
    <T extends Activity> T start(Class<T> screen, Intent intent) {
        for (Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<?> finished = it.next();
            // Only screens that called finish are destroyed. The rest stay alive, as they would on
            // a back stack.
            if (finished.get().isFinishing()) {
                finished.pause().stop().destroy();
                it.remove();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Waits for the next activity that `from` starts, and takes its intent. */
    static Intent nextStarted(Activity from) throws InterruptedException {
        // This polls because the start may come later. peek leaves the intent in place for the
        // take below.
        Screens.waitFor("an activity started from " + from, () -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** A row of the effects panel's list, laid out as a frame of the host would. */
    static CheckableLinearLayout effectItem(EffectsDialogFragment panel, int position) {
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.effects);
        // At 4000 px wide, the wanted rows fall inside the list's bounds. A RecyclerView binds
        // only those, and the holder lookup would otherwise give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 200);
        return (CheckableLinearLayout) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the upload service the app asked for, as the system would. */
    Intent runUploader() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(VisageUploader.class.getName(), intent.getComponent().getClassName());
        // No flags and start id 1, as for a first start.
        Robolectric.buildService(VisageUploader.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** From a click on the main screen: the processing screen, then the result screen it opens. */
    ResultActivity processToResult(MainActivity main) throws InterruptedException {
        runUploader();
        ProcessingActivity processing = open(main, ProcessingActivity.class);
        Screens.waitFor("the result screen", () -> shadowOf(processing).peekNextStartedActivity() != null);
        ResultActivity result = open(processing, ResultActivity.class);
        // The result bitmap loads asynchronously, so callers get the screen only once it has
        // arrived.
        Screens.waitFor("the result image", () -> result.resultHolder.getBitmap() != null);
        return result;
    }

    /** A picture with a face-like oval, saved where a camera or gallery would keep it. */
    static Uri photoFile(String name) throws IOException {
        // The picture is 300x400 with a 120x180 oval from (90,100) to (210,280), centred across
        // the width.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFEEEEEE);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(0xFF995533);
        canvas.drawOval(90, 100, 210, 280, paint);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // This is a file URI, as a camera or gallery hands the app a path.
        return Uri.fromFile(file);
    }
}
