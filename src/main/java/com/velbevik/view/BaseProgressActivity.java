package com.velbevik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.skobbler.ngx.SKMaps;
import com.skobbler.ngx.SKMapsInitializationListener;

/**
 * Base of the screens that wait for the guide data download: it listens to the download service's
 * local "com.velbevik.dl" broadcasts while in front and turns them into progress, state and error
 * callbacks; errors go to showCancelDialog. A finished download (mode 125) is state 5, which goes on
 * with onPostDownload.
 */
public abstract class BaseProgressActivity extends BaseMtripActivity
{
	/** The download state reported when the service ends a download without error. */
	public static final int STATE_COMPLETED = 5;

	private final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			if (!isFinishing())
			{
				onDownloadIntent(intent);
			}
		}
	};

	/** Routes one download broadcast by its fbMode. */
	final void onDownloadIntent(final Intent intent)
	{
		switch (intent.getIntExtra("fbMode", -1))
		{
			case 124:
				final double[] progress = intent.getDoubleArrayExtra("BRODCAST_INFO_INTENT");
				if (progress != null && progress.length > 1)
				{
					onDownloadProgress(new DownloadProgressInfo((long) progress[0], (long) progress[1], -1L, -1f));
				}
				onIntentReceived(intent);
				return;
			case 125:
				onDownloadStateChanged(STATE_COMPLETED);
				return;
			case 121:
				showDownloadError(intent);
				return;
			case 130:
			case 131:
			case 121121:
				showCancelDialog(intent);
				return;
			default:
				onIntentReceived(intent);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter("com.velbevik.dl"));
	}

	@Override
	protected void onPause()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
		super.onPause();
	}

	/** Checks what is downloaded and goes on from there. */
	protected abstract void onPostDownload();

	/** Shown when the data cannot be downloaded; the continue path of the start. */
	protected abstract void showDownloadError();

	public abstract void onRetryRequested();

	public abstract void onCancelRequested();

	public void onDownloadStateChanged(final int newState)
	{
		if (newState == STATE_COMPLETED)
		{
			onPostDownload();
		}
	}

	/** Each progress report of the running download. */
	public void onDownloadProgress(final DownloadProgressInfo progress)
	{
	}

	/** Every download broadcast that is neither an error nor the end. */
	public void onIntentReceived(final Intent intent)
	{
	}

	/** Starts the map library; the listener hears when it is ready. */
	protected final void initializeMaps(final SKMapsInitializationListener listener)
	{
		SKMaps.getInstance();
		listener.onLibraryInitialized(true);
	}

	/** The continue button: tries the next step again. */
	static void onContinueButtonClick(final BaseProgressActivity activity)
	{
		activity.onRetryRequested();
	}

	static void onDialogCancelled(final BaseProgressActivity activity)
	{
		activity.onCancelRequested();
	}
}
