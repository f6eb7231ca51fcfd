/*
 * Updates selected trip clauses for the fragment's subject, loads its data in the background, and
 * hands the results to updateToolbar on the UI thread unless the activity is finishing. A failure
 * is reported and returns null, which skips the toolbar update.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.model.TripClauses;
import com.velbevik.model.FilterCriteria;
import com.velbevik.tools.AndroidUtils;

final class LoadItemsTask extends AsyncTask<Void, Void, Object[]> {

    final BaseBrowserListFragment listFragment;
    final String label;

    LoadItemsTask(BaseBrowserListFragment fragment, String caption) {
        listFragment = fragment;
        label = caption;
    }

    @Override
    protected final Object[] doInBackground(Void[] voidArr) {
        return computeItems();
    }

    @Override
    protected final void onPostExecute(Object[] items) {
        super.onPostExecute(items);
        BaseBrowserListFragment fragment = listFragment;
        if (fragment != null) {
            if (!fragment.isActivityFinishing()) {
                if (items != null) {
                    listFragment.updateToolbar(items);
                }
            }
        }
    }

    private Object[] computeItems() {
        try {
            TripDao dao = TripDao.getInstance(listFragment.getContext());
            FilterCriteria filter = listFragment.municipality;
            // A missing filter passes -1 as the subject id.
            TripClauses.updateSelectedBySubject(filter != null ? filter.subjectId : -1, 1, dao);
            boolean hasItems = listFragment.loadData(dao);
            boolean isCovered = false;
            if (!(filter == null || !filter.covered)) {
                isCovered = true;
            }
            // Array layout is { 6, whether the filter exists and is covered, shouldShowAddButton,
            // loadData's result }.
            return new Object[] { 6, isCovered, listFragment.shouldShowAddButton(), hasItems };
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return null;
        }
    }
}
