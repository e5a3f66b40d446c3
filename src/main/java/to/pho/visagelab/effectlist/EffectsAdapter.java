/*
 * Binds a list of Effect objects to horizontal list items that show an icon, a short name and a
 * pro badge, and marks at most one item as checked. Item ids equal their positions, and getItemId
 * doubles as the range check used by setSelectedPosition. Clicks on any item go through
 * HolderClickListener to the single OnEffectClickListener set on the adapter.
 */
package to.pho.visagelab.effectlist;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import to.pho.visagelab.R;
import to.pho.visagelab.model.Effect;
import to.pho.visagelab.utils.AppUtils;
import to.pho.visagelab.views.CheckableLinearLayout;
import to.pho.visagelab.views.StylizedTextView;

public class EffectsAdapter extends RecyclerView.Adapter {
    public static final String TAG = AppUtils.getLogTag(EffectsAdapter.class);
    private final LayoutInflater inflater;
    /**
     * May be null; every accessor treats null as an empty list.
     */
    private List<Effect> effects;
    /**
     * NO_POSITION means no item is highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    OnEffectClickListener listener;

    public EffectsAdapter(Context context) {
        this(context, null);
    }

    public EffectsAdapter(Context context, List<Effect> effectList) {
        inflater = LayoutInflater.from(context);
        effects = effectList;
        // The stable ids are the positions themselves; see getItemId.
        setHasStableIds(true);
    }

    /**
     * The selected position is kept across list changes, so callers reapply it, as
     * EffectsDialogFragment does after loading a category.
     */
    public void setEffects(List<Effect> effects){
        this.effects = effects;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return effects == null ? 0 : effects.size();
    }
    @Override
    public long getItemId(int position) {
        // Out-of-range positions, including -1, give NO_ID, which setSelectedPosition reads as
        // invalid.
        return position >= 0 && position < getItemCount() ? position : RecyclerView.NO_ID;
    }
    public Effect getEffect(int index) {
        // Returns null instead of throwing for a null list or any out-of-range index.
        return effects == null || index < 0 || index >= effects.size() ? null : effects.get(index);
    }

    public EffectViewHolder createEffectViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.effects_item, parent, false);
        return new EffectViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createEffectViewHolder(parent, viewType);
    }
    public void bindHolder(EffectViewHolder holder, int position) {
        final Effect effect = getEffect(position);
        if(effect!= null) {
            holder.title.setText(effect.getShortNameRes());
            holder.image.setImageResource(effect.getIconRes());

            final int newBadgeVisibility = effect.isPro() ? View.VISIBLE : View.GONE;
            // The visibility is changed only when it differs from the current one.
            if (holder.cornerBadge.getVisibility() != newBadgeVisibility) {
                holder.cornerBadge.setVisibility(newBadgeVisibility);
            }

            // Recycled holders are checked again on each bind, so the highlight follows the
            // position rather than the view.
            holder.root.setChecked(selectedPosition == position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((EffectViewHolder)holder, position);
    }
    public void setSelectedPosition(int position) {
        // Both the new and the previous item are redrawn, e.g. moving from 2 to 5 notifies 5 and
        // 2. An out-of-range value clears the selection and redraws only the old item.
        if (selectedPosition != position) {
            final int oldSelected = selectedPosition;
            if (getItemId(position) != RecyclerView.NO_ID) {
                selectedPosition = position;
                notifyItemChanged(position);
            } else {
                selectedPosition = RecyclerView.NO_POSITION;
            }
            if (getItemId(oldSelected) != RecyclerView.NO_ID) {
                notifyItemChanged(oldSelected);
            }
        }
    }
    public void setItemClickListener(OnEffectClickListener listener) {
        this.listener = listener;
    }
    public class EffectViewHolder extends RecyclerView.ViewHolder{
        public final CheckableLinearLayout root;
        public final StylizedTextView title;
        public final ImageView image;
        public final ImageView cornerBadge;

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public EffectViewHolder(View itemView) {
            super(itemView);
            // The item layout's root view must be a CheckableLinearLayout or the cast throws.
            root = (CheckableLinearLayout) itemView;
            image = (ImageView) itemView.findViewById(R.id.image);
            title = (StylizedTextView) itemView.findViewById(R.id.title);
            // The title is drawn with a software layer from Honeycomb up to, but not including,
            // Marshmallow.
            if (AppUtils.isHoneycombOrLater() && !AppUtils.isMarshmallowOrLater()) {
                title.setLayerType(View.LAYER_TYPE_SOFTWARE, title.getPaint());
            }
            cornerBadge = (ImageView) itemView.findViewById(R.id.cornerPro);
            // Each holder gets its own click listener, which reads the adapter's listener at click
            // time, so setItemClickListener may be called after holders exist.
            itemView.setOnClickListener(new HolderClickListener(this, EffectsAdapter.this));
        }
    }
}
