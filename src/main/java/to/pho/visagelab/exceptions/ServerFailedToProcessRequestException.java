/*
 * BadImageException subtype that shares its settable uri and quoted toString prefix.
 */
package to.pho.visagelab.exceptions;

public class ServerFailedToProcessRequestException extends BadImageException {

    public ServerFailedToProcessRequestException(String detailMessage) {
        super(detailMessage);
    }
}
