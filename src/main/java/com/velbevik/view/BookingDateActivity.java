/*
 * The hook initServices sets the layout, sets the check-out picker to the day after today and
 * connects the validate button. openBooking then adds the two picked dates to the link from the
 * intent, starts BookingActivity with that URL, and closes this screen. Pressing back closes the
 * screen without setting a result.
 */
package com.velbevik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.aruba.guide.R;
import com.velbevik.view.web.BookingActivity;

import java.util.Calendar;

/**
 * Asks the stay's check-in and check-out dates, then opens the hotel's booking page ("LINK_KEY")
 * for them and returns to the place with RESULT_OK.
 */
public class BookingDateActivity extends BaseMtripActivity {
	private DatePicker checkInPicker;
	private DatePicker checkOutPicker;

	@Override
	protected void initServices(final Bundle savedInstanceState) {
		super.initServices(savedInstanceState);
		setContentView(R.layout.booking_date_activity);
		checkInPicker = (DatePicker) findViewById(R.id.checkInDP);
		checkOutPicker = (DatePicker) findViewById(R.id.checkOutDP);
		// Calendar.add moves on to the next month or year when needed, so the last day of a month
		// becomes the first of the next; the check-in picker keeps its default of today.
		final Calendar nextDay = Calendar.getInstance();
		nextDay.add(Calendar.DAY_OF_MONTH, 1);
		checkOutPicker.updateDate(nextDay.get(Calendar.YEAR), nextDay.get(Calendar.MONTH), nextDay.get(Calendar.DAY_OF_MONTH));
		findViewById(R.id.validateBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				openBooking();
			}
		});
	}

	final void openBooking() {
		// Months are zero-based in the pickers, one-based in the booking link.
		final String url = getIntent().getStringExtra("LINK_KEY")
				+ "&checkin_monthday=" + checkInPicker.getDayOfMonth()
				+ "&checkin_year_month=" + checkInPicker.getYear() + "-" + (checkInPicker.getMonth() + 1)
				+ "&checkout_monthday=" + checkOutPicker.getDayOfMonth()
				+ "&checkout_year_month=" + checkOutPicker.getYear() + "-" + (checkOutPicker.getMonth() + 1)
				+ "&do_availability_check=1";
		startActivity(new Intent(this, BookingActivity.class)
				.putExtra("url_web_view_key", url)
				.putExtra("is_load_web_view_key", true)
				.putExtra("title_key", getString(R.string.Book_your_hotel)));
		// The result is set before finish so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void handleBackPressed() {
		// Closes the screen without setResult, so the caller gets the default RESULT_CANCELED.
		finish();
	}
}
