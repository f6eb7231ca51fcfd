/*
 * Shows a full-screen dialog listing the subjects near one POI. showPlaceSubject replaces any
 * earlier instance and passes the caller's poi and subject ids, with start page 0.
 * onActivityCreated adds a NearbyPlaceFragment with those arguments to the dialog's container. The
 * dialog is that fragment's parent, so it is checked first as its map filter listener.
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
 * Full-screen dialog fragment hosting a {@link NearbyPlaceFragment}.
 */

public class PlaceSubjectDialogFragment extends BaseDialogFragment2
{
    public static void showPlaceSubject(final FragmentManager fm, final int poiId,
                                        final int subjectId)
    {
        // Removes any dialog already shown under this class-name tag, so only one stays open.
        removeExistingDialog(fm, PlaceSubjectDialogFragment.class.getName());
        final PlaceSubjectDialogFragment dialog = new PlaceSubjectDialogFragment();

            dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);

        final Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        // Becomes the child's subjectId; the first page shown is still 0, since
        // CURRENT_POSITION_POI is 0.
        args.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        args.putBoolean("KY_HAS_VIEW_PAGER", true);
        args.putInt("CURRENT_POSITION_POI", 0);
        dialog.setArguments(args);

        dialog.show(fm, PlaceSubjectDialogFragment.class.getName());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.poi_dialog, container, false);
        return view;
    }



    @Override
    public void onViewStateRestored(final Bundle savedInstanceState)
    {
        // Only delegates to the superclass.
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final FragmentManager fm = getChildFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment;
        fragment = new NearbyPlaceFragment();
        // The child gets this dialog's argument bundle, which carries the poi and subject ids.
        fragment.setArguments(getArguments());
        ft.add(R.id.fragment_container, fragment);
        ft.commit();

    }

}
