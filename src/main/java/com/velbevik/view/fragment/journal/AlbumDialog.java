/*
 * Shows a full-screen dialog that hosts a JournalEntryListFragment as its child. showAlbumDialog
 * removes any earlier dialog under this class's tag, packs the ordered keys, the trip key and a
 * starting selection of 0 into the arguments, then shows the dialog. onViewCreated passes that
 * same bundle to the child list fragment, which reads the key list and trip key to build its
 * cursor.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class AlbumDialog extends BaseDialogFragment {
    public static void showAlbumDialog(FragmentManager fragmentManager, int[] orderedKeys, int tripIdKey) {
        // The tag used for this lookup is the same one given to show below, so the lookup targets
        // an earlier album dialog.
        com.velbevik.view.fragment.dialog.BaseDialogFragment.removeExistingDialog(fragmentManager, com.velbevik.view.fragment.journal.AlbumDialog.class.toString());

        final AlbumDialog fragment = new AlbumDialog();
        fragment.setStyle(STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("current_selection", 0);
        args.putInt("id_poi_key_of_br", tripIdKey);
        args.putIntArray("KY_POI_LIST", orderedKeys);
        fragment.setArguments(args);
        fragment.show(fragmentManager, com.velbevik.view.fragment.journal.AlbumDialog.class.toString());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.trip_journal_album_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        JournalEntryListFragment listFragment = new JournalEntryListFragment();
        listFragment.setArguments(getArguments());
        fragmentTransaction.add(R.id.fragment_container_album, listFragment);
        fragmentTransaction.commit();
    }
}
