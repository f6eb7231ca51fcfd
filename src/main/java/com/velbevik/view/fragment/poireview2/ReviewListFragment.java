/*
 * Loads the stored review of a POI in the background and fills in the POI name and text when it
 * arrives. Save posts the current text in the background; on success it tells the listener and
 * closes. Cancel closes at once. Closing only dismisses a parent DialogFragment, so a screen
 * hosted any other way stays open.
 */
package com.velbevik.view.fragment.poireview2;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.aruba.guide.R;
import com.velbevik.model.Review;
import com.velbevik.view.fragment.BaseMtripFragment;

/**
 * The user's review of a POI ("ID_POI_KEY"): the text, shown again when already written, and
 * saved through Review.postReview. A saved review reaches the Listener (parent fragment first,
 * then the activity).
 */
public final class ReviewListFragment extends BaseMtripFragment implements View.OnClickListener {

	public interface Listener {
		void onDone();
	}

	private int poiId;
	private EditText textView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.poi_review_write_fragment, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// With no arguments or no key, poiId stays -1, and both the lookup and the post use that
		// value.
		poiId = getArguments() != null ? getArguments().getInt(PoiReviewFragment.ID_POI_KEY, -1) : -1;
		textView = (EditText) view.findViewById(R.id.reviewTextET);
		final TextView nameView = (TextView) view.findViewById(R.id.reviewPoiNameTV);
		view.findViewById(R.id.reviewSaveBtn).setOnClickListener(this);
		view.findViewById(R.id.reviewCancelBtn).setOnClickListener(this);
		new AsyncTask<Void, Void, Review>() {
			@Override
			protected Review doInBackground(final Void... params) {
				return Review.findReview(poiId, getDatabase());
			}

			@Override
			protected void onPostExecute(final Review review) {
				// A null textView means onDestroy has run; a finishing activity or no stored
				// review leaves the fields as they are.
				if (!isActivityFinishing() && review != null && textView != null) {
					nameView.setText(review.poiName);
					// A review with no text still sets the POI name.
					if (review.text != null) {
						textView.setText(review.text);
					}
				}
			}
		}.execute();
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.reviewCancelBtn) {
			close();
			return;
		}
		// The text is read on the main thread before the task starts, because views must not be
		// touched from the background thread.
		final String text = textView.getText().toString();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final Void... params) {
				return Review.postReview(poiId, text, getActivity().getApplicationContext());
			}

			@Override
			protected void onPostExecute(final Boolean saved) {
				if (isActivityFinishing() || !saved) return;
				// A parent fragment takes precedence over the activity; when neither is a
				// Listener, no one is told, but the screen still closes.
				if (getParentFragment() instanceof Listener) {
					((Listener) getParentFragment()).onDone();
				} else if (getActivity() instanceof Listener) {
					((Listener) getActivity()).onDone();
				}
				close();
			}
		}.execute();
	}

	private void close() {
		if (getParentFragment() instanceof DialogFragment) {
			((DialogFragment) getParentFragment()).dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulled so that a review lookup finishing later skips filling the field.
		textView = null;
	}
}
