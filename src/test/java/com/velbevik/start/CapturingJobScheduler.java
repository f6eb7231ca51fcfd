package com.velbevik.start;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's job scheduler drops enqueued work; this one keeps it so the start can run the app's job services. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
	static final List<Intent> work = new ArrayList<>();

	@Override
	@Implementation
	public int enqueue(final JobInfo job, final JobWorkItem item) {
		work.add(new Intent(item.getIntent()).setComponent(job.getService()));
		return super.enqueue(job, item);
	}
}
