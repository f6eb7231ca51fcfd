/*
 * Fills a spinner with the sub-areas of the selected guide's city, sorted by name, and preselects
 * the row flagged as main. Picking an area starts a background write that makes it the only main
 * area among its siblings. When the write ends, a GuideActivityFragment parent is asked to reload.
 * The id list and parent city filled while reading the cursor are what the selection path uses
 * later.
 */
package com.velbevik.view.component;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.velbevik.dao.TripDao;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.guide.GuideActivityFragment;

import java.util.ArrayList;

/**
 * The city areas of the guide's main city; the chosen one becomes the main area, whose places the
 * guide home then shows.
 */
public class CityAreaSelectorFragment extends BaseMtripFragment {
    /**
     * Columns by position are area id, area name, main flag and parent city id; the cursor reads
     * below use these indexes, so a change to the select list must change them too.
     */
    private static final String AREAS = "SELECT cityarea.zidmtrip, cityarea.zname, cityarea.zismain, zcity.zidmtrip FROM zguide"
            + " JOIN zcity ON zcity.zguide=zguide.zidmtrip JOIN zcity cityarea ON cityarea.zparentregion=zcity.zidmtrip"
            + " WHERE zguide.zisselected=1 ORDER BY cityarea.zname";
    /**
     * Kept in step with the adapter's items, so a spinner position maps straight to an area id.
     */
    private final ArrayList<Integer> areaIds = new ArrayList<>();
    /**
     * Holds the parent id of the last row read, or -1 when no row was read.
     */
    private int parentCity = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Spinner spinner = new Spinner(inflater.getContext());
        final ArrayAdapter<String> names = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_spinner_dropdown_item);
        int selected = 0;
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery(AREAS, null);
            while (cursor != null && cursor.moveToNext()) {
                // The main row's index is taken before the row is added, so it equals the position
                // that row is about to get; a main area in the third row gives 2. If several rows
                // are flagged, the last wins; with none, the first row stays selected.
                if (cursor.getInt(2) == 1) {
                    selected = areaIds.size();
                }
                areaIds.add(cursor.getInt(0));
                names.add(cursor.getString(1));
                parentCity = cursor.getInt(3);
            }
        } catch (Exception e) {
            // A failed query is reported, and the spinner shows only the rows read before the
            // failure.
            AndroidUtils.reportException(e, false);
        } finally {
            AndroidUtils.closeCursor(cursor);
        }
        spinner.setAdapter(names);
        spinner.setSelection(selected, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                selectArea(areaIds.get(position));
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    final void selectArea(final int areaId) {
        final TripDao dao = getDatabase();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                // The expression (zidmtrip=?) is 1 for the chosen row and 0 for every sibling, so
                // one statement clears the old main area and sets the new one.
                dao.execSQL("UPDATE zcity SET zismain=(zidmtrip=?) WHERE zparentregion=?", new String[]{String.valueOf(areaId), String.valueOf(parentCity)});
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {
                // The reload runs only when the parent is a guide fragment and the activity is not
                // finishing.
                if (getParentFragment() instanceof GuideActivityFragment && !isActivityFinishing()) {
                    ((GuideActivityFragment) getParentFragment()).reloadData();
                }
            }
        }.execute();
    }
}
