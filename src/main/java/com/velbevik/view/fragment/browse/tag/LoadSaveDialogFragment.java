/*
 * An options dialog offering two entries, Load and Save, whose choice is delivered through the
 * base options dialog under request code 899.
 */
package com.velbevik.view.fragment.browse.tag;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.view.adapter.ListEntry;
import com.velbevik.view.fragment.dialog.BaseOptionsDialogFragment;

import java.util.Arrays;
import java.util.List;

public class LoadSaveDialogFragment extends BaseOptionsDialogFragment {

    /**
     * An existing dialog registered under this class's tag is looked up before a new instance is
     * shown under that same tag. An empty argument bundle is attached.
     */
    public static void showLoadSaveDialog(final FragmentManager fm) {
        removeExistingDialog(fm, LoadSaveDialogFragment.class.toString());
        final LoadSaveDialogFragment confirmDeleteDati = new LoadSaveDialogFragment();
        confirmDeleteDati.setArguments(new Bundle());
        confirmDeleteDati.show(fm, LoadSaveDialogFragment.class.toString());
    }

    @Override
    protected final List<ListEntry> getOptions() {
        // Each entry has a distinct id so that the chosen option can be identified.
        return Arrays.asList(new ListEntry("\u00ca", getString(R.string.Load), 12111111), new ListEntry("\u00c1", getString(R.string.Save), 12111112));
    }

    @Override
    protected final int getRequestCode() {
        return 899;
    }

}
