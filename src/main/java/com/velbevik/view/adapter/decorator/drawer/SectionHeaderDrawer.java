/*
 * Caches header views by section key for the decorations. The first request for a key creates a
 * holder through the adapter and binds it for the given position. It is then measured to the
 * list's width and laid out at the origin, ready to be drawn.
 */
package com.velbevik.view.adapter.decorator.drawer;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.view.adapter.decorator.ItemDecorationProvider;

/** Builds each section's header once from the adapter and keeps it by section key. */
public class SectionHeaderDrawer implements HeaderDrawer
{
	private final ItemDecorationProvider adapter;
	/**
	 * Section key to header holder. An entry is never replaced, so a header keeps what it showed
	 * when first bound.
	 */
	private final SparseArray<RecyclerView.ViewHolder> headers = new SparseArray<>();

	public SectionHeaderDrawer(final ItemDecorationProvider adapter)
	{
		this.adapter = adapter;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getHeaderView(final RecyclerView parent, final int key, final int position)
	{
		// A key already cached returns its view unchanged, whatever position the caller passes.
		RecyclerView.ViewHolder holder = headers.get(key);
		if (holder == null)
		{
			holder = adapter.onCreateHeaderViewHolder(parent);
			adapter.onBindHeaderViewHolder(holder, position);
			final View header = holder.itemView;
			if (header.getLayoutParams() == null)
			{
				// A header with no layout params fills the width and wraps its content.
				header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			final int width = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
			final int height = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
			// getChildMeasureSpec takes the list's padding off the exact width. For example, width
			// 1080 with padding 16 and 16 gives a MATCH_PARENT header exactly 1048. The height is
			// measured unspecified, so the header takes its own height.
			header.measure(ViewGroup.getChildMeasureSpec(width, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width),
					ViewGroup.getChildMeasureSpec(height, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height));
			// Laid out at 0,0, so the decoration must move the canvas to where the header belongs.
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			headers.put(key, holder);
		}
		return holder.itemView;
	}
}
