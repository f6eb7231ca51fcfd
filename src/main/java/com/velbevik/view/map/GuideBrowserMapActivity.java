/*
 * Guide browser map for the category held in AppSession, which defaults to GUIDE. The category
 * feeds every preference key getter and chooses where the event, list and date-range paths
 * navigate. It also decides what toggling an item does. For the add-to-trip categories, a toggle
 * removes or adds a visit for the selected day and period, checks first whether the POI is open,
 * and asks for confirmation when it looks closed.
 */
package com.velbevik.view.map;

import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.LocationCursorProvider;
import com.velbevik.dao.TripDao;
import com.velbevik.constants.ActionType;
import com.velbevik.constants.DayPart;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.model.TripVisit;
import com.velbevik.session.AppSession;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.fragment.browse.BrowseActions;
import com.velbevik.view.fragment.dialog.DateRangeDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class GuideBrowserMapActivity extends BaseGuideBrowserMapActivity 
    implements DateRangeDialog.OnDateRangeSetListener {

  /**
   * Set in initServices and initCategoryAndCheck and cleared in onDestroy. Every key getter and
   * switch below reads it, so it must be set before they run.
   */
  private ActionType category;
  
  
  @Override
  protected final void initServices(Bundle savedInstanceState) {
    // The category is resolved before super.initServices so that any key getter reached during
    // superclass setup finds it set. A finishing activity skips this step.
    if (!isFinishing()) {
      category = AppSession.getInstance().currentAction;
      if (category == null) {
        category = ActionType.GUIDE;
      }
    }
    super.initServices(savedInstanceState);
  }
  
  @Override
  public final Class getActivityClass() {
    // Keys built from getActivityClass name the list activity's class instead of this one.
    return GuideBrowserListActivity.class;
  }
  
  @Override
  public final void handleBackPressed() {
    // Back reads the category straight from AppSession, which can be null, unlike the field, which
    // falls back to GUIDE.
    Navigator.openBrowserList(this, true, AppSession.getInstance().currentAction, selectedIndex, -1);
  }
  
  @Override
  public final void handleEvent(int requestCode, String requestName, Object data) {
    super.handleEvent(requestCode, requestName, data);
    // Request 45 leads to the trip genius for ACCOMODATION_GENIUS and to the cruise itinerary for
    // every other category.
    if (requestCode == 45) {
      switch (category) {
        case ACCOMODATION_GENIUS:
          Navigator.openTripGenius(this, true, -1);
          break;
        default:
          Navigator.openCruiseItinerary(this, TripDao.getInstance(getApplicationContext()));
          break;
      }
    }
      
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    category = null;
  }
  

  @Override
  public final String getAddress() {
    return "KY_CURRENT_SUBJECT_" + category.toString() 
      + "_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }

  @Override
  public final String getMessageKey() {
    return "mess" + category.toString() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  @Override
  public final String getNewStartDateKey() {
    // If category prints as GUIDE and selectedIndex is 2, this yields
    // "optComp_new_startdate_GUIDE_2_" followed by the app name. The end-date, option, category,
    // selection and caption keys differ only in prefix.
    return "optComp_new_startdate_" + category.toString() + "_" + selectedIndex + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  @Override
  public final String getNewEndDateKey() {
    return "optComp_new_enddate_" + category.toString() + "_" + selectedIndex + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  @Override
  public final String getNewOptionKey() {
    return "optComp_new_" + category.toString() + "_" + selectedIndex + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  @Override
  public final String getCategoryKey() {
    return "current_category_key_" + category.toString() + "_" + selectedIndex + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  @Override
  public final String getCurrentSelectionKey() {
    return  "current_selection_" + category.toString() + "_" + selectedIndex + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }

  @Override
  public final String getPoiKeyOfBrowse() {
    // The POI and location keys are scoped by the list activity's class, not by selectedIndex.
    return "id_poi_key_of_br_" + category.toString() + "_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  @Override
  public final String getLocation() {
    return "CURRENT_POSITION_POI_" + category.toString() + "_" + getActivityClass().getName() + "_"+ AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }

  @Override
  public final String getCaption() {
    return "current_municipality_key_" + category.toString() + "_" + selectedIndex + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }

  @Override
  public final CursorQuery createGeoSource() {
    // Map POIs come from a cursor provider built on the current location field.
    return new LocationCursorProvider(location);
  }

	@Override
  final void openListView() {
    Navigator.openBrowserList(this, true, category, selectedIndex, -1);
  }
	
	@Override
	protected final boolean initCategoryAndCheck() {
	  // Re-reads the category from AppSession before the superclass check, with the same GUIDE
	  // fallback as initServices.
	  category = AppSession.getInstance().currentAction;
	  if (category == null) {
	    category = ActionType.GUIDE;
	  }
	  return super.initCategoryAndCheck();
	}
	
	
	@Override
	protected final void onMarkerClicked(int index, int poiId) {
	  // Marker clicks open the browse action dialog, with the current search query as the message.
	  showSearchDialog(poiId, index, searchQuery);
	}
	
  @Override
  public final void onItemToggled(BaseGuideBrowserMapActivity.MapItemHolder holder) {
    final TripDao tripDao = TripDao.getInstance(getApplicationContext());
    // ACCOMODATION_GENIUS passes the POI to checkAllVisitsWithView and reopens the trip genius.
    // ACCOMODATION ticks the box and hands off to BrowseActions. The two add-to-trip categories
    // edit the itinerary, and any other category does nothing.
    switch (category) {
      case ACCOMODATION_GENIUS:
        PointOfInterest.checkAllVisitsWithView(holder.poiId, this, tripDao);
        Navigator.openTripGenius(this, true, -1);
      break;
      case ACCOMODATION:
      
        holder.checkBox.setChecked(true);
          BrowseActions.runAndNavigate(holder.poiId, settings.subject, this, category);
        break;
      case ADD_TO_MY_TRIP:
      case ADD_TO_MY_TRIP_FROM_FAVORITE:
          holder.checkBox.setChecked(true);
          boolean checked = holder.checked;
          if (checked) {
            // A checked item changes the itinerary only when both dayIndex and periodIndex are
            // non-negative; otherwise only the box is ticked.
            if ((dayIndex >= 0)&&(periodIndex >= 0)) {
              boolean hasVisit = TripVisit.hasVisit(tripDao, holder.poiId, dayIndex, periodIndex, settings.tripId);
              if(hasVisit) {
                // checked is true in this branch, so all three boolean flags passed to removeVisit
                // are true.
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
                
                // The visit date is the main trip's start in GMT, shifted by dayIndex - 1 days
                // from day 2 onward. dayIndex 3 gives start plus two days, while 0 and 1 both stay
                // on the start date.
                tripStart.setTimeInMillis(Trip.loadMainTrip(TripDao.getInstance(getApplicationContext())).getStartDate());
                
                if (dayIndex >= 2) {
                  tripStart.add(Calendar.DATE, dayIndex - 1);
                }
                
                // Here the POI must be open on that date during the day part given by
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
                  // The item is held in pendingPoiId and pendingCheckBox while the confirm dialog
                  // asks whether to add a POI that seems closed.
                  pendingPoiId = holder.poiId;
                  pendingCheckBox = holder.checkBox;
                  Navigator.showConfirmDialog(this, getString(R.string.Cancel), getString(R.string.Add_to_the_trip), getString(R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__),
                    R.string.This_point_of_interest_seems_to_be_closed_for_this_day_and_this_period___Add_it_anyway__);
                }
              }
            }
          } else {
              // An unchecked item goes straight to the add path with no existing-visit lookup, and
              // it checks only the date, through isAvailableOn.
              boolean addSuccess,available;
              PointOfInterest poi;
              poi= new PointOfInterest(holder.poiId, holder.extra);
              Calendar tripStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
              
              tripStart.setTimeInMillis(Trip.loadMainTrip(TripDao.getInstance(getApplicationContext())).getStartDate());
              
              if (dayIndex >= 2) {
                tripStart.add(Calendar.DATE, dayIndex - 1);
              }
              
              available = poi.isAvailableOn(tripStart.getTime(), tripDao);

              if(available){
                addSuccess = TripVisit.addToItinerary(holder.poiId, dayIndex, periodIndex, settings.tripId, this, tripDao);
                
                if(addSuccess){
                  holder.checkBox.setChecked(checked);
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
          // Both add-to-trip cases end by refreshing every marker, after any single-POI refresh
          // above.
          mapFragment.refreshPois(false);
          break;
      default:
        break;
    }
  }
  
  @Override
  protected final void showSearchDialog(final int poiId, final int index, String message) {
    BrowseActions.performAction(
      poiId, selectedIndex, false, category, this, getSupportFragmentManager(), null, index, message, preferences.getString("current_municipality_key")
    );
  }

  @Override
  public final void onDateRangeSet(int startStamp, int end, int nights) {
    // The sync task starts before navigation, and the category alone picks the destination.
    UiHelper.runSyncTask(this, startStamp, end, nights);
    if (category == ActionType.ACCOMODATION_GENIUS) {
      Navigator.openTripGenius(this, true, -1);
    } else {
      Navigator.openTripOrMap(this, true);
    }
  }
  
  
}
