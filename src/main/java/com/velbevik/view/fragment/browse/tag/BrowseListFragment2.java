/*
 * Shows a dialog list of sort options for a guide subject and hands the picked option to a host. A
 * loader reads rows from queryItems on a background thread and turns them into ListItem entries,
 * and onLoadFinished wraps them in an ItemAdapter for the list. Tapping an ordinary row toggles
 * it, passes its key, dates and highlighted flag to the SelectionHost, and dismisses the dialog.
 * Tapping the "distance" row first works through location permission and a location fix, keeping
 * the row in selectedPosition until commitSelection runs. Subclasses change only which rows are
 * read, by overriding queryItems.
 */
package com.velbevik.view.fragment.browse.tag;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.GuideSubject;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.BaseLocationFragment;
import com.velbevik.view.adapter.ListEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BrowseListFragment2
        extends BaseLocationFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

    /**
     * Null until onViewCreated; both loader callbacks check it, so a result that arrives without a
     * view is dropped.
     */
    private ListView       listView;

    /**
     * Title colour for checked rows, with unselectedColor for the rest; both are resolved in
     * onViewCreated, so getView relies on that having run.
     */
    private int selectedColor;

    private int unselectedColor;

    /**
     * Month-and-year format for the monthly entries, built lazily by getDateFormat and cleared in
     * onDestroy.
     */
    private DateFormat dateFormat;

    /**
     * Adapter position of the last tapped "distance" row, kept because commitSelection may run
     * later from a permission or location callback.
     */
    private int selectedPosition;

    /**
     * Null until the loader delivers and again after onLoaderReset; commitSelection returns early
     * while it is null.
     */
    private ArrayAdapter<ListItem> adapter;

    /**
     * Implemented by the parent fragment or the activity and found through getSelectionHost; it
     * supplies the current key and date range that decide which entries start checked, and it
     * receives the final choice.
     */
    public interface SelectionHost {

        Date getStartDate();
        Date getEndDate();
        String getSubjectKey();
        void applySelection(String key, Date startDate, Date endDate, boolean allDates);

    }

    /**
     * Caches a row's views in the row's tag so recycled rows skip findViewById; the colour set
     * here is replaced by getView on every bind.
     */
    public static final class ViewHolder {
        public       TextView      titleView;
        final ToggleButton checkBox;

        public ViewHolder(View view) {
            titleView = view.findViewById(R.id.itemBtn1);
            titleView.setTextColor(AndroidUtils.getColorCompat(view.getContext(), R.color.TGDarkGreyColor));
            checkBox = view.findViewById(R.id.checkVisiteIV);
        }

    }

    /**
     * Row model: key is matched against the host's subject key, the dates bound a period (null for
     * non-date rows), and highlighted is true when the row's ZSORTKEYCONFITEM_ZASCEND column is 1;
     * it is passed as the last argument of applySelection.
     */
    public static final class ListItem extends ListEntry {

        Date startDate, endDate;
        boolean highlighted;
        String key;

        public ListItem(String key, String title, int rowId, boolean selected , Date start, Date end, boolean highlighted) {
            super("", title, rowId, selected);

            startDate = start;
            endDate = end;
            this.key = key;
            this.highlighted = highlighted;
        }

    }

    /**
     * Inner rather than static so that getView can read the fragment's two colours; layout
     * resource 0 is passed to the base because getView inflates its own layout.
     */
    public final class ItemAdapter extends ArrayAdapter<ListItem> {

        public ItemAdapter(List<ListItem> items, Context context) {
            super(context, 0, 0, items);
        }

        @Override
        public final boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public final boolean isEnabled(int position) {
            return true;
        }

        /**
         * Returns the ListEntry id, which the loader fills from cursor column 0, or -1 when there
         * is no item at the position.
         */
        @Override
        public final long getItemId(int position) {
            ListItem item = (ListItem)getItem(position);
            return item != null ? item.id : -1;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates only for a new row; a recycled row reuses the holder stored in its tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_view_v3_item_checked_only, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ListItem item = getItem(position);
            holder.titleView.setText(item.title);
            holder.checkBox.setChecked(item.selected);
            holder.titleView.setTextColor(item.selected ? selectedColor : unselectedColor);
            // Unchecked rows hide the toggle with INVISIBLE, which keeps its space in the layout.
            holder.checkBox.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }

    }

    /**
     * Runs with the list built by loadItems; the result is discarded when the list view is null or
     * isActivityGone reports true.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        ArrayList<ListItem> items = (ArrayList<ListItem>)o;

        if (listView != null && !isActivityGone()) {
            adapter = new ItemAdapter(items, getContext());
            listView.setAdapter(adapter);
        }
    }

    /**
     * Any dialog already shown under the same tag, the class name, is removed first, so only one
     * instance is shown. The subject id goes into the arguments as an int, which queryItems reads
     * back.
     */
    public static void showForSubject(FragmentManager fm, int key) {
        BaseDialogFragment.removeExistingDialog(fm, BrowseListFragment2.class.toString());

        BrowseListFragment2 dialog = new BrowseListFragment2();

        Bundle extras = new Bundle();
        extras.putInt("KY_CURRENT_SUBJECT", key);
        dialog.setArguments(extras);
        dialog.show(fm, BrowseListFragment2.class.toString());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_view_v3, container);
    }

    @Override
    public void onViewCreated(View view, Bundle args) {
        super.onViewCreated(view, args);
        selectedColor = AndroidUtils.getColorCompat(getContext(), R.color.TGDarkGreyColor);
        unselectedColor = AndroidUtils.getColorCompat(getContext(), R.color.ultraLightGreyColor);

        listView = view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the one onDestroy destroys; initLoader reuses an existing loader with
        // that id instead of creating another.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Handles the answer to requestLocationPermission(51) from onItemClick, and 5151 is accepted
     * as well. Only a granted first permission continues, through checkLocationThenLoad; a denial
     * leaves the dialog open with nothing applied.
     */
    public void onRequestPermissionsResult (int requestCode,
                                     String permissions[],
                                     int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 51:
            case 5151: {
                if (grantResults == null
                        || grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ;
                } else {
                    checkLocationThenLoad();
                }
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFormat = null;
        // Releases loader 0, created in onActivityCreated.
        getLoaderManager().destroyLoader(0);
    }


    @Override
    public final boolean isLocationAllowed() {
        return true;
    }

    /**
     * Callback for startLocationService(R.id.itemBtn1, ...) in checkLocationThenLoad; only a
     * non-null fix for that button id commits the remembered row, and a null fix leaves the dialog
     * open.
     */
    @Override
    public final void onLocationResult(final int requestId, int buttonId, Location location) {
        switch (buttonId) {
            case R.id.itemBtn1:
                if (location != null)
                    commitSelection();
        }
    }

    /**
     * Commits at once when a last known location exists; otherwise it requests a fix and leaves
     * the commit to onLocationResult.
     */
    private void checkLocationThenLoad() {
        LocationProvider locationProvider = LocationProvider.getInstance();
        Location loc = locationProvider.getLastLocation();
        if (loc == null) {
            startLocationService(R.id.itemBtn1, true);
        } else {
            commitSelection();
        }
    }

    /**
     * Prefers the parent fragment, then the activity, and returns null when neither implements
     * SelectionHost.
     */
    public final SelectionHost getSelectionHost() {
        if (getParentFragment() instanceof SelectionHost) {
            return (SelectionHost) getParentFragment();
        } else if (getActivity() instanceof SelectionHost) {
            return (SelectionHost) getActivity();
        } else {
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListItem item = adapter.getItem(position);
        if (item == null)
            return;

        // Only the "distance" row needs a location before it is applied; every other row is
        // applied and the dialog closed at once.
        boolean isDistance = "distance".equalsIgnoreCase(item.key);
        if (isDistance) {
            selectedPosition = position;
            // The returned value picks the path: 1140 does nothing here, 1149 shows the prompt to
            // turn on location under the app's permissions, and any other value checks that
            // location access is on before looking for a position.
            switch (requestLocationPermission(51)) {
                case 1140:
                    break;
                case 1149:
                    Navigator.showConfirmDialog(
                            getActivity().getSupportFragmentManager(),
                            getString(R.string.Cancel),
                            getString(R.string.Settings),
                            getString(R.string.Please_turn_on__Location__under_permissions_for_STRING_app__, getString(R.string.app_icone_name)),
                            1445,
                            null);
                    break;
                default:
                    if (!AndroidUtils.hasLocationAccess(getContext())) {
                        Navigator.showConfirmDialog(getChildFragmentManager(),
                                getString(R.string.Cancel),
                                getString(R.string.Settings),
                                getString(R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings),
                                R.string.We_are_not_able_to_locate_your_position__Please_check_your_GPS_settings,
                                null);
                    } else {
                        checkLocationThenLoad();
                    }
                    break;
            }
        } else {
            item.selected = !item.selected;
            getSelectionHost().applySelection(item.key, item.startDate, item.endDate, item.highlighted);
            dismiss();
        }
    }

    /**
     * Builds a new AsyncTaskLoader whose loadInBackground produces the rows off the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public Loader<ArrayList<ListItem>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<ListItem>>(getActivity()) {

            @Override
            public final ArrayList<ListItem> loadInBackground() {
                return loadItems();
            }

            // This loader keeps no cached result to deliver, so every start forces a fresh load
            // from the database.
            @Override
            protected final void onStartLoading() {
                super.onStartLoading();
                forceLoad();
            }

            // Reads cursor columns 0 (id), 1 (label) and 2 (key). Rows are copied in order until
            // the first trip_dates or ac_date row, which adds a trip-dates entry when the main
            // trip has dates and then ends the scan, so later rows are never read. Other rows with
            // an id of 0 or below are skipped.
            private ArrayList<ListItem> loadItems() {
                ArrayList<ListItem> result = new ArrayList<>();
                Cursor cursor = null;

                try {
                    SelectionHost host = getSelectionHost();
                    String currentKey = host.getSubjectKey();

                    cursor = queryItems();
                    String key;
                    int idGuideSubject = 0;
                    boolean dateKeyFound = false;
                    boolean defaultValue;

                    while (cursor != null && cursor.moveToNext()) {
                        idGuideSubject = cursor.getInt(0);
                        key = cursor.getString(2);

                        boolean isTripDates = "trip_dates".equalsIgnoreCase(key);

                        if (isTripDates || "ac_date".equalsIgnoreCase(key)) {

                            Trip mTrip = Trip.loadMainTrip(TripDao.getInstance(BrowseListFragment2.this.getContext()));
                            boolean hasDates = mTrip.hasDates();
                            if (hasDates) {
                                String label   = cursor.getString(1);
                                // Checked when the row's key equals the host's current key,
                                // ignoring case.
                                boolean selected = key.equalsIgnoreCase(currentKey);
                                Date startDate = new Date(mTrip.getStartDate());
                                Date endDate = new Date(mTrip.getEndDate());

                                boolean highlighted = cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1;

                                result.add(new ListItem(key, label, idGuideSubject, selected, startDate, endDate, highlighted));

                            }
                            // the monthly entries are built from the date row
                            dateKeyFound = true;
                            break;
                        } else if (idGuideSubject > 0){
                            String label   = cursor.getString(1);
                            boolean selected = key.equalsIgnoreCase(currentKey);

                            defaultValue = (cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1);
                            result.add(new ListItem(key, label, idGuideSubject, selected, null, null, defaultValue));
                        }
                    }

                    // Without a date row the list ends here; the monthly entries need the cursor
                    // still positioned on that row.
                    if (!dateKeyFound) {
                        return result;
                    }

                    Date dateItem = null, dateEndOfItem = null;
                    String dateTxtDate;

                    Calendar cal = Calendar.getInstance();
                    dateItem = cal.getTime();

                    // The first monthly entry runs from the current moment to the last millisecond
                    // of the current month.
                    cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                    cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                    cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                    cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    dateEndOfItem = cal.getTime();

                    cal.setTime(dateItem);


                    Date start = host.getStartDate();
                    Date end   = host.getEndDate();

                    boolean activityDate;
                    // Builds thirteen entries: the current month and the twelve that follow. An
                    // entry is checked only when the host's key is ac_date, both host dates exist,
                    // and the entry's start and end both lie inside the host range. For example,
                    // with a host range from 1 April to 30 June while now is in March, the April,
                    // May and June entries are checked, and March is not because its start is
                    // before 1 April.
                    for (int i = 0; i < 13; i++) {
                        dateTxtDate = getDateFormat().format(dateItem);
                        activityDate = "ac_date".equalsIgnoreCase(currentKey)
                                && (start != null && end != null)
                                && (dateItem.compareTo(start) >= 0 && dateItem.compareTo(end) <= 0
                                && dateEndOfItem.compareTo(end) <= 0 && dateEndOfItem.compareTo(start) >= 0);

                        // The cursor still sits on the date row after the break, so each monthly
                        // entry takes that row's id and ZSORTKEYCONFITEM_ZASCEND flag; the cursor
                        // must stay open until this loop ends.
                        defaultValue = (cursor.getInt(cursor.getColumnIndex("ZSORTKEYCONFITEM_ZASCEND")) == 1);
                        result.add(new ListItem("ac_date" , dateTxtDate, idGuideSubject, activityDate, dateItem, dateEndOfItem, defaultValue));

                        // Increment month
                        cal.add(Calendar.MONTH, 1);

                        // Set as first day
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        // Because the day is set to 1 after the month is added, a start of 31
                        // January still gives 1 February: add clamps to the last day of February,
                        // and the set then moves to day 1.
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
                        dateItem = cal.getTime();

                        // Set the end of the period
                        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
                        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
                        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
                        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
                        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
                        dateEndOfItem = cal.getTime();

                    }

                } catch (Exception ex) {
                    // Errors are reported without rethrowing, so the loader returns whatever rows
                    // were collected before the failure.
                    AndroidUtils.reportException(ex, false);
                } finally {
                    // Closed in every case, after the monthly loop has finished reading from it.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return result;
            }

        };
    }

    /**
     * Detaches the adapter when the loader's data is no longer valid, so the list shows nothing
     * from the old result.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (listView != null && !isActivityGone()) {
            listView.setAdapter(null);
            adapter = null;
        }
    }

    /**
     * The first call normally comes from loadInBackground, which needs it for the monthly labels.
     */
    public final DateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = AndroidUtils.getMonthYearFormat(getContext());
        }

        return dateFormat;
    }

    /**
     * Queries rows for the int subject id stored by showForSubject; a subclass that stores its
     * argument in another type must override this to read it back the same way.
     */
    protected Cursor queryItems() {
        return GuideSubject.getSortKeyCursor(TripDao.getInstance(getContext()), getArguments().getInt("KY_CURRENT_SUBJECT"));
    }

    /**
     * Applies the row remembered in selectedPosition once a location is available. It returns
     * without effect while there is no adapter or once the activity is gone, so a late location
     * callback does nothing on a closed dialog.
     */
    private void commitSelection() {
        if (adapter == null || isActivityGone())
            return;

        ListItem item = adapter.getItem(selectedPosition);
        if(item == null)
            return;
        item.selected = !item.selected;
        getSelectionHost().applySelection(item.key, item.startDate, item.endDate, item.highlighted);
        dismiss();

    }


}
