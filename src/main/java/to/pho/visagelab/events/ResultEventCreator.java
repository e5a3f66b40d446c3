/*
 * Rebuilds ResultEvent objects from a Parcel for ResultEvent.CREATOR, and sizes arrays of them.
 */
package to.pho.visagelab.events;

import android.os.Parcel;
import android.os.Parcelable;

final class ResultEventCreator implements Parcelable.Creator<ResultEvent> {

    public ResultEvent createFromParcel(Parcel in) {
        return new ResultEvent(in);
    }

    public ResultEvent[] newArray(int size) {
        return new ResultEvent[size];
    }
}
