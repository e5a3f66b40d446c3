package to.pho.visagelab.utils;

import android.net.Uri;

/**
 * Where the processing server is, and the image addresses that hang off it. The one setting is
 * the system property "visagelab.server"; runs and tests point it at a server on this machine.
 */
public class ApiConfig {

    /**
     * This is read once, when the class loads. The property must be set before anything touches
     * ApiConfig, and later changes are ignored.
     */
    public static final String SERVER_URL = System.getProperty("visagelab.server", "https://api.visagelab.example");

    public static final String UPLOAD_URL = SERVER_URL + "/upload";
    public static final String PROCESS_URL = SERVER_URL + "/process";
    public static final String SHARE_URL = SERVER_URL + "/v1/images";

    /** The two sample portraits; their preview is the matching drawable, not a download. */
    public static final Uri firstSample = Uri.parse(SERVER_URL + "/samples/woman.jpg");
    public static final Uri secondSample = Uri.parse(SERVER_URL + "/samples/man.jpg");
    /**
     * The preview names point at the same Uri objects as the samples.
     */
    public static final Uri WOMAN_PREVIEW_URI = firstSample;
    public static final Uri MAN_PREVIEW_URI = secondSample;

    /** Server images that stand for "no photo", never shown as the last used one. */
    public static final Uri PLACEHOLDER_URI = Uri.parse(SERVER_URL + "/images/placeholder.jpg");
    /**
     * Like every address here, these follow SERVER_URL and so move with the server setting.
     */
    public static final Uri DEFAULT_URI = Uri.parse(SERVER_URL + "/images/default.jpg");
}
