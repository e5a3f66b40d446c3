/*
 * BadImageException subtype, so it inherits the uri field and the quoted toString prefix.
 */
package to.pho.visagelab.exceptions;

public class ImageIsTooLargeException extends BadImageException {

    public ImageIsTooLargeException(String detailMessage) {
        super(detailMessage);
    }
}
