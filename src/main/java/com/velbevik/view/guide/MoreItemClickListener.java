/*
 * Reads the subject id from the first row of the adapter's cursor at click time and opens the tour
 * list for it through Navigator.
 */
package com.velbevik.view.guide;

import android.database.Cursor;
import android.view.View;

import com.velbevik.Navigator;

/**
 * The trailing "more" tile opens the full tour list of the first tile's subject.
 */
final class MoreItemClickListener implements View.OnClickListener {
    private final GuideTourActivitiesFragment.ActivitiesAdapter adapter;

    public MoreItemClickListener(final GuideTourActivitiesFragment.ActivitiesAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        final Cursor cursor = adapter.getCursor();
        // A null or empty cursor gives -1; moveToFirst also leaves the cursor on its first row.
        final int subjectId = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("ZSUBJECT_ZIDMTRIP")) : -1;
        Navigator.openPassTourList(subjectId, view.getContext());
    }
}
