/*
 * Loads a stored transport by id off the main thread and lists its booking values, each as a text
 * row followed by a Copy button. showForTransport removes any dialog under the same tag and shows
 * a new one with the id in its arguments. onCreateView returns an empty vertical layout.
 * onViewCreated starts a task that reads the transport JSON through DestinationQueries and turns
 * it into Items with readItems. Its onPostExecute adds the rows unless the dialog is going away.
 * Each Copy tap starts a CopyToClipboardTask with the shared Host, the item, the clipboard manager
 * and the tapped view.
 */
package com.velbevik.view.fragment.menu;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.dao.TripDao;
import com.velbevik.model.DestinationQueries;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppUtils;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.travel.CheckInHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The booking details of a transport (reservation, number, seat, class), each with a button that
 * copies it, to paste into a booking page.
 */
public class TransportDialog extends BaseDialogFragment {

	/**
	 * Built in onCreateView and filled by onPostExecute with one label and one copy button per
	 * item.
	 */
	private LinearLayout rows;

	public static void showForTransport(FragmentManager fm, int transportId) {
		// Uses the same tag as the show call below, so an earlier instance under that tag is
		// removed first.
		removeExistingDialog(fm, TransportDialog.class.toString());
		TransportDialog dialog = new TransportDialog();
		Bundle args = new Bundle();
		args.putInt("TRANSPORT_ID", transportId);
		dialog.setArguments(args);
		dialog.show(fm, TransportDialog.class.toString());
	}

	final boolean isBusy() {
		// True once the dialog is being removed or its activity is finishing; onPostExecute then
		// skips building rows on a view that is going away.
		return isRemoving() || isActivityFinishing();
	}

	/** The copyable values of a stored transport; blank ones are left out. */
	static List<Item> readItems(Context context, JSONObject transport) {
		// The order is fixed: reservation, flight, seat, class. For example, a transport with only
		// flight_number AB12 gives one Item that has the flight title and the text AB12.
		List<Item> items = new ArrayList<>();
		// user_infos holds the seat and the class; when it is absent, both get null and are left
		// out.
		JSONObject user = transport.optJSONObject("user_infos");
		addItem(items, context.getString(R.string.Reservation__), CheckInHelper.getReservationReference(transport));
		addItem(items, context.getString(R.string.Flight), transport.optString("flight_number"));
		addItem(items, context.getString(R.string.p9_seat), user == null ? null : user.optString("seat_number"));
		addItem(items, context.getString(R.string.Class), user == null ? null : user.optString("transport_class"));
		return items;
	}

	private static void addItem(List<Item> items, String title, String text) {
		if (!AppUtils.isBlank(text)) {
			items.add(new Item(title, text));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rows = new LinearLayout(getActivity());
		rows.setOrientation(LinearLayout.VERTICAL);
		return rows;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final Context context = getActivity().getApplicationContext();
		final int transportId = getArguments().getInt("TRANSPORT_ID", -1);
		new AsyncTask<Void, Void, List<Item>>() {
			@Override
			protected List<Item> doInBackground(Void... params) {
				try {
					// Any failure, such as a query result that is not valid JSON, is reported and
					// returns null, which onPostExecute treats as nothing to show.
					return readItems(context, new JSONObject(DestinationQueries.getVisitsById(TripDao.getInstance(context), transportId)));
				} catch (Exception e) {
					AndroidUtils.reportException(e, false);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Item> items) {
				if (isBusy() || items == null) {
					return;
				}
				// One Host and one clipboard manager are shared by every button from this load.
				Host host = new Host(TransportDialog.this);
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				for (final Item item : items) {
					TextView text = new TextView(getActivity());
					// The label is the title, a colon and a space, then the value; for example, a
					// seat title with 12A reads "Seat: 12A".
					text.setText(item.title + ": " + item.text);
					rows.addView(text);
					Button copy = new Button(getActivity());
					copy.setText(android.R.string.copy);
					// Each tap starts a new task that gets the tapped view along with the item.
					copy.setOnClickListener(v -> new CopyToClipboardTask(host, item, clipboard, v).execute());
					rows.addView(copy);
				}
			}
		}.execute();
	}

	/** The dialog the copy tasks report to. */
	static final class Host {
		/**
		 * The dialog the copy tasks report back to.
		 */
		final TransportDialog dialog;

		Host(TransportDialog dialog) {
			this.dialog = dialog;
		}
	}

	/** One copyable value. */
	static final class Item {
		final String title;
		final String text;

		Item(String title, String text) {
			this.title = title;
			this.text = text;
		}
	}
}
