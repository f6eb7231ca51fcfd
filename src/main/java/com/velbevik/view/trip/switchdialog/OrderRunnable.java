/*
 * Final UI-thread step of a reorder: it logs an analytics event, removes the "loading" dialog,
 * notifies the dialog's callbacks and dismisses the dialog. It does nothing once the activity is
 * finishing.
 */
package com.velbevik.view.trip.switchdialog;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.DialogCallbacks;

final class OrderRunnable implements Runnable
{
	private final SwitchOrderDialog dialog;
	
	public OrderRunnable(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override
	public final void run()
	{
		if(dialog.isActivityFinishing())
			return;
		
		((BaseMtripActivity)dialog.getActivity()).sendAnalyticsEvent("Itinerary", "Order", "", true);
		BaseDialogFragment.removeExistingDialog(dialog.getActivity().getSupportFragmentManager(), "loading");
		// Notification comes before dismiss, while the dialog is still shown.
		DialogCallbacks.notifyDone(dialog);
		dialog.dismiss();
	}
}
