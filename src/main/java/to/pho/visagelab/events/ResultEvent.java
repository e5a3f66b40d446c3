package to.pho.visagelab.events;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import to.pho.visagelab.utils.AppUtils;

/**
 * Session result carrying source and result URIs, face rectangle, orientation and quality;
 * parcelable so it can travel in an Intent extra under extraKey.
 */
public class ResultEvent extends SessionEvent implements Parcelable {

    public static final String tag = AppUtils.getLogTag(ResultEvent.class);
    public static final String extraKey = "extra_" + tag;

    public final Uri sourceLocal;
    public final Uri sourceRemote;
    public final Uri resultRemote;
    public final Uri resultThumb;
    public final Rect facePoints;
    public final int orientation;
    public final int quality;

    public ResultEvent(double sessionId, Uri sourceLocal, Uri sourceRemote, Uri resultRemote,
                       Uri resultThumb, Rect facePoints, int orientation, int quality) {
        super(sessionId);
        this.sourceLocal = sourceLocal;
        this.sourceRemote = sourceRemote;
        this.resultRemote = resultRemote;
        this.resultThumb = resultThumb;
        this.facePoints = facePoints;
        this.orientation = orientation;
        this.quality = quality;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side breaks
     * unparcelling.
     */
    protected ResultEvent(Parcel in) {
        super(in.readDouble());
        sourceLocal = in.readParcelable(Uri.class.getClassLoader());
        sourceRemote = in.readParcelable(Uri.class.getClassLoader());
        resultRemote = in.readParcelable(Uri.class.getClassLoader());
        resultThumb = in.readParcelable(Uri.class.getClassLoader());
        facePoints = in.readParcelable(Rect.class.getClassLoader());
        orientation = in.readInt();
        quality = in.readInt();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("ResultEvent{");
        sb.append("sessionId=").append(getSessionId());
        sb.append(", resultRemote=").append(resultRemote);
        sb.append(", resultThumb=").append(resultThumb);
        sb.append(", sourceRemote=").append(sourceRemote);
        sb.append(", sourceLocal=").append(sourceLocal);
        sb.append(", facePoints=").append(facePoints);
        sb.append('}');
        return sb.toString();
    }

    public static final Creator<ResultEvent> CREATOR = new ResultEventCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor: id, four URIs, rect, orientation, quality.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeParcelable(sourceLocal, flags);
        dest.writeParcelable(sourceRemote, flags);
        dest.writeParcelable(resultRemote, flags);
        dest.writeParcelable(resultThumb, flags);
        dest.writeParcelable(facePoints, flags);
        dest.writeInt(orientation);
        dest.writeInt(quality);
    }

}
