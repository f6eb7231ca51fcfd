/*
 * Hosts an ExpenseFragment form as a child fragment and wires the dialog's own back and save
 * buttons around it. The form gets the dialog's arguments and reports back through
 * ExpenseFragment.Listener and ExpenseLoadedListener, and the save button runs a SaveExpenseTask
 * over the form. Photo choices start gallery or camera activities from this dialog, so their
 * results arrive here and are passed to the form.
 */
package com.velbevik.view.fragment.expense;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.Navigator;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;

/**
 * One expense, new (no local id) or stored ("KY_DATA"): the expense form with a save button. A
 * saved expense closes the dialog and asks the list to refresh; receipts come from the gallery or
 * the camera.
 */
public class ExpenseDetailDialog extends BaseDialogFragment implements ExpenseFragment.Listener, ExpenseLoadedListener, PhotoSourceDialog.PhotoOptionListener {

	/**
	 * One fixed tag lets onViewCreated and onActivityResult find the same child form, also after
	 * recreation.
	 */
	private static final String FORM_TAG = ExpenseFragment.class.getName();

	public static void open(FragmentManager fm, String localId) {
		removeExistingDialog(fm, ExpenseDetailDialog.class.toString());
		final ExpenseDetailDialog dialog = new ExpenseDetailDialog();
		// The style has to be set before show, since the dialog is built from it.
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		final Bundle args = new Bundle();
		args.putString("KY_DATA", localId);
		dialog.setArguments(args);
		dialog.show(fm, ExpenseDetailDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.expense_detail_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// After recreation the child manager restores the form, so reusing it avoids adding a
		// second form over the first.
		ExpenseFragment form = (ExpenseFragment) getChildFragmentManager().findFragmentByTag(FORM_TAG);
		if (form == null) {
			form = new ExpenseFragment();
			form.setArguments(getArguments());
			// commitNow adds the form before the next lines run, unlike a plain commit.
			getChildFragmentManager().beginTransaction().add(R.id.fragment_container, form, FORM_TAG).commitNow();
		}
		final WaitingButton saveButton = (WaitingButton) view.findViewById(R.id.saveBtn);
		// Save stays disabled until the form holds an expense; onExpenseLoaded enables it later.
		saveButton.setEnabled(form.expense != null);
		saveButton.setWaitingTask(new SaveExpenseTask(form));
	}

	@Override
	public final void onExpenseLoaded() {
		// The view can be gone if loading ends after the dialog has closed.
		if (getView() != null) {
			getView().findViewById(R.id.saveBtn).setEnabled(true);
		}
	}

	/** The expense was saved: the list behind refreshes and this dialog closes. */
	@Override
	public final void onRefreshRequested() {
		// Only a parent fragment is told to refresh; with an activity host, the dialog still
		// closes without a refresh.
		if (getParentFragment() instanceof ExpenseFragment.Listener) {
			((ExpenseFragment.Listener) getParentFragment()).onRefreshRequested();
		}
		dismiss();
	}

	@Override
	public final void onOptionSelected(int option) {
		// 0 is the gallery and 1 the camera; any other value does nothing.
		if (option == 0) {
			Navigator.pickImageFromGallery(this);
		} else if (option == 1) {
			Navigator.takePicture(this);
		}
	}

	/** The receipt picked or shot goes to the form. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final Fragment form = getChildFragmentManager().findFragmentByTag(FORM_TAG);
		if (form != null) {
			// The gallery and camera are started with this dialog, so their results arrive here;
			// without this call the form would never see the picture.
			form.onActivityResult(requestCode, resultCode, data);
		}
	}
}
