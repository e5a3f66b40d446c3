/*
 * Rebuilds ResultState objects from a Parcel for ResultState.CREATOR, and sizes arrays of them.
 */
package to.pho.visagelab.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ResultStateCreator implements Parcelable.Creator<ResultState> {

    public ResultState createFromParcel(Parcel in) {
        return new ResultState(in);
    }

    public ResultState[] newArray(int size) {
        return new ResultState[size];
    }
}
