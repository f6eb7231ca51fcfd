/*
 * Shows getOptions in a plain ListView built in onCreateView; a tap looks up the tapped ListEntry
 * and passes its id, with getRequestCode, to sendAction. Subclasses can change the row views by
 * overriding createAdapter.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velbevik.view.adapter.ItemListAdapter;
import com.velbevik.view.adapter.ListEntry;

import java.util.List;

/** A list of options; a tap reports the option's id under the dialog's request code. */
public abstract class BaseOptionsDialogFragment extends AlertDialogFragment implements AdapterView.OnItemClickListener
{
	protected ListView listView;

	protected abstract List<ListEntry> getOptions();

	protected abstract int getRequestCode();

	protected ArrayAdapter createAdapter(final List items)
	{
		return new ItemListAdapter(items, false, getContext());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		listView = new ListView(getContext());
		listView.setAdapter(createAdapter(getOptions()));
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// Every adapter item must be a ListEntry, or this cast fails.
		sendAction(getRequestCode(), ((ListEntry) parent.getItemAtPosition(position)).id);
	}

	@Override
	public void onDestroyView()
	{
		// Dropping the reference lets the old list be released while the fragment itself lives on.
		listView = null;
		super.onDestroyView();
	}
}
