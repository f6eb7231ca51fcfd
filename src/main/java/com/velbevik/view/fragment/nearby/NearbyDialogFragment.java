/*
 * Shows a full-screen dialog that hosts the around-me nearby view. showNearby replaces any earlier
 * instance and passes arguments with no poi, no subject and start page 0. onActivityCreated adds
 * an AroundMeFragment with those same arguments to the dialog's container. Because the dialog is
 * that fragment's parent, it is the first candidate for its map filter listener.
 */
package com.velbevik.view.fragment.nearby;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment2;

/**
 * Full-screen dialog fragment hosting an {@link AroundMeFragment}.
 */

public class NearbyDialogFragment extends BaseDialogFragment2
{
    public static void showNearby(final FragmentManager fm)
    {
        // Any dialog already shown under this class-name tag is removed first, so only one stays
        // open.
        removeExistingDialog(fm, NearbyDialogFragment.class.getName());
        final NearbyDialogFragment dialog = new NearbyDialogFragment();
        dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);

        final Bundle args = new Bundle();
        // -1 for poi and subject: the around-me view has no poi, and -1 highlights no subject.
        args.putInt("ID_POI_KEY", -1);
        args.putInt("SUBJECT_ID_MTRIP_1", -1);
        args.putBoolean("KY_HAS_VIEW_PAGER", true);
        args.putInt("CURRENT_POSITION_POI", 0);
        dialog.setArguments(args);

        dialog.show(fm, NearbyDialogFragment.class.getName());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.poi_dialog, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment;
        fragment = new AroundMeFragment();
        // The child gets this dialog's argument bundle as is.
        fragment.setArguments(getArguments());
        ft.add(R.id.fragment_container, fragment);
        // Added as a child in onActivityCreated, so the child's getParentFragment returns this
        // dialog.
        ft.commit();

    }
}
