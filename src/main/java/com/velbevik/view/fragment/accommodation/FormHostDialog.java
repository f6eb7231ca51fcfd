package com.velbevik.view.fragment.accommodation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.flight.FlightFormListener;

/**
 * Dialog that hosts a form as its child: the save button runs the form's task and is enabled by
 * the form's validity; a saved or finished form closes the dialog.
 */
public abstract class FormHostDialog extends BaseDialogFragment implements FlightFormListener {

	WaitingButton saveButton;

	protected abstract Fragment createForm();

	/** The save task of the form, or null when the form saves by itself. */
	protected abstract WaitingButton.WaitingTask createTask(Fragment form);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.p9_form_host, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Fragment form = getChildFragmentManager().findFragmentById(R.id.p9_form_container);
		if (form == null) {
			form = createForm();
			form.setArguments(getArguments() == null ? new Bundle() : getArguments());
			getChildFragmentManager().beginTransaction().add(R.id.p9_form_container, form).commitNow();
		}
		saveButton = view.findViewById(R.id.p9_form_save);
		WaitingButton.WaitingTask task = createTask(form);
		saveButton.setVisibility(task == null ? View.GONE : View.VISIBLE);
		saveButton.setWaitingTask(task);
		saveButton.setEnabled(false);
		view.findViewById(R.id.p9_form_close).setOnClickListener(v -> dismiss());
	}

	@Override
	public void onValidityChanged(boolean valid) {
		if (saveButton != null) {
			saveButton.setEnabled(valid);
		}
	}

	@Override
	public void onFormSaved() {
		dismissAllowingStateLoss();
	}

	@Override
	public void onFormFinished() {
		dismissAllowingStateLoss();
	}
}
