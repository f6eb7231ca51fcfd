/*
 * Map whose POIs come from a PlaceDateCursor, with back and list actions returning to the
 * near-accommodation browser. Toggling an item removes an existing visit for the selected day and
 * period. Otherwise it checks whether the POI is open on that trip day and adds it, and a POI that
 * seems closed goes through a confirm dialog first. Marker clicks open the activity dialog.
 */
package com.velbevik.view.map;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.PlaceDateCursor;
import com.velbevik.dao.TripDao;
import com.velbevik.constants.DayPart;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapNearMyAccomodationActivity extends BaseGuideBrowserMapActivity {

  @Override
  public final CursorQuery createGeoSource() {
    return new PlaceDateCursor();
  }

  @Override
  final void openListView() {
    Navigator.openNearAccommodationBrowser(this);
  }
  @Override
  protected final void onMarkerClicked(int index, int poiId) {
    showSearchDialog(poiId, index, searchQuery);
  }
  
  @Override
  public final void onItemToggled(BaseGuideBrowserMapActivity.MapItemHolder holder) {
    // Nothing happens while the activity is finishing, so finishing is false everywhere below.
    boolean finishing = isFinishing();
    if (!finishing) {
      // The box is ticked before the outcome is known, and later steps may set it again.
      holder.checkBox.setChecked(true);
      TripDao tripDao = TripDao.getInstance(getApplicationContext());
      boolean checked = holder.checked;
      if (checked) {
        // A checked item needs both indexes non-negative; otherwise the toggle only ticks the box.
        if ((dayIndex >= 0)&&(periodIndex >= 0)) {
          boolean hasVisit = TripVisit.hasVisit(tripDao, holder.poiId, dayIndex, periodIndex, settings.tripId);
            if(hasVisit) {
              // checked is true here, so each of the three boolean flags passed to removeVisit is
              // true.
              boolean removeSuccess = TripVisit.removeVisit(holder.poiId, dayIndex, periodIndex, checked, checked, settings.tripId, checked, this, tripDao);
              if(removeSuccess){
                holder.checkBox.setChecked(checked);
                holder.checked = false;
              }
              refreshPoi(holder.poiId);
            }
            else{
              PointOfInterest poi;
              poi= new PointOfInterest(holder.poiId, holder.extra);
              Calendar tripStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
              
              // The trip day is a GMT calendar at the main trip's start plus dayIndex - 1 days
              // from day 2 on. dayIndex 4 gives start plus three days, and days 0 and 1 stay on
              // the start date.
              tripStart.setTimeInMillis(Trip.loadMainTrip(TripDao.getInstance(getApplicationContext())).getStartDate());
              
              if (dayIndex >= 2) {
                tripStart.add(Calendar.DATE, dayIndex - 1);
              }
              
              // The POI must be open on that date during the day part given by
              // DayPart.fromId(periodIndex).
              boolean available = poi.isOpenAt(tripStart.getTime(), tripDao, DayPart.fromId(periodIndex));

              if(available){
                boolean addSuccess = TripVisit.addToItinerary(holder.poiId, dayIndex, periodIndex, settings.tripId, this, tripDao);
                if(addSuccess){
                  holder.checkBox.setChecked(hasVisit);
                  holder.checked = checked;
                }   
                refreshPoi(holder.poiId);
              }
              else {
                // The POI and its checkbox are kept in pendingPoiId and pendingCheckBox while the
                // confirm dialog decides whether to add it anyway.
                pendingPoiId = holder.poiId;
                pendingCheckBox = holder.checkBox;
                Navigator.showConfirmDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                  R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
              }
            }
        }
      } else {
        boolean addSuccess,available;
        PointOfInterest poi;
        poi= new PointOfInterest(holder.poiId, holder.extra);
        Calendar tripStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        
        tripStart.setTimeInMillis(Trip.loadMainTrip(TripDao.getInstance(getApplicationContext())).getStartDate());
        
        if (dayIndex >= 2) {
          tripStart.add(Calendar.DATE, dayIndex - 1);
        }
        
        // The unchecked path checks only the date, not the day part, before adding.
        available = poi.isAvailableOn(tripStart.getTime(), tripDao);

        if(available){
          addSuccess = TripVisit.addToItinerary(holder.poiId, dayIndex, periodIndex, settings.tripId, this, tripDao);
          
          if(addSuccess){
            holder.checkBox.setChecked(finishing);
            holder.checked = available;
          }   
          refreshPoi(holder.poiId);
        }
        else {
          pendingPoiId = holder.poiId;
          pendingCheckBox = holder.checkBox;
          Navigator.showConfirmDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
            R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
        }
      }
    }
  }
  
  @Override
  public final void showSearchDialog(final int poiId, final int index, String message) {
    // Opens the activity dialog with request code 71000, passing the list's selectedIndex, the
    // marker's index and the search message.
    ActivityDialogFragment.show(getSupportFragmentManager(), 71000, poiId, selectedIndex, index, true, message);
  }

  @Override
  public final Class getActivityClass() {
    // Keys built from getActivityClass name the list activity's class instead of this one.
    return GuideBrowserNearAccomodationListActivity.class;
  }
  
  @Override
  public final void handleBackPressed() {
    Navigator.openNearAccommodationBrowser(this);
  }
}
