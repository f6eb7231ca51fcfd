package com.velbevik.view.component.police;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button that runs a {@link WaitingTask}: on click it validates, then shows a spinner instead of
 * its label while the task works in the background, and hands the result back.
 */
public class WaitingButton extends FrameLayout implements View.OnClickListener
{
	/** The work of a button: validate and onStart on the UI thread, doInBackground off it, then onResult. */
	public interface WaitingTask<T>
	{
		boolean validate();

		default void onStart()
		{
		}

		T doInBackground();

		/** Returns true when the work is done and the screen moves on, so the button stays busy. */
		boolean onResult(T result);
	}

	private final TextView label;
	private final ProgressBar progress;
	private WaitingTask task;
	private AsyncTask<Void, Void, Object> running;
	private boolean autoEndLoading = true;

	public WaitingButton(final Context context)
	{
		this(context, null);
	}

	public WaitingButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		label = new TextView(context, attrs);
		label.setId(View.NO_ID);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
		progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setOnClickListener(this);
	}

	public final void setWaitingTask(final WaitingTask task)
	{
		this.task = task;
	}

	/** With false, only stopLoading ends the spinner. */
	public final void setAutoEndLoading(final boolean autoEndLoading)
	{
		this.autoEndLoading = autoEndLoading;
	}

	@Override
	public void onClick(final View view)
	{
		startTask(false);
	}

	/** Runs the task unless one runs already; validation is skipped when skipValidation is true. */
	public final void startTask(final boolean skipValidation)
	{
		if (task == null || running != null || (!skipValidation && !task.validate()))
		{
			return;
		}
		final WaitingTask current = task;
		setLoading(true);
		current.onStart();
		running = new AsyncTask<Void, Void, Object>()
		{
			@Override
			protected Object doInBackground(final Void... params)
			{
				return current.doInBackground();
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void onPostExecute(final Object result)
			{
				running = null;
				if (!current.onResult(result) && autoEndLoading)
				{
					setLoading(false);
				}
			}
		};
		running.execute();
	}

	public final void stopLoading()
	{
		running = null;
		setLoading(false);
	}

	/** Drops the task; a running one still finishes but no longer reaches its task. */
	public final void release()
	{
		if (running != null)
		{
			running.cancel(false);
			running = null;
		}
		task = null;
	}

	private void setLoading(final boolean loading)
	{
		progress.setVisibility(loading ? VISIBLE : GONE);
		label.setVisibility(loading ? INVISIBLE : VISIBLE);
		setEnabled(!loading);
	}
}
