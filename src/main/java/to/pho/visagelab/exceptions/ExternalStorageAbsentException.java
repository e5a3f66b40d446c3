/*
 * IOException subtype without a message, so IOException handlers also catch it.
 */
package to.pho.visagelab.exceptions;

import java.io.IOException;

public class ExternalStorageAbsentException extends IOException {

    public ExternalStorageAbsentException() {
        super();
    }
}
