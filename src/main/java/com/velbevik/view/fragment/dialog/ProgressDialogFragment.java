package com.velbevik.view.fragment.dialog;

import android.support.v4.app.FragmentManager;

/** Closes the waiting message that Navigator.showMessageDialog shows (a ConfirmDialogFragment with only its cancel button). */
public final class ProgressDialogFragment
{
	private ProgressDialogFragment()
	{
	}

	public static void dismissDialog(final FragmentManager fm)
	{
		BaseDialogFragment.removeExistingDialog(fm, ConfirmDialogFragment.class.toString());
	}
}
