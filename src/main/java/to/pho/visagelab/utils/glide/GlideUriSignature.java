/*
 * Keys Glide requests for the app's own source and camera image files on the file's last-modified
 * time, so a file rewritten at the same URI is loaded again instead of served from cache; other
 * URIs pass through unchanged.
 */
package to.pho.visagelab.utils.glide;

import android.net.Uri;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;

import to.pho.visagelab.utils.AppUtils;

public class GlideUriSignature {

    public static DrawableTypeRequest<Uri> applyUriSignature(DrawableTypeRequest<Uri> builder, final Uri uri) {
        // uri must not be null, since its scheme is read directly.
        if ("file".equals(uri.getScheme())
                && (AppUtils.isSourceImageUri(uri)
                    || AppUtils.isCameraImageUri(uri))) {
            final String imagePath = uri.getPath();
            final long lastModified = new File(imagePath).lastModified();
            StringSignature signature = new StringSignature(String.valueOf(lastModified));
            builder.signature(signature);
        }
        return builder;
    }
}
