/*
 * End-to-end tests of the processing flow, driven through Robolectric shadows. Each test starts
 * the main screen and chooses a photo through a sample frame, the gallery, the camera, the
 * last-used block or a direct processUris call. It then follows the started VisageUploader service
 * and the screens to a result, an error or a stop. Gallery and camera first pass the storage
 * permission request through grantStorage. Results are read from the ResultEvent that the result
 * screen's intent carries. Asynchronous steps are waited on with Screens.waitFor, which runs the
 * main looper.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import to.pho.visagelab.events.ResultEvent;
import to.pho.visagelab.services.VisageUploader;
import to.pho.visagelab.utils.ApiConfig;

public class ProcessingJobsTest extends AppTest {

    private MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /**
     * The result screen carries the event as a parcelable extra under ResultEvent.extraKey; this
     * returns null if the extra is absent.
     */
    private static ResultEvent resultOf(ResultActivity result) {
        return result.getIntent().getParcelableExtra(ResultEvent.extraKey);
    }

    @Test
    public void bothSamplePortraitsAreProcessedAndTheirResultsShown() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.modelWomanFrame).performClick();
        ResultEvent woman = resultOf(processToResult(main));
        // The woman frame's job keeps firstSample as its source remote Uri.
        assertEquals(ApiConfig.firstSample, woman.sourceRemote);
        // The processed image lives under the server's /images/ path, and the face box has a
        // positive width.
        assertTrue(woman.resultRemote.toString().startsWith(ApiConfig.SERVER_URL + "/images/"));
        assertTrue(woman.faceRect.width() > 0);

        main = startMain();
        main.findViewById(R.id.modelManFrame).performClick();
        assertEquals(ApiConfig.secondSample, resultOf(processToResult(main)).sourceRemote);
    }

    /**
     * Checks the pending request and the permission activity Robolectric started for it, then
     * grants the permission in the shadow app. The result is delivered by hand through
     * onRequestPermissionsResult.
     */
    private static void grantStorage(MainActivity main, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The code tells which source asked: 20002 for the gallery and 20001 for the camera, as
        // the two tests below pass.
        assertEquals(requestCode, request.requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void galleryPhotoIsUploadedProcessedAndShown() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btnGallery).performClick();
        grantStorage(main, 20002);
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the pick with a local file Uri as its data, as a gallery app returns its choice.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photoFile("gallery.jpg")));

        ResultEvent result = resultOf(processToResult(main));
        assertTrue(result.sourceRemote.toString().startsWith(ApiConfig.SERVER_URL + "/images/"));
        // The uploaded photo gets its own server Uri, distinct from the processed result.
        assertNotEquals(result.sourceRemote, result.resultRemote);
    }

    @Test
    public void cameraPhotoIsUploadedProcessedAndShown() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.btnCamera).performClick();
        grantStorage(main, 20001);
        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The test plays the camera: it writes a photo into the Uri the app put in EXTRA_OUTPUT
        // and returns RESULT_OK with no data intent.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Files.copy(new File(photoFile("camera.jpg").getPath()).toPath(), out);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        ResultEvent result = resultOf(processToResult(main));
        assertTrue(result.sourceRemote.toString().startsWith(ApiConfig.SERVER_URL + "/images/"));
    }

    @Test
    public void lastUsedPhotoShowsAndIsProcessedAgainWithoutUpload() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.modelManFrame).performClick();
        ResultEvent first = resultOf(processToResult(main));

        MainActivity again = startMain();
        // The block appears asynchronously, so the looper runs until it is visible.
        Screens.waitFor("the last used photo", () -> again.lastUsedBlock.getVisibility() == View.VISIBLE);
        again.findViewById(R.id.lastUsedFrame).performClick();
        Intent upload = runUploader();
        // The repeat job sends the first job's remote source in extra_source_remote_uri.
        assertEquals(first.sourceRemote, upload.getParcelableExtra("extra_source_remote_uri"));
        ProcessingActivity processing = open(again, ProcessingActivity.class);
        ResultEvent second = nextStarted(processing).getParcelableExtra(ResultEvent.extraKey);
        assertEquals(first.sourceRemote, second.sourceRemote);
    }

    @Test
    public void processingScreenCountsUpAndBackStopsTheUpload() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.modelWomanFrame).performClick();
        ProcessingActivity processing = open(main, ProcessingActivity.class);
        TextView time = (TextView) processing.findViewById(R.id.txtTime);
        // The counter starts at 0 and must change while the looper runs.
        assertEquals(processing.getString(R.string.processing, 0), time.getText().toString());
        Screens.waitFor("the counter to rise", () -> !time.getText().toString().equals(processing.getString(R.string.processing, 0)));

        // btnClick stops VisageUploader and finishes the processing screen.
        processing.findViewById(R.id.btnClick).performClick();
        assertEquals(VisageUploader.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(processing.isFinishing());
    }

    /** A new start replaces the running job; the replaced job's end leaves the service to the new one. */
    @Test
    public void aNewStartReplacesTheRunningJobAndKeepsTheService() throws Exception {
        // Two jobs are started before the service runs. The first intent gets onCreate and start
        // id 1; the newest gets start id 2.
        MainActivity main = startMain();
        main.processUris(ApiConfig.firstSample, null);
        main.processUris(ApiConfig.secondSample, null);
        ServiceController<VisageUploader> uploader = Robolectric.buildService(VisageUploader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent newest = shadowOf(app).getNextStartedService();
        uploader.withIntent(newest).startCommand(0, 2);

        // The wait ends only when stopSelf was last called with id 2, the newest job's id.
        Screens.waitFor("the newest job to stop the service", () -> shadowOf(uploader.get()).getStopSelfId() == 2);
        Pair<?, ?> result = EventBus.getDefault().getStickyEvent(Pair.class);
        // The sticky Pair's first element must hold the newest intent's session_id exactly (delta
        // 0).
        assertEquals(newest.getDoubleExtra("session_id", -1), ((ResultEvent) result.first).getSessionId(), 0);
    }

    @Test
    public void aPickedFileThatIsNoImageOpensTheErrorScreen() throws Exception {
        // The file has a .jpg name but holds text, so only decoding it can reject it.
        File notImage = new File(photoFile("broken.jpg").getPath());
        try (FileOutputStream out = new FileOutputStream(notImage)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        MainActivity main = startMain();
        main.processUris(Uri.fromFile(notImage), null);
        runUploader();
        ProcessingActivity processing = open(main, ProcessingActivity.class);
        // Waits until processing starts its next screen, which must be the error screen.
        Screens.waitFor("the error screen", () -> shadowOf(processing).peekNextStartedActivity() != null);
        ErrorActivity error = open(processing, ErrorActivity.class);
        assertEquals(error.getString(R.string.photo_not_readimg), ((TextView) error.findViewById(R.id.textOops)).getText().toString());
    }

    @Test
    public void withoutNetworkTheConnectionErrorShows() {
        MainActivity main = startMain();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the error screen then opens straight from the
        // main screen.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.findViewById(R.id.modelWomanFrame).performClick();
        ErrorActivity error = open(main, ErrorActivity.class);
        assertEquals(error.getString(R.string.check_connection), ((TextView) error.findViewById(R.id.textOops)).getText().toString());
    }

    /**
     * The stored counter picks the layout of each launch: the interstitial on 3, 9, 15, the smart
     * banner on 5 and 10, the rectangle otherwise; with each, processing goes on to the result.
     */
    @Test
    public void adLayoutsRotateAndNoneStopsProcessing() throws Exception {
        // One digit per launch: 1 smart banner, 3 rectangle, 2 neither of them (the interstitial).
        // Launches 3, 9 and 15 give 2; launches 5 and 10 give 1.
        String expected = "3 3 2 3 1 3 3 3 2 1 3 3 3 3 2";
        StringBuilder seen = new StringBuilder();
        for (int launch = 1; launch <= 15; launch++) {
            MainActivity main = startMain();
            main.findViewById(R.id.modelWomanFrame).performClick();
            Intent upload = shadowOf(app).getNextStartedService();
            ProcessingActivity processing = open(main, ProcessingActivity.class);
            // The layout is told by which ad view exists: smart first, then rectangle, otherwise
            // 2.
            int type = processing.findViewById(R.id.adViewSmart) != null ? 1 : processing.findViewById(R.id.adViewRect) != null ? 3 : 2;
            seen.append(launch > 1 ? " " : "").append(type);
            // Launches 3, 4 and 5 cover one of each layout (2, 3, 1); only these run the uploader
            // and check that the result screen follows.
            if (launch == 3 || launch == 4 || launch == 5) {
                Robolectric.buildService(VisageUploader.class, upload).create().startCommand(0, 1);
                assertEquals(ResultActivity.class.getName(), nextStarted(processing).getComponent().getClassName());
            }
            // Back ends each launch before the next one starts.
            processing.onBackPressed();
        }
        assertEquals(expected, seen.toString());
    }
}
