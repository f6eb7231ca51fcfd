/*
 * Fragment that shows the user's trips in a sticky-header grid, loaded through loader id 0 from
 * VoyageQueries. The facebookSession argument picks the query, the empty-state text, the row
 * layout and the scroll-state key. The fragment never reloads on its own: swipe, delete
 * confirmation and row clicks go to a parent fragment or activity that implements
 * TripsRefreshHost, and that host can call reloadData. Load results are bound by TripsAdapter.
 * Scroll position is saved in onPause and restored once after the next load. Fields are nulled in
 * onDestroy, so the loader callbacks check them before use.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.core.AppPaths;
import com.velbevik.core.MapActions;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.CircleImageView;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.StickyCursorAdapter;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.text.DateFormat;
import java.util.Date;

public final class TravelTripsFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks, VoyageDeleteDialog.ConfirmListener{
	/**
	 * Read from arguments in onAttach. It selects coming-trip rows (true) or past-trip rows
	 * (false) throughout the fragment.
	 */
	private boolean facebookSession;
	private DateFormat dateFormat;
	private LayoutInflater inflater;
	/**
	 * Package-private so TripsRefreshListener can stop scrolling and show the spinner directly.
	 */
	StickyListHeadersRecyclerGridView recyclerView;
	SwipeRefreshLayout swipeRefreshLayout;
	private TripsAdapter adapter;
	/**
	 * Read from preferences in onActivityCreated, before the loader starts. A value of 0 or less
	 * hides every row's more button.
	 */
	private int currentUserId;

	public static TravelTripsFragment newInstance(boolean facebookSession, boolean executeFetch) {
		TravelTripsFragment tripsFragment = new TravelTripsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("facebook-session", facebookSession);
		bundle.putBoolean("EXECUTE_FETCH_OPERATION", executeFetch);
		tripsFragment.setArguments(bundle);
		return tripsFragment;
	}
	
	

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Bundle args = getArguments();
		// Assumes arguments were set through newInstance. A fragment built any other way has a
		// null Bundle here.
		facebookSession = args.getBoolean("facebook-session");
	}



	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup group, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.guide_load_travel_past_fragment, group, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		// The spinner is shown from the start and is only turned off by onLoadFinished or the
		// host's refresh state.
		swipeRefreshLayout.setRefreshing(true);
		swipeRefreshLayout.setColorSchemeResources(R.color.mainColor, R.color.mainColor_pressed);
		swipeRefreshLayout.setDistanceToTriggerSync(Settings2.refreshTriggerDistance);
		recyclerView = (StickyListHeadersRecyclerGridView) view.findViewById(R.id.recyclerViewList);
		swipeRefreshLayout.setOnRefreshListener(new TripsRefreshListener(this));
		((TextView)view.findViewById(R.id.tripTextStatusTV)).setText(getString(facebookSession ? R.string.You_have_no_coming_trips : R.string.No_past_trips).toUpperCase());
		recyclerView.setEmptyView(view.findViewById(R.id.emptyView));
		// Configures the grid for three columns, per the last argument.
		UtilsRecyclerView.setupSpeedyList(recyclerView, getActivity().getApplicationContext(), false,3);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be read before initLoader so the first bind can compare trip owners with the
		// current user.
		currentUserId = AppPreferences.getUserId(getActivity().getApplicationContext());
		 swipeRefreshLayout.setRefreshing(true);
		 getLoaderManager().initLoader(0, null, this);
	} 

	@Override
	public void onPause() {
		super.onPause();
		// Saves the first visible row under a key specific to facebookSession, so coming and past
		// lists keep separate positions.
		if (recyclerView != null) Settings2.saveScrollPosition(getScrollStateKey(), recyclerView.getFirstVisiblePosition());
	}
   
	public LayoutInflater getInflater(){
		// Created lazily from the application context and cached until onDestroy clears it.
		if (inflater == null){
			inflater = LayoutInflater.from(getActivity().getApplicationContext());
		}
		return inflater;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroys loader 0 before the views are nulled, so a late result is not delivered to a
		// torn-down fragment.
		getLoaderManager().destroyLoader(0);
		recyclerView = null;
		dateFormat = null;
		swipeRefreshLayout = null;
		inflater =  null;
		adapter = null;
	}
	

   @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AsyncCursorLoader(getActivity()) {
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
			}

			@Override
			 public Cursor loadInBackground() {
                 // Runs off the main thread and reads facebookSession from the fragment to choose
                 // which voyages to query.
                 Cursor trips = VoyageQueries.queryVoyages(TravelTripsFragment.this.getDatabase(), TravelTripsFragment.this.facebookSession);
                 return AndroidUtils.resetCursorPosition(trips);
              }
		};
	} 
	   
	
	 @Override
	public void onLoadFinished(Loader loader, Object data) {
		 Cursor trips = (Cursor)data;
	        boolean isFinishing = isActivityFinishing();
			// Binds only while the activity is alive and the views still exist, since onDestroy
			// nulls them.
			if (!isFinishing && swipeRefreshLayout != null && recyclerView  != null) {
	              if (adapter == null) {
	                  adapter = new TripsAdapter(trips);
	                  recyclerView.setAdapter(adapter);
	              } else {
	                  // Later loads swap the cursor into the existing adapter instead of creating
	                  // a new one.
	                  adapter.swapCursor(trips);
	              }
	              
	              int scrollState = Settings2.getScrollPosition(getScrollStateKey());
	  			  // Restores a saved position only when it is above 0 and the cursor has rows. The
	  			  // key is then cleared, so the jump happens once per saved pause.
	  			  if (scrollState > 0 && trips != null && trips.getCount() > 0) {
	  				recyclerView.setSelection(scrollState);
	  				Settings2.clearScrollPosition(getScrollStateKey());
	  			}

	    		 // A parent fragment acting as host is checked before the activity. While the host
	    		 // is still refreshing, the spinner stays on and only scrolling is stopped.
	    		 if (getParentFragment() instanceof TripsRefreshHost) {
		             if (((TripsRefreshHost) getParentFragment()).isRefreshing()) {
		                 recyclerView.stopScroll();
		             } else {
		                 // isFinishing is always false inside this branch, so this call turns the
		                 // spinner off.
		                 swipeRefreshLayout.setRefreshing(isFinishing);
		             }
		         } else if (getActivity() instanceof TripsRefreshHost) {
		             if (((TripsRefreshHost) getActivity()).isRefreshing()) {
		                 recyclerView.stopScroll();
		             } else {
		                 swipeRefreshLayout.setRefreshing(isFinishing);
		             }
		         } else {
		             swipeRefreshLayout.setRefreshing(isFinishing);
		         }
	    		 
	    		 // Load completion is reported to the same host order: parent fragment first, then
	    		 // activity.
	    		 if (getParentFragment() instanceof TripsLoadListener) {
	                 ((TripsLoadListener) getParentFragment()).onItemsLoaded();
	             } else if (getActivity() instanceof TripsLoadListener) {
	                 ((TripsLoadListener) getActivity()).onItemsLoaded();
	             }
			}
	    }

	    @Override
	    public void onLoaderReset(Loader loader) {
	    	boolean isFinishing = isActivityFinishing();
			if (!isFinishing && swipeRefreshLayout != null && recyclerView  != null) {
	    		 // Releases the old cursor so the adapter holds none after the reset.
	    		 adapter.swapCursor(null);
		         if (getParentFragment() instanceof TripsLoadListener) {
		             ((TripsLoadListener) getParentFragment()).onItemsReset();
		         } else if (getActivity() instanceof TripsLoadListener) {
		             ((TripsLoadListener) getActivity()).onItemsReset();
		         }
			}
	    }
	    
    public final void reloadData() {
        // Restarting loader 0 reruns the query and delivers a fresh cursor through onLoadFinished.
        getLoaderManager().restartLoader(0, null, this);
    }
	
	
	private final class TripsAdapter extends StickyCursorAdapter {
		// cursor column indexes
		private final int  		rowIdColumn = 0;
		private final int  		titleColumn = 1;
		private final int  		startDateColumn = 2;
		private final int  		endDateColumn = 3;
		private final int  		tripIdColumn = 4;
		private final int  		imageNameColumn = 5;
		private final int  		imageUrlColumn = 6;
		private final int  		ownerIdColumn = 7;

		public TripsAdapter(Cursor cursor) {
			super(cursor);
		}

		@Override  
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The row type follows facebookSession, not the cursor contents, so every row in one
			// fragment uses the same holder class.
			if (facebookSession) {
				View view = getInflater().inflate(R.layout.guide_load_trip_items_coming_trip, parent, false);
				return new ComingTripViewHolder(view);
			}
			// attachToRoot receives facebookSession, which is always false here because the true
			// case returned above.
			View view = getInflater().inflate(R.layout.guide_load_trip_items_travel, parent, facebookSession);
			return new PastTripViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
			if (facebookSession) {
				bind((ComingTripViewHolder)holder, cursor);
			} else {
				bind((PastTripViewHolder)holder, cursor);
			}
		}
		
		
		private void bind(ComingTripViewHolder holder, Cursor cursor) {
			Context context = getActivity().getApplicationContext();

			String imageName = cursor.getString(imageNameColumn);
			String imageUrl = cursor.getString(imageUrlColumn);
			// A non-blank image URL is loaded under its file name. Otherwise the image name plus
			// "_header_img.jpg" is tried from "graphics", and a blank image name yields an empty
			// file name.
			if (!AppUtils.isBlank(imageUrl)) {
				ImageLoader.load(AppUtils.getFileName(imageUrl), imageUrl, holder.photoView, AppPaths.getInstance(context).getGraphicsDir());
			}else{
				ImageLoader.load(!AppUtils.isBlank(imageName) ? imageName + "_header_img.jpg" : "", "graphics", holder.photoView, AppPaths.getInstance(context).getGraphicsDir()); 
			}
			holder.titleView.setText(AppUtils.emptyIfNull(cursor.getString(titleColumn)));

			long startDate = cursor.getLong(startDateColumn);
			long endDate = cursor.getLong(endDateColumn);
			// Visibility is reset first because recycled holders may still be GONE from an earlier
			// row without dates.
			holder.dateView.setVisibility(View.VISIBLE);
			// Zero or negative dates count as missing. For example, start > 0 and end = 0 shows
			// only the start date, and both missing hides the view.
			if (startDate > 0 && endDate > 0) {
				holder.dateView.setText(String.format("%s - %s",
						dateFormat.format(new Date(AppUtils.localToUtc(startDate))),
						dateFormat.format(new Date(AppUtils.localToUtc(endDate)))));
			} else if (startDate > 0) {
				holder.dateView.setText(dateFormat.format(new Date(AppUtils.localToUtc(startDate))));
			} else if (endDate > 0) {
				holder.dateView.setText(dateFormat.format(new Date(AppUtils.localToUtc(endDate))));
			} else {
				holder.dateView.setVisibility(View.GONE);
			}
			holder.tripId = cursor.getInt(tripIdColumn);
			// The more button shows only when a user id is known (greater than 0) and equals the
			// trip's owner id. For example, a user id of 7 and an owner id of 9 hides it.
			holder.moreButton.setVisibility(currentUserId > 0 && cursor.getInt(ownerIdColumn) == currentUserId ? View.VISIBLE : View.GONE);
		}
		
		private void bind(PastTripViewHolder holder, Cursor cursor) {
			Context context = getActivity().getApplicationContext();
			
			String imageName = cursor.getString(imageNameColumn);
			String imageUrl = cursor.getString(imageUrlColumn);
			if (!AppUtils.isBlank(imageUrl)) {
				ImageLoader.load(AppUtils.getFileName(imageUrl), imageUrl, holder.travelImage, AppPaths.getInstance(context).getGraphicsDir());
			} else {
				// Past-trip rows use the "@2x" variant of the header image name. The URL and
				// blank-name cases behave as in the coming-trip bind.
				ImageLoader.load(!AppUtils.isBlank(imageName) ? imageName + "_header_img@2x.jpg" : "", "graphics", holder.travelImage, AppPaths.getInstance(context).getGraphicsDir());
			}
			
			holder.titleView.setText(AppUtils.emptyIfNull(cursor.getString(titleColumn)));

			long startDate = cursor.getLong(startDateColumn);
			long endDate = cursor.getLong(endDateColumn);
			holder.dateView.setVisibility(View.VISIBLE);
			if (startDate > 0 && endDate > 0) {
				holder.dateView.setText(String.format("%s - %s",
						dateFormat.format(new Date(AppUtils.localToUtc(startDate))),
						dateFormat.format(new Date(AppUtils.localToUtc(endDate)))));
			} else if (startDate > 0) {
				holder.dateView.setText(dateFormat.format(new Date(AppUtils.localToUtc(startDate))));
			} else if (endDate > 0) {
				holder.dateView.setText(dateFormat.format(new Date(AppUtils.localToUtc(endDate))));
			} else {
				holder.dateView.setVisibility(View.GONE);
			}

			// Stored on the holder so onClick knows which trip this recycled row currently shows.
			holder.tripId = cursor.getInt(tripIdColumn);
		}
		
		
		 final class ComingTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	    		public final TextView titleView;
				public final TextView dateView;
				public final ImageViewWithCallBack photoView;
				private final View moreButton;
			    public int tripId;
	    	   
	    	    public ComingTripViewHolder(View view) {
	    	        super(view);
	    	        titleView = (TextView)view.findViewById(R.id.titleNameTV);
	    	        dateView = (TextView)view.findViewById(R.id.dateTV);
	    			// The row height is a fraction of the screen height. The divisor is the schema
	    			// version when facebookSession is set, and 5 otherwise; for example, 1920 / 5
	    			// = 384 px.
	    			final int viewHeight;
	    			if(facebookSession){
	    				viewHeight = AppPreferences.getInstance(view.getContext()).screenHeight / AppPreferences.getSchemaVersion();	
	    			}else{
	    				viewHeight = AppPreferences.getInstance(view.getContext()).screenHeight / 5;
	    			}
	    			final View contentItemView = view.findViewById(R.id.contentItemLL);
	    			contentItemView.setMinimumHeight(viewHeight);
	    			photoView  = (ImageViewWithCallBack)view.findViewById(R.id.photoIV);
	    			photoView.getLayoutParams().height = viewHeight;
	    			final int finalHeight = viewHeight;
	    			photoView.setImageCallBack(new ImageCallback() {
	    								
	    			@Override
	    			public void onImageLoaded() {
	    				// After a successful load, the content view's minimum height is applied
	    				// again using the captured final height.
	    				contentItemView.setMinimumHeight(finalHeight);
	    			}
	    								
	    			@Override
	    			public boolean onImageFailed() {
	    				// On failure, the bitmap is cleared and the default destination background
	    				// is shown instead, with the view kept visible.
	    				photoView.setImageBitmap(null);
	    				photoView.setVisibility(View.VISIBLE);
	    				photoView.setBackgroundResource(R.drawable.default_destination_bkg);
	    				return false;
	    			}
	    		  });
	    			
	    		  moreButton = view.findViewById(R.id.moreSettingBtn);
	    	      if (moreButton != null) {
	    			 // Hidden until bind decides ownership. The null check covers layouts without
	    			 // this button.
	    			 moreButton.setVisibility(View.GONE);
	    			 moreButton.setOnClickListener(this);
	    		  }
	    	     view.setOnClickListener(this);
	    	    }
	    	    

	    	
				@Override
				public void onClick(View view) {
					if (view.getId() == R.id.moreSettingBtn) {
					    // The more button opens the delete dialog as a child fragment for this
					    // row's trip.
					    VoyageDeleteDialog.showDialog(getChildFragmentManager(), tripId);
					} else if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
						MapActions.removeVoyage(tripId, (BaseMtripActivity)getActivity());
					}
				}
		}
		
		final class PastTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
			public final TextView titleView;
			public final TextView dateView;
			private final CircleImageView travelImage;
		    public int tripId;
			
		    
		    public PastTripViewHolder(View view) {
	    	        super(view);
	    	        titleView = (TextView)view.findViewById(R.id.titleNameTV);
	    	        dateView = (TextView)view.findViewById(R.id.dateTV);
	    	        travelImage = (CircleImageView)view.findViewById(R.id.travelImg);
			        travelImage.setNoImageIcon("~");
			        
			      travelImage.setImageCallBack(new ImageCallback() {
						
						@Override
						public void onImageLoaded() {
						}
						
						@Override
						public boolean onImageFailed() {
							// Does nothing once the activity is finishing. Otherwise it shows the
							// bundled default image, and both paths return false.
							final boolean isFinishing = isActivityFinishing();
							if (isFinishing)
								return false;
							travelImage.setVisibility(View.VISIBLE);
							travelImage.setImageBitmap(AndroidUtils.getBitmapFromResource(getResources(), R.drawable.default_destination_bkg));
							return isFinishing;
						}
					});	    			
	    			    			
	    			// Unlike the coming-trip layout, this one is expected to contain the more
	    			// button, since the result is not null-checked.
	    			view.findViewById(R.id.moreSettingBtn).setOnClickListener(this);
	    	        view.setOnClickListener(this);
	    	    }
	    	    

	    	
			@Override
			public void onClick(View view) {
				if (view.getId() == R.id.moreSettingBtn) {
				    VoyageDeleteDialog.showDialog(getChildFragmentManager(), tripId);
				} else if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
					MapActions.removeVoyage(tripId, (BaseMtripActivity)getActivity());
				}
			}
	    	 
		}

	}
	    
	private String getScrollStateKey() {
		// The key ends in "true" or "false", giving the coming and past lists separate saved
		// positions.
		return ("KY_KEY_SCROLL_STATE_LTPF" + facebookSession);
	}
	    
    
  /**
   * Implemented by a parent fragment or the activity to hear when trip rows are loaded or
   * released.
   */
  public interface TripsLoadListener {
	      void onItemsLoaded();
		     void onItemsReset();
  }
	    
 /**
  * Implemented by a parent fragment or the activity that performs the actual refresh and reports
  * whether it is still running.
  */
 public interface TripsRefreshHost {
		     void refreshTrips();
		     boolean isRefreshing();
 }
    
 	 
	@Override
	public void onConfirmed() {
		swipeRefreshLayout.setRefreshing(true);
		notifyHostRefresh();
	}

	final void notifyHostRefresh() {
		// The parent fragment is preferred over the activity. When neither implements
		// TripsRefreshHost, nothing refreshes and the spinner stays on.
		if (getParentFragment() instanceof TripsRefreshHost) {
            ((TripsRefreshHost) getParentFragment()).refreshTrips();
        } else if (getActivity() instanceof TripsRefreshHost) {
            ((TripsRefreshHost) getActivity()).refreshTrips();
        }
	}
}
