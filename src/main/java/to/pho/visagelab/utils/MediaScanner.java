/*
 * Asks the media scanner to index one file path and reports the result. The constructor connects
 * at once, the connected callback starts the scan, and the completion callback disconnects before
 * notifying the listener. release() disconnects a connection that is still open.
 */
package to.pho.visagelab.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final ScanListener listener;
    private final MediaScannerConnection scanner;
    private final String scanPath;

    public MediaScanner(Context context, String scanPath, ScanListener listener) {
        this.listener = listener;

        scanner = new MediaScannerConnection(context, this);
        this.scanPath = scanPath;

        // connect() runs last, after scanPath is set, because onMediaScannerConnected reads that
        // field.
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // With an empty path nothing is scanned, the listener is never called, and the connection
        // stays open until release().
        if (TextUtils.isEmpty(scanPath)) return;
        // A null MIME type lets the scanner infer the type from the file extension.
        scanner.scanFile(scanPath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();

        if (listener != null) {
            listener.onFileScanned(path, uri);
        }
    }

    /**
     * The isConnected check makes this harmless to call after the scan has already disconnected.
     */
    public void release() {
        if (scanner.isConnected()) {
            scanner.disconnect();
        }
    }

    public interface ScanListener {
        void onFileScanned(String path, Uri uri);
    }

}
