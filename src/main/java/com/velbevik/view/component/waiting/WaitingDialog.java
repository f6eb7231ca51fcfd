/*
 * Shows a non-cancellable dialog holding only an indeterminate spinner, always under one tag. Each
 * show first removes any dialog under that tag, so these methods keep at most one at a time, and
 * dismiss removes it the same way.
 */
package com.velbevik.view.component.waiting;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.ProgressBar;

import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/** The screen-wide waiting spinner; one at a time, shown under its id (93 or 95). */
public class WaitingDialog extends DialogFragment
{
	public static final String TAG = WaitingDialog.class.getName();

	public static void show(final FragmentManager fm)
	{
		showWithId(fm, -1);
	}

	public static void showWithId(final FragmentManager fm, final int id)
	{
		BaseDialogFragment.removeExistingDialog(fm, TAG);
		final WaitingDialog dialog = new WaitingDialog();
		final Bundle arguments = new Bundle();
		// The id is stored in the arguments; show passes -1.
		arguments.putInt("facebook-session", id);
		dialog.setArguments(arguments);
		dialog.setCancelable(false);
		dialog.show(fm, TAG);
	}

	public static void dismiss(final FragmentManager fm)
	{
		BaseDialogFragment.removeExistingDialog(fm, TAG);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(new ProgressBar(getActivity()));
		return dialog;
	}
}
