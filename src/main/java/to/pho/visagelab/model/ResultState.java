/*
 * Editing state that its owner mutates in place. It is parcelled as two ints followed by the
 * nested Retouch and Effect parcelables, in the same order the Parcel constructor reads them back.
 */
package to.pho.visagelab.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mutable editing state; defaults are effect group and position 0, all retouches on, no effect.
 */
public class ResultState implements Parcelable {

    public int groupPosition = 0;
    public int effectPosition = 0;
    public Retouch retouch = Retouch.all;
    public Effect effect = EffectCatalog.NONE;

    public ResultState() {
    }

    ResultState(Parcel in) {
        groupPosition = in.readInt();
        effectPosition = in.readInt();
        // Class loaders let readParcelable find each nested type's CREATOR.
        retouch = in.readParcelable(Retouch.class.getClassLoader());
        effect = in.readParcelable(Effect.class.getClassLoader());
    }

    /**
     * Copies references, not objects. Retouch and Effect have only final fields, so sharing them
     * lets neither state alter what the other holds except through set. A null argument throws
     * NullPointerException.
     */
    public void copyFrom(ResultState resultState) {
        set(resultState.groupPosition, resultState.effectPosition, resultState.retouch, resultState.effect);
    }

    public void set(int groupPosition, int effectPosition, Retouch retouch, Effect effect) {
        this.groupPosition = groupPosition;
        this.effectPosition = effectPosition;
        this.retouch = retouch;
        this.effect = effect;
    }

    public static final Creator<ResultState> CREATOR = new ResultStateCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(groupPosition);
        dest.writeInt(effectPosition);
        dest.writeParcelable(retouch, flags);
        dest.writeParcelable(effect, flags);
    }
}
