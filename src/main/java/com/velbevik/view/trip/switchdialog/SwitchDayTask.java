/*
 * Swaps the visit days of two trip days in the background and saves the target day as the trip's
 * day number. Then, on the UI thread, it shows a notice, returns the target day as the dialog
 * result and dismisses the dialog.
 */
package com.velbevik.view.trip.switchdialog;

import android.os.AsyncTask;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.TripUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

final class SwitchDayTask extends AsyncTask<Void, Void, Void>
{
	final SwitchDayDialog dialog;
	final int day;
	final int count;
	SwitchDayTask(SwitchDayDialog dialog, int day, int count)
	{
		super();
		this.dialog = dialog;
		this.day = day;
		this.count = count;
	}
	
	@Override
	protected final Void doInBackground(Void[] params)
	{
		try
		{
			// A non-positive value on either side falls back to swapping days 1 and 2. For
			// example, day 3 and count 5 swap days 3 and 5 and report 5, while day 0 reports 2.
			if(day <= 0 || count <= 0)
				Trip.swapVisitDays(1, 2, TripDao.getInstance(dialog.getContext()));
			else
				Trip.swapVisitDays(day, count, TripDao.getInstance(dialog.getContext()));
			Trip.updateDayNumber(TripDao.getInstance(dialog.getContext()), (day > 0 && count > 0) ? count : 2, dialog.trip.dbId, dialog.trip.shareId);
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
		if(dialog.isActivityFinishing())
			return;
		
		TripUtils.showNoticeResource(dialog.getActivity(), R.string.Your_days_have_been_switched);
		BaseDialogFragment.sendResultValue(dialog, ""+((day>0&&count>0)?count:2));
		dialog.dismiss();
	}
}
