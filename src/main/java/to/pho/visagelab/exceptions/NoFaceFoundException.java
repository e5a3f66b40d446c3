/*
 * Checked exception carrying only a detail message; it is not a BadImageException subtype.
 */
package to.pho.visagelab.exceptions;

public class NoFaceFoundException extends Exception {

    public NoFaceFoundException(String detailMessage) {
        super(detailMessage);
    }
}
