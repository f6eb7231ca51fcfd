package com.velbevik.view.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor (or a result holding one) off the UI thread, keeps the last one for the
 * callbacks and closes a cursor once it is replaced or the loader is reset.
 */
public abstract class AsyncCursorLoader extends AsyncTaskLoader
{
	private Object result;

	protected AsyncCursorLoader(final Context context)
	{
		super(context);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void deliverResult(final Object data)
	{
		if (isReset())
		{
			close(data);
			return;
		}
		final Object old = result;
		result = data;
		if (isStarted())
		{
			super.deliverResult(data);
		}
		if (old != null && old != data)
		{
			close(old);
		}
	}

	@Override
	protected void onStartLoading()
	{
		if (result != null)
		{
			deliverResult(result);
		}
		if (takeContentChanged() || result == null)
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	protected void onReset()
	{
		super.onReset();
		onStopLoading();
		close(result);
		result = null;
	}

	private static void close(final Object data)
	{
		if (data instanceof Cursor && !((Cursor) data).isClosed())
		{
			((Cursor) data).close();
		}
	}
}
