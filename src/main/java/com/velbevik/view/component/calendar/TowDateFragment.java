/*
 * Shows an arrival and a departure date as day number, month-year and day name, each inside a
 * layout that opens a date picker when clickable. updateDates is the single path that stores the
 * two times and refreshes all six text views; onDateSelected feeds picker results into it and then
 * forwards them to the parent fragment or, failing that, the activity. Once views are bound,
 * parents implementing ReadyListener or OnDatesListener are told, so they can push initial dates.
 * The min and max fields hold picker limits for subclasses and their click listeners.
 */
package com.velbevik.view.component.calendar;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.BaseMtripFragment;
import com.velbevik.view.fragment.dialog.DateSelector;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TowDateFragment extends BaseMtripFragment implements DateSelector.CurrencySelectionListener {

	public interface ReadyListener {
		void onReady();
	}

	/** A parent told to load its dates into the picker once the views are bound. */
	public interface OnDatesListener {
		void applyItineraryDates();
	}

	/**
	 * -1 marks a time that has not been set yet.
	 */
	protected long arrivalMillis = -1;
	protected long departureMillis = -1;
	protected long minMillis = -1;
	protected long maxMillis = -1;
	private TextView departureDayNumber;
	private TextView arrivalDayNumber;
	private TextView departureMonth;
	private TextView arrivalMonth;
	private TextView departureDayName;
	private TextView arrivalDayName;
	private View arrivalLayout;
	private View departureLayout;
	/**
	 * Remembered so setClickable can apply it once the layouts exist.
	 */
	private boolean clickable = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View res = inflater.inflate(getLayoutResId(), container, false);

		arrivalDayNumber = (TextView) res.findViewById(R.id.dayNumberArrivalTV);
		departureDayNumber = (TextView) res.findViewById(R.id.dayNumberDepartureTV);
		departureMonth = (TextView) res.findViewById(R.id.mounthDepartureTV);
		arrivalMonth = (TextView) res.findViewById(R.id.mounthArrivalTV);

		departureDayName = (TextView) res.findViewById(R.id.dayNameDepartureTV);
		arrivalDayName = (TextView) res.findViewById(R.id.dayNameArrivalTV);
		arrivalLayout = res.findViewById(R.id.dateTripArrivalLL);
		departureLayout = res.findViewById(R.id.dateTripDepartureLL);
		// Needs both layouts found in the inflated view, so subclass layouts must contain
		// dateTripArrivalLL and dateTripDepartureLL.
		setClickable(clickable);

		// Parents are notified only after every view is bound, because their calls can reach
		// updateDates, which writes to these text views.
		if (getParentFragment() instanceof ReadyListener) {
			((ReadyListener) getParentFragment()).onReady();
		}
		if (getParentFragment() instanceof OnDatesListener) {
			((OnDatesListener) getParentFragment()).applyItineraryDates();
		}
		return res;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		departureDayNumber = null;
		arrivalDayNumber = null;
		departureMonth = null;
		arrivalMonth = null;
		departureDayName = null;
		arrivalDayName = null;
		arrivalLayout = null;
		departureLayout = null;
	}

	public final long getDepartureMillis() {
		return departureMillis;
	}

	public final long getArrivalMillis() {
		return arrivalMillis;
	}

	@Override
	public final void onDateSelected(long millis, boolean fromArrival) {
		if (fromArrival) {
			// An arrival pick replaces the arrival time and keeps the stored departure; a
			// departure pick keeps the arrival, and both paths pass fromArrival as true.
			updateDates(millis, departureMillis, fromArrival, getActivity().getApplicationContext());
		} else {
			updateDates(arrivalMillis, millis, true, getActivity().getApplicationContext());
		}

		// The parent fragment takes precedence; if neither it nor the activity implements the
		// listener, the selection stays local.
		if (getParentFragment() instanceof DateSelector.CurrencySelectionListener) {
			((DateSelector.CurrencySelectionListener) getParentFragment()).onDateSelected(millis, fromArrival);
		} else if (getActivity() instanceof DateSelector.CurrencySelectionListener) {
			((DateSelector.CurrencySelectionListener) getActivity()).onDateSelected(millis, fromArrival);
		}
	}

	public void updateDates(long newArrivalMillis, long newDepartureMillis, boolean fromArrival, Context ctx) {
		final Calendar calendar = Calendar.getInstance();
		// A non-positive time on either side resets both: with the time of day cleared, arrival
		// becomes tomorrow and departure three days from today, so on the 10th they become the
		// 11th and the 13th.
		if (newArrivalMillis < 1 || newDepartureMillis < 1) {
			AppUtils.clearTimeOfDay(calendar);
			calendar.add(Calendar.DATE, 1);
			arrivalMillis = calendar.getTimeInMillis();
			calendar.add(Calendar.DATE, 2);
			departureMillis = calendar.getTimeInMillis();
		} else {
			arrivalMillis = newArrivalMillis;
			departureMillis = newDepartureMillis;
		}
		calendar.setTimeInMillis(arrivalMillis);
		Date arrivalDate = calendar.getTime();

		Locale locale = Locale.getDefault();
		// Must run after onCreateView, since the text views are null before it and after
		// onDestroy.
		arrivalDayNumber.setText(AndroidUtils.formatDateString("dd", arrivalDate.getTime(), ctx).toUpperCase(locale));
		arrivalMonth.setText(AndroidUtils.formatDateString(getString(R.string.MMM_y), arrivalDate.getTime(), ctx)
				.toUpperCase(locale));

		arrivalDayName.setText(AndroidUtils.formatDateString(getString(R.string.EEEE), arrivalDate.getTime(), ctx)
				.toUpperCase(locale));

		calendar.setTimeInMillis(departureMillis);
		Date departureDate = calendar.getTime();
		departureDayNumber
				.setText(AndroidUtils.formatDateString("dd", departureDate.getTime(), ctx).toUpperCase(locale));
		departureMonth.setText(AndroidUtils.formatDateString(getString(R.string.MMM_y), departureDate.getTime(), ctx)
				.toUpperCase(locale));

		departureDayName.setText(AndroidUtils.formatDateString(getString(R.string.EEEE), departureDate.getTime(), ctx)
				.toUpperCase(locale));

		departureDayNumber.invalidate();
		departureMonth.invalidate();
		departureDayName.invalidate();

		arrivalDayNumber.invalidate();
		arrivalMonth.invalidate();
		arrivalDayName.invalidate();
		// When the flag differs from fromArrival, the current clickable state is applied again,
		// reinstalling listeners and backgrounds.
		if(clickable != fromArrival) {
			setClickable(clickable);
		}
	}

	public final void setLayoutsEnabled(boolean enabled) {
		// No-op before the views exist or after onDestroy.
		if (arrivalLayout == null || departureLayout == null) return;
		arrivalLayout.setEnabled(enabled);
		departureLayout.setEnabled(enabled);
	}

	/**
	 * Only stored here; nothing in this class reads the limits.
	 */
	public final void setLimits(long minMillis, long maxMillis) {
		this.minMillis = minMillis;
		this.maxMillis = maxMillis;
	}

	private void setClickable(boolean clickable) {
		// Clickable layouts get one background and listeners that open pickers; otherwise
		// listeners are removed and the other background is set.
		if (clickable) {
			arrivalLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
			departureLayout.setBackgroundResource(R.drawable._dialog_button_green_rounded_bkg);
			arrivalLayout.setOnClickListener(new ArrivalClickListener(this));
			departureLayout.setOnClickListener(new DepartureClickListener(this));
		} else {
			arrivalLayout.setOnClickListener(null);
			departureLayout.setOnClickListener(null);
			arrivalLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
			departureLayout.setBackgroundResource(R.drawable._bkg_button_dialog_green_rounded);
		}
		this.clickable = clickable;
	}

    /**
     * Subclasses override this to inflate a layout with extra controls, which must keep the view
     * ids read in onCreateView.
     */
    protected int getLayoutResId() {
        return R.layout.tow_date_fragment;
    }
}
