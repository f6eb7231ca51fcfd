/*
 * Dialog for switching a trip day. A calendar picker child fragment supplies the chosen day, the
 * main trip is loaded when the view is created, and the button hands both days to SwitchDayTask.
 * Selecting a valid day also writes it as the trip's current day in a background task, replacing
 * any save still running. onDestroy clears the trip and calendar and cancels that save, so late
 * callbacks find nulls and return.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.component.calendar.CalendarPickerFragment;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.menu.listener.DateChangeListener;

public class SwitchDayDialog extends BaseDialogFragment implements DateChangeListener
{
	/**
	 * Trip and calendar are package-visible so SwitchDayClickListener and SwitchDayTask can read
	 * them.
	 */
	Trip trip;
	CalendarPickerFragment calendar;
	private AsyncTask<Void, Void, Void> saveTask = null;
	
	public static void show(FragmentManager fm)
	{
		BaseDialogFragment.removeExistingDialog(fm, "loading");
		
		SwitchDayDialog dialog = new SwitchDayDialog();
		dialog.setStyle(STYLE_NO_TITLE, R.style.DialogStyle);
		Bundle args = new Bundle();
		args.putInt("facebook-session", 1048);
		dialog.setArguments(args);
		dialog.show(fm, SwitchDayDialog.class.toString());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.trip_activity_switch_day_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{	
		super.onViewCreated(view, savedInstanceState);
		
		FragmentManager cfm = getChildFragmentManager();
		// After a configuration change the child manager already holds the picker under this tag,
		// so it is reused instead of adding a second one.
		Fragment calF = cfm.findFragmentByTag("date_container");
		if(calF==null)
		{
			calendar = new CalendarPickerFragment();
			cfm.beginTransaction().add(R.id.dateContainer, calendar, "date_container").commit();
		}
		else
			calendar = (CalendarPickerFragment) calF;
		trip = Trip.loadMainTrip(TripDao.getInstance(getContext()));
		
		view.findViewById(R.id.switchDayBtn).setOnClickListener(new SwitchDayClickListener(this));
	}
	
	@Override
	public final void onPickerReset()
	{
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		trip = null;
		calendar = null;
		if(saveTask!=null)
			saveTask.cancel(true);
		saveTask = null;
	}
	
	@Override
	public final void onDateCleared(int calendarId)
	{
	}
	
	@Override
	public final void onDateRangeChanged(int calendarId)
	{
	}
	
	@Override
	public final void onDaySelected(int calendarId)
	{
		// Guards against selections that arrive after onDestroy has cleared these fields.
		if(trip==null||calendar==null)
			return;
		
		if(calendar.hasValidSelection())
		{
			trip.currentDay = calendar.getSelectedDay();
			// Only the latest selection is saved: a pending save is cancelled with interrupt
			// before a new one starts.
			if(saveTask!=null)
				saveTask.cancel(true);
			saveTask = new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected final Void doInBackground(Void[] params)
				{
					try
					{
						// Re-checked on the worker thread because onDestroy may null the trip in
						// the meantime.
						if(trip==null)
							return null;
						
						Trip.updateDayNumber(TripDao.getInstance(getContext()), trip.currentDay, trip.dbId, trip.shareId);
					}
					catch(Exception e)
					{
						AndroidUtils.reportException(e, false);
					}
					return null;
				}
				
				@Override
				protected final void onPostExecute(Void result)
				{
					super.onPostExecute(result);
				}
			}.execute();
		}
	}
}
