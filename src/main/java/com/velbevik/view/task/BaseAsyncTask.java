package com.velbevik.view.task;

import android.os.AsyncTask;

/** An AsyncTask whose background work takes no parameters. */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected abstract Result doInBackground();

	@Override
	@SafeVarargs
	protected final Result doInBackground(final Params... params)
	{
		return doInBackground();
	}
}
