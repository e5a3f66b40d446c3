/*
 * Immutable outcome of a processing session that can be flattened into a Parcel and rebuilt by
 * ResultEventCreator through the protected Parcel constructor. Null URIs or a null rectangle
 * survive the round trip, because writeParcelable and readParcelable both handle null. The session
 * id goes through SessionEvent, so getSessionId works the same on a rebuilt copy.
 */
package to.pho.visagelab.events;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import to.pho.visagelab.utils.AppUtils;

/**
 * Session result carrying source and result URIs, face rectangle and the result's size;
 * parcelable so it can travel in an Intent extra under extraKey.
 */
public class ResultEvent extends SessionEvent implements Parcelable {

    public static final String tag = AppUtils.getLogTag(ResultEvent.class);
    /**
     * The key is "extra_" followed by the log tag; for example, a tag T gives "extra_T".
     */
    public static final String extraKey = "extra_" + tag;

    public final Uri sourceLocal;
    public final Uri sourceRemote;
    public final Uri resultRemote;
    public final Uri resultThumb;
    public final Rect faceRect;
    public final int width;
    public final int height;

    public ResultEvent(double sessionId, Uri sourceLocal, Uri sourceRemote, Uri resultRemote,
                       Uri resultThumb, Rect faceRect, int width, int height) {
        super(sessionId);
        this.sourceLocal = sourceLocal;
        this.sourceRemote = sourceRemote;
        this.resultRemote = resultRemote;
        this.resultThumb = resultThumb;
        this.faceRect = faceRect;
        this.width = width;
        this.height = height;
    }

    /**
     * Each read passes the class loader of the type being read so readParcelable can locate that
     * type's CREATOR.
     */
    protected ResultEvent(Parcel in) {
        super(in.readDouble());
        sourceLocal = in.readParcelable(Uri.class.getClassLoader());
        sourceRemote = in.readParcelable(Uri.class.getClassLoader());
        resultRemote = in.readParcelable(Uri.class.getClassLoader());
        resultThumb = in.readParcelable(Uri.class.getClassLoader());
        faceRect = in.readParcelable(Rect.class.getClassLoader());
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Lists the id, the URIs and the face rectangle; width and height are not printed.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(256);
        sb.append("ResultEvent{");
        sb.append("sessionId=").append(getSessionId());
        sb.append(", resultRemote=").append(resultRemote);
        sb.append(", resultThumb=").append(resultThumb);
        sb.append(", sourceRemote=").append(sourceRemote);
        sb.append(", sourceLocal=").append(sourceLocal);
        sb.append(", faceRect=").append(faceRect);
        sb.append('}');
        return sb.toString();
    }

    /**
     * The Parcelable mechanism looks up this public static field by the name CREATOR to rebuild
     * instances.
     */
    public static final Creator<ResultEvent> CREATOR = new ResultEventCreator();

    @Override
    public int describeContents() {
        // Zero, because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Order must match the Parcel constructor: id, four URIs, rect, width, height.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(sessionId);
        dest.writeParcelable(sourceLocal, flags);
        dest.writeParcelable(sourceRemote, flags);
        dest.writeParcelable(resultRemote, flags);
        dest.writeParcelable(resultThumb, flags);
        dest.writeParcelable(faceRect, flags);
        dest.writeInt(width);
        dest.writeInt(height);
    }

}
