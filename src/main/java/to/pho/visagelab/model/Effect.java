/*
 * Immutable description of one effect: three resource ids and a pro flag. For parcelling these are
 * flattened into four ints, with the flag stored as 1 or 0.
 */
package to.pho.visagelab.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Effect implements Parcelable {

    private final int iconRes;
    private final int nameRes;
    private final int shortNameRes;
    private final boolean pro;

    public Effect(int iconRes, int nameRes, int shortNameRes, boolean pro) {
        this.iconRes = iconRes;
        this.nameRes = nameRes;
        this.shortNameRes = shortNameRes;
        this.pro = pro;
    }

    /**
     * Reads in the same order writeToParcel writes; any nonzero int counts as pro.
     */
    Effect(Parcel in) {
        iconRes = in.readInt();
        nameRes = in.readInt();
        shortNameRes = in.readInt();
        pro = in.readInt() != 0;
    }

    public boolean isNone() {
        // Compares by name resource rather than identity, so a copy rebuilt from a Parcel still
        // counts as none when its nameRes equals that of NONE.
        return nameRes == EffectCatalog.NONE.nameRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getShortNameRes() {
        return shortNameRes;
    }

    public boolean isPro() {
        return pro;
    }

    public static final Creator<Effect> CREATOR = new EffectCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconRes);
        dest.writeInt(nameRes);
        dest.writeInt(shortNameRes);
        dest.writeInt(pro ? 1 : 0);
    }
}
