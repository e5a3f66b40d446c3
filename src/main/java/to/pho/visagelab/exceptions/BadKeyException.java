/*
 * Checked exception that carries neither a message nor a cause.
 */
package to.pho.visagelab.exceptions;

public class BadKeyException extends Exception {

    public BadKeyException() {
        super();
    }
}
