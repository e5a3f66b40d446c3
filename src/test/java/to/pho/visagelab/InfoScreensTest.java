/*
 * Tests the info, FAQ and error screens, and the mapping from failures to messages. Each screen
 * test starts a screen and clicks its buttons. It then reads the intents the screen handed to the
 * system instead of following them. The last test calls getErrorMessage on a table of failures and
 * opens no screen.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParserException;

import to.pho.visagelab.exceptions.ExternalStorageAbsentException;
import to.pho.visagelab.exceptions.InvalidImageException;
import to.pho.visagelab.exceptions.NoFaceFoundException;
import to.pho.visagelab.utils.IntentUtils;

public class InfoScreensTest extends AppTest {

    /**
     * This reads the shown text of a view by id. If the id names something other than a TextView,
     * the cast fails with a ClassCastException rather than an assertion.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsTheVersionAndStartsEachLink() throws Exception {
        // A null intent starts the main screen the way a plain launch would, with no extras.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btnInfo).performClick();
        // open checks that the info button started exactly InfoActivity, then starts that screen
        // from the same intent.
        InfoActivity info = open(main, InfoActivity.class);
        assertEquals("Version 1.0", text(info, R.id.txtAppVersion));

        info.findViewById(R.id.btnContacts).performClick();
        // The contact button wraps its mail intent in a chooser, so the mail itself is read from
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(info).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals(info.getString(R.string.visage_feedback), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        info.findViewById(R.id.btnFacebook).performClick();
        // getNextStartedActivity removes the intent it returns, so each later click is checked
        // against its own intent, not an earlier one.
        assertEquals("http://www.facebook.com/example.page", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.btnTwitter).performClick();
        assertEquals("https://twitter.com/example_account", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.moreAppsLink).performClick();
        // The expected value comes from createMoreAppsIntent, the store search built from
        // DEVELOPER, so the test follows that method rather than a fixed address.
        assertEquals(IntentUtils.createMoreAppsIntent().getData(), shadowOf(info).getNextStartedActivity().getData());
        info.findViewById(R.id.btnFaq).performClick();
        open(info, FaqActivity.class);
    }

    @Test
    public void faqShowsItsTextsWithClickableLinks() {
        FaqActivity faq = start(FaqActivity.class, null);
        TextView feedback = (TextView) faq.findViewById(R.id.text6);
        TextView mail = (TextView) faq.findViewById(R.id.text7);
        assertTrue(feedback.getText().toString().startsWith(faq.getString(R.string.text6)));
        assertTrue(mail.getText().toString().endsWith(faq.getString(R.string.text8_second)));
        // Each link is the first URLSpan over the whole text. If there are no spans, indexing the
        // empty array throws instead of failing the assertion.
        assertEquals("http://feedback.example", ((Spanned) feedback.getText()).getSpans(0, feedback.length(), URLSpan.class)[0].getURL());
        assertEquals("mailto:support@mail.example", ((Spanned) mail.getText()).getSpans(0, mail.length(), URLSpan.class)[0].getURL());
        // Without LinkMovementMethod the spans would still be drawn but would not react to taps.
        assertTrue(feedback.getMovementMethod() instanceof LinkMovementMethod && mail.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void errorShowsItsMessageAnAdAndGoesHome() throws Exception {
        // A specific message such as url_not_found is shown in textOops. The generic
        // error_occurred message, checked at the end of this test, hides that view.
        ErrorActivity error = start(ErrorActivity.class, ErrorActivity.createErrorIntent(app, app.getString(R.string.url_not_found)));
        assertEquals(app.getString(R.string.url_not_found), text(error, R.id.textOops));
        // The ad slot is filled in after start, so the test polls until its text reads Ad (no
        // fill) rather than checking at once.
        Screens.waitFor("the ad slot", () -> text(error, R.id.adViewSmart).equals("Ad (no fill)"));
        error.findViewById(R.id.btnBack).performClick();
        Intent home = shadowOf(error).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Back goes home with CLEAR_TOP and finishes the error screen. An existing main screen is
        // reused and the screens above it are closed.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(error.isFinishing());

        ErrorActivity generic = start(ErrorActivity.class, ErrorActivity.createErrorIntent(app, app.getString(R.string.error_occurred)));
        assertEquals(View.GONE, generic.findViewById(R.id.textOops).getVisibility());
    }

    @Test
    public void eachKindOfFailureHasItsMessage() {
        Resources res = app.getResources();
        // Each row pairs a failure with the string it should produce. An ExecutionException is
        // judged by its message or its cause: the setDataSource message gives choose, a
        // ConnectException cause gives not_connection, and any other message gives error_occurred.
        Object[][] cases = {
                {new NoFaceFoundException("x"), R.string.oops_face_has_not_been_detected},
                {new NetworkErrorException(), R.string.not_connection},
                {new UnknownHostException(), R.string.not_connection},
                {new SocketTimeoutException(), R.string.not_connection},
                {new InvalidImageException(), R.string.photo_not_readimg},
                {new ExternalStorageAbsentException(), R.string.no_sd_card},
                {new ExecutionException("java.lang.RuntimeException: setDataSource failed: status = 0x80000000", null), R.string.choose},
                {new ExecutionException(new java.net.ConnectException("refused")), R.string.not_connection},
                {new ExecutionException("something else", null), R.string.error_occurred},
                {new TimeoutException(), R.string.check_connection},
                {new OutOfMemoryError(), R.string.can_not_process_now},
                {new XmlPullParserException("bad answer"), R.string.can_not_process_now},
                {new IllegalStateException(), R.string.error_occurred},
        };
        for (Object[] kind : cases) {
            // The failure's toString is the assertion message, so a failing row names its own
            // case.
            assertEquals(kind[0].toString(), res.getString((Integer) kind[1]), ErrorActivity.getErrorMessage(res, (Throwable) kind[0]));
        }
    }
}
