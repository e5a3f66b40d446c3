/*
 * Click handler on the info screen that starts a feedback email to a fixed support address.
 */
package to.pho.visagelab;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class InfoFeedbackListener implements View.OnClickListener {
    final InfoActivity activity;

    InfoFeedbackListener(final InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; the subject comes from
        // a string resource.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@mail.example",
                null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.visage_feedback));
        // Wrapping the intent in a chooser titled from resources makes the user pick the mail app
        // each time.
        activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.send_email_via)));
    }
}
