/*
 * Checked exception carrying only a detail message, with no cause.
 */
package to.pho.visagelab.exceptions;

public class InvalidRectangleException extends Exception {

    public InvalidRectangleException(String detailMessage) {
        super(detailMessage);
    }
}
