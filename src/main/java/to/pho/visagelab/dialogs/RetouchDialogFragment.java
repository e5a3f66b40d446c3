/*
 * Shows a popup of six retouch checkboxes above an anchor view, with an arrow pointing at the
 * anchor, and returns the chosen options to ResultActivity. show builds the fragment from a
 * Retouch, records the anchor and adds the fragment. onCreateDialog takes the Retouch from the
 * arguments or the saved state, and onCreateView fills the boxes and measures the popup's natural
 * width; a posted RetouchPositionTask then places the window and the arrow. RetouchCheckListener
 * keeps changedFlags and the Apply button in step with the boxes, and onClick sends the new and
 * the initial Retouch to the activity before dismissing.
 */
package to.pho.visagelab.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import to.pho.visagelab.R;
import to.pho.visagelab.ResultActivity;
import to.pho.visagelab.model.Retouch;
import to.pho.visagelab.utils.AppUtils;

public class RetouchDialogFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = RetouchDialogFragment.class.getSimpleName();

    /**
     * Background padding on each side; the arrow is kept inside it.
     */
    private int arrowLeftPadding;
    private int arrowRightPadding;
    /**
     * Natural width measured in onCreateView. It is 0 before that, which makes positionDialog do
     * nothing.
     */
    private int dialogWidth;
    /**
     * Horizontal centre and top edge of the anchor view, in window coordinates.
     */
    private final Point anchorPoint = new Point();
    /**
     * Window offset from the left and bottom edges, computed by positionDialog.
     */
    private final Point dialogOffset = new Point();
    private View arrow;
    private CheckBox skinCheckBox;
    private CheckBox eyeCheckBox;
    private CheckBox teethCheckBox;
    private CheckBox shineCheckBox;
    private CheckBox wrinkleCheckBox;
    private CheckBox colorCheckBox;
    private Button applyButton;

    /**
     * One slot per checkbox, set to 1 when that box differs from retouch; the indices follow the
     * Retouch constructor order.
     */
    final int[] changedFlags = {0,0,0,0,0,0};
    /**
     * The options the popup was opened with, compared by RetouchCheckListener; replaced only when
     * Apply is pressed.
     */
    Retouch retouch;
    private Retouch initialRetouch;

    private final CompoundButton.OnCheckedChangeListener checkListener = new RetouchCheckListener(this);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dialogOffset.set(savedInstanceState.getInt("dialogOffsetX"), savedInstanceState.getInt("dialogOffsetY"));
            retouch = savedInstanceState.getParcelable(Retouch.tag);
        } else {
            retouch = getArguments().getParcelable(Retouch.tag);
        }
        // onClick reports initialRetouch as the previous state; after recreation it is the saved
        // retouch.
        initialRetouch = retouch;

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested right after the dialog is created, before any content is
        // set, as the window requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.retouch_popup, container, false);

        applyButton = (Button) view.findViewById(R.id.btnApplied);
        applyButton.setOnClickListener(this);
        // Stays disabled until a box differs from its stored value.
        applyButton.setEnabled(false);
        skinCheckBox =(CheckBox) view.findViewById(R.id.skin);
        eyeCheckBox =(CheckBox)view.findViewById(R.id.eye);
        teethCheckBox =(CheckBox)view.findViewById(R.id.teeth);
        shineCheckBox =(CheckBox)view.findViewById(R.id.shine);
        wrinkleCheckBox =(CheckBox)view.findViewById(R.id.wrinkle);
        colorCheckBox =(CheckBox)view.findViewById(R.id.color);

        // The boxes are filled before the listener is attached, so setting their initial states
        // does not mark them as changed.
        skinCheckBox.setChecked(retouch.skinSmoothing);
        eyeCheckBox.setChecked(retouch.eyeBrightening);
        teethCheckBox.setChecked(retouch.teethWhitening);
        shineCheckBox.setChecked(retouch.blemishRemoval);
        wrinkleCheckBox.setChecked(retouch.faceSlimming);
        colorCheckBox.setChecked(retouch.sharpening);

        skinCheckBox.setOnCheckedChangeListener(checkListener);
        eyeCheckBox.setOnCheckedChangeListener(checkListener);
        teethCheckBox.setOnCheckedChangeListener(checkListener);
        shineCheckBox.setOnCheckedChangeListener(checkListener);
        wrinkleCheckBox.setOnCheckedChangeListener(checkListener);
        colorCheckBox.setOnCheckedChangeListener(checkListener);

        arrow =  view.findViewById(R.id.arrow);

        View bg = view.findViewById(android.R.id.background);
        if (bg != null) {
            // Without a background view both paddings stay 0, and the arrow may reach the popup's
            // edges.
            arrowLeftPadding = bg.getPaddingLeft();
            arrowRightPadding = bg.getPaddingRight();
        }

        // Measuring with UNSPECIFIED gives the popup's natural width before it is shown; the same
        // spec is reused for the height.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, widthSpec);
        dialogWidth = view.getMeasuredWidth();

        // When show calls setAnchor there is no dialog yet and dialogWidth is 0, so that first
        // call does nothing. This task runs later on the UI thread, with both the dialog and the
        // width in place.
        view.post(new RetouchPositionTask(this));
        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            final Window window = dialog.getWindow();
            if (window != null) {
                // The window takes the measured width, so the offsets computed in positionDialog
                // match its real size.
                window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
    public void setAnchor(View view) {
        if (view != null && view.getContext() != null) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            // x is the anchor's centre, e.g. left 200 and width 96 give 248; y is its top edge.
            anchorPoint.x = location[0] + (view.getWidth() >> 1);
            anchorPoint.y = location[1];
            updatePosition();
        }
    }
    final void updatePosition() {
        positionDialog(getDialog());
    }
    private void positionDialog(Dialog dialog) {
        if (dialog != null && dialogWidth > 0) {
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.AnimationDropDownUp);

                final Context context = dialog.getContext();
                final Point screenSize = AppUtils.getDisplaySize(context);
                final int delta = context.getResources().getDimensionPixelOffset(R.dimen.retouch_popup_display_padding);
                // The halves round up, e.g. a 601-pixel popup gives 301.
                final int halfDialogWidth = dialogWidth + 1 >> 1;
                final int halfViewWidth = screenSize.x + 1 >> 1;
                final int arrowWidth = arrow.getWidth();
                final int halfArrowWidth = arrowWidth >> 1;

                final Point offset = this.dialogOffset;
                // Centres the popup on the anchor, then pushes it back inside a margin of delta.
                // With a 1080-wide screen, a 600-wide popup and delta 16: anchor 900 gives 464
                // (flush with the right margin), 600 gives 300, 400 gives 100 and 200 gives 16.
                offset.x = (anchorPoint.x >= halfViewWidth) ?
                        (anchorPoint.x > screenSize.x - halfDialogWidth - delta ? screenSize.x - dialogWidth - delta : anchorPoint.x
                                - halfDialogWidth) : anchorPoint.x <= halfDialogWidth + delta ? delta : anchorPoint.x - halfDialogWidth;
                // With BOTTOM gravity, y counts up from the bottom edge, so the popup's bottom
                // sits at the anchor's top. For example, a height of 1920 and an anchor top of
                // 1700 give 220.
                offset.y = screenSize.y - anchorPoint.y;

                window.setGravity(Gravity.LEFT | Gravity.BOTTOM);

                final WindowManager.LayoutParams params = window.getAttributes();
                // The attributes are written back only when the offset changed.
                if (params.x != dialogOffset.x || params.y != dialogOffset.y) {
                    params.x = dialogOffset.x;
                    params.y = dialogOffset.y;
                    window.setAttributes(params);
                }

                // The arrow's left margin centres it on the anchor inside the popup, clamped to
                // the paddings. Anchor 900, offset 464 and a 40-wide arrow give 416, which is kept
                // in a 600-wide popup with 20 right padding (limit 540).
                int pointerPosition = anchorPoint.x - dialogOffset.x - halfArrowWidth;
                if (pointerPosition < arrowLeftPadding) {
                    pointerPosition = arrowLeftPadding;
                } else if (pointerPosition > dialogWidth - arrowRightPadding - arrowWidth) {
                    pointerPosition = dialogWidth - arrowRightPadding - arrowWidth;
                }

                // The arrow's layout params must be LinearLayout params or the cast throws;
                // missing params are replaced by wrap-content ones.
                LinearLayout.LayoutParams orig = (LinearLayout.LayoutParams) arrow.getLayoutParams();
                if (orig == null) orig = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                orig.setMargins(pointerPosition, orig.topMargin, orig.rightMargin, orig.bottomMargin);
                arrow.setLayoutParams(orig);
            }
        }
    }

    public static RetouchDialogFragment find(FragmentManager fm) {
        // Returns null when nothing carries the tag; a fragment of another type under this tag
        // makes the cast throw.
        return (RetouchDialogFragment)fm.findFragmentByTag(TAG);
    }

    public static RetouchDialogFragment newInstance(Retouch retouch) {
        final RetouchDialogFragment dialog = new RetouchDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        final Bundle args = new Bundle();
        args.putParcelable(Retouch.tag, retouch);
        dialog.setArguments(args);
        return dialog;
    }
    public static void show(FragmentManager fm, View anchorView, Retouch retouch) {
        // The anchor is recorded before the fragment is added. commitAllowingStateLoss lets this
        // run even after the activity's state is saved.
        final RetouchDialogFragment dialog = newInstance(retouch);
        dialog.setAnchor(anchorView);
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onClick(View view) {
        // The arguments follow the constructor order skin, eye, teeth, shine, wrinkle, color,
        // which is also the order of the changedFlags slots.
        retouch = new Retouch(skinCheckBox.isChecked(),eyeCheckBox.isChecked(),teethCheckBox.isChecked(),shineCheckBox.isChecked(),wrinkleCheckBox.isChecked(),colorCheckBox.isChecked());
        ((ResultActivity) getActivity()).applyRetouch(retouch, initialRetouch);
        dismiss();
    }
    // Called before the changed checkbox's flag is updated, hence the count starts at 1
    void updateApplyButton(int i) {
        // flag ends as one more than the number of unchanged slots. When a single changed box is
        // reverted, the loop sees five 0s, so flag is 6, equals the slot count, and the button
        // goes back to disabled.
        int flag = 1;
        for(int value : changedFlags) {
            if(value == 0)
                flag++;
        }
        // An i of 1 always enables the button; otherwise any other slot still set keeps it
        // enabled.
        if(i == 1 || flag != changedFlags.length) {
            applyButton.setEnabled(true);
            applyButton.setText(getResources().getString(R.string.apply));
        } else {
            applyButton.setEnabled(false);
            applyButton.setText(getResources().getString(R.string.applied));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(Retouch.tag, retouch);
        // The offset is restored together with retouch in onCreateDialog.
        outState.putInt("dialogOffsetX", dialogOffset.x);
        outState.putInt("dialogOffsetY", dialogOffset.y);
    }
}
