/*
 * Shows a dialog that hosts a GroundTransportFragment as its only child. showGroundTransport
 * removes any dialog already shown under the class tag, then builds the arguments and shows the
 * new dialog. When the view is created, those same arguments are handed unchanged to the child
 * fragment.
 */
package com.velbevik.view.fragment.guide2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class GroundTransportDialog extends BaseDialogFragment {
    /**
     * The class toString is used both to remove and to show, so a dialog left under that tag is
     * looked up before the new one is added. The bundle carries a fixed int under AR_KEY, the
     * caller's article key under AR_KEY2 and true under auto_repl_bl.
     */
    public static void showGroundTransport(final FragmentManager fm, final String articleKey) {
        removeExistingDialog(fm, GroundTransportDialog.class.toString());
        GroundTransportDialog gI = new GroundTransportDialog();
        Bundle args = new Bundle();
        args.putInt("AR_KEY", 41);
        args.putString("AR_KEY2", articleKey);
        args.putBoolean("auto_repl_bl", true);
        gI.setArguments(args);
        gI.show(fm, GroundTransportDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ground_transportation_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fragment restored by the child manager after recreation is found here, so
        // fragment_container gets a new one only when none exists yet.
        GroundTransportFragment fragment = (GroundTransportFragment) getChildFragmentManager().findFragmentByTag(GroundTransportFragment.class.toString());
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragment = new GroundTransportFragment();
            fragment.setArguments(getArguments());
            fragmentTransaction.add(R.id.fragment_container, fragment, GroundTransportFragment.class.toString());
            fragmentTransaction.commit();
        }
    }
}
