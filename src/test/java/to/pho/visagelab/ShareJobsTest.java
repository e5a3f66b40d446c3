/*
 * Robolectric tests of the share screen as reached from the main flow. Each test picks the woman
 * model on MainActivity, goes through processing to ResultActivity and opens ShareActivity from
 * there. It then taps share buttons and checks the intents, services, toasts, files and dialogs
 * that follow. The `result` field holds the ResultActivity from the last walk, so the rating test
 * can hand the share screen's result code back to it. `install` registers fake packages in
 * Robolectric's shadow package manager, so shares aimed at a given app find their target.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import to.pho.visagelab.services.DownloadToGallery;
import to.pho.visagelab.utils.ApiConfig;
import to.pho.visagelab.utils.AppPreferences;
import to.pho.visagelab.utils.IntentUtils;

public class ShareJobsTest extends AppTest {

    /**
     * Set by every shareScreen call and read only by aCountedShareStepPromptsToRate, which
     * delivers the share screen's result code to this activity.
     */
    private ResultActivity result;

    /**
     * Walks main screen, woman model, processing, result screen and the shares button. It returns
     * only once the small/large images block is shown, so the tests tap buttons on a loaded
     * preview.
     */
    private ShareActivity shareScreen() throws InterruptedException {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.modelWomanFrame).performClick();
        result = processToResult(main);
        result.findViewById(R.id.btnShares).performClick();
        ShareActivity share = open(result, ShareActivity.class);
        Screens.waitFor("the preview", () -> share.findViewById(R.id.small_large_images_block).isShown());
        return share;
    }

    /**
     * Makes the package manager report the package as installed. The package name is set on both
     * the PackageInfo and its ApplicationInfo.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void linksComeBackAndTheirPagesOpen() throws Exception {
        ShareActivity share = shareScreen();
        share.findViewById(R.id.btnFacebook).performClick();
        Intent facebook = nextStarted(share);
        assertEquals(Intent.ACTION_VIEW, facebook.getAction());
        // The Facebook link ends with the shared page after the sharer prefix. Cutting that prefix
        // leaves the page URL, which must lie under the configured server.
        String page = facebook.getDataString().substring("https://www.facebook.com/sharer/sharer.php?u=".length());
        assertTrue(page.startsWith(ApiConfig.SERVER_URL + "/"));

        share.findViewById(R.id.btnTwitter).performClick();
        // Twitter and Pinterest must carry the same page that Facebook got, each behind its own
        // prefix.
        assertTrue(nextStarted(share).getDataString().startsWith("https://twitter.com/intent/tweet?text= " + page));
        share.findViewById(R.id.btnPinterest).performClick();
        assertTrue(nextStarted(share).getDataString().startsWith("https://pinterest.com/pin/create/button/?url=" + page));

        // The share service takes images only: a page given as the image fails with a toast.
        ShareActivity failing = start(ShareActivity.class, ShareActivity.createIntent(app, Uri.parse(page)));
        // This screen was started with the page URL in place of an image. Tapping Pinterest must
        // end in the error_occurred toast and start no activity.
        failing.findViewById(R.id.btnPinterest).performClick();
        Screens.waitFor("the toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals(app.getString(R.string.error_occurred), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertNull(shadowOf(failing).getNextStartedActivity());
    }

    /**
     * Checks an ACTION_SEND intent: it must grant read access to its EXTRA_STREAM, and that stream
     * must come from the app's own file provider authority. The Uri is returned so a test can
     * compare streams across targets.
     */
    private static Uri streamOf(Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("to.pho.visagelab.fileprovider", stream.getAuthority());
        return stream;
    }

    @Test
    public void theImageGoesToAppsThroughTheFileProvider() throws Exception {
        ShareActivity share = shareScreen();
        // Instagram is not installed yet, so the tap must start no service and no activity and
        // show exactly one toast.
        share.findViewById(R.id.btnInstagram).performClick();
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(share).getNextStartedActivity());

        install("com.instagram.android");
        install("com.twitter.android");
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // Adds a mail composer that resolves ACTION_SENDTO with a mailto scheme. CATEGORY_DEFAULT
        // is needed because implicit activity intents only match filters that declare it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("mail.app", "mail.app.Compose"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("mail.app", "mail.app.Compose"),
                new IntentFilter(Intent.ACTION_SENDTO) {{ addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT); }});

        share.findViewById(R.id.btnInstagram).performClick();
        Intent instagram = nextStarted(share);
        assertEquals("com.instagram.android", instagram.getPackage());
        Uri stream = streamOf(instagram);
        // The stream must open through the content resolver and yield at least one byte.
        assertTrue(app.getContentResolver().openInputStream(stream).read() >= 0);

        share.findViewById(R.id.btnEmail).performClick();
        Intent email = nextStarted(share);
        assertEquals("mail.app", email.getComponent().getPackageName());
        assertEquals(stream, streamOf(email));

        share.findViewById(R.id.btnTwitter).performClick();
        // Twitter goes through a chooser, and the real send intent sits inside it as EXTRA_INTENT.
        Intent chooser = nextStarted(share);
        Intent twitter = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals(stream, streamOf(twitter));
    }

    @Test
    public void downloadStoresTheImageInThePicturesFolderAndNotifies() throws Exception {
        ShareActivity share = shareScreen();
        share.findViewById(R.id.btnDownload).performClick();
        // Without the storage permission, the tap first asks for it, which shows up as a started
        // REQUEST_PERMISSIONS activity.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(share).getNextStartedActivity().getAction());
        // The permission is granted in the shadow app before the callback runs, so a permission
        // check inside the handler also passes. 20002 is passed as the request code.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        share.onRequestPermissionsResult(20002, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadToGallery.class.getName(), download.getComponent().getClassName());
        // Robolectric only records started services, so the test checks the intent and then
        // creates and starts DownloadToGallery by hand.
        Robolectric.buildService(DownloadToGallery.class, download).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.waitFor("the saved notification", () -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> app.getString(R.string.downloaded_title).equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // Exactly one non-empty .jpg file must land in Pictures/VisageLab.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "VisageLab").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
    }

    @Test
    public void aCountedShareStepPromptsToRate() throws Exception {
        ShareActivity share = shareScreen();
        share.findViewById(R.id.btnFacebook).performClick();
        // The share screen's own intent is the request that receiveResult matches the returned
        // result against.
        Intent shareIntent = share.getIntent();
        // Consumes the Facebook intent. The result code asserted next is 1, the code a counted
        // share step sets.
        nextStarted(share);
        assertEquals(1, shadowOf(share).getResultCode());
        shadowOf(result).receiveResult(shareIntent, shadowOf(share).getResultCode(), null);
        // The looper is idled so that the prompt posted by ResultActivity is actually shown.
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!prompt.isShowing());

        // A second counted result brings the prompt back. Accepting it starts the rate intent and
        // leaves the stored count at -1.
        shadowOf(result).receiveResult(shareIntent, 1, null);
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(IntentUtils.getRateAppIntent(app).getData(), shadowOf(result).getNextStartedActivity().getData());
        assertEquals(-1, new AppPreferences(app).getCount());
    }

    @Test
    public void faqLinkAndGetProStartTheirIntents() throws Exception {
        ShareActivity share = shareScreen();
        // The limit text opens the FAQ screen, and the Get Pro button opens a chooser wrapping an
        // intent with the same data as createProIntent(app, false, false).
        share.findViewById(R.id.txtLimit).performClick();
        assertNotNull(open(share, FaqActivity.class).findViewById(R.id.text6));
        share.findViewById(R.id.btnGetProVersion).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(IntentUtils.createProIntent(app, false, false).getData(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
    }
}
