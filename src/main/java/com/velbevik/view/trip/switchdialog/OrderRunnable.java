package com.velbevik.view.trip.switchdialog;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Runs on the UI thread once reordering is done. It records the change, closes the loading dialog,
 * sends the result and closes this dialog.
 */
final class OrderRunnable implements Runnable
{
	private final SwitchOrderDialog dialog;
	
	public OrderRunnable(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override
	public final void run()
	{
		// Does nothing if the dialog closed while the reorder ran.
		if(dialog.isActivityFinishing())
			return;
		
		((BaseMtripActivity)dialog.getActivity()).sendAnalyticsEvent("Itinerary", "Order", "", true);
		BaseDialogFragment.removeExistingDialog(dialog.getActivity().getSupportFragmentManager(), "loading");
		// The positive answer, under the dialog's id 1049, goes to the parent fragment or the activity.
		Object listener = dialog.getParentFragment() instanceof BaseDialogFragment.LocationListener ? dialog.getParentFragment() : dialog.getActivity();
		if(listener instanceof BaseDialogFragment.LocationListener)
			((BaseDialogFragment.LocationListener) listener).handleDelayedEvent(dialog.getArguments().getInt("facebook-session", -1), null, null);
		dialog.dismiss();
	}
}
