/*
 * Leaves the travel journal by clearing the saved tab and map-mode preferences and turning edit
 * mode off. It then checks in the background whether a main voyage exists, and afterwards opens
 * the voyage screen. Deleting a journal follows the same path.
 */
package com.velbevik.view.journal;

import android.os.AsyncTask;

import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;

public class GuideTripJournalTravelActivity extends  GuideTripJournalActivity {

  @Override
  public final void handleBackPressed() {
    preferences.removeKeys(new String[]{"SELECTED_TAB_INDEX" + getClass().getName(), "IS_MAP_MODE" + GuideTripJournalTravelActivity.class.getName()});
    preferences.putBoolean("is_edit_mode", false);
    new AsyncTask<Void, Void, Boolean>() {

      @Override
      protected final Boolean doInBackground(Void[] params) {
        return queryTripFlag();
      }

      @Override
      protected final void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The voyage screen opens whatever the flag's value.
        Navigator.openVoyage(GuideTripJournalTravelActivity.this);
      }
      
      private Boolean queryTripFlag() {
        try {
          // Any exception from the lookup is reported and turns into false, so onPostExecute still
          // runs.
          return VoyageQueries.hasMainVoyage(TripDao.getInstance(GuideTripJournalTravelActivity.this.getApplicationContext()));
        } catch (Exception ex) {
          AndroidUtils.reportException(ex, false);
          return false;
        }
      }
    }
    .execute(new Void[0]); 
    
  }
  
  @Override
  public final void onJournalDeleted() {
    handleBackPressed();
  }

}
