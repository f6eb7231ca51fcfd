/*
 * Picks, from the inherited mode value, which screen class a POI pager describes and which cursor
 * query feeds it. It also builds the preference keys for that screen's dates, category, position
 * and tag. getSubjectClass and getDataSource are separate if-chains on mode, so a mode can have
 * its own data source yet fall through to the default class, as 61000 and 141000 do. getLocation
 * and keyTagKey call getSubjectClass, so changing the class mapping also changes those keys.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;

import com.velbevik.core.AccommodationShareCursor;
import com.velbevik.core.CategoryCursorProvider;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.IdCursor;
import com.velbevik.core.IdListCursorProvider;
import com.velbevik.core.ItineraryCursor;
import com.velbevik.core.LocationCursorProvider;
import com.velbevik.core.LocationCursorQuery;
import com.velbevik.core.LocationListCursorProvider;
import com.velbevik.core.PlaceByIdCursor;
import com.velbevik.core.PlaceDateCursor;
import com.velbevik.core.PlaceListCursor;
import com.velbevik.core.RadiusCursorProvider;
import com.velbevik.core.ShareRowCursor;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.browse.GuideBrowserCouponListActivity;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.browse.GuideBrowserListPassTourActivity;
import com.velbevik.view.browse.GuideBrowserNearAccomodationListActivity;
import com.velbevik.view.browse.GuideBrowserOnMyWayListActivity;
import com.velbevik.view.fragment.poidetail.PoiPagerFragment;
import com.velbevik.view.fragment.poidetail.Refreshable;
import com.velbevik.view.map.MapViewActivity;
import com.velbevik.view.map.TripMapActivity;
import com.velbevik.view.more.MoreSearchPoiListActivity;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.trip.TripActivity;

public final class PoiBrowserFragment extends PoiPagerFragment implements Refreshable {

  @Override
  protected final Class<?> getSubjectClass() {
    Bundle args = getArguments();
    // Missing arguments or a missing entry give 0, which matches none of the checks below.
    int modePoiDialog = args != null ? args.getInt("mode_poi_dialog", 0) : 0;
    Class<?> ret = null;

    // Every check compares mode except the 21000 case, which reads the dialog mode from arguments.
    // For example, mode 51000 with mapMode true yields TripMapActivity, and any unlisted mode
    // yields GuideBrowserListActivity.
    if (mode == 161000) {
      ret = ActivityDialogFragment.class;
    } else if (mode == 151000) {
      ret = GuideBrowserCouponListActivity.class;
    } else if (mode == 131000) {
      ret = ActivityDialogFragment.class;
    } else if (mode == 121000) {
      ret = GuideBrowserListPassTourActivity.class;
    } else if (mode == 111000) {
      ret = GuideBrowserNearAccomodationListActivity.class;
    } else if (mode == 101000) {
      ret = GuideBrowserGeofenceListActivity.class;
    } else if (mode == 9100) {
      ret = MoreSearchPoiListActivity.class;
    } else if (mode == 71000) {
      ret = GuideBrowserOnMyWayListActivity.class;
    } else if (mode == 11000) {
      ret = MapViewActivity.class;
    } else if (mode == 31000) {
      ret = GuideVoyageActivity.class;
    } else if (mode == 41000) {
      ret = ActivityDialogFragment.class;
    } else if (modePoiDialog == 21000
               || mode == 51000) {
      ret = mapMode ? TripMapActivity.class : TripActivity.class;
    } else {
      ret = GuideBrowserListActivity.class;
    }
    return ret;
  }

  @Override
  public final CursorQuery getDataSource() {
    CursorQuery ret = null;
    Bundle args = getArguments();

    // Without arguments, every mode falls back to the location-based provider.
    if (args != null) {

      if (mode == 9100) {
        ret = new LocationCursorQuery(location);
      } else if (mode == 11000 || mode == 61000) {
        ret = new IdCursor(poiId);
      } else if (mode == 21000) {
        // getBoolean returns false when the key is absent, so a missing flag selects the
        // single-POI IdCursor.
        ret = args.getBoolean("KY_HAS_VIEW_PAGER") ? new ItineraryCursor()
            : new IdCursor(poiId);
      } else if (mode == 31000) {
        ret = new AccommodationShareCursor(poiId, sharePoiId);
      } else if (mode == 41000) {
        ret = new PlaceByIdCursor();
      } else if (mode == 51000) {
        ret = new ShareRowCursor();
      } else if (mode == 71000) {
        ret = new LocationListCursorProvider(location);
      } else if (mode == 101000) {
        ret = new LocationCursorProvider(location);
      } else if (mode == 111000) {
        ret = new PlaceDateCursor();
      } else if (mode == 121000) {
        ret = new IdListCursorProvider();
      } else if (mode == 131000) {
        // With no location a radius centre cannot be built, so the id list provider is used
        // instead.
        if (location != null) {
          ret = new RadiusCursorProvider(new org.mapsforge.geo.GeoCoordinate(location), -1, 0);
        } else {
          ret = new IdListCursorProvider();
        }
      } else if (mode == 141000) {
        // Unlike mode 131000, this centre comes from the latitude and longitude fields, and the
        // query also takes poiId.
        ret = new RadiusCursorProvider(new org.mapsforge.geo.GeoCoordinate(latitude, longitude), poiId, 1);
      } else if (mode == 151000) {
        ret = new PlaceListCursor(menuPoiId);
      } else if (mode == 161000) {
        ret = new CategoryCursorProvider(menuPoiId);
      } else {
        ret = new LocationCursorProvider(location);
      }
    } else {
      ret = new LocationCursorProvider(location);
    }
    return ret;
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();

    location = null;
  }

  @Override
  protected final Object getExtraQueryArg() {
    // Only these three modes supply their own extra argument; all others defer to the base class.
    if (mode == 111000) {
      return location;
    } else if (mode == 41000) {
      return poiId;
    } else if (mode == 51000) {
      return sharePoiId;
    } else {
      return super.getExtraQueryArg();
    }
  }


  @Override
  public final String startDateKey() {
    // A subjectId of -1 yields an empty key. Otherwise mode, subjectId and the lower-case app name
    // are joined, so mode 11000 and subjectId 7 give "optComp_new_startdate_11000_7_" followed by
    // that name.
    if (subjectId == -1) {
      return "";
    } else {
      // The instance is fetched for its effect before the static getAppNameLower call; the
      // returned object is not kept.
      AppSettings.getInstance(getActivity().getApplicationContext());
      return "optComp_new_startdate_" + mode + "_" + subjectId
          + "_" + AppSettings.getAppNameLower();
    }
  }

  @Override
  public final String endDateKey() {
    // Same rule and shape as startDateKey with the enddate prefix, so the two keys differ only in
    // that word.
    if (subjectId == -1) {
      return "";
    } else {
      AppSettings.getInstance(getActivity().getApplicationContext());
      return "optComp_new_enddate_" + mode + "_" + subjectId
          + "_" + AppSettings.getAppNameLower();
    }
  }

  @Override
  public final String getSubtitle() {
    if (subjectId == -1) {
      return "";
    } else {
      AppSettings.getInstance(getActivity().getApplicationContext());
      return "current_category_key_" + mode + "_" + subjectId
          + "_" + AppSettings.getAppNameLower();
    }
  }

  @Override
  public final String getLocation() {
    // Keyed by the subject class name rather than subjectId, so there is no -1 check here.
    String subjectName = getSubjectClass().getName();
    AppSettings.getInstance(getActivity().getApplicationContext());
    return "CURRENT_POSITION_POI_" + mode + "_" + subjectName + "_"
        + AppSettings.getAppNameLower();
  }

  @Override
  public final String keyTagKey() {
    String subjectName = getSubjectClass().getName();
    AppSettings.getInstance(getActivity().getApplicationContext());
    // The key leaves out mode, so modes mapped to the same class, such as 161000 and 131000, share
    // one tag key.
    return "KY_KEY_TAG_" + subjectName + "_"
        + AppSettings.getAppNameLower();
  }

  @Override
  public final void refresh() {
    // Refresh is passed up only to a Refreshable parent; with any other parent nothing happens.
    if (getParentFragment() instanceof Refreshable) {
      ((Refreshable)getParentFragment()).refresh();
    }
  }
}
