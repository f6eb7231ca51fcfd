/*
 * Cancels the notification that opened the activity, applies an optional title and hosts
 * ReviewDialog in the content view.
 */
package com.velbevik.view.fragment.trip.userreview;

import android.os.Bundle;

import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;

/**
 * Opened from the daily review reminder: shows the places waiting for a review.
 */
public class UserReviewListActivity extends BaseMtripActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int notificationId = getIntent().getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1);
		// Ids of zero or below, including the -1 default for a missing extra, cancel nothing.
		if (notificationId > 0) {
			NotificationHelper.cancelNotification(getApplicationContext(), notificationId);
		}
		if (getIntent().hasExtra("title_key")) {
			setTitle(getIntent().getStringExtra("title_key"));
		}
		if (savedInstanceState == null) {
			// The fragment is added only on first creation; after recreation the fragment manager
			// restores it, and adding again would stack a second one.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ReviewDialog()).commit();
		}
	}

	@Override
	public void handleBackPressed() {
		finish();
	}
}
