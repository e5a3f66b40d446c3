/*
 * Checked exception for a rejected image; toString prefixes the quoted uri field, which callers
 * set after construction.
 */
package to.pho.visagelab.exceptions;

public class BadImageException extends Exception {

    public String uri;

    public BadImageException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public String toString() {
        return "'" + uri + "' " + super.toString();
    }
}
