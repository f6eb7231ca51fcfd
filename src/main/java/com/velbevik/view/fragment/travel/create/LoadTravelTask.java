package com.velbevik.view.fragment.travel.create;

import android.os.AsyncTask;

import com.velbevik.model.VoyageQueries;
import com.velbevik.model.travel.VoyageInfo;

/**
 * Edit-mode loader: reads the main travel off the main thread and fills the form with it.
 */
final class LoadTravelTask extends AsyncTask<Void, Void, VoyageInfo> {

    // == Members ============================================================================

    final CreateTravelFragment fragment;

    // == Methods ============================================================================

    LoadTravelTask(final CreateTravelFragment fragment) {
        super();
        this.fragment = fragment;
    }

    // -------------------------------------------------------------------------

    /**
     * This method is the only one executed on a background thread.
     * Action performed on the UI thread are delegated to onPostExecute().
     */
    @Override
    protected VoyageInfo doInBackground(final Void... params) {
        return VoyageQueries.getMainVoyage(this.fragment.getDatabase());
    }

    // -------------------------------------------------------------------------
    /**
     * Then prepare the result and do UI stuff related to the result.
     */
    @Override
    protected void onPostExecute(final VoyageInfo voyage) {
        super.onPostExecute(voyage);
        if (!this.fragment.isActivityFinishing() && voyage != null) {
            // voyage.type is stored as voyageId, which the delete task later uses.
            this.fragment.voyageId = voyage.type;
            this.fragment.nameField.setText((CharSequence)voyage.code);
            if (voyage.dates != null) {
                // A missing date becomes -1. The picker keeps its defaults unless both dates are
                // positive.
                final long dateDu = (voyage.dates[0] != null) ? voyage.dates[0].getTime() : -1L;
                final long dateAu = (voyage.dates[1] != null) ? voyage.dates[1].getTime() : -1L;
                if (dateDu > 0L && dateAu > 0L) {
                    this.fragment.dateFragment.updateDates(dateDu, dateAu, true, this.fragment.getActivity().getApplicationContext());
                }
            }
        }
    }

}
