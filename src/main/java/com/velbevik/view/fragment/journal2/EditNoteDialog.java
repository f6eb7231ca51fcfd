/*
 * Lets the user edit the caption and time of a stored picture in a full-screen dialog.
 * onViewCreated reads the key and wires the date and time pickers. onActivityCreated starts
 * LoadNoteTask, which fills note, the formats and the views and wires the save button. The picker
 * callbacks write the chosen time back into note through setNoteTime, and save passes caption, key
 * and time to a NoteSaveListener.
 */
package com.velbevik.view.fragment.journal2;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Picture;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DateSelector;
import com.velbevik.view.fragment.dialog.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class EditNoteDialog extends BaseDialogFragment implements DateSelector.CurrencySelectionListener, TimePicker.TimeSetListener {
    /**
     * Value of KY_DATA, read in onViewCreated before LoadNoteTask uses it in loadNote and in the
     * save callback.
     */
    protected String dataKey;

    TextView dateView;

    /**
     * Null until LoadNoteTask delivers a picture. The click handlers return early while it is
     * null.
     */
    Picture note;

    TextView timeView;

    /**
     * Set by LoadNoteTask. setNoteTime formats with dateFormat and timeFormat, so those formats
     * must be in place before any picker result arrives.
     */
    java.text.DateFormat dateFormat;

    java.text.DateFormat timeFormat;

    @Override
    public final void onDateSelected(long timeMillis, boolean isDateNotification) {
        setNoteTime(timeMillis);
    }

    @Override
    public final boolean onTimeSet(int hours, int minutes) {
        if (note != null && !isActivityFinishing()) {
            Date d = note.getDate();
            Calendar c = Calendar.getInstance();
            if (d != null) {
                c.setTime(d);
            }
            c.set(Calendar.HOUR_OF_DAY, hours);
            c.set(Calendar.MINUTE, minutes);
            setNoteTime(c.getTimeInMillis());
        }
        return true;
    }

    /**
     * LoadNoteTask looks for this on the parent fragment first, then on the activity.
     */
    public interface NoteSaveListener {
        void saveComment(String pictureId, String note, long timeMillies);
    }

    /**
     * Same tag pattern as the other dialogs: remove any dialog under the class tag, then show the
     * new one under it. The picture key goes under KY_DATA.
     */
    public static void showEditNote(final FragmentManager fm, final String pictureId) {
        removeExistingDialog(fm, EditNoteDialog.class.toString());
        EditNoteDialog iD = new EditNoteDialog();
        iD.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("KY_DATA", pictureId);
        iD.setArguments(args);
        iD.show(fm, EditNoteDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_your_note_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                dismiss();
            }
        });
        // Must be read here, before onActivityCreated starts LoadNoteTask, because loadNote looks
        // the picture up by it.
        dataKey = getArguments().getString("KY_DATA");
        dateView = (TextView) view.findViewById(R.id.dateET);
        timeView = (TextView) view.findViewById(R.id.timeTV);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (note == null) {
                    return;
                }
                Date date = note.getDate();
                // -1 is passed when the note has no date.
                Navigator.showDatePicker(getChildFragmentManager(), false, date != null ? date.getTime() : -1, false);
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                if (note == null) {
                    return;
                }
                Calendar c = Calendar.getInstance();
                Date date = note.getDate();
                if (date != null) {
                    c.setTime(date);
                }
                // The picker opens at the note's hour and minute, or at the current time when the
                // note has no date.
                TimePicker.showTimePicker(getChildFragmentManager(), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading runs off the main thread; the task fills the views once it finishes.
        new LoadNoteTask(this).execute();
    }

    /**
     * Called from LoadNoteTask.doInBackground, so it runs on a background thread; the result may
     * be null.
     */
    public Picture loadNote() {
        return Picture.findByFileName(TripDao.getInstance(getContext()), dataKey);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFormat = null;
        dataKey = null;
        dateFormat = null;
        note = null;
    }

    private void setNoteTime(long millis) {
        // The picture only takes the value when it is positive. The views then show whatever date
        // the picture holds afterwards.
        note.setTimeMillisIfPositive(millis);
        dateView.setText(dateFormat.format(note.getDate()));
        timeView.setText(timeFormat.format(note.getDate()));
    }
}
