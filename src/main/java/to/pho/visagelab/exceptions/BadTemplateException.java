/*
 * Checked exception with a detail message; toString only delegates to Exception's format.
 */
package to.pho.visagelab.exceptions;

public class BadTemplateException extends Exception {

    public BadTemplateException(String detailMessage) {
        super(detailMessage);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
