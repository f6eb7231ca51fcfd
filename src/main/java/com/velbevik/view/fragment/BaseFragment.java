package com.velbevik.view.fragment;

import android.location.Location;

import com.velbevik.dao.JournalDao;
import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;

/** Base of the app's plain and dialog fragments hosted by a BaseMtripActivity. */
public class BaseFragment extends BaseMtripFragment
{
	private boolean destroyed;

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	/** True once onDestroy ran. */
	public boolean isDestroyed()
	{
		return destroyed;
	}

	public final TripDao getTripDao()
	{
		return getDatabase();
	}

	public final JournalDao getFavoriteManager()
	{
		return getJournalDao();
	}

	public final ImageLoader getImageLoader()
	{
		return ImageLoader.getInstance();
	}

	public final boolean isNetworkAvailable()
	{
		return AndroidUtils.isNetworkConnected(getActivity().getApplicationContext());
	}

	/** Called with each location update; subclasses react and call through. */
	public void onLocationUpdated(final int type, final int source, final Location location)
	{
	}
}
