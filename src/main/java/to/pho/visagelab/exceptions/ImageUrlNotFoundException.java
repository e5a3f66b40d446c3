/*
 * BadImageException subtype with a message; catching BadImageException also catches it.
 */
package to.pho.visagelab.exceptions;

public class ImageUrlNotFoundException extends BadImageException {

    public ImageUrlNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
