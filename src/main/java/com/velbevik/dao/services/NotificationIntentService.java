/*
 * Handles two actions chosen by the "action" extra: 111 stores the notification fields of a
 * wrapped intent as a row, and 110 walks the stored rows and sends each one as an ordered
 * broadcast. The final receiver of each broadcast deletes its row. Activities use the two static
 * helpers, which send explicit broadcasts to this receiver. The replay helper does nothing unless
 * has_message_nis is set, and that flag is cleared only once a delete leaves the table empty.
 */
package com.velbevik.dao.services;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velbevik.dao.TripDatabase;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;

/**
 * Keeps notification intents in the "notif" database and later replays each stored one as an
 * ordered "com.velbevik.dl" broadcast; the "has_message_nis" preference marks that stored rows may
 * exist.
 */
public class NotificationIntentService extends BroadcastReceiver {
    private final static int ACTION_ADD_INTENT = 111;
    private final static int ACTION_START_PENDING_INTENT = 110;

    /**
     * A single intent is reused for every replayed row, so each row overwrites the extras set by
     * the previous one.
     */
    private final Intent actionIntent = new Intent("com.velbevik.dl");

    public static void sendNotificationIntent(Activity activity, Intent intent) {
        AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
        // The flag is set before the row is stored, and replayPendingNotifications checks only
        // this flag, not the table.
        appPreferences.putBoolean("has_message_nis", true);

        Intent nisIntent = new Intent(activity, NotificationIntentService.class);
        nisIntent.putExtra("action", ACTION_ADD_INTENT);
        // The whole intent travels as a Parcelable extra and is unpacked in onActionAddIntent.
        nisIntent.putExtra("BRODCAST_INFO_INTENT", intent);
        activity.sendBroadcast(nisIntent);
    }

    public static void replayPendingNotifications(final Activity activity) {
        AppPreferences appPreferences = AppPreferences.getInstance(activity.getApplicationContext());
        // Without the flag, no broadcast is sent and the database is never opened.
        if(!appPreferences.getBooleanPref("has_message_nis")) return;

        Intent nisIntent = new Intent(activity, NotificationIntentService.class);
        nisIntent.putExtra("action", ACTION_START_PENDING_INTENT);
        activity.sendBroadcast(nisIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int action = -1;
        try {
            // A missing or unreadable action falls back to -1, which the switch ignores.
            action = intent.getIntExtra("action", -1);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }

        switch (action) {
            case ACTION_ADD_INTENT: onActionAddIntent(context, intent); break;
            case ACTION_START_PENDING_INTENT: onActionStartPendingIntent(context, intent); break;
            default: break;
        }
    }

    private void onActionAddIntent(Context context, Intent intent) {
        TripDatabase db = null;
        try {
            db = new TripDatabase(context, "notif");

            // If the wrapped intent is missing, the next line throws, the error is only reported,
            // and nothing is stored.
            Intent i = intent.getParcelableExtra("BRODCAST_INFO_INTENT");
            int mode = i.getIntExtra("fbMode", -1);
            // Three fbMode values store the VI/TI extras. Every other mode, including a missing
            // one read as -1, stores the bundle title and BRODCAST_INFO_INTENT instead. A missing
            // notification id is stored as -1.
            if (mode == 123124356 || mode == 1231243569 || mode == 1231435694) {
                // On replay, ZTITLE is read back into the first of these two strings and ZBUNDLE
                // into the second.
                db.saveMessage(
                        i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1),
                        mode,
                        i.getStringExtra("BRODCAST_INFO_VI_INTENT"),
                        i.getStringExtra("BRODCAST_INFO_TI_INTENT")
                );
            } else {
                db.saveMessage(
                        i.getIntExtra("BRODCAST_INFO_NOTIFICATION_ID", -1),
                        mode,
                        i.getStringExtra("BRODCAST_INFO_BUNDLE_TITLE"),
                        i.getStringExtra("BRODCAST_INFO_INTENT")
                );
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        } finally {
            try {
                if (db != null) {
                    // close2 has its own try, so a close failure is reported instead of escaping
                    // onReceive.
                    db.close2();
                }
            } catch (Exception ex) {
                AndroidUtils.reportException(ex, false);
            }
        }
    }

    private void onActionStartPendingIntent(final Context context, Intent intent) {
        try {
            TripDatabase db = new TripDatabase(context, "notif");
            Cursor cursor = db.getMessages();
            // Each row sends one ordered broadcast. Rows are deleted later by the result
            // receivers, not inside this loop.
            while (cursor != null && cursor.moveToNext()) {
                // mode, bundle and notificationId are final locals, so the anonymous result
                // receiver keeps this row's values even after actionIntent is overwritten by the
                // next row.
                final int mode = cursor.getInt(cursor.getColumnIndex("ZBROADCAST_MODE"));
                actionIntent.putExtra("fbMode", mode);
                final String bundle = cursor.getString(cursor.getColumnIndex("ZBUNDLE"));

                if (mode == 123124356 || mode == 1231243569 || mode == 1231435694) {
                    actionIntent.putExtra("BRODCAST_INFO_VI_INTENT", cursor.getString(cursor.getColumnIndex("ZTITLE")));
                    actionIntent.putExtra("BRODCAST_INFO_TI_INTENT", bundle);
                } else {
                    actionIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", cursor.getString(cursor.getColumnIndex("ZTITLE")));
                    actionIntent.putExtra("BRODCAST_INFO_INTENT", bundle);
                }
                int notificationId = cursor.getInt(cursor.getColumnIndex("ZNOTIFICATION_ID"));
                actionIntent.putExtra("BRODCAST_INFO_NOTIFICATION_ID", notificationId);

                // The anonymous receiver is the final result receiver and runs after every other
                // receiver of "com.velbevik.dl" has handled the broadcast. The call passes no
                // permission, no scheduler, initial code 0, and no initial data or extras.
                context.sendOrderedBroadcast(actionIntent, null,
                        new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context1, Intent intent1) {

                                TripDatabase db = null;
                                try {
                                    "TimerActivity caught the broadcast, result ".concat(String.valueOf(getResultCode()));
                                    AndroidUtils.noOp();

                                    db = new TripDatabase(context1, "notif");
                                    // For the three VI/TI modes the row is deleted by bundle and
                                    // notification id; for other modes it is deleted by
                                    // notification id alone.
                                    if (mode == 123124356 || mode == 1231243569 || mode == 1231435694)
                                        db.deleteMessagesByBundle(bundle, notificationId);
                                    else
                                        db.deleteMessage(notificationId);
                                    Cursor cursor = db.getMessages();
                                    // has_message_nis is cleared only when the table is empty
                                    // after this delete, so a later replay still runs while rows
                                    // remain.
                                    if (cursor.getCount() == 0) {
                                        AppPreferences appPreferences = AppPreferences.getInstance(context1);
                                        appPreferences.putBoolean("has_message_nis", false);
                                    }
                                } catch (Exception e) {
                                    AndroidUtils.reportException(e, false);
                                } finally {
                                    if (db != null) {
                                        db.close2();
                                    }
                                }
                            }
                        }, null, 0, null, null);
            }
        } catch (Exception ex) { }
    }
}
