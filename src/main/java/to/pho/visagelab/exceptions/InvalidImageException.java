/*
 * IOException subtype with no message; IOException handlers also receive it.
 */
package to.pho.visagelab.exceptions;

import java.io.IOException;

public class InvalidImageException extends IOException {

    public InvalidImageException() {
        super();
    }
}
