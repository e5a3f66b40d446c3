/*
 * Forwards a click on an item view, together with the item's holder, to the adapter's current
 * OnEffectClickListener; clicks are dropped while no listener is set.
 */
package to.pho.visagelab.effectlist;

import android.view.View;

class HolderClickListener implements View.OnClickListener {
    final EffectsAdapter.EffectViewHolder holder;
    final EffectsAdapter adapter;

    HolderClickListener(EffectsAdapter.EffectViewHolder holder, EffectsAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override public void onClick(View view) {
        if (adapter.listener != null) {
            adapter.listener.onItemClick(holder);
        }
    }
}
