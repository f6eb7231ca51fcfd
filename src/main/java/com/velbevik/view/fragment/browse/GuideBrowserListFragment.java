/*
 * Runs the guide browser list, whose behaviour depends on the category field. Header and footer
 * visibility, span count, add actions, back handling and event 45 all switch on it. Most
 * preference keys include the category text, so each category keeps its own selection, subtitle,
 * options and search state. The key getters return an empty string when category is null or
 * subjectId is -1, each getter checking its own subset of these. The static helpers take the
 * fragment as an argument and act through its activity: they finish it, return RESULT_OK, or open
 * another screen.
 */
package com.velbevik.view.fragment.browse;

import java.util.Locale;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.constants.ActionType;
import com.velbevik.core.CursorQuery;
import com.velbevik.core.LocationCursorProvider;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.component.sections.SectionedCursorAdapter;
import com.velbevik.view.fragment.dialog.AddDialog.DialogCallback;
import com.velbevik.view.fragment.dialog.DateRangeDialog.OnDateRangeSetListener;

public final class GuideBrowserListFragment extends BaseBrowserListFragment implements OnDateRangeSetListener, DialogCallback
{

    @Override
    public final void onDateRangeSet(int startDay, int startMonth, int startYear) {
	   // The sync starts for the chosen start date before any navigation. The cast requires the
	   // host activity to be a BaseMtripActivity.
	   UiHelper.runSyncTask((BaseMtripActivity) getActivity(), startDay, startMonth, startYear);
       
	   // The genius accommodation category goes to the trip genius screen; every other category
	   // goes to the trip or map screen.
	   if (category == ActionType.ACCOMODATION_GENIUS) {
			Navigator.openTripGenius(getActivity(), true, -1);
		} else {
			Navigator.openTripOrMap(getActivity(), true);
		}
	}

	@Override	
    public final boolean canProceed(){
		// State is saved and the stored selection removed before any check, so both happen even
		// when the method returns true.
		saveState(false);
		helper.removeKey(getSelectionKey());
        restoreSelection = true;
		// Leaving tour mode takes priority over closing search, and it applies only when the
		// adapter has items. With an empty list the checks fall through to search, and then to
		// removing the subtitle key and returning false.
		if (isTourMode && (adapter != null) && (adapter.getItemCount() > 0)) {
			updateFavoritesMode(false);
			return true;
		}
		if (isSearchOpen) {
			closeSearch(true);
			return true;
		}
		helper.removeKey(this.getSubtitle());
		return false;
	}
	
	/**
	 * Switches the mode and redraws the existing rows without reloading the cursor.
	 */
	private void updateFavoritesMode(boolean displayFavorites) {
		isTourMode = displayFavorites;
		adapter.notifyDataSetChanged();
	}

	@Override
	public final String getClassName() {
        return GuideBrowserListActivity.class.getName();
	}

	@Override
	final void bindHeaderView(View headerView) {
		// Three branches, checked in order. An active filter shows a Done header or a quote
		// header, depending on category. A cleared or default filter hides the header. Otherwise
		// only the add-to-trip categories and GUIDE change the header, and other categories leave
		// the view as it was.
		if ((municipality != null) && (municipality.isActive())) {
	
		   switch (category) {
				case ACCOMODATION_GENIUS:		
				case ACCOMODATION:			
				case ADD_TO_MY_TRIP:
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
	
					if (headerView instanceof TextView) {
						TextView headerTextView = ((TextView) headerView);
						
						headerTextView.setText(this.getString(R.string.Done).toUpperCase(Locale.getDefault()));
						headerTextView.setTypeface(FontCache.getRobotoCondensedBold(this.getActivity().getApplicationContext()));
						headerTextView.setVisibility(View.VISIBLE);
	
					}
	
					break;
	
				default:
					if (headerView instanceof TextView) {
						TextView headerTextView = ((TextView) headerView);
						
						headerTextView.setText("\"");
						headerTextView.setVisibility(View.VISIBLE);
					}
	
					break;
	
            }
	
	   } else if ((municipality != null) && ((municipality.isCleared() == true) || (municipality.isDefault() == true))) {
			headerView.setVisibility(View.GONE);
	   } else if (category != null){
	
		   switch (category) {
				case ADD_TO_MY_TRIP:
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
					if (headerView instanceof TextView) {
						TextView headerTextView = ((TextView) headerView);
						
						headerTextView.setText(this.getString(R.string.Done).toUpperCase(Locale.getDefault()));
						headerTextView.setTypeface(FontCache.getRobotoCondensedBold(this.getActivity().getApplicationContext()));
						headerTextView.setVisibility(View.VISIBLE);
					}	
			   
					break;
					
				case GUIDE:			
					headerView.setVisibility(View.VISIBLE);					
					break;
	
				default:
					break;
		   }
	   }
	
	   // The click listener is attached in every branch, including when the header was hidden.
	   headerView.setOnClickListener(new GuideHeaderClickListener(this));
	}

	@Override
	final void bindFooterView(View footerView) {
		// With an active filter the footer is hidden for every category. Otherwise only the two
		// add-to-trip categories show it and GUIDE hides it; the accommodation and remaining
		// categories keep whatever visibility the view already had.
		if ((municipality != null) && (municipality.isActive() == true)) {	
		   switch (category) {
		   
			   case GUIDE:			
					footerView.setVisibility(View.GONE);
					break;
		   
				default:
					footerView.setVisibility(View.GONE);
	
					break;
            }
		} else {
			switch (category) {
				case ACCOMODATION_GENIUS:		
				case ACCOMODATION:			
				
					break;
				case ADD_TO_MY_TRIP:
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
					footerView.setVisibility(View.VISIBLE);	
	    			
					break;
		
				case GUIDE:			
					footerView.setVisibility(View.GONE);
					break;
		
				default:
					break;
		   }
		}
		// The click listener is attached regardless of the footer's visibility.
		footerView.setOnClickListener(new GuideFooterClickListener(this));		
	}
	
	@Override
	public final String getAddress() {
        AppSettings.getInstance(this.getActivity().getApplicationContext());
        // For example, with category text GUIDE and app name guide, the key is
        // KY_CURRENT_SUBJECT_GUIDE_ followed by the activity class name and then _guide.
        return "KY_CURRENT_SUBJECT_" + category.toString() + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	} 

	@Override
	protected final int getSpanCount() {
		// Only GUIDE uses the device-dependent grid column count; every other category takes the
		// base span count.
		return (category == ActionType.GUIDE) ? UiHelper.getGridColumnCount(getActivity().getApplicationContext()) : super.getSpanCount();
	}
    
    @Override
	final SectionedCursorAdapter createAdapter() {
		return new BrowserListAdapter(getSpanCount());
	}
    
    @Override
	public final String getSearchOpenKey() {
    	if (category == null) {
    		return "";
    	}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
	    // There is no separator between the prefix and the category. For example, category GUIDE
	    // with app name guide gives is_search_openGUIDE_guide.
	    return "is_search_open" + category.toString() + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getMessKey() {
    	if (category == null) {
    		return "";
    	}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "mess" + category.toString() + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getStartDateKey() {
		if (this.subjectId == -1){
			return "";
		}
		AppSettings.getInstance(this.getActivity().getApplicationContext());
	    // The literal 1000 is part of the key. For example, subjectId 5 with app name guide gives
	    // optComp_new_startdate_1000_5_guide.
	    return "optComp_new_startdate_1000_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getEndDateKey() {
		if (this.subjectId == -1){
			return "";
		}
		AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "optComp_new_enddate_1000_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getOptionsKeyPrefix() {
    	if ((this.subjectId == -1) || (category == null)){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "optComp_new_" + category.toString()  + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}
	
    @Override
	public final String getSubtitle(){
    	if ((this.subjectId == -1) || (category == null)){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "current_category_key_" + category.toString()  + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getSelectionKey() {
    	if ((this.subjectId == -1) || (category == null)){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
	    return "current_selection_" + category.toString()  + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getPoiIdKey() {
    	if (category == null) {
    		return "";
    	}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "id_poi_key_of_br_" + category.toString() + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	}

    @Override
	public final String getLocation() {
    	if (category == null) {
    		return "";
    	}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		return "CURRENT_POSITION_POI_" + category.toString() + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	}
    
    @Override
	public final String getTagKey() {
        AppSettings.getInstance(this.getActivity().getApplicationContext());
        // The key has no category part, so every category shares one tag key.
        return "KY_KEY_TAG" + "_" + GuideBrowserListActivity.class.getName() + "_" + AppSettings.getAppNameLower();
	}
    
    @Override
	public final String getCaption(){
    	if ((this.subjectId == -1) || (category == null)){
			return "";
		}
    	AppSettings.getInstance(this.getActivity().getApplicationContext());
		// Although category must be non-null here, the key uses the activity class name instead of
		// the category. Categories with the same subjectId therefore share this caption key.
		return "current_municipality_key" + "_" + GuideBrowserListActivity.class.getName() + "_" + this.subjectId + "_" + AppSettings.getAppNameLower();
	}
    
    @Override
	final void showFilterDialog(int subjectId, int filterType, String tag, int requestCode) {
    	// All filter handling is delegated to BrowseActions, together with the search state, the
    	// search text and municipalityKeyValue.
    	BrowseActions.performAction(subjectId, this.subjectId, this.isSearchOpen, category, (BaseMtripActivity) this.getActivity(), this.getChildFragmentManager(), this.searchText, filterType, tag, municipalityKeyValue); 		
	}
    
    @Override
	public final CursorQuery getDataSource() {
        return new LocationCursorProvider(currentLocation);
	}
    
    @Override
	public final void handleEvent(int event, String uri, Object value) {
		// Events that arrive while the activity is finishing are dropped before any navigation.
		if (this.isActivityFinishing() == true){
			return;
		}	
		
		// Event 45 is handled here according to category; every other event goes to the base
		// class.
		if (event == 45) {
			switch (category) {  
				case ACCOMODATION_GENIUS:		
					Navigator.openTripGenius(this.getActivity(), true, -1);		
					break;	
						
				default:
					Navigator.openCruiseItinerary(this.getActivity(), this.getDatabase());				
					break;
			}
		} else {
			super.handleEvent(event, uri, value);		
		}
	}
    
    @Override
	public final void onClick(View v) {
		// Tour mode is left before the base handler runs for the same click.
		if ((isTourMode == true) && (v.getId() == R.id.loadFavoriteBtn)) {
			updateFavoritesMode(false);
		}
		
		super.onClick(v);
	}	
    
    @Override
    public final void onAddPoi() {
    	// With an active filter the category decides the action: ACCOMODATION finishes the
    	// activity, add-from-favourite returns RESULT_OK and opens trip or map, and any other
    	// category toggles tour mode. Without an active filter, BrowseActions handles the action.
    	if ((municipality != null) && (municipality.isActive() == true)) {
    		switch (category) {
	    		 
	    		case ACCOMODATION:	 
	    			this.getActivity().finish();
	    			
	    			break;
				
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
	    			this.getActivity().setResult(Activity.RESULT_OK);
	    			Navigator.openTripOrMap(this.getActivity(), true);	    			
					break;

				default:
					updateFavoritesMode(!isTourMode);
					
					break;
    		}
    	} else {
    		BrowseActions.handleListAction(this.subjectId, this.category, this);  		  	
    	}
    }

    /**
     * For an active filter this follows onAddPoi, but it also finishes the activity for genius and
     * returns RESULT_OK for plain ADD_TO_MY_TRIP. Without an active filter it opens the add
     * dialog, returns to trip or map, or finishes with RESULT_OK.
     */
    static void refreshFavorites(GuideBrowserListFragment cityGuideFragment) {
		if ((cityGuideFragment.municipality != null) && (cityGuideFragment.municipality.isActive() == true)) {
			switch (cityGuideFragment.category) { 
				case ACCOMODATION_GENIUS:		
				case ACCOMODATION:						
					cityGuideFragment.getActivity().finish();
					return;

				case ADD_TO_MY_TRIP:
				case ADD_TO_MY_TRIP_FROM_FAVORITE:
					cityGuideFragment.getActivity().setResult(Activity.RESULT_OK);
					Navigator.openTripOrMap(cityGuideFragment.getActivity(), true);
					return;

				default:
					cityGuideFragment.updateFavoritesMode(!cityGuideFragment.isTourMode);
					return;
			}
		}
	    
		switch (cityGuideFragment.category) { 
			case ACCOMODATION_GENIUS:
			case ACCOMODATION:	
				Navigator.showAddDialog((BaseMtripActivity) cityGuideFragment.getActivity(), cityGuideFragment.subjectId, cityGuideFragment.getChildFragmentManager());
				break;
				
			case ADD_TO_MY_TRIP:
			case ADD_TO_MY_TRIP_FROM_FAVORITE:
				cityGuideFragment.getActivity().setResult(Activity.RESULT_OK);
				Navigator.openTripOrMap(cityGuideFragment.getActivity(), true);		
				break;
				
			case GUIDE:
				// GUIDE saves state before opening the add dialog; the accommodation cases do not.
				cityGuideFragment.saveState(true);
				Navigator.showAddDialog((BaseMtripActivity) cityGuideFragment.getActivity(), cityGuideFragment.subjectId, cityGuideFragment.getChildFragmentManager());			
				break;
	
			default:
				// Any remaining category closes the screen with RESULT_OK.
				cityGuideFragment.getActivity().setResult(Activity.RESULT_OK);
				cityGuideFragment.getActivity().finish();
				
				break;
		}
	}

    static void showBrowserMap(GuideBrowserListFragment cityGuideFragment) {
		// Opens the browser map from the fragment's current activity.
		Navigator.openBrowserMap(cityGuideFragment.getActivity());
	}
    
    @Override
	public final boolean isFooterEnabled() {
		return false;
	}
}
