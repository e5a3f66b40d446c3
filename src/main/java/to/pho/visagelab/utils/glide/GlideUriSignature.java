package to.pho.visagelab.utils.glide;

import android.net.Uri;

import com.bumptech.glide.d_2;
import com.bumptech.glide.g.b;

import java.io.File;

import to.pho.visagelab.utils.AppUtils;

public class GlideUriSignature {

    /**
     * Only the app's own reused camera and source files get a signature from their modification
     * time, so Glide does not serve a stale cached image after the file is overwritten under the
     * same name.
     */
    public static d_2<Uri> applyUriSignature(d_2<Uri> builder, final Uri uri) {
        if ("file".equals(uri.getScheme())
                && (AppUtils.isSourceImageUri(uri)
                    || AppUtils.isCameraImageUri(uri))) {
            final String imagePath = uri.getPath();
            final long lastModified = new File(imagePath).lastModified();
            b signature = new b(String.valueOf(lastModified));
            builder.a(signature);
        }
        return builder;
    }
}
