/*
 * Finds a face rectangle for a bitmap, first by parsing a coordinate string and otherwise by
 * running the platform face detector. getFaceRect chooses between the two, and the parser reads
 * numbers through two small helpers. Any failure in either path is caught and turns into null, so
 * callers only ever see a rectangle or null.
 */
package to.pho.visagelab.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.text.TextUtils;

public class FaceDetectUtils {

    /**
     * A parsed rectangle always wins; detection runs only when the string gives none and the
     * AppUtils.isJellyBeanMr1OrLater check passes.
     */
    public static Rect getFaceRect(Bitmap bitmap, String imageInfo) {
        Rect rect = parseFaceRect(imageInfo);
        if (rect == null && AppUtils.isJellyBeanMr1OrLater()) {
            rect = detectFaceRect(bitmap);
        }
        return rect;
    }

    /**
     * Returns null for an empty string, and also when there are fewer than sixteen pieces or a
     * piece fails to parse, because those throw and are caught below.
     */
    private static Rect parseFaceRect(String info) {
        if (TextUtils.isEmpty(info)) return null;

        try {
            // Splitting on "),(" keeps the first piece's "(" and the last piece's ")", which the
            // two parse helpers strip.
            String[] axes = info.split("\\),\\(");
            Rect rect = new Rect();

            // The left edge is the smallest first number among pieces 2 to 8.
            rect.left = Math.min(
                    Math.min(
                            Math.min(
                                    Math.min(
                                            Math.min(
                                                    Math.min(
                                                            parseLeadingInt(axes[2]), parseLeadingInt(axes[3])),
                                                    parseLeadingInt(axes[4])),
                                            parseLeadingInt(axes[5])),
                                    parseLeadingInt(axes[6])),
                            parseLeadingInt(axes[7])),
                    parseLeadingInt(axes[8])
            );

            // The right edge is the largest first number among pieces 0 and 10 to 15.
            rect.right = Math.max(
                    Math.max(
                            Math.max(
                                    Math.max(
                                            Math.max(
                                                    Math.max(
                                                            parseLeadingInt(axes[0]), parseLeadingInt(axes[10])),
                                                    parseLeadingInt(axes[11])),
                                            parseLeadingInt(axes[12])),
                                    parseLeadingInt(axes[13])),
                            parseLeadingInt(axes[14])),
                    parseLeadingInt(axes[15])
            );

            // Top and bottom come from the second numbers: the minimum over pieces 8 to 10 and the
            // maximum over pieces 0 to 2.
            rect.top = Math.min(
                    Math.min(
                            parseTrailingInt(axes[8]), parseTrailingInt(axes[9])),
                    parseTrailingInt(axes[10])
            );

            rect.bottom = Math.max(
                    Math.max(
                            parseTrailingInt(axes[0]), parseTrailingInt(axes[1])),
                    parseTrailingInt(axes[2])
            );

            return rect;
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        return null;
    }

    /**
     * The detector is asked for at most one face, and the result is scaled around its eye midpoint
     * and clamped to the bitmap bounds.
     */
    private static Rect detectFaceRect(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;

        final int width = bitmap.getWidth();
        if (width <= 0) return null;

        final int height = bitmap.getHeight();
        if (height <= 0) return null;

        final boolean widthOdd = width % 2 != 0;
        // FaceDetector works only on RGB_565 bitmaps with an even width, so either mismatch forces
        // a converted copy.
        final boolean rgb565Require = bitmap.getConfig() != Bitmap.Config.RGB_565;
        Bitmap bitmap565 = null;

        try {
            if (rgb565Require || widthOdd) {
                final int newWidth = widthOdd ? width + 1 : width;

                bitmap565 = Bitmap.createBitmap(newWidth, height, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap565);
                // An odd width is widened by one column by stretching the source slightly rather
                // than padding it.
                canvas.drawBitmap(bitmap, new Rect(0, 0, width, height), new Rect(0, 0, newWidth, height), null);

                bitmap = bitmap565;
            }

            FaceDetector.Face[] faces = new FaceDetector.Face[1];
            int foundFacesCount = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), faces.length).findFaces(bitmap, faces);

            if (foundFacesCount < 1) return null;

            FaceDetector.Face face = faces[0];

            // Faces below 0.3 confidence are treated as no face.
            if (face == null || face.confidence() < 0.3f) return null;

            PointF pointF = new PointF();
            face.getMidPoint(pointF);

            final float eyesDistance = face.eyesDistance();
            final int centerX = Math.round(pointF.x);
            final int centerY = Math.round(pointF.y);
            // For eyesDistance 50, midpoint (200,150) and a 400x300 bitmap, the offsets are
            // min(70,200)=70 and min(90,150)=90, so the result is Rect(130,60,270,240).
            final int xOffset = Math.min(Math.round(eyesDistance * 1.4f), width / 2);
            final int yOffset = Math.min(Math.round(eyesDistance * 1.8f), height / 2);

            return new Rect(
                    Math.max(centerX - xOffset, 0),
                    Math.max(centerY - yOffset, 0),
                    Math.min(centerX + xOffset, width),
                    Math.min(centerY + yOffset, height)
            );
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        } finally {
            // The copy is recycled whenever one was made, for the pixel format or an odd width.
            if (bitmap565 != null) {
                if (!bitmap565.isRecycled()) {
                    bitmap565.recycle();
                }
            }
        }

        return null;
    }

    /**
     * Reads the number before the first comma, skipping a leading "(": "(12,34" gives 12 and
     * "56,78" gives 56. With no comma, substring gets -1 and throws.
     */
    private static int parseLeadingInt(String axis) {
        int end = axis.indexOf(',');
        int start = axis.indexOf('(');
        if ((start >= 0) && (start < end))
            start++;
        else start = 0;
        return Integer.parseInt(axis.substring(start, end));
    }

    /**
     * Reads the number after the first comma, up to a ")" if one follows: "12,34)" gives 34 and
     * "56,78" gives 78. With no comma, parsing starts at index 0.
     */
    private static int parseTrailingInt(String axis) {
        int start = axis.indexOf(',');
        start++;
        int end = axis.indexOf(')', start);
        if (end <= start) end = axis.length();
        return Integer.parseInt(axis.substring(start, end));
    }

}
