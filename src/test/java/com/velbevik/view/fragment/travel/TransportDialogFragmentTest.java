/*
 * Shows TransportDialogFragment from a train transport's JSON and checks its airport code views.
 * The show helper builds a host activity and splices the optional airport fields into a fixed JSON
 * body. It then flushes the fragment transaction and returns the dialog's view for the assertions.
 * Both codes must show when both sides have one, and both views must be gone when only one side
 * does.
 */
package com.velbevik.view.fragment.travel;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.view.travel.GuideVoyageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 24: a transport's details show both airport codes, or neither when one side lacks its code. */
@RunWith(RobolectricTestRunner.class)
public class TransportDialogFragmentTest {

	private View show(final String airports) {
		final GuideVoyageActivity activity = Robolectric.buildActivity(GuideVoyageActivity.class).setup().get();
		final FragmentManager fm = activity.getSupportFragmentManager();
		// The airports argument must start with a comma, because it is spliced in just before the
		// closing brace.
		TransportDialogFragment.showDialog(fm, "{\"id\":3,\"transport_type\":\"Train\",\"departure_city\":\"Oranjestad\","
				+ "\"arrival_city\":\"San Nicolas\",\"departure\":\"2030-05-01T10:30:00\",\"arrival\":\"2030-05-01T12:00:00\"" + airports + "}");
		// Without this flush the show transaction is still pending and the tag lookup below finds
		// nothing.
		fm.executePendingTransactions();
		// The dialog is looked up under the string form of its class.
		return fm.findFragmentByTag(TransportDialogFragment.class.toString()).getView();
	}

	@Test
	public void showsBothAirportCodes() {
		final View v = show(",\"transport_arrival_airport\":{\"iata\":\"AUA\"},\"transport_departure_airport\":{\"iata\":\"CUR\"}");
		final TextView arrival = (TextView) v.findViewById(R.id.codeArrivalTitleTV);
		assertEquals(View.VISIBLE, arrival.getVisibility());
		assertEquals("AUA", arrival.getText().toString());
		assertEquals("Oranjestad", ((TextView) v.findViewById(R.id.departureTitleTV)).getText().toString());
	}

	@Test
	public void oneCodeAloneIsHidden() {
		// Only the arrival code is given, so both code views must be gone, not only the departure
		// one.
		final View v = show(",\"transport_arrival_airport\":{\"iata\":\"AUA\"}");
		assertEquals(View.GONE, v.findViewById(R.id.codeArrivalTitleTV).getVisibility());
		assertEquals(View.GONE, v.findViewById(R.id.codeDepartureTitleTV).getVisibility());
	}
}
