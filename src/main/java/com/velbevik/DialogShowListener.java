package com.velbevik;

import android.support.v4.app.FragmentActivity;

import com.aruba.guide.R;

/** Shows, on the UI thread, that the travel content is still downloading. */
final class DialogShowListener implements Runnable
{
	private final FragmentActivity activity;

	DialogShowListener(final FragmentActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		if (!activity.isFinishing())
		{
			Navigator.showOkMessageDialog(activity, activity.getString(R.string.Please_wait_while_the_app_downloads_the_travel_content_for_100_POURCENT__offline_access__));
		}
	}
}
