/*
 * Common base for map screens. initServices sets the subclass's layout, asks the subclass for its
 * map fragment and calls initViews only when one comes back. The fragment stays in mapFragment
 * until onDestroy, and it receives zoom changes and recentring from tab 4 or from location request
 * 3992. Results from two route-start requests open a route to the stored end POI. The other
 * getters build preference keys from a prefix, the class from getActivityClass and
 * getAppNameLower, so subclasses that override getActivityClass key preferences under that class.
 */
package com.velbevik.view.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.services.DownloadLauncher;
import com.velbevik.location.LocationProvider;
import com.velbevik.types.RouteType;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.ArticleInfo;
import com.velbevik.view.BaseLocationActivity;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.map.BaseMapFragment;

public abstract class BaseMapViewActivity<T extends BaseMapFragment> extends BaseLocationActivity implements WaitingGPSFragment.TabSwitchListener, ArticleInfo {

  protected T mapFragment;
  
  /**
   * Builds a per-class preference key: key "home" with a class named a.B gives
   * "latitude_a.B_home". The longitude and zoom variants differ only in prefix.
   */
  public static String latitudeKey(String key, Class clazz) {
    return "latitude_" + clazz.getName() + "_" + key;
  }
  
  public static String longitudeKey(String key, Class clazz) {
    return "longitude_" + clazz.getName() + "_" + key;
  }

  public static String zoomLevelKey(String key, Class clazz) {
    return "zoomLevel_" + clazz.getName() + "_" + key;
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dropping the reference makes updateMapFragment, selectTab and onLocationUpdate skip the
    // fragment after destruction, since each of them tests for null.
    mapFragment = null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // -1 is Activity.RESULT_OK, and only the two listed request codes lead to routing. Every
    // result still reaches super afterwards.
    if (resultCode == -1
        && (requestCode == 645 || requestCode == 923)) {
      // When an extra is missing, the coordinate gets -500.0, which is outside the valid latitude
      // and longitude ranges.
      double lat = data.getDoubleExtra("start_lat", -500.0);
      double lon = data.getDoubleExtra("start_lon", -500.0);

      // route from the returned start point
      org.mapsforge.geo.GeoCoordinate end_route = new org.mapsforge.geo.GeoCoordinate(lat, lon);
      Navigator.openRouteTo(AppPreferences.getEndPoiId(getApplicationContext()), end_route, RouteType.ROUTAGE, this);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void initServices(Bundle savedInstanceState) {
    super.initServices(savedInstanceState);
    getClass().getName();
    new Diagnostics();
    
    // The layout has to be set before createMapFragment, because a subclass that places its
    // fragment with showMapFragment needs both containers to exist.
    setContentView(getLayoutResId());
    
    mapFragment = createMapFragment();
    // A null fragment skips initViews entirely.
    if (mapFragment != null) {
      initViews();
    }
  }
  
  /**
   * Called once the map fragment has been created.
   */
  protected abstract void initViews();
  
  protected abstract int getLayoutResId();
  
  protected abstract T createMapFragment();

  @Override
  public final void onCancelRequested() {
    super.onCancelRequested();
    DownloadLauncher.startDownloadWithState(this);
  }

  @Override
  public final void onReady() {
    TripUtils.showNoticeResource(this, R.string.Download_finish);
  }
  
  @Override
  public String getAddress() {
    // For a class named a.B and app name x this returns "KY_CURRENT_SUBJECT_a.B_x". The message,
    // selection, POI and location keys below follow the same pattern with their own prefixes.
    return "KY_CURRENT_SUBJECT_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }

  
  public Class getActivityClass() {
    return getClass();
  }

  @Override
  public String getCaption() {
    return null;
  }
  
  public String getCategoryKey() {
    return null;
  }
  
  public String getMessageKey() {
    return "mess_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  
  public String getNewStartDateKey() {
    return null;
  }
  
  public String getNewEndDateKey() {
    return null;
  }
  
  public String getNewOptionKey() {
    return null;
  }
  
  public String getCurrentSelectionKey() {
    return  "current_selection_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  public String getPoiKeyOfBrowse() {
    return "id_poi_key_of_br_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }
  @Override
  public String getLocation() {
    return "CURRENT_POSITION_POI_" + getActivityClass().getName() + "_" + AppSettings.getInstance(getApplicationContext()).getAppNameLower();
  }

  public final void updateMapFragment(int currentZoomLevel) {
    if (mapFragment != null) {
      mapFragment.onMapZoomChanged(currentZoomLevel);
    }
  }

  /**
   * Puts the map fragment and the GPS button into the layout's containers; a fragment restored by
   * the fragment manager is kept.
   */
  @SuppressWarnings("unchecked")
  protected final T showMapFragment(T fragment) {
    FragmentManager fm = getSupportFragmentManager();
    // After recreation the fragment manager may already hold the tagged fragment. Returning it
    // keeps its state, and the passed fragment is then not attached.
    Fragment existing = fm.findFragmentByTag("CURRENT_FRAGMENT_MAP");
    if (existing != null) {
      return (T) existing;
    }
    // Both containers are replaced in one transaction. commitNow attaches both fragments before
    // returning, so the caller can use the fragment at once.
    fm.beginTransaction().replace(R.id.mapFragmentContainer, fragment, "CURRENT_FRAGMENT_MAP")
        .replace(R.id.gpsWaitingContainer, new WaitingGPSFragment()).commitNow();
    return fragment;
  }

  /** Tab 4 is the GPS button's "focus on me": the map centers on the last known location. */
  @Override
  public void selectTab(int i) {
    // The last location is read for every tab, but only tab 4 acts on it, and nothing happens
    // while no fix is known.
    Location l = LocationProvider.getInstance().getLastLocation();
    if (i == 4 && mapFragment != null && l != null) {
      mapFragment.centerOn(l);
    }
  }

  /** Request 3992 is the map's own location request: its answer centers the map. */
  @Override
  public void onLocationUpdate(int fbMode, int requestCode, Location lastLocation) {
    if (requestCode == 3992 && mapFragment != null && lastLocation != null) {
      mapFragment.centerOn(lastLocation);
    }
  }

  @Override
  public String getSubtitle() {
    return null;
  }
}
