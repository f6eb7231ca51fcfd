/*
 * Reorders the main trip's itinerary, optionally from a chosen starting point. When
 * darkModeEnabled is set, two toggles pick the day's accommodation (first) or the device location
 * (second). A background check enables the first toggle only if an accommodation exists for the
 * current day. The button, toggle listeners and location results all lead to startReorder, whose
 * worker thread posts OrderRunnable back to close the dialog.
 */
package com.velbevik.view.trip.switchdialog;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.PointOfInterest;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.DualToggleController;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;

public class SwitchOrderDialog extends BaseLocationFragment
{
	public static void show(FragmentManager fm)
	{
		BaseDialogFragment.removeExistingDialog(fm, "loading");
		
		SwitchOrderDialog dialog = new SwitchOrderDialog();
		dialog.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
		Bundle args = new Bundle();
		args.putInt("facebook-session", 1049);
		dialog.setArguments(args);
		dialog.show(fm, SwitchOrderDialog.class.toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_activity_switch_order_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		
		super.onViewCreated(view, savedInstanceState);
		
		View include = view.findViewById(R.id.startingInclude);
		toggles = new DualToggleController((ToggleButton) include.findViewById(R.id.firstTB), (ToggleButton) include.findViewById(R.id.secondTB));
		// When darkModeEnabled is set, the first toggle is checked if the saved starting point is
		// 0. When it is not set, both starting-point views are hidden.
		boolean isDarkMode = SettingsManager.getInstance(getContext()).darkModeEnabled;
		if(isDarkMode)
		{
			include.setVisibility(View.VISIBLE); 
			toggles.setFirstChecked(AppPreferences.getIntPref(getContext(), "U_ORDER_STARTING_POINT")==0 && isDarkMode);
		}
		else
		{ 
			include.setVisibility(View.GONE); 
			view.findViewById(R.id.startingFromLayout).setVisibility(View.GONE); 
		}
		
		reorderRunnable = new UpdateOrderRunnable(this);
		view.findViewById(R.id.reOrderBtn).setOnClickListener(new OrderClickListener(this));
		toggles.setFirstTouchListener(new StartingPointTouchListener(this));
		toggles.setSecondTouchListener(new SetStartingPointTouchListener(this));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected final Boolean doInBackground(Void[] params)
			{
				try
				{
					// Returns false without loading anything when the setting is off, so the first
					// toggle ends up disabled.
					boolean isDarkMode = SettingsManager.getInstance(getContext()).darkModeEnabled;
					if(!isDarkMode)
						return false;
					Trip trip = Trip.loadMainTrip(TripDao.getInstance(getContext()));
					PointOfInterest poi = PointOfInterest.loadAccommodation(trip.currentDay, trip.dbId, false, TripDao.getInstance(getContext()));
					return (poi!=null && isDarkMode);
				}
				catch(Exception e)
				{
					AndroidUtils.reportException(e, false);
				}
				return false;
			}
			
			@Override
			protected final void onPostExecute(Boolean result)
			{
				super.onPostExecute(result);
				// onDestroy nulls toggles, so this check keeps a late result from touching a
				// destroyed view.
				if(isActivityFinishing() || result==null || toggles==null)
					return;
				toggles.setFirstEnabled(result);
			}
		}.execute();
	}
	
	/**
	 * Cached start location shared with the touch and click listeners. They fill it from the last
	 * known location only while it is null.
	 */
	protected Location startLocation;
	DualToggleController toggles;
	
	private Runnable reorderRunnable;
	
	final void startReorder()
	{
		// Runs on a new plain thread so the order is computed off the UI thread; each call starts
		// its own thread.
		new Thread(reorderRunnable).start();
	}
	
	final Runnable orderRunnable = new OrderRunnable(this);
	/**
	 * Posted when a reorder fix returns no location; it removes the dialog tagged "loading".
	 */
	private final Runnable showLoadingRunnable = new LoadingRunnable(this);
	
	@Override
	public final void onLocationResult(int code, int requestCode, Location location)
	{
		// Request code reOrderBtn comes from OrderClickListener. A fix that passes the arrival
		// check reorders, a null fix removes the loading dialog, and any other fix changes
		// nothing.
		if(requestCode==R.id.reOrderBtn)
			try
			{
				if(((BaseMtripActivity)getActivity()).checkArrivedAtDestination(location, TripDao.getInstance(getContext()), true))
					startReorder();
				else if(location==null)
				{
					((BaseMtripActivity)getActivity()).isSessionValid();
					getActivity().runOnUiThread(showLoadingRunnable);
				}
				return;
			}
			catch(Exception e)
			{
				AndroidUtils.reportException(e, false);
			}
		// Request code secondTB comes from SetStartingPointTouchListener. A passing fix stores
		// starting point 1 and unchecks the first toggle, while a null fix restores starting point
		// 0 with the first toggle checked.
		if(requestCode==R.id.secondTB)
			try
			{
				if(isActivityFinishing())
					return;
				
				boolean result = ((BaseMtripActivity)getActivity()).checkArrivedAtDestination(location, TripDao.getInstance(getContext()), true);
				if(result)
				{
					AppPreferences.setIntPref(getContext(), "U_ORDER_STARTING_POINT", 1);
					toggles.setFirstChecked(false);
				}
				else if(location==null)
				{
					AppPreferences.setIntPref(getContext(), "U_ORDER_STARTING_POINT", 0);
					toggles.setFirstChecked(true);
				}
				return;
			}
			catch(Exception e)
			{
				AndroidUtils.reportException(e, false);
			}
	}
	
	@Override
	public final boolean isLocationAllowed()
	{
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		toggles = null;
		startLocation = null;
		reorderRunnable = null;
	}
}
