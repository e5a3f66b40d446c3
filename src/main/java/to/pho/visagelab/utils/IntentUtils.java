package to.pho.visagelab.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import to.pho.visagelab.R;

/**
 * Store and chooser intents.
 */
public class IntentUtils {

    public static final String PRO_PACKAGE = "to.pho.visagelab.pro";
    public static final String DEVELOPER = "Visage Lab";

    /**
     * The store page of the pro version; newTask and noHistory add the matching activity flags.
     */
    public static Intent createProIntent(Context context, boolean newTask, boolean noHistory) {
        Intent intent = storeIntent(PRO_PACKAGE);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (noHistory) intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    /**
     * The pro intent in a chooser, so the user picks the store app.
     */
    public static Intent createChooserIntent(Context context, boolean newTask, boolean noHistory) {
        // The new-task and no-history flags sit on the wrapped store intent, not on the chooser
        // itself.
        return Intent.createChooser(createProIntent(context, newTask, noHistory), context.getString(R.string.get_pro));
    }

    public static Intent createMoreAppsIntent() {
        // DEVELOPER is URI-encoded, so its space becomes %20 and the query reads pub:Visage%20Lab.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + Uri.encode(DEVELOPER)));
    }

    public static Intent getRateAppIntent(Context context) {
        // This uses the running package name, so a build with another package opens its own store
        // page.
        return storeIntent(context.getPackageName());
    }

    private static Intent storeIntent(String packageName) {
        // The market scheme needs a store app to handle it. With none installed, starting this
        // intent throws ActivityNotFoundException.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
