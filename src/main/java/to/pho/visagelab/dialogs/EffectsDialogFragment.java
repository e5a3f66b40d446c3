/*
 * Shows a bottom-anchored panel with four category radio buttons above a horizontal list of
 * effects. The current category is kept in groupPosition, and one stored effect index per category
 * is kept in effectPositions. selectGroup loads a category's effects into the adapter and
 * selectEffect rewrites the stored indices; both end by pushing the current category's stored
 * index into the adapter as the highlighted item. CategoryCheckedListener and EffectClickHandler
 * call back into these methods, and the state survives recreation through the saved instance
 * bundle.
 */
package to.pho.visagelab.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import to.pho.visagelab.R;
import to.pho.visagelab.ResultActivity;
import to.pho.visagelab.effectlist.EffectsAdapter;
import to.pho.visagelab.model.EffectCatalog;
import to.pho.visagelab.utils.AppUtils;

public class EffectsDialogFragment extends DialogFragment {
    public static final String TAG = EffectsDialogFragment.class.getSimpleName();

    /**
     * Radio button ids in category order; index i here is category i in every other array and
     * call.
     */
    private final int[] categoryIds = { R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4};
    /**
     * Stored effect index per category. -1 means no highlighted item in that category, and 0 is
     * shared by all categories (see selectEffect).
     */
    final int[] effectPositions = new int[4];
    /**
     * Stays -1 until selectGroup runs. updateAdapterSelection indexes effectPositions with it, so
     * a group must be selected before any effect.
     */
    int groupPosition = -1;
    EffectsAdapter effectsAdapter;

    private final RadioGroup.OnCheckedChangeListener categoryListener = new CategoryCheckedListener(this);

    /**
     * The initial category and effect index travel as arguments and are read only on first
     * creation in onViewCreated. STYLE_NO_FRAME leaves the framing to the layout.
     */
    public static void show(FragmentManager manager, int categoryIndex, int effectIndex) {
        Bundle args = new Bundle();
        args.putInt("groupPosition", categoryIndex);
        args.putInt("effectPositions", effectIndex);

        final EffectsDialogFragment dialog = new EffectsDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        dialog.setArguments(args);
        dialog.show(manager, TAG);
    }

    /**
     * Returns null when the manager is null, when nothing carries the tag, or when the tagged
     * fragment is another type.
     */
    public static EffectsDialogFragment find(FragmentManager manager) {
        if (manager != null) {
            final Fragment fragment = manager.findFragmentByTag(TAG);
            if (fragment instanceof EffectsDialogFragment) {
                return (EffectsDialogFragment) fragment;
            }
        }
        return null;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside closes the panel. The window hugs the bottom edge, fills the width and
        // slides up when shown.
        dialog.setCanceledOnTouchOutside(true);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
        window.setWindowAnimations(R.style.AnimationSlideUp);
        return dialog;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.effects_panel, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        RecyclerView effects = (RecyclerView) view.findViewById(R.id.effects);
        effects.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        effectsAdapter = new EffectsAdapter(context);
        effects.setAdapter(effectsAdapter);

        RadioGroup categories = (RadioGroup) view.findViewById(R.id.effectsCategories);

        // On first creation the group is selected before the effect. selectEffect writes and reads
        // effectPositions[groupPosition], and it checks the index against the list that
        // selectGroup has just loaded.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            selectGroup(args.getInt("groupPosition"));
            selectEffect(args.getInt("effectPositions"));
        } else {
            // The saved bundle reuses the argument keys, but "effectPositions" holds the whole
            // per-category array here instead of a single index.
            groupPosition = savedInstanceState.getInt("groupPosition");
            System.arraycopy(savedInstanceState.getIntArray("effectPositions"), 0, effectPositions, 0, effectPositions.length);
            selectGroup(groupPosition);
        }
        // Listeners are attached only after the initial selection, so the setChecked call inside
        // selectGroup does not re-enter it through CategoryCheckedListener.
        categories.setOnCheckedChangeListener(categoryListener);
        effectsAdapter.setItemClickListener(new EffectClickHandler(this));
    }
    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The width is set in onStart, after super.onStart, so the panel spans the full
                // width and its height follows the content.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("groupPosition", groupPosition);
        outState.putIntArray("effectPositions", effectPositions);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        final Activity activity = getActivity();
        // isDestroyed exists only from API 17, so the version check keeps it from being called on
        // older platforms. animateIn runs only while the activity is still alive.
        if (activity instanceof ResultActivity && !activity.isFinishing() && (!AppUtils.isJellyBeanMr1OrLater() || !activity.isDestroyed())) {
            ((ResultActivity)activity).animateIn();
        }
    }
    public void selectGroup(int position) {
        if (position < 0 && position >= categoryIds.length) {
            throw new IllegalArgumentException("Illegal group position value: " + position);
        }

        // Stored before the view checks, so the value is kept even when this is called before the
        // view exists.
        groupPosition = position;
        final View view = getView();
        if (view != null) {
            RadioButton radioButton = (RadioButton) view.findViewById(categoryIds[position]);
            // setChecked is skipped when the button is already checked, as it is when the user's
            // own tap led here, so no second change event fires.
            if (!radioButton.isChecked()) radioButton.setChecked(true);
            if (effectsAdapter != null) {
                // Replaces the list with the chosen category's effects, then reapplies that
                // category's stored highlight. For example, category 2 with effectPositions
                // {-1,-1,5,-1} highlights item 5.
                effectsAdapter.setEffects(EffectCatalog.effectsForStyle(position));
                updateAdapterSelection();
            }
        }
    }
    public void selectEffect(int position) {
        // The bound is the size of the current category's list; negative values pass this check.
        if (effectsAdapter != null && position >= effectsAdapter.getItemCount()) {
            throw new IllegalArgumentException("Illegal effect position value: " + position);
        }
        // Index 0 is recorded in every category, so switching categories keeps item 0 highlighted.
        // Any other index is kept only for the current category and the rest become -1; for
        // example, picking 3 in category 1 gives {-1,3,-1,-1}.
        if (position == 0) {
            for (int i = effectPositions.length - 1; i >= 0; i--) {
                effectPositions[i] = 0;
            }
        } else {
            for (int i = effectPositions.length - 1; i >= 0; i--) {
                effectPositions[i] = -1;
            }
            effectPositions[groupPosition] = position;
        }
        updateAdapterSelection();
    }
    /**
     * Drops the highlight a tapped pro effect may have left in the list: the list shows the stored
     * selection of the current category again.
     */
    public void clearSelection() {
        updateAdapterSelection();
    }
    private void updateAdapterSelection() {
        if (effectsAdapter != null) {
            // A -1 entry is out of range for the adapter, which then clears its highlight.
            int position = effectPositions[groupPosition];
            effectsAdapter.setSelectedPosition(position);
        }
    }
}
