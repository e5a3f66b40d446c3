/*
 * Shows the FAQ screen and turns two of its paragraphs into tappable links. Each paragraph joins a
 * localized string with an HTML anchor, parses the result with Html.fromHtml and gives the view
 * LinkMovementMethod, so taps open the feedback page or start an email.
 */
package to.pho.visagelab;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import to.pho.visagelab.utils.AppUtils;

public class FaqActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.lockPortraitIfNeeded(this);
        setContentView(R.layout.faq);

        String text6 = getResources().getString(R.string.text6) + " <a href=\"http://feedback.example\"><font color='blue'>http://feedback.example</font></a>.";

        TextView text6View = (TextView) findViewById(R.id.text6);
        text6View.setText(Html.fromHtml(text6));
        // Without LinkMovementMethod the anchor renders as styled text but does not respond to
        // taps; setLinkTextColor makes the link colour match the font tag.
        text6View.setMovementMethod(LinkMovementMethod.getInstance());
        text6View.setLinkTextColor(Color.BLUE);

        String text8 = getResources().getString(R.string.text8_first) + " <a href=\"mailto:support@mail.example\">support@mail.example</a>. " + getResources().getString(R.string.text8_second);
        TextView text7View = (TextView) findViewById(R.id.text7);
        text7View.setText(Html.fromHtml(text8));
        text7View.setMovementMethod(LinkMovementMethod.getInstance());
        text7View.setLinkTextColor(Color.BLUE);
    }
}
