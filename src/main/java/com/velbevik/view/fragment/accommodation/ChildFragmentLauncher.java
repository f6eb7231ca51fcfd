package com.velbevik.view.fragment.accommodation;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velbevik.view.component.police.WaitingButton;

/**
 * Opens the accommodation form as a dialog and passes its results to the activity.
 */
public class ChildFragmentLauncher extends FormHostDialog implements ParentCallbacks {

	public static void show(FragmentManager fm) {
		removeExistingDialog(fm, ChildFragmentLauncher.class.toString());
		new ChildFragmentLauncher().show(fm, ChildFragmentLauncher.class.toString());
	}

	public static void dismiss(FragmentManager fm, String tag) {
		Fragment f = fm.findFragmentByTag(tag);
		if (f instanceof ChildFragmentLauncher) {
			((ChildFragmentLauncher) f).dismissAllowingStateLoss();
		}
	}

	@Override
	protected Fragment createForm() {
		return new AccommodationFormFragment();
	}

	@Override
	protected WaitingButton.WaitingTask createTask(Fragment form) {
		return new SaveAccommodationTask((AccommodationFormFragment) form);
	}

	@Override
	public void onAccommodationSaved() {
		if (getActivity() instanceof AccommodationEditFragment.Listener) {
			((AccommodationEditFragment.Listener) getActivity()).onAccommodationCreated();
		}
	}

	@Override
	public void setResult(int resultCode) {
		if (getActivity() instanceof AccommodationEditFragment.Listener) {
			((AccommodationEditFragment.Listener) getActivity()).onAccommodationUpdated(resultCode);
		}
	}

	@Override
	public void onAccommodationDeleted() {
		if (getActivity() instanceof Listener) {
			((Listener) getActivity()).onRefreshRequested();
		}
		dismissAllowingStateLoss();
	}

	/** Screen that opens the forms as child dialogs: it hears the transport form and closes them. */
	public interface Listener extends TransportFormFragment.TransportFormListener {

		void onRefreshRequested();

		void onCloseRequested();
	}

	/** Activity that closes the dialog opened before this one. */
	public interface CloseListener {

		void onClose();
	}
}
