/*
 * Lists one day's journal entries from a cursor in a plain ListView, each row showing the entry
 * text and its place name. load queries the day off the main thread and swaps the new cursor in
 * for the old one. A day with no entries is reported to a parent DateChangeListener instead of
 * being shown. A tap reads the shared cursor: a note opens its editor, and a picture opens the
 * album over all of the day's pictures.
 */
package com.velbevik.view.fragment.journal;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.io.File;
import java.util.ArrayList;

/** One journal day: its notes and pictures, oldest first. A picture opens the album, a note its editor. */
public final class JournalImages extends BaseMtripFragment implements AdapterView.OnItemClickListener {

	/** The activity that shows the journal. */
	public interface JournalPhotoHost {
		void onDateUpdate(int idx);
		void onJournalChanged();
		void updatePublishLabel();
	}

	/** Told when a day's entries changed (the day may have been emptied). */
	public interface DateChangeListener {
		void onDateChanged(long date);
	}

	/**
	 * Owned by this fragment: it is closed when load replaces it and again in onDestroy.
	 */
	private Cursor cursor;

	public static JournalImages newInstance(long date) {
		final JournalImages fragment = new JournalImages();
		final Bundle args = new Bundle();
		args.putLong("KY_d", date);
		fragment.setArguments(args);
		return fragment;
	}

	/** The stored journal picture of that name, or the name itself when it is not one. */
	public static String getPhotoPath(Context context, String fileName) {
		// Null and blank names come back unchanged. For any other name, the stored journal path is
		// returned only when that file exists; otherwise the name itself is returned.
		if (AppUtils.isBlank(fileName)) {
			return fileName;
		}
		final File file = new File(AppPaths.getInstance(context).getJournalPicPath(fileName));
		return file.exists() ? file.getPath() : fileName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ListView list = new ListView(inflater.getContext());
		list.setOnItemClickListener(this);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		load();
	}

	/** Reloads the day; an empty day is reported to the parent pager. */
	public final void load() {
		final long date = getArguments().getLong("KY_d");
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(Void... params) {
				try {
					return getJournalDao().queryEntriesForDay(date);
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Cursor result) {
				// The task can finish after the fragment has lost its view; the new cursor is
				// closed here because nothing else holds it.
				if (isActivityFinishing() || getView() == null) {
					AndroidUtils.closeCursor(result);
					return;
				}
				// The previous cursor is closed before it is replaced, so only one stays open.
				AndroidUtils.closeCursor(cursor);
				cursor = result;
				// On an empty or failed load the previous adapter stays in place, and only the
				// parent is told, with the day's date.
				if (result == null || result.getCount() == 0) {
					if (getParentFragment() instanceof DateChangeListener) {
						((DateChangeListener) getParentFragment()).onDateChanged(date);
					}
					return;
				}
				((ListView) getView()).setAdapter(new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_2, result,
						new String[]{"ZTRIPJOURNALENTRY_ZTEXT", "ZTRIPJOURNALENTRY_ZPOINAME"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the cursor directly, since the list has no header rows.
		if (cursor == null || !cursor.moveToPosition(position)) {
			return;
		}
		if (AppUtils.isBlank(cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME")))) {
			// A row without a picture file is a note. It opens with its POI id and its row id,
			// which SimpleCursorAdapter takes from the _id column.
			Navigator.openJournalNote(getActivity(), false, cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZPOIIDMTRIP")), false, (int) id);
			return;
		}
		// The album pages through the day's pictures, starting at the one tapped.
		final ArrayList<Integer> ids = new ArrayList<Integer>();
		// Walks every row and keeps the _id of each row with a picture, in cursor order. For
		// example, rows note 4, picture 7 and picture 9 give keys {7, 9}, and a tap on 9 starts
		// the album at 9.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			if (!AppUtils.isBlank(cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME")))) {
				ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
			}
		}
		final int[] keys = new int[ids.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = ids.get(i);
		}
		AlbumDialog.showAlbumDialog(getChildFragmentManager(), keys, (int) id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AndroidUtils.closeCursor(cursor);
		cursor = null;
	}
}
