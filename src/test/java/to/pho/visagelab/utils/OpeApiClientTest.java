/*
 * Checks that each error code in a server answer maps to its message. For each code, an XML error
 * answer is fed to OpeApiClient.parseAnswer, which must throw. ErrorActivity.getErrorMessage must
 * then turn that exception into the expected string.
 */
package to.pho.visagelab.utils;

import static org.junit.Assert.assertEquals;
import static to.pho.visagelab.utils.OpeApiClient.*;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.pho.visagelab.ErrorActivity;
import to.pho.visagelab.R;

@RunWith(RobolectricTestRunner.class)
public class OpeApiClientTest {

    /** Each error code of the server's answer reaches the user as its own message. */
    @Test
    public void serverErrorCodesBecomeTheirMessages() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Pairs of error code and expected string. NO_FACE and INVALID_RECTANGLE share one
        // message, and the unknown code 99 falls back to the same message as FAILED_TO_PROCESS.
        int[][] codeToMessage = {
                {ERROR_BAD_KEY, R.string.error_occurred},
                {ERROR_NOT_AN_IMAGE, R.string.photo_not_readimg},
                {ERROR_IMAGE_URL_NOT_FOUND, R.string.url_not_found},
                {ERROR_IMAGE_TOO_LARGE, R.string.request_timeout},
                {ERROR_BAD_TEMPLATE, R.string.template_not_found},
                {ERROR_NO_FACE, R.string.oops_face_has_not_been_detected},
                {ERROR_INVALID_RECTANGLE, R.string.oops_face_has_not_been_detected},
                {ERROR_FAILED_TO_PROCESS, R.string.choose},
                {99, R.string.choose},
        };
        for (int[] pair : codeToMessage) {
            String answer = "<image_process_response><status>Error</status><err_code>" + pair[0]
                    + "</err_code><description>d</description></image_process_response>";
            try {
                parseAnswer(new ByteArrayInputStream(answer.getBytes("UTF-8")));
                // AssertionError is an Error, not an Exception, so the catch below does not
                // swallow it, and an answer taken as success fails the test.
                throw new AssertionError("code " + pair[0] + " was taken as success");
            } catch (Exception e) {
                assertEquals("code " + pair[0], res.getString(pair[1]), ErrorActivity.getErrorMessage(res, e));
            }
        }
    }
}
