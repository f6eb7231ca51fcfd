package com.velbevik.view.fragment.dialog;

/** A dialog that ends with one choice, reported to its parent fragment or activity. */
public abstract class AlertDialogFragment extends BaseDialogFragment
{
	public interface AlertDialogListener
	{
		void onDialogAction(int requestCode, int selectedId);
	}

	/** Tells the listener which choice was made under requestCode, then closes. */
	protected final void sendAction(final int requestCode, final int selectedId)
	{
		final Object listener = getParentFragment() instanceof AlertDialogListener ? getParentFragment() : getActivity();
		if (listener instanceof AlertDialogListener)
		{
			((AlertDialogListener) listener).onDialogAction(requestCode, selectedId);
		}
		dismissAllowingStateLoss();
	}
}
