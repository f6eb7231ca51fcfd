/*
 * Shows the photo album of one category in a full-screen dialog without a title. showCategoryAlbum
 * removes any earlier dialog under the class tag and stores the category id. When the view is
 * created, the same arguments go to a CategoryAlbumFragment in fragment_container_album, which
 * reads the id back.
 */
package com.velbevik.view.fragment.journal.album;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class CategoryAlbumDialog extends BaseDialogFragment {
    /**
     * The id is stored under current_category_key, the same key
     * CategoryAlbumFragment.getPictureCursor reads.
     */
    public static void showCategoryAlbum(final FragmentManager fm, final int categoryId) {
        removeExistingDialog(fm, CategoryAlbumDialog.class.toString());
        CategoryAlbumDialog iD = new CategoryAlbumDialog();
        iD.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("current_category_key", categoryId);
        iD.setArguments(args);
        iD.show(fm, CategoryAlbumDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child is added without a tag and without first looking for an existing one.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        CategoryAlbumFragment fragment = new CategoryAlbumFragment();
        fragment.setArguments(getArguments());
        fragmentTransaction.add(R.id.fragment_container_album, fragment);
        fragmentTransaction.commit();
    }
}
