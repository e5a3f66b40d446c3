/*
 * Callback for a tapped effect item. It receives the holder so the handler can read the holder's
 * current adapter position.
 */
package to.pho.visagelab.effectlist;

import android.support.v7.widget.RecyclerView;

public interface OnEffectClickListener{
    void onItemClick(RecyclerView.ViewHolder holder);
}
