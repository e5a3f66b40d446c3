/*
 * Stands in for the media store under Robolectric. call records the path passed as arg in scanned
 * and answers with a content Uri under the external images Uri, whose last segment is that path's
 * index in the list. openFile turns the segment back into the index and opens the recorded file.
 * Both methods touch the shared static list only while holding its lock. The other provider
 * operations return null, zero or a fixed type.
 */
package to.pho.visagelab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's media store, which Robolectric lacks: a scanned file gets a content Uri, and that Uri
 * opens the file. The platform scans a camera's file:// output this way, and so does the app's
 * MediaScanner.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * The index of a path in this list is its Uri id. The list is static, so ids outlive any one
     * provider instance, and nothing here removes entries.
     */
    static final List<String> scanned = new ArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        synchronized (scanned) {
            scanned.add(arg);
            // The size is read under the same lock as the add, so concurrent calls get distinct
            // ids; the first scan gets EXTERNAL_CONTENT_URI/0, the second /1.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(scanned.size() - 1)));
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (scanned) {
            // A last segment that is not a number throws NumberFormatException, and an id past the
            // list throws IndexOutOfBoundsException, not FileNotFoundException.
            file = new File(scanned.get(Integer.parseInt(uri.getLastPathSegment())));
        }
        // parseMode turns mode strings such as "r" or "rw" into open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every Uri reports JPEG, whatever the file holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
