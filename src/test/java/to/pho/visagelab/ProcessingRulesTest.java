/*
 * Checks two rules in isolation. FaceDetectUtils.getFaceRect builds a face box from the server's
 * point string and gives null for too few or unparsable points. ProcessingActivity takes from the
 * EventBus only the sticky result Pair whose session id matches its own.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.support.v4.util.Pair;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import to.pho.visagelab.events.ResultEvent;
import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.FaceDetectUtils;

public class ProcessingRulesTest extends AppTest {

    @Test
    public void facePointsGiveTheFaceBoxAndBadOnesNone() {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // Clockwise from the bottom of a box from (10,20) to (110,220), as the server sends them.
            double angle = Math.PI / 2 + i * Math.PI / 8;
            points.append(i > 0 ? "," : "").append('(').append(Math.round(60 + 50 * Math.cos(angle)))
                    .append(',').append(Math.round(120 + 100 * Math.sin(angle))).append(')');
        }
        assertEquals(new Rect(10, 20, 110, 220), FaceDetectUtils.getFaceRect(null, points.toString()));
        // Two points are too few for a box.
        assertNull(FaceDetectUtils.getFaceRect(null, "(1,2),(3,4)"));
        // Only points 0 and 8 have x 60, since cos is 0 there; replacing their x makes them
        // unparsable.
        assertNull(FaceDetectUtils.getFaceRect(null, points.toString().replace("(60,", "(x,")));
    }

    /** A sticky result of another session stays for its own screen; this session's is taken. */
    @Test
    public void processingTakesOnlyItsOwnSessionsResult() {
        // This screen's session id is 0.25.
        ProcessingActivity processing = start(ProcessingActivity.class,
                ProcessingActivity.createIntent(app, 0.25, ApiConfig.firstSample));
        Uri image = Uri.parse(ApiConfig.SERVER_URL + "/images/1.jpg");
        Pair<ResultEvent, ResultEvent> other = new Pair<>(new ResultEvent(0.5, image, image, image, image, null, 10, 10), null);
        EventBus.getDefault().postSticky(other);
        // Lets everything posted to the main looper run before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(processing).getNextStartedActivity());
        // The other session's sticky Pair stays on the bus, untouched.
        assertSame(other, EventBus.getDefault().getStickyEvent(Pair.class));

        Pair<ResultEvent, ResultEvent> own = new Pair<>(new ResultEvent(0.25, image, image, image, image, null, 10, 10), null);
        EventBus.getDefault().postSticky(own);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ResultActivity.class.getName(), shadowOf(processing).getNextStartedActivity().getComponent().getClassName());
        // Taking its own result removes the sticky event, so it is not delivered again.
        assertNull(EventBus.getDefault().getStickyEvent(Pair.class));
    }
}
