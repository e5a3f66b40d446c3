/*
 * Rebuilds Effect objects from a Parcel through the package-private Parcel constructor for
 * Effect.CREATOR, and sizes arrays of them.
 */
package to.pho.visagelab.model;

import android.os.Parcel;
import android.os.Parcelable;

final class EffectCreator implements Parcelable.Creator<Effect> {

    public Effect createFromParcel(Parcel in) {
        return new Effect(in);
    }

    public Effect[] newArray(int size) {
        return new Effect[size];
    }
}
