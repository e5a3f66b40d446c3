/*
 * Test helpers that read a screen as a person sees it and wait for asynchronous work. visibleTexts
 * walks the decor view depth first, collecting non-empty texts and skipping hidden subtrees.
 * waitFor runs the main looper until a condition holds. savePng draws the decor view into a PNG
 * under target.
 */
package to.pho.visagelab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;

/** What a person sees of a screen: its visible texts, and a PNG of it. */
final class Screens {

    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // INVISIBLE or GONE prunes the whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; texts come in hierarchy order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper, as the host would, until the condition holds or 20 seconds pass. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // A condition that already holds returns at once, without idling the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Each round idles the main looper, then sleeps 20 ms so other threads can post work.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static File savePng(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has no laid-out size (width or height 0).
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target is missing, FileOutputStream
        // throws FileNotFoundException.
        File file = new File("target", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
