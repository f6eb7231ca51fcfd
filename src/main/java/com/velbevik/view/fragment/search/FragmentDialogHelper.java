/*
 * Each text change starts a background street query whose cursor replaces the list's cursor, and a
 * row tap starts a second task that turns the street key into the street's first node. The query
 * field holds the latest text: search sets it, stale results are dropped by comparing against it,
 * and it travels with the picked result. The adapter field also marks whether the view is still
 * alive: onDestroy closes its cursor and nulls it, after which finishing tasks close whatever they
 * produced. The initial query arrives through the arguments under SearchPoiFragment's key.
 */
package com.velbevik.view.fragment.search;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.aruba.guide.R;
import com.skobbler.ngx.SKCoordinate;
import com.skobbler.ngx.search.SKSearchResult;
import com.velbevik.model.StreetQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.fragment.BaseMtripFragment;

import org.mapsforge.geo.GeoCoordinate;

import java.util.ArrayList;

/**
 * The street page of the search: the guide's streets whose name holds the typed text. A picked
 * street goes to the search listener at its first node.
 */
public final class FragmentDialogHelper extends BaseMtripFragment implements SearchFragment.Refreshable, AdapterView.OnItemClickListener {

	private EditText searchEditText;
	private SimpleCursorAdapter adapter;
	private String query;

	public static FragmentDialogHelper newInstance(final String query) {
		final FragmentDialogHelper fragment = new FragmentDialogHelper();
		final Bundle args = new Bundle();
		args.putString(SearchPoiFragment.getQueryKey(), query);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_poi_fragment_new, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		query = getArguments() != null ? getArguments().getString(SearchPoiFragment.getQueryKey()) : null;
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
				new String[] { "ZA_ZNAME" }, new int[] { android.R.id.text1 }, 0);
		final ListView listView = (ListView) view.findViewById(R.id.poinOfInterestLV);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		searchEditText = (EditText) view.findViewById(R.id.searchEditText);
		// The watcher is attached before the initial text is set, so that the setText below runs
		// the first search.
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				search(s.toString());
			}

			@Override
			public void afterTextChanged(final Editable s) {
			}
		});
		if (query != null) {
			// This fires onTextChanged, which searches for the query given at creation.
			searchEditText.setText(query);
		}
	}

	private void search(final String text) {
		query = text;
		new AsyncTask<Void, Void, Cursor>() {
			@Override
			protected Cursor doInBackground(final Void... params) {
				// Fewer than two non-space characters give a null cursor, which empties the list
				// without querying.
				return text.trim().length() < 2 ? null : StreetQueries.searchStreets(text, getDatabase());
			}

			@Override
			protected void onPostExecute(final Cursor cursor) {
				// A result is dropped if the view is gone or newer text was typed: after "ab" then
				// "abc", the late "ab" result finds query "abc" and is closed.
				if (isActivityFinishing() || adapter == null || !text.equals(query)) {
					AndroidUtils.closeCursor(cursor);
					return;
				}
				// swapCursor returns the previous cursor, which is closed here.
				AndroidUtils.closeCursor(adapter.swapCursor(cursor));
			}
		}.execute();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long streetKey) {
		new AsyncTask<Void, Void, GeoCoordinate>() {
			@Override
			protected GeoCoordinate doInBackground(final Void... params) {
				final ArrayList<ArrayList<GeoCoordinate>> segments = StreetQueries.loadStreetNodes((int) streetKey, getDatabase());
				// The street's first node is the first point of its first segment; no segments or
				// an empty first segment give null, and then nothing is sent.
				return segments.isEmpty() || segments.get(0).isEmpty() ? null : segments.get(0).get(0);
			}

			@Override
			protected void onPostExecute(final GeoCoordinate node) {
				if (!isActivityFinishing() && node != null) {
					getSearchListener().onSearchResultSelected(new SKSearchResult(new SKCoordinate(node.getLatitude(), node.getLongitude())), query);
				}
			}
		}.execute();
	}

	@Override
	public void showKeyboard() {
		if (!isActivityFinishing()) {
			UiHelper.focusEditText(searchEditText);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adapter != null) {
			AndroidUtils.closeCursor(adapter.swapCursor(null));
			adapter = null;
		}
		searchEditText = null;
	}
}
