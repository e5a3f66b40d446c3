/*
 * Rebuilds Retouch objects from a Parcel's single packed int for Retouch.CREATOR, and sizes arrays
 * of them.
 */
package to.pho.visagelab.model;

import android.os.Parcel;
import android.os.Parcelable;

final class RetouchCreator implements Parcelable.Creator<Retouch> {

    public Retouch createFromParcel(Parcel in) {
        return new Retouch(in);
    }

    public Retouch[] newArray(int size) {
        return new Retouch[size];
    }
}
