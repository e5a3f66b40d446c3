/*
 * Rules of the result state and the result dialogs, checked without processing. ResultState and
 * Retouch are written to a Parcel and read back. EffectsDialogFragment keeps its effect selection
 * per category, and RetouchDialogFragment enables apply only while the boxes differ.
 * ResultActivity.ResultImageHolder cuts a square preview. The dialogs are shown on a bare main
 * screen, and the looper is idled so they attach.
 */
package to.pho.visagelab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import to.pho.visagelab.dialogs.EffectsDialogFragment;
import to.pho.visagelab.dialogs.RetouchDialogFragment;
import to.pho.visagelab.model.EffectCatalog;
import to.pho.visagelab.model.ResultState;
import to.pho.visagelab.model.Retouch;

public class ResultRulesTest extends AppTest {

    @Test
    public void stateAndRetouchSurviveAParcel() {
        ResultState state = new ResultState();
        // Group 2 and effect 5 are chosen; the Retouch has three options on, as the checks below
        // expect.
        state.set(2, 5, new Retouch(true, false, true, false, false, true), EffectCatalog.effectsForStyle(2).get(5));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(state, 0);
        parcel.writeParcelable(Retouch.none, 0);
        // Rewinds before reading; the two parcelables are read back in the order they were
        // written.
        parcel.setDataPosition(0);
        ResultState back = parcel.readParcelable(ResultState.class.getClassLoader());
        Retouch none = parcel.readParcelable(Retouch.class.getClassLoader());

        assertEquals(2, back.groupPosition);
        assertEquals(5, back.effectPosition);
        assertEquals(state.effect.getNameRes(), back.effect.getNameRes());
        assertFalse(back.effect.isNone());
        assertTrue(back.retouch.skinSmoothing && back.retouch.teethWhitening && back.retouch.sharpening);
        assertFalse(back.retouch.eyeBrightening || back.retouch.blemishRemoval || back.retouch.faceSlimming || back.retouch.vignette);
        assertEquals(3, back.retouch.countEnabled());
        // countEnabled gives 0 for Retouch.none even though its vignette is set.
        assertTrue(none.vignette);
        assertEquals(0, none.countEnabled());
    }

    private static boolean checked(EffectsDialogFragment panel, int position) {
        return effectItem(panel, position).isChecked();
    }

    /** An effect is remembered for its own category only; "none" selects none in every category. */
    @Test
    public void effectSelectionBelongsToOneCategoryAndNoneToAll() {
        FragmentManager fm = start(MainActivity.class, null).getSupportFragmentManager();
        // The panel opens on group 1 with effect 4 selected.
        EffectsDialogFragment.show(fm, 1, 4);
        ShadowLooper.idleMainLooper();
        EffectsDialogFragment panel = EffectsDialogFragment.find(fm);
        assertTrue(checked(panel, 4));
        panel.selectGroup(3);
        // Group 3 has neither none nor item 4 checked.
        assertFalse(checked(panel, 0) || checked(panel, 4));
        panel.selectGroup(1);
        assertTrue(checked(panel, 4));

        // None chosen in group 1 shows as checked in group 2 as well.
        panel.selectEffect(0);
        panel.selectGroup(2);
        assertTrue(checked(panel, 0));
        try {
            // The list's size is one past its last index. It must throw IllegalArgumentException
            // and leave none selected.
            panel.selectEffect(EffectCatalog.effectsForStyle(2).size());
            throw new AssertionError("an effect past the list was taken");
        } catch (IllegalArgumentException expected) {
            assertTrue(checked(panel, 0));
        }
    }

    /** Apply is on while any box differs from the retouch the popup opened with. */
    @Test
    public void applyIsOnlyEnabledWhileABoxDiffers() {
        MainActivity host = start(MainActivity.class, null);
        // The popup is anchored to btnInfo and opens with Retouch.all.
        RetouchDialogFragment.show(host.getSupportFragmentManager(), host.findViewById(R.id.btnInfo), Retouch.all);
        ShadowLooper.idleMainLooper();
        View popup = RetouchDialogFragment.find(host.getSupportFragmentManager()).getView();
        Button apply = (Button) popup.findViewById(R.id.btnApplied);
        CheckBox skin = (CheckBox) popup.findViewById(R.id.skin);
        CheckBox color = (CheckBox) popup.findViewById(R.id.color);

        // After these three clicks skin is back as opened and only color differs, so apply is on.
        skin.performClick();
        color.performClick();
        skin.performClick();
        assertTrue(apply.isEnabled());
        assertEquals(host.getString(R.string.apply), apply.getText().toString());
        color.performClick();
        assertFalse(apply.isEnabled());
        assertEquals(host.getString(R.string.applied), apply.getText().toString());
    }

    private static int leftEdgeColour(Drawable drawable) {
        // Renders the drawable at its intrinsic size and samples the pixel one eighth across, at
        // mid height.
        Bitmap shown = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, shown.getWidth(), shown.getHeight());
        drawable.draw(new Canvas(shown));
        return shown.getPixel(shown.getWidth() / 8, shown.getHeight() / 2);
    }

    /** The preview is a square cut around the face, kept inside the image; without a face, the middle. */
    @Test
    public void previewIsCroppedAroundTheFace() {
        // A 1200x800 photo: x below 400 is red, the rest blue.
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF0000FF);
        Canvas left = new Canvas(photo);
        left.clipRect(0, 0, 400, 800);
        left.drawColor(0xFFFF0000);

        ResultActivity.ResultImageHolder holder = new ResultActivity.ResultImageHolder(app);
        // With the face at x 1100, an 800-side square centred there would run to 1500, so it is
        // pushed to 400..1200, all blue.
        holder.setBitmap(photo, 1100, 400);
        assertEquals(0xFF0000FF, leftEdgeColour(holder.getDrawable()));
        // Without a face the square is centred: 200..1000, and its left eighth (x 300) falls in
        // the red band.
        holder.setBitmap(photo, -1, -1);
        assertEquals(0xFFFF0000, leftEdgeColour(holder.getDrawable()));
    }
}
