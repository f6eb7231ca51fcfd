package com.velbevik.tools;

import android.widget.EditText;

/** Moves the cursor of an EditText to the end of its text once run. */
final class CursorToEndRunnable implements Runnable {
	private final EditText editText;

	CursorToEndRunnable(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void run() {
		UiHelper.moveCursorToEnd(editText);
	}
}
