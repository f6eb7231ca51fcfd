/*
 * Set as the edit button's click handler by TransportDetailDialog. On click it passes the dialog's
 * child fragment manager, type 1, the transport type and the JSON serialized at click time to
 * ItemDialogs.show.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.view.fragment.accommodation.ItemDialogs;

import org.json.JSONObject;

final class TransportInfoClickListener implements View.OnClickListener {
	private final TransportDetailDialog owner;
	private final String transportType;
	private final JSONObject json;

	public TransportInfoClickListener(final TransportDetailDialog dialog, final String type, final JSONObject json) {
		this.owner = dialog;
		this.transportType = type;
		this.json = json;
	}

	@Override
	public final void onClick(final View v) {
		ItemDialogs.show(owner.getChildFragmentManager(), 1, transportType, json.toString());
	}

}
