/*
 * Runnable carrying a bitmap; when run, it hides the fragment's waiting view and shows the bitmap
 * in its thumbnail view.
 */
package com.velbevik.view.fragment.expense;

import android.graphics.Bitmap;
import android.view.View;

/** Shows the receipt picked for the expense, on the UI thread. */
final class ResultHandler implements Runnable {
	private final ExpenseFragment fragment;
	private final Bitmap bitmap;

	ResultHandler(ExpenseFragment fragment, Bitmap bitmap) {
		this.fragment = fragment;
		this.bitmap = bitmap;
	}

	@Override
	public final void run() {
		// The screen may be closing or its views gone by the time this runs; in that case no view
		// is touched.
		if (fragment.isActivityFinishing() || fragment.thumbnailView == null) {
			return;
		}
		fragment.waitingView.setVisibility(View.GONE);
		fragment.thumbnailView.setVisibility(View.VISIBLE);
		fragment.thumbnailView.setImageBitmap(bitmap);
	}
}
