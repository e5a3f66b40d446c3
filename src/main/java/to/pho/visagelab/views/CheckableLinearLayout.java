/*
 * A LinearLayout that carries a checked flag and exposes it through the Checkable interface and as
 * the android state_checked drawable state. It reports changes to one optional listener.
 * setChecked and toggle both go through one change check, so the drawable refresh and the callback
 * happen only when the value really changes.
 */
package to.pho.visagelab.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private boolean checked = false;
    private CheckableLinearLayout.OnCheckedChangeListener listener;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked != this.checked) {
            this.checked = checked;
            // Rebuilds the drawable state through onCreateDrawableState so a background with a
            // checked selector redraws; the listener runs after this and sees the new state.
            refreshDrawableState();
            if (listener != null) {
                listener.onCheckedChanged(this, this.checked);
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved because mergeDrawableStates writes state_checked into space
        // the superclass left free.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(CheckableLinearLayout.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {

        void onCheckedChanged(View checkableView, boolean isChecked);
    }
}
