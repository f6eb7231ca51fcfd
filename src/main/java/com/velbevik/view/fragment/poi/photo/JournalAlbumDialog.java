/*
 * Full-screen dialog that shows the pictures of one point of interest by placing a
 * PoiPhotoFragment inside its layout and handing it the POI id through the arguments.
 */
package com.velbevik.view.fragment.poi.photo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class JournalAlbumDialog extends BaseDialogFragment {

    public static void showForPoi(FragmentManager fragmentManager, int poiId) {
        // The class name is the tag both here and in show below, so an album dialog shown earlier
        // can be found and removed before the new one is shown.
        removeExistingDialog(fragmentManager, JournalAlbumDialog.class.toString());
        JournalAlbumDialog journalAlbumDialog = new JournalAlbumDialog();
        journalAlbumDialog.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // PoiPhotoFragment reads the POI under this same key; if the key is missing it falls back
        // to -1.
        args.putInt("ID_POI_KEY", poiId);
        journalAlbumDialog.setArguments(args);
        journalAlbumDialog.show(fragmentManager, JournalAlbumDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager ties the photo fragment's lifetime to this dialog.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        PoiPhotoFragment poiPhotoFragment = new PoiPhotoFragment();
        // The dialog's own arguments are passed on as they are, so the child sees the same
        // ID_POI_KEY.
        poiPhotoFragment.setArguments(getArguments());
        ft.add(R.id.fragment_container_album, poiPhotoFragment);
        ft.commit();
    }
}
