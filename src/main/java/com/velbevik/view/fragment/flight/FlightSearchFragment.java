/*
 * Builds a flight lookup form in three steps: airline, flight number, then departure date. Typing
 * in the airline field restarts a cursor loader that searches airlines in the local database, and
 * the results list fills through FlightAdapter. Choosing a row stores the airline's IATA and ICAO
 * codes as keyed tags on airlineEditText and loads its logo. The flight number row appears once a
 * code is tagged, and the date row appears once a number is also typed, with the parent notified
 * through FlightFormListener. The date is kept as a Long tag on dateText, limited by the main
 * voyage's dates, and FlightScheduleCallback reads these package-private fields to run the search.
 */
package com.velbevik.view.fragment.flight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.core.AppPaths;
import com.velbevik.dao.TripDao;
import com.velbevik.model.AirlineQueries;
import com.velbevik.model.VoyageQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.loader.AsyncCursorLoader;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateSelector;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FlightSearchFragment extends BaseMtripFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, DateSelector.CurrencySelectionListener, FlightPickerDialog.OnFlightUpdateListener {

    /**
     * Its tag holds the chosen date as Long milliseconds, set in onActivityCreated's task and in
     * onDateSelected, and read by showDatePicker and FlightScheduleCallback.
     */
    TextView dateText;
    private View dateLayout;
    private ListView resultsList;
    /**
     * Keyed tags IATA_KEY and ICAO_KEY on this field carry the selected airline's codes; free
     * typing clears them.
     */
    EditTextMtrip airlineEditText;
    private View flightNumberLayout;
    EditTextMtrip flightNumberEditText;
    /**
     * Any edit of the airline text drops the tagged codes, resets the logo and re-runs the airline
     * search. Row selection therefore removes this watcher around its own setText, or the codes it
     * just set would be wiped.
     */
    private TextWatcher airlineTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // NOOP
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The typed text becomes the search query that onCreateLoader reads from args under
            // KY_TEXT.
            Bundle input = new Bundle();
            input.putString(FlightSearchFragment.KY_TEXT, s.toString());
            airlineEditText.setTag(R.id.IATA_KEY, null);
            airlineEditText.setTag(R.id.ICAO_KEY, null);
            airlineIconPlaceholder.setVisibility(View.VISIBLE);
            airlineIconView.setImageBitmap(null);
            airlineIconView.setVisibility(View.GONE);
            // With the codes now null, this hides the date row, and the next call hides the flight
            // number row and reports a false search state.
            refreshSearchState();
            updateFlightNumberVisibility();

            // Loader id 0 is the only loader used; restarting it discards the previous query's
            // load.
            getLoaderManager().restartLoader(0, input, FlightSearchFragment.this);

        }
    };
    /**
     * The logo view and the placeholder are toggled as a pair, so only one of them is visible at a
     * time.
     */
    ImageViewWithCallBack airlineIconView;
    View airlineIconPlaceholder;


    /**
     * Created on the first finished load, and set back to null by onLoaderReset and onDestroyView
     * so the next load creates a new one.
     */
    protected FlightAdapter adapter;


    private DateFormat dateFormat;
    /**
     * -1 means no bound; both are filled from the main voyage after loading and passed to the date
     * picker.
     */
    long minDate;
    long maxDate;
    private static final String KY_TEXT = "KY_TEXT";


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (isActivityFinishing()) {
            return;
        }
        // The list is shown only when the query returned at least one row.
        if (data != null && data.getCount() > 0) {
            resultsList.setVisibility(View.VISIBLE);
        } else {
            resultsList.setVisibility(View.GONE);
        }
        if (adapter == null) {
            adapter = new FlightAdapter(data);
            resultsList.setAdapter(adapter);

        } else {
            // Later loads reuse the adapter and scroll back to the top of the new results.
            adapter.swapCursor(data);
            resultsList.setSelection(0);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Medium, locale-dependent date style used for every text shown in dateText.
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_flight_fragment, container, false);

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        airlineIconPlaceholder = view.findViewById(R.id.airlineIconITV);
        airlineIconPlaceholder.setVisibility(View.VISIBLE);
        airlineIconView = (ImageViewWithCallBack) view.findViewById(R.id.airlineIconIV);
        airlineIconView.setVisibility(View.GONE);
        // On success the placeholder goes INVISIBLE, which keeps its space; on failure the
        // placeholder returns and false is passed back to the loader.
        airlineIconView.setImageCallBack(new ImageCallback() {


            @Override
            public void onImageLoaded() {
                airlineIconView.setVisibility(View.VISIBLE);
                airlineIconPlaceholder.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean onImageFailed() {
                airlineIconView.setVisibility(View.GONE);
                airlineIconPlaceholder.setVisibility(View.VISIBLE);
                return false;
            }
        });

        airlineEditText = (EditTextMtrip) view.findViewById(R.id.airlineET);
        airlineEditText.setOnClickListener(new AirlineClickListener(this));
        flightNumberEditText = (EditTextMtrip) view.findViewById(R.id.flightNumberET);
        airlineEditText.addTextWatcher(airlineTextWatcher);
        airlineEditText.setCleanBtnOnClickListener(new AirlineCleanListener(this));
        flightNumberEditText.setCleanBtnOnClickListener(new FlightNumberCleanListener(this));
        flightNumberLayout = view.findViewById(R.id.flightNumberLL);
        // Each change to the flight number re-evaluates both dependent rows and the parent's
        // search state.
        flightNumberEditText.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOOP
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDateVisibility();
            }
        });

        resultsList = (ListView) view.findViewById(R.id.searchLV);

        // Stays hidden until onLoadFinished gets a non-empty cursor.
        resultsList.setVisibility(View.GONE);

        dateLayout = view.findViewById(R.id.dateLL);
        dateText = (TextView) view.findViewById(R.id.dateET);
        dateText.setOnClickListener(new DateClickListener(this));

        // Visibility is computed up front only when the fragment is visible to the user.
        if (getUserVisibleHint()) {
            updateDateVisibility();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The parent fragment takes precedence over the activity as the form listener; the same
        // order is used for every notification.
        if (getParentFragment() instanceof FlightFormListener) {
            ((FlightFormListener) getParentFragment()).onFormShown();
        } else if (getActivity() instanceof FlightFormListener) {
            ((FlightFormListener) getActivity()).onFormShown();
        }


        new AsyncTask<Void, Void, Date[]>() {


            @Override
            protected Date[] doInBackground(Void... params) {
                return loadDates();
            }

            @Override
            protected void onPostExecute(Date[] dates) {
                super.onPostExecute(dates);

                if (isActivityFinishing()) {
                    return;
                }
                // Worked example: a voyage starting a week ahead gives minDate equal to that
                // start, and the field shows that day. A voyage that started yesterday gives
                // minDate equal to now, and the field shows today.
                minDate = -1;
                maxDate = -1;
                if (dates[0] != null) {

                    minDate = Math.max(Calendar.getInstance().getTimeInMillis(), dates[0].getTime());
                }
                if (dates[1] != null) {
                    maxDate = dates[1].getTime();
                }
                // The start date is replaced by today when there is none or when it lies in the
                // past, because minDate was then raised to now.
                if (dates[0] == null || minDate != dates[0].getTime()) {
                    dates[0] = new Date();
                }

                dateText.setText(dateFormat.format(dates[0]));
                // This tag is the value showDatePicker and the schedule request cast to Long.
                dateText.setTag(dates[0].getTime());
            }


            private Date[] loadDates() {
                try {

                    // The voyage's dates array is used as [start, end]; any failure is reported
                    // and yields null.
                    return VoyageQueries.getMainVoyage(getDatabase()).dates;
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                }
            }

        }.execute();
    }

    @Override
    public void onDestroyView() {
        // Releases the view references; the null checks in getFlightNumber, onDateSelected,
        // onLoaderReset and updateDateVisibility cover calls that arrive afterwards.
        super.onDestroyView();
        dateText = null;
        resultsList = null;
        airlineEditText = null;
        airlineTextWatcher = null;
        flightNumberLayout = null;
        flightNumberEditText = null;
        adapter = null;
        airlineIconView = null;
        airlineIconPlaceholder = null;
    }


    /**
     * Returns the tagged IATA code as text, or null when no airline is selected; callers also
     * treat a blank value as missing.
     */
    public String getIataCode() {
        Object bufObject = airlineEditText.getTag(R.id.IATA_KEY);
        if (bufObject != null) {
            return bufObject.toString();
        }
        return null;
    }

    public String getIcaoCode() {
        Object bufObject = airlineEditText.getTag(R.id.ICAO_KEY);
        if (bufObject != null) {
            return bufObject.toString();
        } else return null;
    }

    /**
     * The flight number exactly as typed, or null once the view is gone.
     */
    public String getFlightNumber() {
        if (flightNumberEditText != null) {
            return flightNumberEditText.getText().toString();
        } else return null;
    }


    @Override
    public void onDateSelected(long date, boolean isBeginDate) {
        if (isActivityFinishing()) {
            return;
        }
        if (dateText != null) {
            dateText.setText(dateFormat.format(new Date(date)));
            dateText.setTag(date);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        if (isActivityFinishing()) {
            return;
        }
        // The watcher is detached so that setting the name does not clear the codes stored right
        // after it.
        airlineEditText.removeTextWatcher(airlineTextWatcher);
        ViewHolder holder = (ViewHolder) view.getTag();
        airlineEditText.setText(holder.airlineName);
        airlineEditText.setTag(R.id.IATA_KEY, holder.iataCode);
        airlineEditText.setTag(R.id.ICAO_KEY, holder.icaoCode);
        airlineEditText.addTextWatcher(airlineTextWatcher);
        resultsList.setVisibility(View.GONE);
        updateDateVisibility();
        hideKeyboard();
    }



    @Override
    public void onScheduleSelected(String json) {
        // Called by FlightScheduleCallback when exactly one flight matches; the flight's JSON is
        // shown in a FlightResultDialog.
        FlightResultDialog.showFlightResult(getChildFragmentManager(), json, false);
    }

    @Override
    public void onNextStep() {
        if (isActivityFinishing()) {
            return;
        }
        // Reports the completed step first, then tells the form listener that the form is hidden.
        if (getParentFragment() instanceof FlightDialogs.OnFlightActionListener) {
            ((FlightDialogs.OnFlightActionListener) getParentFragment()).onStepCompleted();
        } else if (getActivity() instanceof FlightDialogs.OnFlightActionListener) {
            ((FlightDialogs.OnFlightActionListener) getActivity()).onStepCompleted();
        }

        if (getParentFragment() instanceof FlightFormListener) {
            ((FlightFormListener) getParentFragment()).onFormHidden();
        } else if (getActivity() instanceof FlightFormListener) {
            ((FlightFormListener) getActivity()).onFormHidden();
        }

    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {

        // A new loader is built for each restart, and it captures that restart's args as its
        // query.
        return new AsyncCursorLoader(getActivity()) {

            @Override
            public Cursor loadInBackground() {
                return loadCursor();
            }

            private Cursor loadCursor() {
                try {
                    // No args means no query, so the null cursor makes onLoadFinished hide the
                    // list.
                    if (args == null) {
                        return null;
                    }
                    // An empty query string is what onAirlineFieldClick and clearAirline send to
                    // list airlines without typed text.
                    return AndroidUtils.resetCursorPosition(AirlineQueries.searchAirlines(getDatabase(), args.getString(KY_TEXT)));
                } catch (Exception e) {
                    AndroidUtils.reportException(e, false);
                    return null;
                } finally {
                    AndroidUtils.closeCursor((Cursor) null);
                }
            }
        };
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (resultsList == null || isActivityFinishing()) {
            return;
        }
        // Detaching the adapter makes the next onLoadFinished create a fresh FlightAdapter.
        resultsList.setAdapter(null);
        adapter = null;
    }

    public void refreshSearchState() {
        updateDateVisibility();
    }

    /**
     * Shows the date row only when an airline code and a flight number are both non-blank, with
     * ICAO standing in for a blank IATA. For example, no IATA code, ICAO set and number "123"
     * makes it visible.
     */
    void updateDateVisibility() {
        updateFlightNumberVisibility();
        String buf = getIataCode();
        if (AppUtils.isBlank(buf)) {
            buf = getIcaoCode();
        }
        String flightNumber = getFlightNumber();
        if (buf == null || flightNumber == null || AppUtils.isBlank(buf) || AppUtils.isBlank(flightNumber)) {
            if (dateLayout != null) {
                dateLayout.setVisibility(View.GONE);
            }
        } else {
            if (dateLayout != null) {
                dateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    void hideKeyboard() {
        // Moves focus to the flight number field through UiHelper.
        UiHelper.focusEditText(flightNumberEditText.getEditText());
    }

    // Handlers invoked by the click listeners set up in onViewCreated.

    void onAirlineFieldClick() {
        // Clicking an empty airline field lists airlines by running the search with an empty
        // query.
        if (AppUtils.isBlank(airlineEditText.getText().toString())) {
            Bundle input = new Bundle();
            input.putString(KY_TEXT, "");
            getLoaderManager().restartLoader(0, input, this);
        }
    }

    void clearAirline() {
        // This sets the view's unkeyed tag; the keyed code tags are left to the airline text
        // watcher, which runs on the setText below.
        airlineEditText.setTag("");
        airlineEditText.setText("");
        UiHelper.focusEditText(airlineEditText.getEditText());
        airlineIconPlaceholder.setVisibility(View.VISIBLE);
        airlineIconView.setImageBitmap(null);
        airlineIconView.setVisibility(View.GONE);
        Bundle input = new Bundle();
        input.putString(KY_TEXT, "");
        // Restarts the search with an empty query so the airline list reappears at once.
        getLoaderManager().restartLoader(0, input, this);
    }

    void clearFlightNumber() {
        flightNumberEditText.setText("");
        updateDateVisibility();
        hideKeyboard();
    }

    void showDatePicker() {
        // Unboxing fails if the tag has not been set yet, so this relies on onActivityCreated's
        // task having stored a date.
        long date = (Long) dateText.getTag();
        // minDate and maxDate may be -1, the no-bound value, when the voyage has no dates.
        Navigator.showDatePicker(getChildFragmentManager(), false, date, true, minDate, maxDate);
    }

    /**
     * The flight number row is shown whenever a code is tagged. The parent hears false when no
     * code is tagged and true only when a number is also typed; with a code but an empty number
     * nothing is sent.
     */
    private void updateFlightNumberVisibility() {
        Object buf = airlineEditText.getTag(R.id.IATA_KEY);
        if (buf == null || AppUtils.isBlank(buf.toString())) {
            buf = airlineEditText.getTag(R.id.ICAO_KEY);
        }

        if (buf == null || AppUtils.isBlank(buf.toString())) {
            if (flightNumberLayout != null) {
                flightNumberLayout.setVisibility(View.GONE);
            }
            notifyParentSearchState(false);
        } else {
            if (AppUtils.isBlank(flightNumberEditText.getText().toString())) {
                if (flightNumberLayout != null) {
                    flightNumberLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (flightNumberLayout != null) {
                    flightNumberLayout.setVisibility(View.VISIBLE);
                }
                notifyParentSearchState(true);
            }
        }
    }

    private void notifyParentSearchState(boolean state) {
        if (getParentFragment() instanceof FlightFormListener) {
            ((FlightFormListener) getParentFragment()).onSearchStateChanged(state);
        } else if (getActivity() instanceof FlightFormListener) {
            ((FlightFormListener) getActivity()).onSearchStateChanged(state);
        }
    }

    /**
     * Column positions are fixed: 1 is IATA, 2 is the airline name and 3 is ICAO in the airline
     * search cursor.
     */
    private final class FlightAdapter extends ResourceCursorAdapter {
        private final int nameColumn;
        private final int iataColumn;
        private final int icaoColumn;

        private FlightAdapter(Cursor cursor) {
            super(getActivity().getApplicationContext(), R.layout.flight_item_layout, cursor, 0);
            nameColumn = 2;
            iataColumn = 1;
            icaoColumn = 3;
        }

        @Override
        public View newView(final Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.flight_item_layout, parent, false);
            final ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);
            // The listener reads the row's holder at click time, so it always acts on whatever
            // bindView last stored there.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isActivityFinishing()) {
                        return;
                    }

                    airlineEditText.removeTextWatcher(airlineTextWatcher);
                    airlineEditText.setText(holder.airlineName);
                    airlineEditText.setTag(R.id.IATA_KEY, holder.iataCode);
                    airlineEditText.setTag(R.id.ICAO_KEY, holder.icaoCode);
                    airlineEditText.addTextWatcher(airlineTextWatcher);
                    resultsList.setVisibility(View.GONE);
                    String buf;

                    // The displayed code and the logo cache file name use IATA, falling back to
                    // ICAO when IATA is blank.
                    if (AppUtils.isBlank(holder.iataCode)) {
                        buf = holder.icaoCode;
                    } else {
                        buf = holder.iataCode;
                    }
                    String url;
                    // IATA codes use the small logo set and ICAO codes the full set; an empty URL
                    // is passed when both codes are blank.
                    if (!AppUtils.isBlank(holder.iataCode)) {
                        url = "https://cdn.app.example/assets/images/manage/airline-logos-small/" + holder.iataCode + ".png";
                    } else if (!AppUtils.isBlank(holder.icaoCode)) {
                        url = "https://cdn.app.example/assets/images/manage/airline-logos/" + holder.icaoCode + ".png";
                    } else {
                        url = "";
                    }

                    ImageLoader.load("picture_company_logo_img_"
                            + buf + ".png", url, airlineIconView, AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir());

                    updateDateVisibility();
                    hideKeyboard();

                    // Mark the selected airline as recently used
                    TripDao dao = getDatabase();
                    String iataCode = holder.iataCode;
                    String icaoCode = holder.icaoCode;
                    ContentValues values = new ContentValues();
                    try {
                        // Sets ZRECENT to 1 on every airline row matching either code. Single
                        // quotes are doubled for the SQL literal, and String.valueOf turns a null
                        // code into the text "null".
                        values.put("ZRECENT", 1);
                        dao.update("ZAIRLINECOMPANIES", "ZIATA='" + String.valueOf(iataCode).replace("'", "''")
                                + "'  or ZICAO='" + String.valueOf(icaoCode).replace("'", "''") + "'", values);
                    } catch (Throwable e) {
                        // A failed update is only reported; the selection in the form stays in
                        // place.
                        AndroidUtils.reportException(e, false);
                    } finally {
                        values.clear();
                    }
                }
            });
            return view;
        }


        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder keeps the bound name and codes so the row's click handler and onItemClick
            // can copy them into the airline field.
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.airlineName = cursor.getString(nameColumn);

            holder.airlineNameView.setText(holder.airlineName);
            holder.iataCode = cursor.getString(iataColumn);
            holder.icaoCode = cursor.getString(icaoColumn);

            String buf;

            if (AppUtils.isBlank(holder.iataCode)) {
                buf = holder.icaoCode;
            } else {
                buf = holder.iataCode;
            }
            // Shows IATA, or ICAO when IATA is blank, matching the code used for the logo cache
            // name.
            holder.refIdView.setText(buf);

            String url;
            if (!AppUtils.isBlank(holder.iataCode)) {
                url = "https://cdn.app.example/assets/images/manage/airline-logos-small/" + holder.iataCode + ".png";
            } else if (!AppUtils.isBlank(holder.icaoCode)) {
                url = "https://cdn.app.example/assets/images/manage/airline-logos/" + holder.icaoCode + ".png";
            } else {
                url = "";
            }


            ImageLoader.load("picture_company_logo_img_"
                    + buf + ".png", url, holder.logoView, AppPaths.getInstance(getActivity().getApplicationContext()).getGraphicsDir());


        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);
        }

        @Override
        public Cursor swapCursor(Cursor newCursor) {
            return super.swapCursor(newCursor);
        }
    }

    /**
     * Caches a row's views together with the airline data bound into it most recently.
     */
    private static final class ViewHolder {


        public TextView airlineNameView;
        public TextView refIdView;
        public ImageView logoView;


        public String airlineName;
        public String iataCode;
        public String icaoCode;

        public ViewHolder(View view) {


            airlineNameView = (TextView) view.findViewById(R.id.airLineNameTV);
            refIdView = (TextView) view.findViewById(R.id.refIdTV);
            logoView = (ImageView) view.findViewById(R.id.hearderTransportLogoIV);


        }
    }
}
