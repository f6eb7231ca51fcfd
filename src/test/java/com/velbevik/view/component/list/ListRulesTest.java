/*
 * Checks three list components. StickyCursorAdapter serves rows straight from a cursor,
 * StickyListHeadersRecyclerGridView swaps itself with an empty view as its adapter fills, and
 * LinearListView makes one child per adapter item. The rows helper builds a two-column
 * MatrixCursor with an _id column. The adapter helper gives StickyCursorAdapter view-holder
 * methods that do nothing, because these tests only count and read rows.
 */
package com.velbevik.view.component.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each id becomes a row named row followed by the id, so rows(7, 9) holds row7 and row9, and
	 * rows() is an empty cursor.
	 */
	private static MatrixCursor rows(long... ids) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
		for (long id : ids) {
			cursor.addRow(new Object[] {id, "row" + id});
		}
		return cursor;
	}

	private static StickyCursorAdapter<RecyclerView.ViewHolder> adapter(Cursor cursor) {
		return new StickyCursorAdapter<RecyclerView.ViewHolder>(cursor) {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { return null; }
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor c, int position) { }
		};
	}

	@Test
	public void aCursorAdapterServesRowsByPositionWithoutSections() {
		StickyCursorAdapter<RecyclerView.ViewHolder> adapter = adapter(rows(7, 9));
		// Item ids come from the _id column, so position 1 has id 9, and getItem returns the
		// cursor moved to that row, or null past the end.
		assertEquals(2, adapter.getItemCount());
		assertEquals(9L, adapter.getItemId(1));
		assertEquals("row7", ((Cursor) adapter.getItem(0)).getString(1));
		assertNull(adapter.getItem(5));
		// Without section headers the adapter reports no headers and a single span.
		assertFalse(adapter.hasHeaders());
		assertEquals(1, adapter.getSpanCount());
		Cursor old = adapter.getCursor();
		// swapCursor hands back the cursor it replaces, and with null the item count is zero.
		assertSame(old, adapter.swapCursor(null));
		assertEquals(0, adapter.getItemCount());
	}

	@Test
	public void theEmptyViewShowsWhileTheAdapterIsEmpty() {
		StickyListHeadersRecyclerGridView list = new StickyListHeadersRecyclerGridView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		View empty = new View(context);
		list.setEmptyView(empty);
		StickyCursorAdapter<RecyclerView.ViewHolder> adapter = adapter(rows());
		// With an empty cursor the list is GONE and the empty view VISIBLE; swapping in a one-row
		// cursor flips both, so the view follows data changes on the adapter and not only
		// setAdapter.
		list.setAdapter(adapter);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		adapter.swapCursor(rows(1));
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void aLinearListViewShowsEveryRowAndFollowsItsAdapter() {
		// The list is copied into an ArrayList because ArrayAdapter.add appends to the list it was
		// given, which List.of alone would refuse.
		List<String> items = new ArrayList<>(List.of("a", "b"));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
		LinearListView list = new LinearListView(context);
		list.setAdapter(adapter);
		assertEquals(2, list.getChildCount());
		// Adding an item notifies the adapter's observers and the view rebuilds to three children,
		// and a null adapter removes them all.
		adapter.add("c");
		assertEquals(3, list.getChildCount());
		list.setAdapter(null);
		assertEquals(0, list.getChildCount());
	}
}
