/*
 * Lays out one child view per adapter item in a plain LinearLayout. setAdapter moves the data-set
 * observer from the old adapter to the new one and rebuilds. Every later change or invalidation
 * rebuilds all children again.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/** A linear layout that shows every row of an adapter (no scrolling, no recycling), kept in step with its data. */
public class LinearListView extends LinearLayout
{
	private ListAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			fill();
		}

		@Override
		public void onInvalidated()
		{
			fill();
		}
	};

	public LinearListView(final Context context)
	{
		super(context);
	}

	public LinearListView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public final ListAdapter getAdapter()
	{
		return adapter;
	}

	public final void setAdapter(final ListAdapter adapter)
	{
		if (this.adapter != null)
		{
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null)
		{
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	private void fill()
	{
		// Every child is dropped and recreated; getView always gets null as the view to reuse, so
		// no old row is recycled.
		removeAllViews();
		if (adapter != null)
		{
			for (int i = 0; i < adapter.getCount(); i++)
			{
				addView(adapter.getView(i, null, this));
			}
		}
	}
}
