/*
 * Runs the fragment's loadData against TripDao in the background, then passes the boolean result
 * to setDisplayColor on the UI thread unless the activity is finishing. Any exception is reported
 * and turned into false.
 */
package com.velbevik.view.fragment.browse;

import android.os.AsyncTask;

import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;

final class DisplayColorTask extends AsyncTask<Void, Integer, Boolean> {

    final BaseBrowserListFragment listFragment;

    DisplayColorTask(BaseBrowserListFragment fragment) {
        listFragment = fragment;
    }

    @Override
    protected final Boolean doInBackground(Void[] voidArr) {
        return computeResult();
    }

    @Override
    protected final void onPostExecute(Boolean loaded) {
        super.onPostExecute((Boolean) loaded);
        BaseBrowserListFragment fragment = listFragment;
        if (fragment != null) {
            if (!fragment.isActivityFinishing()) {
                listFragment.setDisplayColor(loaded.booleanValue());
            }
        }
    }

    private Boolean computeResult() {
        try {
            return listFragment.loadData(TripDao.getInstance(listFragment.getContext()));
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
            return Boolean.valueOf(false);
        }
    }
}
