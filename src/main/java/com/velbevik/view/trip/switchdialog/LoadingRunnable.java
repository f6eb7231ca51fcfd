/*
 * Removes the dialog tagged "loading" from the host activity's fragment manager, but skips the
 * removal once the activity is finishing.
 */
package com.velbevik.view.trip.switchdialog;

import com.velbevik.view.fragment.dialog.BaseDialogFragment;

final class LoadingRunnable implements Runnable
{
	private final SwitchOrderDialog dialog;
	
	public LoadingRunnable(SwitchOrderDialog dialog) { this.dialog = dialog; }
	
	@Override public final void run()
	{ if(!dialog.isActivityFinishing()) BaseDialogFragment.removeExistingDialog(dialog.getActivity().getSupportFragmentManager(), "loading"); }
}
