/*
 * A BaseWebViewDialog variant that uses the landing layout and adds a login button.
 * showLoginDialog replaces any earlier login dialog under a fixed "-1" tag, builds URL-mode
 * arguments with id -1, the literal "null" as the URL, no forced dismissal, and the button text
 * stored as an extra argument. onViewCreated runs the base setup first, then wires the button and
 * its label. onLoginClicked tells a LoginDismissListener that the login was chosen, trying the
 * parent fragment before the activity, and then dismisses the dialog.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Web dialog showing a login button.
 */
public class LoginDialogFragment extends BaseWebViewDialog {

    @Override
    protected final int getLayoutResId() {
        return R.layout.web_view_landing_dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView goLoginBtn = (TextView) view.findViewById(R.id.goLoginBtn);
        goLoginBtn.setOnClickListener(new LoginClickListener(this));
        Bundle bundle = getArguments();
        // The label comes from the arguments whenever they exist; the string resource is used only
        // when there are none.
        goLoginBtn.setText(bundle != null ? bundle.getString("login_btn_txt") : getString(R.string.Access_your_trips));
    }

    public static void showLoginDialog(FragmentManager fm, Context context) {
        final String loginTxt = context.getString(R.string.Access_your_trips);
        BaseDialogFragment.removeExistingDialog(fm, LoginDialogFragment.class.toString() + "-1");
        LoginDialogFragment dialog = new LoginDialogFragment();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        // With force_dismiss false, the back key can finish the host activity once the web history
        // is exhausted.
        Bundle args = createArguments(-1, "null", true, null, null, false, -18, null, false, -1, false, false, null, false);
        args.putString("login_btn_txt", loginTxt);
        dialog.setArguments(args);
        dialog.show(fm, LoginDialogFragment.class.toString() + "-1");
    }

    /**
     * Notifies the parent fragment or, failing that, the activity, then closes the dialog.
     */
    static void onLoginClicked(LoginDialogFragment dialog) {
        // Only one listener is notified, with the parent fragment taking precedence; the dialog is
        // dismissed even when neither one implements the interface.
        if (dialog.getParentFragment() instanceof LoginDismissListener) {
            ((LoginDismissListener) dialog.getParentFragment()).onLoginDismissed();
        } else if (dialog.getActivity() instanceof LoginDismissListener) {
            ((LoginDismissListener) dialog.getActivity()).onLoginDismissed();
        }
        dialog.dismiss();
    }

    public interface LoginDismissListener {
        void onLoginDismissed();
    }
}
