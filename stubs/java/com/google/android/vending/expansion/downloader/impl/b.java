// Stand-in for the APK-expansion downloader library's DownloadNotification (as the code customized it), with the
// names the code calls: a is the notification id; a(intent) sets the intent a tap opens; c() is the notification
// for a foreground service; a(title, silent) starts showing a download (a silent one shows nothing); a(progress)
// shows its progress; b() takes the notification away.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class b {
	public static final int a = 2113;
	private static final String CHANNEL = "downloads";
	private final NotificationManager manager;
	private final NotificationCompat.Builder builder;
	private boolean silent = true;

	public b(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
		builder = new NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setOnlyAlertOnce(true);
	}

	public void a(PendingIntent intent) { builder.setContentIntent(intent); }

	public Notification c() { return builder.build(); }

	public void a(String title, boolean silent) {
		this.silent = silent;
		builder.setContentTitle(title).setProgress(0, 0, true);
		if (!silent) manager.notify(a, builder.build());
	}

	public void a(DownloadProgressInfo progress) {
		if (silent) return;
		final long total = Math.max(1, progress.mOverallTotal);
		builder.setProgress(1000, (int) (progress.mOverallProgress * 1000 / total), false);
		manager.notify(a, builder.build());
	}

	public void b() { manager.cancel(a); }
}
