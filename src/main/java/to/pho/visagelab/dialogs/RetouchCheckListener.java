/*
 * Tracks which retouch checkboxes differ from the Retouch the dialog was opened with. For each
 * checkbox it compares the new state with the matching Retouch field and updates the Apply button
 * through updateApplyButton. It then records the result in that option's changedFlags slot. The
 * slots follow the Retouch constructor order used in RetouchDialogFragment.onClick: 0 skin, 1 eye,
 * 2 teeth, 3 shine, 4 wrinkle, 5 color.
 */
package to.pho.visagelab.dialogs;

import android.widget.CompoundButton;

import to.pho.visagelab.R;

class RetouchCheckListener implements CompoundButton.OnCheckedChangeListener {
    final RetouchDialogFragment fragment;

    RetouchCheckListener(RetouchDialogFragment fragment) {this.fragment = fragment;}
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean newState) {
        switch(compoundButton.getId()) {
            case R.id.skin:
                // XOR is true when the box now differs from the stored value. With skinSmoothing
                // true, unchecking the box gives true and counts the change; checking it again
                // gives false and clears slot 0.
                if(fragment.retouch.skinSmoothing ^ newState) {
                    // The button is updated before the slot changes, as updateApplyButton expects.
                    fragment.updateApplyButton(1);
                    fragment.changedFlags[0]=1;
                } else {
                    fragment.updateApplyButton(0);
                    fragment.changedFlags[0]=0;
                }

                break;
            case R.id.shine:
                // The shine box maps to blemishRemoval, which is kept in slot 3.
                if(fragment.retouch.blemishRemoval ^ newState) {
                    fragment.updateApplyButton(1);
                    fragment.changedFlags[3]=1;
                } else {
                    fragment.updateApplyButton(0);
                    fragment.changedFlags[3]=0;
                }
                break;
            case R.id.wrinkle:
                // The wrinkle box maps to faceSlimming in slot 4, and the color box below maps to
                // sharpening in slot 5.
                if(fragment.retouch.faceSlimming ^ newState) {
                    fragment.updateApplyButton(1);
                    fragment.changedFlags[4]=1;
                } else {
                    fragment.updateApplyButton(0);
                    fragment.changedFlags[4]=0;
                }
                break;
            case R.id.eye:
                if(fragment.retouch.eyeBrightening ^ newState) {
                    fragment.updateApplyButton(1);
                    fragment.changedFlags[1]=1;
                } else {
                    fragment.updateApplyButton(0);
                    fragment.changedFlags[1]=0;
                }
                break;
            case R.id.teeth:
                if(fragment.retouch.teethWhitening ^ newState) {
                    fragment.updateApplyButton(1);
                    fragment.changedFlags[2]=1;
                } else {
                    fragment.updateApplyButton(0);
                    fragment.changedFlags[2]=0;
                }
                break;
            case R.id.color:
                if(fragment.retouch.sharpening ^ newState) {
                    fragment.updateApplyButton(1);
                    fragment.changedFlags[5]=1;
                } else {
                    fragment.updateApplyButton(0);
                    fragment.changedFlags[5]=0;
                }
                break;
        }
    }
}
