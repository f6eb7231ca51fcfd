/*
 * Text watcher for the departure field of AccommodationFormFragment: the before and during
 * callbacks do nothing, and each finished edit passes the Editable to onDepartureTextChanged.
 */
package com.velbevik.view.fragment.accommodation;

import android.text.Editable;

import com.velbevik.view.component.EditTextAutoCompleteTVMtrip;

final class TextChangeListener implements EditTextAutoCompleteTVMtrip.OnTextChange {

	private final AccommodationFormFragment fragment;

	TextChangeListener(AccommodationFormFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onBeforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onOnTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onAfterTextChanged(Editable s) {
		fragment.onDepartureTextChanged(s);
	}
}
