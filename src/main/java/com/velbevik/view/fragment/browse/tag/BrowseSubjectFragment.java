/*
 * Shows the same sort-option dialog but chooses its rows by a subject type string instead of an
 * int id. showSubjectFor stores the string under the same argument key, and the queryItems
 * override reads it back as a string, so the two must match.
 */
package com.velbevik.view.fragment.browse.tag;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.velbevik.dao.TripDao;
import com.velbevik.model.GuideSubject;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class BrowseSubjectFragment extends BrowseListFragment2 {

    public static void showSubjectFor(FragmentManager fm, String forLocal) {
        BaseDialogFragment.removeExistingDialog(fm, BrowseSubjectFragment.class.toString());

        BrowseSubjectFragment dialog = new BrowseSubjectFragment();
        Bundle extras = new Bundle();
        extras.putString("KY_CURRENT_SUBJECT", forLocal);
        dialog.setArguments(extras);
        dialog.show(fm, BrowseSubjectFragment.class.toString());

    }

    @Override
    protected final Cursor queryItems() {
        return GuideSubject.getSortKeysForType(TripDao.getInstance(getContext()), getArguments().getString("KY_CURRENT_SUBJECT"));
    }
}
