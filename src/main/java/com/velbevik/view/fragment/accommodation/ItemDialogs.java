/*
 * Builds the transport form dialog: show packs the POI id, transport type and json into arguments,
 * and FormHostDialog hands them to the TransportFormFragment it creates, whose TransportSubmitTask
 * drives the save button.
 */
package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velbevik.view.component.police.WaitingButton;

/**
 * Opens the transport form (car, train, bus...) as a dialog: poiId above 0 edits the entry given as
 * json.
 */
public class ItemDialogs extends FormHostDialog {

	public static void show(FragmentManager fm, int poiId, String transportType, String json) {
		// Any dialog already under this class's tag is passed to removeExistingDialog first, and
		// show then uses that same tag.
		removeExistingDialog(fm, ItemDialogs.class.toString());
		ItemDialogs dialog = new ItemDialogs();
		Bundle args = new Bundle();
		args.putInt("ID_POI_KEY", poiId);
		args.putString("NETWORK_3G_PING_SPEED_ID", transportType);
		args.putString("KY_DATA", json);
		dialog.setArguments(args);
		dialog.show(fm, ItemDialogs.class.toString());
	}

	@Override
	protected Fragment createForm() {
		return new TransportFormFragment();
	}

	@Override
	protected WaitingButton.WaitingTask createTask(Fragment form) {
		return new TransportSubmitTask((TransportFormFragment) form);
	}
}
