/*
 * Tests the result screen's jobs after the woman sample has been processed: holding the preview to
 * see the original, choosing effects from the panel, cancelling the wait dialog, opening the pro
 * screen and applying retouch options again. Choosing an effect or a retouch starts VisageUploader
 * with extras naming the effect and the Retouch. finishRequest runs that service and waits for a
 * new bitmap with no wait dialog. A null from peekNextStartedService shows that a choice started
 * no request.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.view.WindowManager;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import to.pho.visagelab.dialogs.EffectsDialogFragment;
import to.pho.visagelab.dialogs.RetouchDialogFragment;
import to.pho.visagelab.dialogs.WaitDialogFragment;
import to.pho.visagelab.model.EffectCatalog;
import to.pho.visagelab.services.VisageUploader;
import to.pho.visagelab.model.Retouch;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.utils.IntentUtils;

public class ResultJobsTest extends AppTest {

    private ResultActivity resultScreen() throws InterruptedException {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.modelWomanFrame).performClick();
        return processToResult(main);
    }

    private static Bitmap shown(ResultActivity result) {
        // The image's drawable is read as IBitmapDrawable to get the bitmap on screen; another
        // drawable type would throw ClassCastException.
        return ((IBitmapDrawable) ((android.widget.ImageView) result.findViewById(R.id.primary_image)).getDrawable()).getBitmap();
    }

    private static MotionEvent touch(int action, long downTime) {
        // A single pointer at (10,10). A shared downTime makes a down and an up one gesture.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0);
    }

    /** The app answered the service it started: runs it and waits for the new result on screen. */
    private void finishRequest(ResultActivity result) throws InterruptedException {
        // Kept so the wait can compare by reference: the request must install a different Bitmap
        // object.
        Bitmap before = result.resultHolder.getBitmap();
        runUploader();
        Screens.waitFor("the new result", () -> result.resultHolder.getBitmap() != before
                && WaitDialogFragment.find(result.getSupportFragmentManager()) == null);
    }

    @Test
    public void holdingThePreviewShowsTheOriginalUntilRelease() throws Exception {
        ResultActivity result = resultScreen();
        View preview = result.findViewById(R.id.previewContainer);
        // The preview container becomes visible only after the result arrives.
        Screens.waitFor("the original", () -> preview.getVisibility() == View.VISIBLE);
        Bitmap retouched = shown(result);

        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down));
        Bitmap original = shown(result);
        // While pressed, another bitmap is shown and the label turns to see_result.
        assertTrue(original != retouched);
        assertEquals(result.getString(R.string.see_result), ((TextView) result.findViewById(R.id.see)).getText().toString());
        // A 300 ms hold ends without a toast. The two instant taps below produce exactly one
        // toast.
        Thread.sleep(300);
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down));
        assertSame(retouched, shown(result));
        assertEquals(0, ShadowToast.shownToastCount());

        down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, down));
        preview.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, down));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static EffectsDialogFragment openEffects(ResultActivity result) {
        result.findViewById(R.id.btnEffects).performClick();
        // Idling commits the show transaction so that find can return the dialog.
        ShadowLooper.idleMainLooper();
        return EffectsDialogFragment.find(result.getSupportFragmentManager());
    }

    private static String effectButton(ResultActivity result) {
        return ((TextView) result.findViewById(R.id.btnEffects)).getText().toString();
    }

    @Test
    public void effectsAreAppliedByTheServerNoneRestoresAndProOpensTheProScreen() throws Exception {
        ResultActivity result = resultScreen();
        Bitmap retouched = result.resultHolder.getBitmap();
        EffectsDialogFragment panel = openEffects(result);
        // Opening the panel hides the preview.
        Screens.waitFor("the preview to hide", () -> result.previewContainer.getVisibility() == View.GONE);
        RecyclerView list = (RecyclerView) panel.getView().findViewById(R.id.effects);
        int[] categories = {R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4};
        for (int i = categories.length - 1; i >= 0; i--) {
            panel.getView().findViewById(categories[i]).performClick();
            // Each category's list shows as many items as EffectCatalog.effectsForStyle gives for
            // its index.
            assertEquals(EffectCatalog.effectsForStyle(i).size(), list.getAdapter().getItemCount());
        }

        // Item 1 sends the old-photo effect name with no Retouch extra.
        effectItem(panel, 1).performClick();
        Intent upload = shadowOf(app).peekNextStartedService();
        assertEquals(result.getString(R.string.server_old_photo), upload.getStringExtra("extra_effect_name"));
        assertNull(upload.getParcelableExtra(Retouch.tag));
        finishRequest(result);
        assertEquals(result.getString(R.string.short_old_photo), effectButton(result));
        assertTrue(effectItem(panel, 1).isChecked());

        // Item 0 starts no request; the retouched result comes back and the button returns to the
        // plain effect label.
        effectItem(panel, 0).performClick();
        assertNull(shadowOf(app).peekNextStartedService());
        Screens.waitFor("the retouched result", () -> result.resultHolder.getBitmap() != null && effectButton(result).equals(result.getString(R.string.effect)));
        assertTrue(effectItem(panel, 0).isChecked());

        // Item 3 opens the pro screen, starts no request and leaves item 0 selected.
        effectItem(panel, 3).performClick();
        assertEquals(ProBannerActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(effectItem(panel, 0).isChecked());

        panel.dismiss();
        Screens.waitFor("the preview to come back", () -> result.previewContainer.getVisibility() == View.VISIBLE);
    }

    @Test
    public void backOnTheWaitDialogCancelsAndRestoresTheSelection() throws Exception {
        ResultActivity result = resultScreen();
        EffectsDialogFragment panel = openEffects(result);
        effectItem(panel, 2).performClick();
        assertTrue(effectItem(panel, 2).isChecked());
        ShadowLooper.idleMainLooper();

        // Cancelling the wait dialog stops the uploader and puts the selection and button label
        // back to none.
        WaitDialogFragment.find(result.getSupportFragmentManager()).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(VisageUploader.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(effectItem(panel, 0).isChecked());
        assertFalse(effectItem(panel, 2).isChecked());
        assertEquals(result.getString(R.string.effect), effectButton(result));
    }

    @Test
    public void proScreenStartsTheProIntent() throws Exception {
        ResultActivity result = resultScreen();
        result.findViewById(R.id.btnAds).performClick();
        ProBannerActivity pro = open(result, ProBannerActivity.class);
        pro.findViewById(R.id.btnGetProVersion).performClick();
        // Only the data Uris are compared.
        assertEquals(IntentUtils.createProIntent(pro, false, false).getData(), shadowOf(pro).getNextStartedActivity().getData());
    }

    @Test
    public void retouchOptionsAreAppliedAgainUnderTheEffect() throws Exception {
        ResultActivity result = resultScreen();
        EffectsDialogFragment panel = openEffects(result);
        effectItem(panel, 1).performClick();
        finishRequest(result);
        panel.dismiss();

        View button = result.findViewById(R.id.btnRetouch);
        button.performClick();
        ShadowLooper.idleMainLooper();
        RetouchDialogFragment popup = RetouchDialogFragment.find(result.getSupportFragmentManager());
        // Left-bottom gravity with y = display height minus the button's top places the popup's
        // bottom edge at the button's top.
        WindowManager.LayoutParams place = popup.getDialog().getWindow().getAttributes();
        int[] anchor = new int[2];
        button.getLocationInWindow(anchor);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, place.gravity);
        assertEquals(AppUtils.getDisplaySize(result).y - anchor[1], place.y);
        CheckBox skin = (CheckBox) popup.getView().findViewById(R.id.skin);
        Button apply = (Button) popup.getView().findViewById(R.id.btnApplied);
        // The popup opens with skin checked and apply off, since nothing differs yet.
        assertTrue(skin.isChecked());
        assertFalse(apply.isEnabled());
        skin.performClick();
        assertTrue(apply.isEnabled());
        apply.performClick();

        Intent upload = shadowOf(app).peekNextStartedService();
        Retouch retouch = upload.getParcelableExtra(Retouch.tag);
        // The request carries skin smoothing off and sharpening on, and sends the chosen old-photo
        // effect again with it.
        assertFalse(retouch.skinSmoothing);
        assertTrue(retouch.sharpening);
        assertEquals(result.getString(R.string.server_old_photo), upload.getStringExtra("extra_effect_name"));
        finishRequest(result);
        // Five enhancements remain after skin is unchecked.
        assertEquals(result.getResources().getQuantityString(R.plurals.n_enchancements_applied, 5, 5),
                ((TextView) result.findViewById(R.id.txtPopUp)).getText().toString());
        assertEquals(result.getString(R.string.short_old_photo), effectButton(result));
    }
}
