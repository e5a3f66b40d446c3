/*
 * Maps a checked category radio button to its index 0–3 and passes it to
 * EffectsDialogFragment.selectGroup, which loads that category's effects.
 */
package to.pho.visagelab.dialogs;

import android.widget.RadioGroup;

import to.pho.visagelab.R;

class CategoryCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final EffectsDialogFragment fragment;

    CategoryCheckedListener(EffectsDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int position;
        switch (checkedId) {
            case R.id.radioButton1: position = 0; break;
            case R.id.radioButton2: position = 1; break;
            case R.id.radioButton3: position = 2; break;
            case R.id.radioButton4: position = 3; break;
            // Any other id, including the -1 a RadioGroup reports when its check is cleared,
            // leaves the category unchanged.
            default: return;
        }
        fragment.selectGroup(position);
    }
}
