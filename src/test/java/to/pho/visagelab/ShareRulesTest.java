/*
 * Tests two rules of ShareActivity, each on a screen started directly with ApiConfig.firstSample
 * instead of the main flow. One rule decides which share steps are counted and how the stored
 * count moves. The other replays a link share tapped while an upload is still busy.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Test;

import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.AppPreferences;

public class ShareRulesTest extends AppTest {

    /**
     * shareCounter is private, so reflection reads it. The helper polls until it is non-null, and
     * the tests advance steps only after that.
     */
    private ShareActivity shareScreen() throws Exception {
        ShareActivity share = start(ShareActivity.class, ShareActivity.createIntent(app, ApiConfig.firstSample));
        Field counter = ShareActivity.class.getDeclaredField("shareCounter");
        counter.setAccessible(true);
        Screens.waitFor("the share counter", () -> {
            try {
                return counter.get(share) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        return share;
    }

    /** Steps 1, 3, 6 and every fourth after 6 are counted; the top of the int range wraps into that cycle. */
    @Test
    public void countedShareStepsAndTheirWrap() throws Exception {
        // Each step is stored as the count before one advance; the string is the expected result
        // codes in order. For example, count 6 gives code 1 and count 7, while count 7 gives
        // RESULT_OK and count 8.
        int[] steps = {1, 2, 3, 4, 5, 6, 7, 9, 10, 14, Integer.MAX_VALUE};
        String expected = "1 ok 1 ok ok 1 ok ok 1 1 ok";
        StringBuilder seen = new StringBuilder();
        for (int step : steps) {
            new AppPreferences(app).setCount(step);
            // A fresh screen for each step keeps one screen's already-counted state from reaching
            // the next step.
            ShareActivity share = shareScreen();
            share.advanceShareStep();
            int code = shadowOf(share).getResultCode();
            // RESULT_OK (-1) is written as "ok", and any other code as its number.
            seen.append(seen.length() > 0 ? " " : "").append(code == Activity.RESULT_OK ? "ok" : String.valueOf(code));
            // The count goes up by one, except that Integer.MAX_VALUE continues at 8 instead of
            // overflowing.
            assertEquals(step == Integer.MAX_VALUE ? 8 : step + 1, new AppPreferences(app).getCount());
            if (code == 1) {
                // Once counted, the screen counts no further step.
                share.advanceShareStep();
                assertEquals(step + 1, new AppPreferences(app).getCount());
            }
        }
        assertEquals(expected, seen.toString());
    }

    /** A link share tapped while another one uploads replaces it once the busy upload has stopped. */
    @Test
    public void aShareTappedWhileBusyIsReplayed() throws Exception {
        ShareActivity share = shareScreen();
        share.findViewById(R.id.btnFacebook).performClick();
        share.findViewById(R.id.btnPinterest).performClick();
        Intent started = nextStarted(share);
        // The first activity started must be Pinterest's, so the Facebook share tapped first never
        // starts. The data string is the failure message.
        assertTrue(started.getDataString(), started.getDataString().startsWith("https://pinterest.com/pin/create/button/"));
    }
}
