package com.velbevik.tools;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.aruba.guide.R;

/**
 * Utility class for creating and managing notification channels.
 */
public final class NotificationHelper {

	/**
	 * Creates a notification builder for the specified channel.
	 * 
	 * @param context
	 * @param channelId
	 * @return the notification builder
	 */
	public static NotificationCompat.Builder createNotificationBuilder(final Context context, final String channelId) {
		// The channel id only takes effect on API 26 and later.
		return new NotificationCompat.Builder(context, channelId)
			     .setColor(AndroidUtils.getColorCompat(context, R.color.mainColor));
	}
	
	/**
	 * Creates the specified channel, only if running on API level 26 or greater.
	 * 
	 * @param context
	 * @param channelName
	 * @param channelId
	 * @param importance true for high importance, false for default importance
	 * @return the notification manager
	 */
	public static NotificationManager createChannel(final Context context, final String channelName, final String channelId, boolean importance) {
		final NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from API 26. On older systems nothing is created and the manager is
		// returned as is.
		if (notificationManager != null && Build.VERSION.SDK_INT >= 26) {
			final NotificationChannel channel= notificationManager.getNotificationChannel(channelId);
			// An existing channel is not recreated, so a new name or importance for the same id
			// has no effect here.
			if (channel == null) {
				final NotificationChannel newChannel= new NotificationChannel(
					channelId, channelName, importance? NotificationManager.IMPORTANCE_HIGH: NotificationManager.IMPORTANCE_DEFAULT
				);
				
				// The id is matched ignoring case; this channel gets no sound.
				if ("DL_CHANNEL_1".equalsIgnoreCase(channelId))
					newChannel.setSound(null, null);
				
				newChannel.setDescription(channelName);
				
				notificationManager.createNotificationChannel(newChannel);
			}
		}
		
		return notificationManager;
	}

	/**
	 * Convenience method for cancelling notifications.
	 * 
	 * @param context
	 * @param messageId
	 */
	public static void cancelNotification(final Context context, final int messageId) {
		// Any failure goes to reportException instead of propagating to the caller.
		try {
			final NotificationManager mgr= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mgr != null)
				mgr.cancel(messageId);
		}
		catch (Exception nse) {
			AndroidUtils.reportException(nse, false);
		}
	}

}
