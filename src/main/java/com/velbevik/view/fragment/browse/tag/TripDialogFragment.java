/*
 * A full-screen dialog that hosts an `OfflineBrowserListFragment` in its own container and hands
 * it the subject id and main point key it was shown with.
 */
package com.velbevik.view.fragment.browse.tag;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.browse.OfflineBrowserListFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class TripDialogFragment extends BaseDialogFragment {

    /**
     * The style is set before `show` so it applies when the dialog is created. The fragment is
     * returned so the caller keeps a reference to it.
     */
    public static TripDialogFragment showTripDialog(final FragmentManager fm, final int subjectId, final int idMainPoiKey) {
        removeExistingDialog(fm, TripDialogFragment.class.getName());
        final TripDialogFragment fragment = new TripDialogFragment();
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putInt("ID_M_POI_KEY", idMainPoiKey);
        fragment.setArguments(args);
        fragment.show(fm, TripDialogFragment.class.getName());
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check that fragment is not already there
        final FragmentManager childFragmentManager = this.getChildFragmentManager();

        // After recreation the child fragment manager restores the earlier child under this tag,
        // so a new one is added only when none is found. Adding again would stack a second list in
        // the container.
        OfflineBrowserListFragment browserListFragment = (OfflineBrowserListFragment) childFragmentManager.findFragmentByTag(OfflineBrowserListFragment.class.toString());
        if (browserListFragment == null) {
            final FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            browserListFragment = new OfflineBrowserListFragment();
            // pass arguments
            browserListFragment.setArguments(getArguments());
            fragmentTransaction.add(R.id.fragment_container_trip, browserListFragment, OfflineBrowserListFragment.class.toString());
            fragmentTransaction.commit();
        }

    }

}
