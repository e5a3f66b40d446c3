/*
 * Shows a cancelable wait dialog as a fragment under one shared tag, so static calls can find or
 * remove it through a FragmentManager without holding a reference. show stores a session id and an
 * optional title resource in the arguments. onCreateDialog builds the dialog from them, and
 * onCancel hands the stored id to a listener set by setCancelListener. The listener is held only
 * in a field, so a re-created fragment has none until it is set again.
 */
package to.pho.visagelab.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import to.pho.visagelab.R;
import to.pho.visagelab.utils.AppUtils;

public class WaitDialogFragment extends DialogFragment {

    public static final String TAG = AppUtils.getLogTag(WaitDialogFragment.class);

    private static final String SESSION_ID = "session_id";
    private static final String TITLE = "title_res_id";

    private CancelListener cancelListener;

    public interface CancelListener {

        void onCancelled(double sessionId);
    }

    public static WaitDialogFragment show(double sessionId, FragmentManager fm, int titleResId) {
        WaitDialogFragment fragment = new WaitDialogFragment();
        Bundle args = new Bundle();
        args.putDouble(SESSION_ID, sessionId);
        args.putInt(TITLE, titleResId);
        fragment.setArguments(args);
        // commitAllowingStateLoss avoids an exception when the activity has already saved its
        // state, but the added dialog can then be lost on restore.
        fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    public static WaitDialogFragment find(FragmentManager fm) {
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag(TAG);
            if (fragment instanceof WaitDialogFragment) {
                return (WaitDialogFragment) fragment;
            }
        }
        return null;
    }

    public static boolean dismiss(final FragmentManager fm) {
        WaitDialogFragment fragment = find(fm);
        if (fragment != null) {
            // Removal is not a cancel, so onCancel and the listener are not run; true means a
            // dialog was found and its removal scheduled.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        final int titleResId = getArguments().getInt(TITLE);
        final View view = LayoutInflater.from(context).inflate(R.layout.wait_dialog, null, false);
        // Zero, which is also what getInt returns when the key is absent, means no title text is
        // set.
        if (titleResId != 0) {
            TextView txtLoading = (TextView) view.findViewById(R.id.txtLoading);
            txtLoading.setVisibility(View.VISIBLE);
            txtLoading.setText(context.getString(titleResId));
        }
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.setCancelable(true);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            final Bundle args = getArguments();
            if (args != null) {
                // -1 marks a missing id; ids from newSessionId lie in [0, 1), so they never
                // collide with it.
                double sessionId = args.getDouble(SESSION_ID, -1);
                cancelListener.onCancelled(sessionId);
            }
        }
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }
}
