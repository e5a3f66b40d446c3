/*
 * Tests what the main screen shows when it opens: its buttons, the two sample portraits and the
 * last used photo block. The block appears only after the photo pair saved in AppPreferences has
 * loaded, so both tests poll for it instead of checking at once.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.AppPreferences;

public class MainActivityTest extends AppTest {

    /**
     * This writes a small solid-colour 60 by 80 PNG into the app cache and returns its file Uri,
     * the local half of a last used pair.
     */
    private Uri lastUsedPhoto() throws Exception {
        File photo = new File(app.getCacheDir(), "last.png");
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(photo);
    }

    @Test
    public void opensWithButtonsSamplesAndLastUsedPhoto() throws Exception {
        // The remote half sits under SERVER_URL, so it points at the server this run uses.
        new AppPreferences(app)
                .saveLastUsedUris(lastUsedPhoto(), Uri.parse(ApiConfig.SERVER_URL + "/images/last.jpg"));

        MainActivity activity = start(MainActivity.class, null);

        assertTrue(Screens.visibleTexts(activity).containsAll(Arrays.asList("Camera", "Gallery", "Info")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.modelWoman).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.modelMan)).getDrawable());
        // The block becomes visible only after its image loads in the background, hence the wait
        // before the drawable is checked.
        Screens.waitFor("the last used photo", () -> activity.findViewById(R.id.lastUsedBlock).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) activity.findViewById(R.id.lastUsed)).getDrawable());
        // A sample frame sized by its weight leaves room at its sides for the press growth.
        assertTrue(activity.findViewById(R.id.modelWomanFrame).getPaddingLeft() > 0);
    }

    /** A last used photo whose preview link was not stored shows all the same. */
    @Test
    public void lastUsedPhotoWithoutItsLinkShows() throws Exception {
        // The remote link is null, so the test shows that the local file alone is enough to bring
        // up the block.
        new AppPreferences(app).saveLastUsedUris(lastUsedPhoto(), null);
        MainActivity activity = start(MainActivity.class, null);
        Screens.waitFor("the last used photo", () -> activity.findViewById(R.id.lastUsedBlock).getVisibility() == View.VISIBLE);
    }
}
