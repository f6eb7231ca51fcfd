/*
 * Map of check-in POIs. Marker clicks and toggled items open a journal note for the POI, while
 * back and list go to the check-in list. A loader queries POIs using the current selection index,
 * the location and the saved message. An OK result for request 249 ends on the journal home
 * screen.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.LocationCursorProvider;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.loader.AsyncCursorLoader;

public class GuideBrowserMapCheckInActivity extends BaseGuideBrowserMapActivity {

	
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an OK result for 249 is handled here, and it then skips super; every other result goes
    // to super.
    if ((resultCode == RESULT_OK)&&(requestCode == 249)) {
      if ((data != null)&&("send_by_fbk".equalsIgnoreCase(data.getAction()))) {
        int id = data.getIntExtra("ID_POI_KEY", -1);
        
        // A missing or non-positive id leaves the sharing flag alone, since getIntExtra falls back
        // to -1.
        if (id > 0) {
          preferences.setShouldShareOnFb(id);
        }
      }
      
      // Journal home opens even when data is null or carries another action.
      Navigator.openJournalHome(this);
      
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public final Class getActivityClass() {
    return GuideBrowserCheckInListActivity.class;
  }
  
  @Override
  public final void handleBackPressed() {
    Navigator.openCheckInList(this);
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new AsyncCursorLoader(this) {

      @Override
      public final Cursor loadInBackground() {
        return loadCursor();
      }
      
      private Cursor loadCursor() {
        try {
          TripDao tripDao = TripDao.getInstance(GuideBrowserMapCheckInActivity.this.getApplicationContext());
          int index = GuideBrowserMapCheckInActivity.this.selectedIndex;
          // The location is wrapped in a new GeoCoordinate, or left null when no location is
          // known.
          org.mapsforge.geo.GeoCoordinate position = GuideBrowserMapCheckInActivity.this.location != null
              ? new org.mapsforge.geo.GeoCoordinate(GuideBrowserMapCheckInActivity.this.location) : null;
          String message = GuideBrowserMapCheckInActivity.this.preferences.getStringOr(GuideBrowserMapCheckInActivity.this.getMessageKey(), "");
          GuideBrowserMapCheckInActivity.this.preferences.getStringOr(GuideBrowserMapCheckInActivity.this.getCaption(), "");
          return PointOfInterest.queryPois(tripDao, index, position, message);
        } catch (Exception ex) {
          AndroidUtils.reportException(ex, false);
          return null;
        }
      }
      
    };
  }
  
  @Override
  public final CursorQuery createGeoSource() {
    return new LocationCursorProvider(location);
  }

  @Override
  final void openListView() {
    Navigator.openCheckInList(this);
  }
  
  /**
   * Marker clicks skip showSearchDialog and open the POI's journal note directly.
   */
  @Override
  protected final void onMarkerClicked(int index, int poiId) {
    Navigator.openJournalNote(this, false, poiId, true, -1);
  }

  @Override
  public final void onItemToggled(BaseGuideBrowserMapActivity.MapItemHolder holder) {
    Navigator.openJournalNote(this, false, holder.poiId, true, -1);
  }

  @Override
  protected final void showSearchDialog(int poiId, int index, String message) {
  }

  
}
