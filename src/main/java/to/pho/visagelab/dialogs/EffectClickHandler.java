/*
 * Handles taps in the effects list. It applies the tapped effect through the host activity, and
 * moves the highlight only for effects that are not pro.
 */
package to.pho.visagelab.dialogs;

import android.support.v7.widget.RecyclerView;

import to.pho.visagelab.ResultActivity;
import to.pho.visagelab.effectlist.OnEffectClickListener;
import to.pho.visagelab.model.Effect;

class EffectClickHandler implements OnEffectClickListener{
    final EffectsDialogFragment fragment;

    EffectClickHandler(EffectsDialogFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onItemClick(RecyclerView.ViewHolder holder) {
        final int position = holder.getAdapterPosition();
        // Skips holders with no adapter position, and skips taps on the item already stored as
        // selected for the current category, so an applied effect is not applied again.
        if (position != RecyclerView.NO_POSITION && position != fragment.effectPositions[fragment.groupPosition]) {
            final Effect effect = fragment.effectsAdapter.getEffect(position);
            if (effect != null) {
                // The host activity must be a ResultActivity or the cast on the next line throws.
                // Only non-pro effects then change the stored selection.
                final boolean effectPro = effect.isPro();
                ((ResultActivity) fragment.getActivity()).applyEffect(effect, fragment.groupPosition, position);
                if (!effectPro) fragment.selectEffect(position);
            }
        }
    }
}
