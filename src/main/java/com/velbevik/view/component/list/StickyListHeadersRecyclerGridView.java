/*
 * Extends RecyclerView with an empty view that trades visibility with the list whenever the
 * adapter is set or reports a change, insert or removal. It also reads first and last visible
 * positions from a linear or staggered grid layout manager. StickyScrollListener sums vertical
 * scroll deltas to slide a header up and report the offset to a parallax host.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.view.component.ScrollViewParallaxAnim;

/**
 * The app's list: a RecyclerView with list-view conveniences (first and last visible positions,
 * selection, an empty view shown while the adapter is empty).
 */
public class StickyListHeadersRecyclerGridView extends RecyclerView
{
	/** Moves a header view up with the list as it scrolls and tells a parallax host how far. */
	public static class StickyScrollListener extends RecyclerView.OnScrollListener
	{
		private final View header;
		private ScrollViewParallaxAnim.OnScrollChangedListener host;
		/**
		 * Sum of the dy values seen so far, kept at 0 or more.
		 */
		private int scrollY;

		public StickyScrollListener(final View header)
		{
			this.header = header;
		}

		public final StickyScrollListener setParallaxHost(final ScrollViewParallaxAnim.OnScrollChangedListener host)
		{
			this.host = host;
			return this;
		}

		@Override
		public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy)
		{
			scrollY = Math.max(0, scrollY + dy);
			if (header != null)
			{
				// The header rises by the scrolled amount but no further than its own height: 300
				// scrolled with a 200-pixel header moves it up 200, where it stays.
				header.setTranslationY(-Math.min(scrollY, header.getHeight()));
			}
			if (host != null)
			{
				host.onScrolled(scrollY);
			}
		}
	}

	private View emptyView;

	/**
	 * Only whole changes, inserts and removals are watched, the calls that can change the item
	 * count.
	 */
	private final AdapterDataObserver emptyObserver = new AdapterDataObserver()
	{
		@Override
		public void onChanged()
		{
			updateEmptyView();
		}

		@Override
		public void onItemRangeInserted(final int positionStart, final int itemCount)
		{
			updateEmptyView();
		}

		@Override
		public void onItemRangeRemoved(final int positionStart, final int itemCount)
		{
			updateEmptyView();
		}
	};

	public StickyListHeadersRecyclerGridView(final Context context)
	{
		super(context);
	}

	public StickyListHeadersRecyclerGridView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setAdapter(final Adapter adapter)
	{
		final Adapter old = getAdapter();
		if (old != null)
		{
			// Unregistering first keeps the old adapter from toggling the empty view after it is
			// replaced.
			old.unregisterAdapterDataObserver(emptyObserver);
		}
		super.setAdapter(adapter);
		if (adapter != null)
		{
			adapter.registerAdapterDataObserver(emptyObserver);
		}
		// A null adapter counts as empty.
		updateEmptyView();
	}

	/** Shown instead of the list while the adapter has no item. */
	public final void setEmptyView(final View emptyView)
	{
		this.emptyView = emptyView;
		updateEmptyView();
	}

	public final void showEmptyView()
	{
		if (emptyView != null)
		{
			emptyView.setVisibility(VISIBLE);
		}
		// The list is GONE while empty, so it takes no space in layout.
		setVisibility(GONE);
	}

	public final void hideEmptyView()
	{
		if (emptyView != null)
		{
			emptyView.setVisibility(GONE);
		}
		setVisibility(VISIBLE);
	}

	private void updateEmptyView()
	{
		// Without an empty view the list's own visibility is left alone.
		if (emptyView != null)
		{
			if (getAdapter() == null || getAdapter().getItemCount() == 0)
			{
				showEmptyView();
			}
			else
			{
				hideEmptyView();
			}
		}
	}

	/** The first visible adapter position, or NO_POSITION. */
	public final int getFirstVisiblePosition()
	{
		final LayoutManager manager = getLayoutManager();
		if (manager instanceof LinearLayoutManager)
		{
			return ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
		}
		if (manager instanceof StaggeredGridLayoutManager)
		{
			// Each span reports its own first visible position; span 0's value is taken.
			final int[] first = ((StaggeredGridLayoutManager) manager).findFirstVisibleItemPositions(null);
			return first.length == 0 ? NO_POSITION : first[0];
		}
		return NO_POSITION;
	}

	public final int getLastVisiblePosition()
	{
		final LayoutManager manager = getLayoutManager();
		if (manager instanceof LinearLayoutManager)
		{
			return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
		}
		if (manager instanceof StaggeredGridLayoutManager)
		{
			int last = NO_POSITION;
			for (final int position : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null))
			{
				// NO_POSITION is -1, so any real position from any span wins the maximum.
				last = Math.max(last, position);
			}
			return last;
		}
		return NO_POSITION;
	}

	public final void setSelection(final int position)
	{
		// Only scrolls the position into view; no item is marked as selected.
		scrollToPosition(position);
	}

	/** Drops the adapter and the scroll listeners. */
	public final void release()
	{
		// Also detaches the empty-view observer, and shows the empty view if one is set.
		setAdapter(null);
		clearOnScrollListeners();
	}
}
