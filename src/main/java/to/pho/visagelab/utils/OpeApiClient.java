package to.pho.visagelab.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.support.v4.util.Pair;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.xmlpull.v1.XmlPullParser;

import to.pho.visagelab.exceptions.BadImageException;
import to.pho.visagelab.exceptions.BadKeyException;
import to.pho.visagelab.exceptions.BadTemplateException;
import to.pho.visagelab.exceptions.ImageIsTooLargeException;
import to.pho.visagelab.exceptions.ImageUrlNotFoundException;
import to.pho.visagelab.exceptions.InvalidImageException;
import to.pho.visagelab.exceptions.InvalidRectangleException;
import to.pho.visagelab.exceptions.NoFaceFoundException;
import to.pho.visagelab.exceptions.ServerFailedToProcessRequestException;
import to.pho.visagelab.model.Retouch;

/**
 * Client of the processing server at ApiConfig.SERVER_URL.
 *
 * <p>The protocol. Both requests are multipart/form-data POSTs; every answer is an XML document
 * whose root is {@code image_process_response}.
 * <ul>
 * <li>{@code POST /upload}, one file part {@code image} holding a JPEG. Answer:
 * {@code <status>OK</status><image_url>URL</image_url>}: where the server now serves the image.</li>
 * <li>{@code POST /process}, text parts {@code image_url} (an uploaded or served image), and at
 * least one of {@code retouch} (six digits 0 or 1: skin smoothing, eye brightening, teeth
 * whitening, blemish removal, face slimming, sharpening) and {@code template_name} (the effect).
 * Answer: {@code <status>OK</status><source_url>the image_url processed</source_url>
 * <result_url>URL</result_url><result_thumb_url>URL</result_thumb_url>
 * <face_points>(x,y),(x,y),...</face_points>}, the face outline in the result's pixels, at least
 * 16 points.</li>
 * <li>A failure answers {@code <status>Error</status><err_code>N</err_code><description>text
 * </description>}, N being 1 bad key, 2 not an image, 3 image URL not found, 4 image too large,
 * 5 unknown template, 6 no face, 7 invalid face rectangle, 8 failed to process.</li>
 * </ul>
 */
public class OpeApiClient {

    /**
     * These are the values of err_code. Code 8 and any unknown value both become
     * ServerFailedToProcessRequestException.
     */
    public static final int ERROR_BAD_KEY = 1;
    public static final int ERROR_NOT_AN_IMAGE = 2;
    public static final int ERROR_IMAGE_URL_NOT_FOUND = 3;
    public static final int ERROR_IMAGE_TOO_LARGE = 4;
    public static final int ERROR_BAD_TEMPLATE = 5;
    public static final int ERROR_NO_FACE = 6;
    public static final int ERROR_INVALID_RECTANGLE = 7;
    public static final int ERROR_FAILED_TO_PROCESS = 8;

    /**
     * This is the charset of every text part, so non-ASCII effect names and URLs reach the server
     * as UTF-8.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * This is one /process answer. facePoints is kept as the raw text of face_points.
     */
    public static class OpeApiResult {
        public final Uri sourceRemote;
        public final Uri resultRemote;
        public final Uri resultRemoteThumb;
        public final String facePoints;

        OpeApiResult(Uri sourceRemote, Uri resultRemote, Uri resultRemoteThumb, String facePoints) {
            this.sourceRemote = sourceRemote;
            this.resultRemote = resultRemote;
            this.resultRemoteThumb = resultRemoteThumb;
            this.facePoints = facePoints;
        }

        @Override
        public String toString() {
            // facePoints is left out, since its 16 or more points would swamp log lines.
            return "OpeApiResult{source=" + sourceRemote + ", result=" + resultRemote + ", thumb=" + resultRemoteThumb + '}';
        }
    }

    public static HttpURLConnection openPostConnection(String url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        // Every POST expects a fresh answer, so no cached response may be reused.
        conn.setUseCaches(false);
        conn.setConnectTimeout(15000);
        // A read may wait up to 60 s, four times the connect limit, because the answer comes only
        // after server-side processing.
        conn.setReadTimeout(60000);
        return conn;
    }

    /**
     * Sends the image, scaled down to fit AppUtils.getServerScaledSize, and returns the URL the
     * server keeps it under.
     */
    public Uri uploadResizedImage(Context context, Uri imageUri) throws Exception {
        final Point size = ImageUtils.getImageSizeFromUri(context, imageUri);
        // A zero or negative dimension is treated as an unreadable image, before any decoding is
        // tried.
        if (size.x <= 0 || size.y <= 0) {
            throw new InvalidImageException();
        }
        final Point limit = AppUtils.getServerScaledSize(context);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // This doubles the sample while half the current size still reaches the limit in either
        // axis. Example: 4000x3000 against 1024x1024 stops at 2 (4000/4 = 1000 < 1024), so it
        // decodes to 2000x1500.
        while (size.x / (options.inSampleSize << 1) >= limit.x || size.y / (options.inSampleSize << 1) >= limit.y) {
            options.inSampleSize <<= 1;
        }
        final InputStream in = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            AppUtils.closeQuietly(in);
        }
        // decodeStream gives null for data it cannot decode, and that is reported like an
        // unreadable size.
        if (bitmap == null) {
            throw new InvalidImageException();
        }
        if (bitmap.getWidth() > limit.x || bitmap.getHeight() > limit.y) {
            // This only ever shrinks. A decoded bitmap already within the limit is sent at its
            // decoded size.
            final Point fit = ImageUtils.calculateFitSize(bitmap.getWidth(), bitmap.getHeight(), limit.x, limit.y);
            bitmap = Bitmap.createScaledBitmap(bitmap, fit.x, fit.y, true);
        }
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The image is always re-encoded as JPEG at quality 90, whatever the source format, to
        // match the image/jpeg part.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        final MultipartEntity entity = new MultipartEntity();
        entity.addPart("image", new ByteArrayBody(jpeg.toByteArray(), "image/jpeg", "image.jpg"));
        // parseAnswer has already thrown for any status other than OK, so only image_url is read
        // here.
        return AppUtils.parseUri(post(ApiConfig.UPLOAD_URL, entity).get("image_url"));
    }

    /**
     * Processes the image at remoteUri. With both a retouch and an effect, the retouch runs first
     * and the effect is laid on its result: first is the effect, second the retouch alone. With
     * one of them, first is its result and second is null.
     */
    public Pair<OpeApiResult, OpeApiResult> processImage(Context context, Uri localUri, Uri remoteUri, Retouch retouch, String effect) throws Exception {
        // The protocol needs at least one of retouch or template_name in a request.
        if (retouch == null && effect == null) {
            throw new IllegalArgumentException("Neither a retouch nor an effect");
        }
        if (retouch == null || effect == null) {
            // A single pass puts its result first and leaves second null.
            return new Pair<>(process(remoteUri, retouch, effect), null);
        }
        // There are two requests in this order: the effect is applied to the retouched result's
        // URL, not to remoteUri.
        final OpeApiResult retouched = process(remoteUri, retouch, null);
        return new Pair<>(process(retouched.resultRemote, null, effect), retouched);
    }

    private OpeApiResult process(Uri imageUri, Retouch retouch, String effect) throws Exception {
        final MultipartEntity entity = new MultipartEntity();
        entity.addPart("image_url", new StringBody(imageUri.toString(), UTF_8));
        if (retouch != null) {
            // The leading "" makes this string concatenation rather than int addition. The digits
            // follow the fixed order, so smoothing plus sharpening gives 100001.
            final String switches = "" + bit(retouch.skinSmoothing) + bit(retouch.eyeBrightening) + bit(retouch.teethWhitening)
                    + bit(retouch.blemishRemoval) + bit(retouch.faceSlimming) + bit(retouch.sharpening);
            entity.addPart("retouch", new StringBody(switches, UTF_8));
        }
        if (effect != null) {
            entity.addPart("template_name", new StringBody(effect, UTF_8));
        }
        // An error answer has already thrown inside post, so this map always carries status OK.
        final Map<String, String> answer = post(ApiConfig.PROCESS_URL, entity);
        return new OpeApiResult(AppUtils.parseUri(answer.get("source_url")), AppUtils.parseUri(answer.get("result_url")),
                AppUtils.parseUri(answer.get("result_thumb_url")), answer.get("face_points"));
    }

    private static int bit(boolean on) {
        return on ? 1 : 0;
    }

    private static Map<String, String> post(String url, MultipartEntity entity) throws Exception {
        final HttpURLConnection conn = openPostConnection(url);
        try {
            // This Content-Type value holds the multipart boundary the server splits parts by. It
            // must be set before the output stream opens the connection.
            conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
            final OutputStream os = conn.getOutputStream();
            try {
                entity.writeTo(os);
            } finally {
                // Closing the body ends the request before getResponseCode waits for the answer.
                AppUtils.closeQuietly(os);
            }
            final int status = conn.getResponseCode();
            // Statuses 400 and up carry their XML on the error stream. It is parsed the same way,
            // so err_code still maps to an exception.
            final InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) {
                // With no body at all, only the HTTP status is left to report.
                throw new IOException("HTTP " + status);
            }
            try {
                return parseAnswer(is);
            } finally {
                AppUtils.closeQuietly(is);
            }
        } finally {
            // The connection is released on every path, including write and parse failures.
            conn.disconnect();
        }
    }

    /**
     * Reads the answer's elements into a map; an error answer is thrown as the matching exception.
     */
    static Map<String, String> parseAnswer(InputStream is) throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        final Map<String, String> values = new HashMap<>();
        String name = null;
        // This is a flat read. Each text is filed under the innermost open element, nesting is
        // ignored, a repeated name keeps its last text, and whitespace-only text is stored as an
        // empty string.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (event == XmlPullParser.TEXT && name != null) {
                values.put(name, parser.getText().trim());
            } else if (event == XmlPullParser.END_TAG) {
                // The name is cleared at each end tag, so text after a child inside its parent is
                // not filed under the child.
                name = null;
            }
        }
        // Any status other than OK, including a missing one, is an error.
        if (!"OK".equals(values.get("status"))) {
            final String code = values.get("err_code");
            // A missing err_code counts as a failure to process. A non-numeric one throws
            // NumberFormatException instead.
            throw toException(code == null ? ERROR_FAILED_TO_PROCESS : Integer.parseInt(code), values.get("description"));
        }
        return values;
    }

    static Exception toException(int code, String description) {
        switch (code) {
            case ERROR_BAD_KEY:
                // This exception carries no description from the server.
                return new BadKeyException();
            case ERROR_NOT_AN_IMAGE:
                return new BadImageException(description);
            case ERROR_IMAGE_URL_NOT_FOUND:
                return new ImageUrlNotFoundException(description);
            case ERROR_IMAGE_TOO_LARGE:
                return new ImageIsTooLargeException(description);
            case ERROR_BAD_TEMPLATE:
                return new BadTemplateException(description);
            case ERROR_NO_FACE:
                return new NoFaceFoundException(description);
            case ERROR_INVALID_RECTANGLE:
                return new InvalidRectangleException(description);
            // Code 8 and every code not listed above land here.
            default:
                return new ServerFailedToProcessRequestException(description);
        }
    }
}
