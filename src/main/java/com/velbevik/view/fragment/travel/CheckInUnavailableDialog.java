package com.velbevik.view.fragment.travel;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.aruba.guide.R;

/**
 * Told when online check-in is asked for more than 24 hours before departure.
 */
public class CheckInUnavailableDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.p9_check_in_unavailable)
				.setPositiveButton(R.string.OK, null)
				.create();
	}
}
