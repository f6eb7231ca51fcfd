package com.velbevik.view.component.list;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velbevik.view.adapter.decorator.ItemDecorationProvider;

/**
 * A RecyclerView adapter over a cursor: each list position is a cursor row (toCursorPosition maps
 * them), bound by onBindViewHolder(holder, cursor, position). Without sections it has no headers
 * and one column; adapters with sections override the ItemDecorationProvider methods.
 */
public abstract class StickyCursorAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ItemDecorationProvider<VH>
{
	/** A row holder that binds itself from the cursor moved to its row. */
	public interface ListRowHolder
	{
		void bind(Cursor cursor);
	}

	private Cursor cursor;

	protected StickyCursorAdapter(final Cursor cursor)
	{
		this.cursor = cursor;
	}

	protected StickyCursorAdapter()
	{
		this(null);
	}

	public final Cursor getCursor()
	{
		return cursor;
	}

	/** Sets the new cursor and returns the old one, which is not closed. */
	public Cursor swapCursor(final Cursor newCursor)
	{
		final Cursor old = cursor;
		cursor = newCursor;
		notifyDataSetChanged();
		return old;
	}

	/** The cursor moved to the row of position, or null when there is no such row. */
	public final Object getItem(final int position)
	{
		return cursor != null && !cursor.isClosed() && cursor.moveToPosition(toCursorPosition(position)) ? cursor : null;
	}

	public int toCursorPosition(final int position)
	{
		return position;
	}

	@Override
	public int getItemCount()
	{
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	/** The row's "_id" column, or the position when there is none. */
	@Override
	public long getItemId(final int position)
	{
		if (getItem(position) == null)
		{
			return RecyclerView.NO_ID;
		}
		final int column = cursor.getColumnIndex("_id");
		return column == -1 ? position : cursor.getLong(column);
	}

	@Override
	public void onBindViewHolder(final VH holder, final int position)
	{
		onBindViewHolder(holder, (Cursor) getItem(position), position);
	}

	public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

	/** Adapters with sections drop their computed sections here. */
	public void clearSections()
	{
	}

	@Override
	public boolean hasHeaders()
	{
		return false;
	}

	@Override
	public boolean isHeader(final int position)
	{
		return false;
	}

	@Override
	public long getSectionKeyAt(final int position)
	{
		return getSectionKey(getSectionIndex(position));
	}

	@Override
	public long getSectionKey(final int sectionIndex)
	{
		return 0;
	}

	@Override
	public int getSectionIndex(final int position)
	{
		return 0;
	}

	@Override
	public int getPositionInSection(final int position)
	{
		return position;
	}

	@Override
	public int getSpanCount()
	{
		return 1;
	}

	@Override
	public VH onCreateHeaderViewHolder(final ViewGroup parent)
	{
		throw new UnsupportedOperationException("no headers");
	}

	@Override
	public void onBindHeaderViewHolder(final VH holder, final int position)
	{
	}
}
