/*
 * Dialog for picking a start day and an end day within the main trip, reported as 1-based day
 * numbers to whichever parent fragment or activity implements OnDateRangeSetListener.
 * onCreateDialog builds one formatted label per trip day and wraps the list in two DateSlider
 * selectors. Once the dialog is shown, the Save button is captured, so each slider move enables
 * Save only while the start is not after the end. Pressing Save leads to saveDateRange, which
 * always dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.Trip;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.component.navigation.CyclicSelector;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DateRangeDialog extends ConfirmDialogFragment {

    DateSlider startDateList;
    DateSlider endDateList;
    /**
     * Null until the dialog has been shown; the sliders skip enabling or disabling while it is
     * null.
     */
    View saveButton;

    /**
     * Any dialog already under this class's tag is removed first, so showing twice leaves one
     * instance; poiKey is handed back unchanged as the listener's key.
     */
    public static void show(FragmentManager fragmentManager, int poiKey) {
        removeExistingDialog(fragmentManager, DateRangeDialog.class.toString());
        DateRangeDialog fragment = new DateRangeDialog();
        Bundle args = new Bundle();
        int b = 45;
        args.putInt("facebook-session", b);
        args.putInt("ID_POI_KEY", poiKey);
        fragment.setArguments(args);
        fragment.show(fragmentManager, DateRangeDialog.class.toString());
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle)
                .setTitle(R.string.Dates)
                .setPositiveButton(R.string.Save, new DialogShowListener(this))
                .setNegativeButton(R.string.Cancel, new CancelClickListener(this))
        ;


        // Inflating with the builder's context makes the views pick up the MtripAlertDialogStyle
        // theme.
        Context context = builder.getContext();
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = factory.inflate(R.layout.dialog_add_to_acco_date_selection, null);
        TextView currentDateTV = (TextView) layout.findViewById(R.id.dateTV);
        View prevImgBtn = layout.findViewById(R.id.previousDateBtn);
        View nextImgBtn = layout.findViewById(R.id.nextDateBtn);

        View prevImgBtnTo = layout.findViewById(R.id.toPreviousDateBtn);
        View nextImgBtnTo = layout.findViewById(R.id.toNextDateBtn);
        TextView currentDateTVTo = (TextView) layout.findViewById(R.id.toDateTV);


        ArrayList<Date> array = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        // Clearing the time of day makes each label stand for a whole day starting at local
        // midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        int currentPosition = 0;

        double dayCount;


        Trip mTrip = Trip.loadMainTrip(TripDao.getInstance(getContext()));
        long startDatemillis = mTrip.getStartMillis();

        // A start of 0 or less means the trip has no dates, so the list becomes three days
        // starting tomorrow; for example, on the 10th it holds the 11th, 12th and 13th.
        if (startDatemillis < 1) {
            Calendar tomorrow = AppUtils.clearTimeOfDay(Calendar.getInstance());
            tomorrow.add(Calendar.DATE, 1);
            dayCount = 3;
            calendar.setTimeInMillis(tomorrow.getTimeInMillis());
        } else {
            calendar.setTimeInMillis(startDatemillis);
            dayCount = mTrip.getDays();
        }
        // Produces one entry per trip day: with a dayCount of 4 the loop runs for i = 0 to 3 and
        // adds four consecutive dates.
        for (int i = 0; i < dayCount; i++) {
            array.add(calendar.getTime());
            // Adding to DAY_OF_MONTH rolls over month ends, so 31 January is followed by 1
            // February.
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            // The start slider opens one position before the index equal to mTrip.currentDay;
            // currentDay 3 gives position 2, and a currentDay outside the loop's range leaves
            // position 0.
            if (i == mTrip.currentDay) {
                currentPosition = i - 1;
            }
        }


        ArrayList<String> dateStringArray = new ArrayList<>();
        // Labels use the device's short date format; the sliders work on positions, so the text is
        // for display only.
        java.text.DateFormat dateFormat = AndroidUtils.getShortDateFormat(getContext());
        for (Date date : array) {
            dateStringArray.add(dateFormat.format(date));
        }


        startDateList = new DateSlider(dateStringArray, prevImgBtn, nextImgBtn, currentPosition, currentDateTV);
        // The end slider opens on the last day, so the initial range stretches to the end of the
        // trip.
        endDateList = new DateSlider(dateStringArray, prevImgBtnTo, nextImgBtnTo, dateStringArray.size() - 1, currentDateTVTo);


        AlertDialog create = builder.setView(layout).create();

        // Needed because AlertDialog buttons can only be fetched after the dialog is shown.
        create.setOnShowListener(new DateRangeShowListener(this, create));

        return create;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        startDateList = null;
        endDateList = null;
        saveButton = null;
    }

    /**
     * Passes the selected 1-based start and end day to the listening parent fragment or activity,
     * then closes the dialog.
     */
    void saveDateRange() {
        try {
            if (isActivityFinishing()) {
                return;
            }
            // Slider positions are 0-based, so the first day is reported as 1; without a listener
            // on the parent or the activity, the dialog is only dismissed.
            int from = startDateList.getPosition() + 1;
            int to = endDateList.getPosition() + 1;
            if (getParentFragment() instanceof OnDateRangeSetListener) {
                ((OnDateRangeSetListener) getParentFragment()).onDateRangeSet(getArguments().getInt("ID_POI_KEY"), from, to);
            } else if (getActivity() instanceof OnDateRangeSetListener) {
                ((OnDateRangeSetListener) getActivity()).onDateRangeSet(getArguments().getInt("ID_POI_KEY"), from, to);
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            // Runs even after the early return or an exception, so the dialog always closes.
            dismiss();
        }
    }

    void onDialogShown(AlertDialog dialog) {
        styleButtons(dialog);
        // -1 is DialogInterface.BUTTON_POSITIVE, the Save button.
        saveButton = dialog.getButton(-1);
    }

    /**
     * Each override reads both outer sliders, which are assigned in onCreateDialog before the
     * dialog can be shown, so either slider's move re-validates the whole range.
     */
    private final class DateSlider extends CyclicSelector<String> {
        public DateSlider(ArrayList<String> arrayList, View prevImgBtn, View nextImgBtn, int current, TextView currentDateTV) {
            super(arrayList, prevImgBtn, nextImgBtn, current, currentDateTV);
        }

        @Override
        public final void showPrevious() {
            super.showPrevious();
            if (null == saveButton) {
                return;
            }
            // Equal positions are allowed, so a single-day range can be saved.
            if (startDateList.getPosition() <= endDateList.getPosition()) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }
        }

        @Override
        public final void showNext() {
            super.showNext();
            if (null == saveButton) {
                return;
            }

            if (startDateList.getPosition() <= endDateList.getPosition()) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }
        }

        @Override
        public final void selectPosition(int position) {
            super.selectPosition(position);
            if (null == saveButton) {
                return;
            }
            if (startDateList.getPosition() <= endDateList.getPosition()) {
                saveButton.setEnabled(true);
            } else {
                saveButton.setEnabled(false);
            }
        }

        @Override
        protected final int getSelectedColor(Context context) {
            return AndroidUtils.getColorCompat(context, R.color.TGDarkGreyColor);
        }

        @Override
        protected final int getUnselectedColor(Context context) {
            return AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
        }
    }

    /**
     * Implemented by the parent fragment or host activity; from and to are 1-based day numbers,
     * and key is the poiKey given to show.
     */
    public interface OnDateRangeSetListener {
        void onDateRangeSet(int key, int from, int to);
    }


}
