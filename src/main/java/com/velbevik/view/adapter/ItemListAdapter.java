/*
 * Builds the rows of a ListEntry list. The entry's title goes into the icon view and its subtitle
 * into the label, and its id and enabled flag answer getItemId and isEnabled. The view is marked
 * activated only when the adapter is checkable and the entry is selected.
 */
package com.velbevik.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aruba.guide.R;

import java.util.List;

/** Shows ListEntry rows: the glyph in iconITV and the label in itemBtn1; checkable rows show their selection. */
public class ItemListAdapter extends ArrayAdapter<ListEntry>
{
	private final boolean checkable;

	public ItemListAdapter(final List<ListEntry> items, final boolean checkable, final Context context)
	{
		// Resource 0 is passed because getView inflates getLayoutResId itself.
		super(context, 0, items);
		this.checkable = checkable;
	}

	/**
	 * Subclasses can override this to use another row layout; both text views are optional.
	 */
	public int getLayoutResId()
	{
		return R.layout.list_view_v3_item_navigation;
	}

	@Override
	public long getItemId(final int position)
	{
		return getItem(position).id;
	}

	@Override
	public boolean isEnabled(final int position)
	{
		return getItem(position).enabled;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(getLayoutResId(), parent, false);
		final ListEntry entry = getItem(position);
		final TextView icon = view.findViewById(R.id.iconITV);
		final TextView label = view.findViewById(R.id.itemBtn1);
		if (icon != null)
		{
			icon.setText(entry.title);
		}
		if (label != null)
		{
			label.setText(entry.subtitle);
		}
		// This is set on every bind, so a recycled row never keeps the activation from an earlier
		// entry.
		view.setActivated(checkable && entry.selected);
		return view;
	}
}
