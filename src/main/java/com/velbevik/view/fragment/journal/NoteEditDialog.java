/*
 * Full-screen editor for a single journal note, holding text plus a date and time. showNoteEditor
 * opens it with no entry id and no preset time, so onViewCreated builds a new MapMarker; an id
 * argument above 0 loads that entry from the trip DAO instead. The date and time pickers call back
 * into onDateSelected and onTimeSet, which update the entry and the four date labels. Saving a
 * non-blank note fills missing coordinates from the last known location and writes the entry on a
 * background thread. It then reports the entry's order index and time to a NoteSavedListener host.
 */
package com.velbevik.view.fragment.journal;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.MapMarker;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.UiHelper;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.dialog.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NoteEditDialog extends BaseDialogFragment implements DateSelector.CurrencySelectionListener, TimePicker.TimeSetListener {
    /**
     * The note being edited. It is set in onViewCreated and kept if the view is rebuilt, since a
     * lookup only happens while it is null.
     */
    private MapMarker entry;
    private TextView dayView;
    private TextView dayNameView;
    private TextView hourView;
    private TextView periodView;
    /**
     * These formatters are created in onViewCreated with the locale from AppPreferences.
     * updateDateViews needs them and the four label views, so it must not run before then.
     */
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat dayNameFormat;
    private SimpleDateFormat hourFormat;
    private SimpleDateFormat amPmFormat;

    public static void showNoteEditor(FragmentManager fragmentManager) {
        BaseDialogFragment.removeExistingDialog(fragmentManager, com.velbevik.view.fragment.journal.NoteEditDialog.class.toString());

        final NoteEditDialog fragment = new NoteEditDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // -1 under these keys means no existing entry and no preset time, matching the defaults
        // read in onViewCreated.
        args.putInt("facebook-session", -1);
        args.putLong("KY_d", -1L);
        fragment.setArguments(args);
        fragment.show(fragmentManager, com.velbevik.view.fragment.journal.NoteEditDialog.class.toString());
    }

    public interface NoteSavedListener {
        void onNoteSaved(int localId, long date);
    }

    @Override
    public final void onDateSelected(final long time, boolean nowButtonClick) {
        // Stores the picked value as the entry's timestamp and refreshes the labels.
        this.setDateTime(time);
    }

    @Override
    public final boolean onTimeSet(final int hours, final int minutes) {
        // Nothing changes when there is no entry or the activity is finishing, but true is
        // returned either way.
        if (this.entry != null && !this.isActivityFinishing()) {
            Calendar calendar = Calendar.getInstance();
            Date date = this.entry.getDate();
            // Example: an entry at 09:15 on its day and a pick of 18:40 keep the day and become
            // 18:40, with seconds and milliseconds unchanged. With no date, today's date and the
            // current seconds are used.
            if (date != null) {
                calendar.setTime(date);
            }
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            this.setDateTime(calendar.getTimeInMillis());
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_trip_journal_edit_note_only_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                NoteEditDialog.this.dismiss();
            }
        });
        this.dayFormat = new SimpleDateFormat("dd", AppPreferences.getInstance(getContext()).locale);
        this.dayNameFormat = new SimpleDateFormat("EEE", AppPreferences.getInstance(getContext()).locale);
        this.hourFormat = new SimpleDateFormat("h':'mm", AppPreferences.getInstance(getContext()).locale);
        this.amPmFormat = new SimpleDateFormat("a", AppPreferences.getInstance(getContext()).locale);

        // The button reads Save only when this call loads an entry. When an entry is already held,
        // or no id was passed, it reads Add.
        final int localId = this.getArguments().getInt("facebook-session", -1);
        final TextView saveBtn = (TextView) view.findViewById(R.id.saveBtn);
        if (this.entry == null && localId > 0) {
            this.entry = ((BaseMtripActivity) this.getActivity()).getTripDao().getEntry(localId);
            saveBtn.setText(R.string.Save);
        } else {
            saveBtn.setText(R.string.Add);
        }

        if (this.entry == null) {
            // A missing or failed lookup also ends here, so entry is never null past this point.
            this.entry = new MapMarker(2);
        }
        this.dayView = (TextView) view.findViewById(R.id.dayTV);
        this.dayNameView = (TextView) view.findViewById(R.id.dayNameTV);
        this.hourView = (TextView) view.findViewById(R.id.hourTV);
        this.periodView = (TextView) view.findViewById(R.id.datePeriodTV);

        final EditTextMtrip noteView = (EditTextMtrip) view.findViewById(R.id.noteET);
        UiHelper.focusEditText(noteView.getEditText());
        if (this.entry.label != null) {
            noteView.setText(this.entry.label);
        }
        noteView.setTypeface(FontCache.getOpenSansRegular(this.getContext()));

        // The labels show the entry's time, else the KY_d argument, else the current time. Only
        // the entry's own time is stored on it, so a new note has no time until a picker sets one.
        final Date entryTime = this.entry.getDate();
        if (entryTime != null) {
            this.updateDateViews(entryTime);
        } else {
            long time = this.getArguments().getLong("KY_d", -1L);
            if (time != -1L) {
                this.updateDateViews(new Date(time));
            } else {
                this.updateDateViews(new Date());
            }
        }

        view.findViewById(R.id.changeDateLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Date date = NoteEditDialog.this.entry.getDate();
                long selectedDateTs = -1L;
                if (date != null) {
                    selectedDateTs = date.getTime();
                }
                Navigator.showDatePicker(NoteEditDialog.this.getChildFragmentManager(), false, selectedDateTs, true);
            }
        });

        view.findViewById(R.id.changeTimeLL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Date date = NoteEditDialog.this.entry.getDate();
                // The time picker opens at the entry's hour and minute, or at the current time
                // when the entry has no date.
                final Calendar calendar = Calendar.getInstance();
                if (date != null) {
                    calendar.setTime(date);
                }
                TimePicker.showTimePicker(
                        NoteEditDialog.this.getChildFragmentManager(),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is copied into the entry before the blank check, so even a blank note
                // that is dismissed leaves its label on the entry.
                NoteEditDialog.this.entry.label = noteView.getText().toString();
                final boolean is_b_name = AppUtils.isBlank(NoteEditDialog.this.entry.label);
                // A blank note closes the dialog without saving.
                if (is_b_name) {
                    NoteEditDialog.this.dismiss();
                } else {
                    // Notes without a position take the last known location
                    if (!NoteEditDialog.this.entry.hasCoordinates()) {
                        Location lastLocation = LocationProvider.getInstance().getLastLocation();
                        if (lastLocation != null) {
                            NoteEditDialog.this.entry.setLatitude(lastLocation.getLatitude());
                            NoteEditDialog.this.entry.setLongitude(lastLocation.getLongitude());
                        }
                    }
                    // The save runs off the main thread. The dialog stays open until a non-null
                    // result arrives, so a failed save, which save turns into null, leaves it
                    // open.
                    new AsyncTask<Void, Void, MapMarker>() {
                        @Override
                        protected MapMarker doInBackground(Void... params) {
                            return save();
                        }

                        @Override
                        protected final void onPostExecute(MapMarker result) {
                            super.onPostExecute(result);
                            if (!NoteEditDialog.this.isActivityFinishing() && result != null) {
                                // The parent fragment is preferred over the activity. The callback
                                // carries the saved marker's orderIndex and its time in
                                // milliseconds.
                                if (NoteEditDialog.this.getParentFragment() instanceof NoteSavedListener) {
                                    ((NoteSavedListener) NoteEditDialog.this.getParentFragment()).onNoteSaved(result.orderIndex, result.getTimeMillis());
                                } else if (NoteEditDialog.this.getActivity() instanceof NoteSavedListener) {
                                    ((NoteSavedListener) NoteEditDialog.this.getActivity()).onNoteSaved(result.orderIndex, result.getTimeMillis());
                                }
                                NoteEditDialog.this.dismiss();
                            }
                        }

                        @Nullable
                        private MapMarker save() {
                            try {
                                return NoteEditDialog.this.getJournalDao().updateEntry(
                                        NoteEditDialog.this.entry,
                                        (BaseMtripActivity) NoteEditDialog.this.getActivity(),
                                        TripDao.getInstance(NoteEditDialog.this.getContext()));
                            } catch (Exception e) {
                                return null;
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Keeps the entry and the visible labels in step; every picker result goes through here.
     */
    private void setDateTime(long dateTime) {
        this.entry.setTimeMillis(dateTime);
        this.updateDateViews(new Date(dateTime));
    }

    /**
     * Example: 18:40 in an English locale shows "6:40" for the h':'mm pattern and "PM" for the a
     * pattern. The other two labels show the two-digit day and the short weekday name.
     */
    private void updateDateViews(@Nullable Date entryTime) {
        if (entryTime != null) {
            this.dayView.setText(this.dayFormat.format(entryTime));
            this.dayNameView.setText(this.dayNameFormat.format(entryTime));
            this.hourView.setText(this.hourFormat.format(entryTime));
            this.periodView.setText(this.amPmFormat.format(entryTime));
        }
    }
}
