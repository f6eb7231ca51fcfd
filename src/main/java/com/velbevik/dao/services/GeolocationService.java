/*
 * Handles geofence intents queued through enqueue, acting only on enter transitions. Each run
 * first clears every stored geofence position in ZPOI and marks every subject as selected. It then
 * gives each triggering point of interest with a positive id the next position number and a
 * notified flag. One trigger produces a notification for that point, with its distance from the
 * last known location, that opens its detail screen. Several triggers produce one combined
 * notification listing up to three point names, which opens a list screen. Any exception is
 * reported instead of thrown.
 */
package com.velbevik.dao.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.aruba.guide.R;
import com.google.android.gms.location.GeofencingEvent;
import com.velbevik.dao.TripDao;
import com.velbevik.location.LocationProvider;
import com.velbevik.model.PointOfInterest;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.browse.GuideBrowserGeofenceListActivity;
import com.velbevik.view.poi.BrowseResultPoiGeofenceActivity;

import java.util.List;

@SuppressLint("Registered")
public class GeolocationService extends JobIntentService {

	/**
	 * Queues the intent under a fixed job id, so every geofence event shares one JobIntentService
	 * work queue and onHandleWork runs on its background thread.
	 */
	public static void enqueue(Context context,Intent intent){

		GeolocationService.enqueueWork(context, GeolocationService.class, 5712215, intent);
	}


	@Override
	protected void onHandleWork(Intent intent) {
		try {
			GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

			// Test that there are no errors.
			boolean geofenceError = geofencingEvent.hasError();
			// An event with an error is dropped without touching the database.
			if (!geofenceError) {

				// Get the transition type.
				int transition = geofencingEvent.getGeofenceTransition();
				// Exit and dwell transitions return here, before any database update.
				if(transition != com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_ENTER){
					return;
				}

				int id;

				List<com.google.android.gms.location.Geofence> triggeringGeofences =  geofencingEvent.getTriggeringGeofences();

				// Positions are cleared before new ones are given out, so numbering restarts at 1
				// for the fences of this event only.
				TripDao.getInstance(getApplicationContext()).execSQL("UPDATE ZPOI " +
						" SET ZGEOFENCE_POSITION = null " +
						" WHERE ZGEOFENCE_POSITION not null"
				);
				
				TripDao.getInstance(getApplicationContext()).execSQL("update zsubject set ZISSELECTEDBYUSER=1");

				// Read once and used only for the distance text in the single-fence branch; it may
				// be null, in which case no distance is shown.
				Location lastLocation = LocationProvider.getInstance().getLastLocation();

				if(triggeringGeofences.size() == 1 ){

					com.google.android.gms.location.Geofence triggered = triggeringGeofences.get(0);
					// A request id that is not numeric throws NumberFormatException, which the
					// outer catch reports; ids of zero or less are ignored.
					id = Integer.valueOf(triggered.getRequestId());
					if(id > 0) {

						// The subquery takes the highest position (0 after the reset, via
						// coalesce) and adds one, so a single trigger always gets position 1.
						TripDao.getInstance(getApplicationContext()).execSQL("UPDATE ZPOI " +
								" SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0) " +
								" FROM ZPOI ) +1 , " +
								"ZGEOFENCE_NOTIFIED=1  WHERE ZPOI.z_pk=" + String.valueOf(id));

						// Loaded after the update; a missing point or a blank name means no
						// notification, though the position and flag stay set.
						PointOfInterest poi = PointOfInterest.loadById(id,TripDao.getInstance(getApplicationContext()));

						//get or create notification
						if (poi != null && !AppUtils.isBlank(poi.name)) {
							String contentTextMessage = poi.name;

							if(lastLocation != null) {

								double distance = MapUtils.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(), poi.getLatitude(), poi.getLongitude());
								// The suffix is added only beyond 0.1 m, e.g. 250 m becomes the
								// name, the "at" string and the distance formatted in metric or
								// imperial units per the preference.
								if (distance > 0.1) {
									contentTextMessage += getString(R.string.at) + " " + MapUtils.formatDistance(getApplicationContext(),
											distance, AppPreferences.usesMetricUnits(getApplicationContext()));
								}
							}

							Context context1 = getApplicationContext();
							//---intent for the activity to open when user taps the notification---
							Intent i = new Intent(context1, BrowseResultPoiGeofenceActivity.class);
							i.putExtra("fbMode", LocationService.defaultRequestCode);

							i.putExtra("_id", id);
							// The subject id is sent both as its own extra and inside
							// BRODCAST_INFO_INTENT as "id###subjectId", e.g. "42###7".
							int subjectId = PointOfInterest.getPoiSubjectId(id,TripDao.getInstance(getApplicationContext()));
							i.putExtra("ZSUBJECT_ZIDMTRIP", subjectId);

							// The point id (at least 1) serves as both notification id and
							// PendingIntent request code, so each point has its own notification,
							// and a later event for the same point replaces it and, through
							// FLAG_UPDATE_CURRENT, its extras.
							int BRODCAST_INFO_NOTIFICATION_ID = Math.max(1, id);
							i.putExtra("BRODCAST_INFO_NOTIFICATION_ID", BRODCAST_INFO_NOTIFICATION_ID);
							i.putExtra("BRODCAST_INFO_INTENT", id + "###" + subjectId);

							i.setAction(Intent.ACTION_VIEW);
							i.addCategory(Intent.CATEGORY_LAUNCHER);
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

							PendingIntent contentIntent = PendingIntent.getActivity(context1, BRODCAST_INFO_NOTIFICATION_ID, i,
									PendingIntent.FLAG_UPDATE_CURRENT);

							NotificationCompat.Builder b = NotificationHelper.createNotificationBuilder(context1, "ALERT_CHANNEL_1");

							b.setSmallIcon(R.drawable.online_checking_notification_icon) //Small Icon
									.setAutoCancel(true)
									.setColor(AndroidUtils.getColorCompat(getApplicationContext(), R.color.mainColor))
									.setContentTitle(getString(R.string.New_Location_Found))
									.setContentText(contentTextMessage) //Text
									.setAutoCancel(true) //Closes the notification when clicked
									.setContentIntent(contentIntent)
									.setStyle(new NotificationCompat.BigTextStyle()
											.bigText(contentTextMessage)

									) //Developing the notification
									.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

							Notification mNotification;

							mNotification = b.build();

							boolean vibrate = false;

							// The channel is created with the same id the builder used, then the
							// notification is posted under BRODCAST_INFO_NOTIFICATION_ID.
							NotificationHelper.createChannel(context1, context1.getString(R.string.Alert), "ALERT_CHANNEL_1", vibrate).notify(BRODCAST_INFO_NOTIFICATION_ID, mNotification);

						}
					}
				}
				else if(triggeringGeofences.size() > 0) {

					// Caps only how many names reach the text; every triggered point with a
					// positive id still gets its position update.
					int MAX_HIDDEN_NOTIFICATIONS = 3;
					int hiddenNotificationCount = 0;
					StringBuilder sb = new StringBuilder();
					String contentTextMessage = "";

					for (com.google.android.gms.location.Geofence triggered : triggeringGeofences) {
						id = Integer.valueOf(triggered.getRequestId());
						if(id > 0) {

							// Positions follow the loop order, e.g. three fences get 1, 2 and 3.
							TripDao.getInstance(getApplicationContext()).execSQL("UPDATE ZPOI " +
									" SET  ZGEOFENCE_POSITION = (SELECT coalesce(MAX(ZGEOFENCE_POSITION),0)" +
									" FROM ZPOI ) +1," +
									" ZGEOFENCE_NOTIFIED=1 WHERE  ZPOI.z_pk=" + String.valueOf(id));

							if (hiddenNotificationCount < MAX_HIDDEN_NOTIFICATIONS) {
								PointOfInterest poi = PointOfInterest.loadById(Integer.valueOf(triggered.getRequestId()),TripDao.getInstance(getApplicationContext()));
								if (poi != null && !AppUtils.isBlank(poi.name)) {

									// The first name becomes the content text and later ones go
									// into sb, newline separated, the third with no trailing
									// newline: A, B, C give "A" and "B\nC".
									if (AppUtils.isBlank(contentTextMessage)) {
										contentTextMessage += poi.name;
									} else {
										sb.append(poi.name).append((hiddenNotificationCount+1 == MAX_HIDDEN_NOTIFICATIONS) ? "" : "\n");
									}

									hiddenNotificationCount++;
								}
							}
						}
					}


					String bigText = sb.toString();
					// A fixed id means every multi-fence event reuses one notification slot and
					// one PendingIntent request code, replacing the previous combined
					// notification.
					id = 900011;

					//get or create notification

					Context context = getApplicationContext();

					//---intent for the activity to open when user taps the notification---
					Intent i = new Intent(context, GuideBrowserGeofenceListActivity.class);
					i.putExtra("fbMode", LocationService.defaultRequestCode);


					int BRODCAST_INFO_NOTIFICATION_ID = Math.max(1, id);

					i.setAction(Intent.ACTION_VIEW);

					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


					PendingIntent pIntent = PendingIntent.getActivity(context, BRODCAST_INFO_NOTIFICATION_ID, i,
							PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationCompat.Builder b = NotificationHelper.createNotificationBuilder(context, "ALERT_CHANNEL_1");

					// The notification is posted even when no point had a name, leaving empty
					// content text and a big text of just "\n".
					b.setSmallIcon(R.drawable.online_checking_notification_icon) //Small Icon
							.setAutoCancel(true)
							.setColor(AndroidUtils.getColorCompat(getApplicationContext(), R.color.mainColor))
							.setContentTitle(getString(R.string.New_Location_Found))
							.setContentText(contentTextMessage) //Text
							.setAutoCancel(true) //Closes the notification when clicked
							.setContentIntent(pIntent)
							.setStyle(new NotificationCompat.BigTextStyle()
								.bigText(contentTextMessage+"\n"+bigText)
							) //Developing the notification
							.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

					Notification mNotification;

					mNotification = b.build();

					boolean vibrate = false;

					NotificationHelper.createChannel(context, context.getString(R.string.Alert), "ALERT_CHANNEL_1", vibrate).notify(BRODCAST_INFO_NOTIFICATION_ID, mNotification);

				}

			}
		}
		catch (Exception e){
			// Parse and database failures end here and are reported, so the work item finishes
			// normally.
			AndroidUtils.reportException(e,false);
		}
	}
}
