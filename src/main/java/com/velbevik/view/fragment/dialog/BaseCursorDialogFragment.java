/*
 * Builds a list dialog whose adapter is made at once in onCreateView, while its rows come from
 * createCursor run on a background AsyncTask and are handed over when that finishes. The adapter
 * field is shared by view setup, the task's completion and onDestroyView; only a CursorAdapter
 * ever receives the cursor.
 */
package com.velbevik.view.fragment.dialog;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListView;

import com.aruba.guide.R;

/** A dialog listing the rows of a cursor made off the UI thread by createCursor. */
public abstract class BaseCursorDialogFragment extends AlertDialogFragment implements AdapterView.OnItemClickListener
{
	protected BaseAdapter adapter;

	protected abstract Cursor createCursor();

	protected abstract BaseAdapter createAdapter();

	protected abstract int getRequestCode();

	/** The layout holding the list (R.id.listView); 0 for a bare list. */
	protected int getLayoutResId()
	{
		return 0;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View root = getLayoutResId() == 0 ? new ListView(getContext()) : inflater.inflate(getLayoutResId(), container, false);
		// A custom layout must hold a ListView with id listView, or setAdapter below fails.
		final ListView list = root instanceof ListView ? (ListView) root : (ListView) root.findViewById(R.id.listView);
		adapter = createAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		new AsyncTask<Void, Void, Cursor>()
		{
			@Override
			protected Cursor doInBackground(final Void... params)
			{
				return createCursor();
			}

			@Override
			protected void onPostExecute(final Cursor cursor)
			{
				// When the adapter cannot take cursors or the host is gone, the cursor is closed
				// here so it is not leaked.
				if (adapter instanceof CursorAdapter && !isActivityFinishing())
				{
					((CursorAdapter) adapter).changeCursor(cursor);
				}
				else if (cursor != null)
				{
					cursor.close();
				}
			}
		}.execute();
		return root;
	}

	@Override
	public void onDestroyView()
	{
		// changeCursor(null) closes the current cursor when the view goes away.
		if (adapter instanceof CursorAdapter)
		{
			((CursorAdapter) adapter).changeCursor(null);
		}
		super.onDestroyView();
	}
}
