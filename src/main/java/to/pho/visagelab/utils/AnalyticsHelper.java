/*
 * Sends one analytics hit with the given fields through a tracker built from an XML resource, and
 * ignores any exception the send raises.
 */
package to.pho.visagelab.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Map;

import to.pho.visagelab.R;

public class AnalyticsHelper {

    public static void sendHit(Context context, Map<String, String> fields) {
        try {
            GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_tracker).send(fields);
        } catch (Exception e) {
        }
    }
}
