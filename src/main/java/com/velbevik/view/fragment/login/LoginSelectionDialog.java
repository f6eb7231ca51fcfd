/*
 * Shows a full-screen dialog that hosts a LoginSelectionFragment as a child and relays its login
 * result. The mode values given to showLoginSelection travel to the child in this dialog's own
 * arguments bundle. The child reports back through onLoginResult, and the dialog forwards the
 * result to its parent fragment or activity before closing.
 */
package com.velbevik.view.fragment.login;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.login.LoginSelectionFragment.LoginResultListener;

/**
 * {@link BaseDialogFragment} used to display the login/registration options available.
 * 
 */
public class LoginSelectionDialog extends BaseDialogFragment implements LoginResultListener {
    
    /**
     * Show the {@link LoginSelectionDialog}.
     * 
     * @param fm {@link FragmentManager}
     * @param mode login mode
     * @param facebookSessionMode
     */
    public static void showLoginSelection(
            FragmentManager fm,
            int mode,
            int facebookSessionMode) {
        removeExistingDialog(fm, LoginSelectionDialog.class.toString());
        
        LoginSelectionDialog diag = new LoginSelectionDialog();
        diag.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        
        final Bundle args = new Bundle();
        // These keys must match the ones LoginSelectionFragment.onCreate reads; a missing key
        // defaults to -1 there.
        args.putInt("MODE_KEY", mode);
        args.putInt("facebook-session", facebookSessionMode);
        
        diag.setArguments(args);
        diag.show(fm, LoginSelectionDialog.class.toString());
        
    }
    
    
    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.login_selection_dialog, container, false);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        
        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction transaction = childFM.beginTransaction();
        
        LoginSelectionFragment fragment = new LoginSelectionFragment();
        // The child receives this dialog's own arguments bundle, so it reads the same mode values;
        // it is added without a tag.
        fragment.setArguments(getArguments());
        transaction.add(R.id.fragment_container, fragment);
        
        transaction.commit();
    }
    
    /** {@inheritDoc} */
    @Override
    public final void onLoginResult(int mode, int facebookSessionMode) {
        // The parent fragment takes precedence over the activity. The dialog dismisses itself even
        // when neither is a listener.
        if (getParentFragment() instanceof LoginResultListener) {
            ((LoginResultListener) getParentFragment()).onLoginResult(mode, facebookSessionMode);
        }
        else
        if (getActivity() instanceof LoginResultListener) {
            ((LoginResultListener) getActivity()).onLoginResult(mode, facebookSessionMode);
        }
        
        dismiss();
    }
    
    
}
