/*
 * Configures the shared browser list for one fixed geofence subject. initFromArguments must run
 * first: it captures the last known location, the tablet flag, the stored tag id and a GEO filter.
 * getDataSource later builds its query from that captured location. Every preference key is built
 * from the subject id or the geofence activity class name plus the lowercase app name, so this
 * list's stored values stay apart from other lists. After each load a background task decides
 * whether the display-all button shows, and changing display-all reloads the data.
 */
package com.velbevik.view.fragment.browse;

import android.database.Cursor;
import android.support.v4.content.Loader;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.LocationCursorProvider;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.FilterCriteria;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Diagnostics;
import com.velbevik.tools.SettingsManager;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.dialog.AddDialog.DialogCallback;
import com.velbevik.view.fragment.subject.DisplayAllToggleDialog;
import com.velbevik.view.fragment.subject.DisplayAllToggleDialog.DisplayAllListener;
import com.velbevik.view.fragment.poi.ActivityDialogFragment;

public final class GeofenceBrowserListFragment extends BaseBrowserListFragment implements DialogCallback, DisplayAllListener
{	
    @Override
    public final void onDisplayAllChanged() {
    	// Runs when the display-all choice changes and reloads the list so it matches the new
    	// choice.
    	reloadData();
    }
    
    @Override
    public final void initFromArguments()
    {
        // The location is captured once here, and getDataSource reads this field. The query
        // therefore uses the position known at initialisation, not later updates.
        currentLocation = LocationProvider.getInstance().getLastLocation();
		
		getClass().getName();
		new Diagnostics();
		
		isTablet = SettingsManager.fromContext(getActivity().getApplicationContext()).tabletLayout;
		
        sessionPrefs = helper;
        // Because this subject id is fixed and not -1, the -1 guards in the key getters below
        // return real keys.
        subjectId = 900011;
        
        // getTagKey calls getActivity().getApplicationContext(), so this line needs the fragment
        // to be attached to its activity.
        poiTagId = helper.getIntValue(getTagKey());	
    	
    	// Filter for geofence sources: a single selection, with an empty query and keyword, and
    	// not restricted.
    	municipality = new FilterCriteria();
    	municipality.subjectId = this.subjectId;
    	municipality.sourceType = "GEO";
    	municipality.visible = true;
    	municipality.multiSelect = false;
    	municipality.enabled = true;
    	municipality.query = "";
    	municipality.restricted = false;
    	municipality.keyword = "";
    	municipality.limitItems = -1;
    }
    
	@Override
	final void bindHeaderView(View view) {
		// The header view is null-checked here, while bindFooterView assumes a non-null footer.
		if (view != null){				
			view.setVisibility(View.GONE);
		}
	}

    @Override
	final void bindFooterView(View footer) {
		footer.setVisibility(View.GONE);
		// The click listener is attached even though the footer is hidden, so it is in place if
		// the footer is shown later.
		footer.setOnClickListener(new GeofenceClickListener(this));
	}
    
    @Override
	public final String getClassName() {
        return GuideBrowserGeofenceListActivity.class.getName();
	}

    @Override
	public final String getAddress() {
        AppSettings.getInstance(this.getActivity().getApplicationContext());
        // For example, if getAppNameLower returns guide, the key is KY_CURRENT_SUBJECT_ followed
        // by the activity class name and then _guide.
        return "KY_CURRENT_SUBJECT_" + GuideBrowserGeofenceListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	} 

    @Override
	protected final int getSpanCount() {
	    return UiHelper.getGridColumnCount(getActivity().getApplicationContext());
	}
    
    @Override
	final SectionedCursorAdapter createAdapter() {
		return new BrowserListAdapter(getSpanCount());
	}
    
    @Override
	protected final boolean isGuideMode() {
		return false;
	}

    @Override
	public final String getSearchOpenKey() {
	    AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "is_search_open_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getMessKey() {
		AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "mess_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getStartDateKey() {
		// When subjectId is -1 an empty string is returned instead of a key. The same guard
		// repeats in the getters below.
		if (this.subjectId == -1){
			return "";
		}
		AppSettings.getInstance(this.getActivity().getApplicationContext());
	    // With subjectId 900011 and app name guide, this gives optComp_new_startdate_900011_guide.
	    return "optComp_new_" + "startdate" + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getEndDateKey() {
		if (this.subjectId == -1){
			return "";
		}
		AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "optComp_new_" + "enddate" + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getOptionsKeyPrefix() {
		if (this.subjectId == -1){
			return "";
		}
		AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "optComp_new_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}
	
    @Override
	public final String getSubtitle(){
    	if (this.subjectId == -1){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "current_category_key" + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getCaption(){
    	if (this.subjectId == -1){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "current_municipality_key" + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getSelectionKey() {
    	if (this.subjectId == -1){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "current_selection_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getPoiIdKey() {
        AppSettings.getInstance(this.getActivity().getApplicationContext());
        return "id_poi_key" + "_of_br_" + GuideBrowserGeofenceListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getLocation() {
        AppSettings.getInstance(this.getActivity().getApplicationContext());
        return "CURRENT_POSITION_POI_" + GuideBrowserGeofenceListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	}
    
    @Override
	public final String getTagKey() {
        AppSettings.getInstance(this.getActivity().getApplicationContext());
        return "KY_KEY_TAG_" + GuideBrowserGeofenceListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	}
    
    @Override
	public final void onLoadFinishedImpl(Loader<Cursor> loader, Cursor data) {
		// The base handling runs first. The task then counts discovery items off the UI thread and
		// shows or hides the display-all button.
		super.onLoadFinishedImpl(loader, data);
		
		new HasMultipleResultsTask(this).execute();
	}  
	    
    @Override
	public final CursorQuery getDataSource() {
        return new LocationCursorProvider(currentLocation);
	}
    
	@Override
	final void showFilterDialog(int subjectId, int filterType, String tag, int requestCode) {
  	    // Opens the activity dialog with request code 101000, passing the caller's subjectId
  	    // followed by this fragment's own subjectId.
  	    ActivityDialogFragment.show(GeofenceBrowserListFragment.this.getChildFragmentManager(),  
  	    		                                  101000, subjectId, this.subjectId, -1, false, tag);
  	    
  	  // The soft keyboard is hidden only while search is open, so it does not stay over the
  	  // dialog.
  	  if (isSearchOpen) {
        AndroidUtils.hideKeyboardForFocus(getActivity());
  	  }
	}
    
    @Override
	public final boolean isFooterEnabled() {
		return false;
	}
    
    @Override
    public final void onAddPoi() {}

	@Override
	public final boolean canProceed() {
		return false;
	}

	@Override
	public final void onClick(View v) {
		// A null view is ignored before its id is read.
		if (v == null){
			return;
		}
		
		switch (v.getId()) {
			// The display-all button opens the toggle dialog. This fragment implements that
			// dialog's listener interface, and onDisplayAllChanged reloads the list.
			case R.id.displayBtnLL:
				DisplayAllToggleDialog.show(getChildFragmentManager());
				break;		
							
			default:
				// Any other id keeps the base class behaviour.
				super.onClick(v);
				break;
		}	
	}

	static void navigateToHelpList(GeofenceBrowserListFragment geofenceFragment) {
		// Opens the browser map from the fragment's current activity.
		Navigator.openBrowserMap(geofenceFragment.getActivity());	
	}
}
