/*
 * Shows an error screen and maps exceptions to user-facing strings. Callers build the launch
 * intent in one of two ways: createIntentForError turns a Throwable into a string resource via
 * getErrorMessage, and createErrorIntent is used when they already have text. Either way the
 * message travels as an intent extra under EXTRA_ERROR_MESSAGE. onCreate reads that extra back,
 * shows or hides it, wires the back button and schedules a banner ad load.
 */
package to.pho.visagelab;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.xmlpull.v1.XmlPullParserException;

import to.pho.visagelab.exceptions.BadImageException;
import to.pho.visagelab.exceptions.BadTemplateException;
import to.pho.visagelab.exceptions.ExternalStorageAbsentException;
import to.pho.visagelab.exceptions.ImageIsTooLargeException;
import to.pho.visagelab.exceptions.ImageUrlNotFoundException;
import to.pho.visagelab.exceptions.InvalidImageException;
import to.pho.visagelab.exceptions.InvalidRectangleException;
import to.pho.visagelab.exceptions.NoFaceFoundException;
import to.pho.visagelab.exceptions.ServerFailedToProcessRequestException;
import to.pho.visagelab.utils.AppUtils;

public class ErrorActivity extends BaseActivity {

    /**
     * Extra key written by createErrorIntent and read back in onCreate; both sides must use this
     * same field.
     */
    public static String EXTRA_ERROR_MESSAGE = "extra_error_message";


    /**
     * Example: a SocketTimeoutException becomes the not_connection string, which createErrorIntent
     * then packs into the intent.
     */
    public static Intent createIntentForError(Context context, Throwable throwable) {
        String errorMessage = getErrorMessage(context.getResources(), throwable);
        return createErrorIntent(context, errorMessage);
    }

    public static Intent createErrorIntent(Context context, String errorMessage) {
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.lockPortraitIfNeeded(this);
        setContentView(R.layout.error);

        Intent intent = getIntent();
        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        TextView textView = (TextView) findViewById(R.id.textOops);
        // The text view is shown only for a specific message. A missing or empty extra, or text
        // equal to the generic error_occurred string, hides it instead. Comparing against
        // getString means the check follows the current locale's text.
        if (!TextUtils.isEmpty(errorMessage) && !getString(R.string.error_occurred).equals(errorMessage)) {
            textView.setText(errorMessage);
        } else {
            textView.setVisibility(View.GONE);
        }
        findViewById(R.id.btnBack).setOnClickListener(new ErrorHomeListener(this));
        adjustAds();
    }

    private void adjustAds() {
        if (AppUtils.alwaysTrue()) {
            AdView adView = (AdView) findViewById(R.id.adViewSmart);
            final ErrorAdLoader loader = new ErrorAdLoader(this, adView);
            // post defers the loader until the ad view's message queue runs it, which happens
            // after onCreate has returned.
            adView.post(loader);
        }
    }

    /**
     * Branches are tested in order and the first match wins, so a throwable matching several types
     * gets the earliest message. Anything unmatched, including null, falls through to
     * error_occurred. Example: NoFaceFoundException yields oops_face_has_not_been_detected, and
     * UnknownHostException yields not_connection.
     */
    public static String getErrorMessage(Resources res, Throwable throwable) {
        String message = null;
        if (throwable instanceof InvalidRectangleException || throwable instanceof NoFaceFoundException) {
            message = res.getString(R.string.oops_face_has_not_been_detected);
        } else if (throwable instanceof NetworkErrorException || throwable instanceof UnknownHostException
                || throwable instanceof SocketTimeoutException || throwable instanceof SocketException) {
            message = res.getString(R.string.not_connection);
        } else if (throwable instanceof ImageUrlNotFoundException) {
            message = res.getString(R.string.url_not_found);
        } else if (throwable instanceof BadTemplateException) {
            message = res.getString(R.string.template_not_found);
        } else if (throwable instanceof BadImageException) {
            // The two inner checks are reached only when the throwable is also a
            // BadImageException; any other BadImageException gets photo_not_readimg.
            if (throwable instanceof ImageIsTooLargeException) {
                message = res.getString(R.string.request_timeout);
            } else if (throwable instanceof ServerFailedToProcessRequestException) {
                message = res.getString(R.string.choose);
            } else {
                message = res.getString(R.string.photo_not_readimg);
            }
        } else if (throwable instanceof InvalidImageException) {
            message = res.getString(R.string.photo_not_readimg);
        } else if (throwable instanceof ExternalStorageAbsentException) {
            message = res.getString(R.string.no_sd_card);
        } else if (throwable instanceof ExecutionException) {
            // An ExecutionException is matched by its message text rather than its type. An exact
            // match on the setDataSource failure text gives choose, and a message naming a
            // connection-related exception class gives not_connection. Example: a message
            // containing "UnknownHostException" maps to not_connection.
            String exceptionMessage = throwable.getMessage();

            if (!TextUtils.isEmpty(exceptionMessage)) {
                if ("java.lang.RuntimeException: setDataSource failed: status = 0x80000000".equals(exceptionMessage)) {
                    message = res.getString(R.string.choose);
                } else if (exceptionMessage.contains("ConnectException") || exceptionMessage.contains("NetworkErrorException")
                        || exceptionMessage.contains("UnknownHostException") || exceptionMessage.contains("SocketTimeoutException")
                        || exceptionMessage.contains("SocketException")) {
                    message = res.getString(R.string.not_connection);
                } else if (exceptionMessage.contains("SocketTimeoutException")) {
                    message = res.getString(R.string.check_connection);
                }
            }
            // Covers a null or empty message and text that matched none of the patterns above.
            if (message == null) {
                message = res.getString(R.string.error_occurred);
            }

        } else if (throwable instanceof TimeoutException) {
            message = res.getString(R.string.check_connection);
        } else if (throwable instanceof OutOfMemoryError || throwable instanceof XmlPullParserException) {
            // Memory exhaustion and XML parse failures both map to can_not_process_now.
            message = res.getString(R.string.can_not_process_now);
        } else {
            message = res.getString(R.string.error_occurred);
        }
        return message;
    }

}
