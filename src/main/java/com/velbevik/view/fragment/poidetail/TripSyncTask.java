/*
 * Updates the tag selection for the POI's trip id in the background. It then sets the browse
 * source to GUIDE and opens the trip dialog for the POI's subject id and trip id. A failure in the
 * background step is reported, and the dialog is still shown.
 */
package com.velbevik.view.fragment.poidetail;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.velbevik.constants.BrowseSource;
import com.velbevik.model.TagSelector;
import com.velbevik.state.AppState;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.browse.tag.TripDialogFragment;

final class TripSyncTask extends AsyncTask {
    final PoiDetailFragment4 fragment;

    TripSyncTask(PoiDetailFragment4 fragment)
    {
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        return updateTripInBackground();
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        // The background step always returns null, so this cast cannot fail.
        super.onPostExecute((Void) o);
        FragmentActivity activity = fragment.getActivity();
        int subjectId = fragment.poi.subjectId;
        int mtripId = fragment.poi.mtripId;
        // The browse source is set before the dialog is created, so it is already GUIDE when the
        // dialog opens.
        AppState.getInstance().browseSource = BrowseSource.GUIDE;
        TripDialogFragment
                .showTripDialog(activity.getSupportFragmentManager(), subjectId, mtripId);
    }

    private Void updateTripInBackground()
    {
        try {

            TagSelector.updateTagSelection(-1, false, fragment.poi.mtripId, fragment.getDatabase(), Boolean.TRUE);

        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }

        return null;
    }
}
