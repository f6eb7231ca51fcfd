/*
 * Turns incoming push data messages into in-app broadcasts and system notifications, and records
 * refreshed messaging tokens. onMessageReceived sorts each payload into one of four shapes: flight
 * check-in, voyage message, link message or risk alert. The risk alert is chosen whenever
 * risk_level or risk_alert is non-blank. Three of these paths send an ordered broadcast restricted
 * to the app's own package, and post a notification only if no in-app receiver changed the result
 * code from its initial 0; the voyage path posts directly. Tapping any notification opens the
 * splash activity with extras matching what was broadcast.
 */
package com.velbevik.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.aruba.guide.R;
import com.google.android.vending.expansion.downloader.d;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.SettingsManager;
import com.velbevik.view.GuideContainerSplashScreenActivity;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {
    /**
     * Reused for every flight check-in message; putExtra writes into the same instance, so extras
     * from an earlier message stay until a later one overwrites them.
     */
    private final Intent chatBroadcastIntent = new Intent( "com.velbevik.dl.chat" );
    /**
     * Shared by the risk-alert path and showLinkNotification; a key that one path sets and the
     * other does not, such as BRODCAST_INFO_VI_INTENT, stays on this instance across messages.
     */
    private final Intent alertBroadcastIntent = new Intent( "com.velbevik.dl" );


    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // A payload with no data map or an empty one is dropped here, so every later use of
        // isEmpty sees false.
        final Map<String, String> data =  remoteMessage.getData();
        // verifications
        if( data == null ) {
            return;
        }
        final boolean isEmpty = data.isEmpty();
        if( isEmpty ) {
            return;
        }
        // checking format
        boolean isRiskLevelBlank =
                AppUtils.isBlank(
                        AppUtils.emptyIfNull( data.get("risk_level")));
        // Only when both risk fields are blank is the payload one of the notification formats;
        // otherwise control skips this block and reaches the risk alert handling at the end.
        if( isRiskLevelBlank && AppUtils.isBlank( AppUtils.emptyIfNull( data.get("risk_alert"))) ) {
            // equalsIgnoreCase accepts any letter case, and a missing twi_action (null) just fails
            // the test.
            if("flight_online_checking".equalsIgnoreCase( data.get("twi_action") )){
                String voyageId = AppUtils.emptyIfNull( data.get("voyage_id") );
                String transportId = AppUtils.emptyIfNull( data.get("transport_id") );
                // Both ids travel on the broadcast and on the tap intent, so a message missing
                // either one is dropped without a notification.
                if( AppUtils.isBlank( voyageId ) ||
                    AppUtils.isBlank( transportId )){
                    return;
                }
                String twiTitle = AppUtils.emptyIfNull( data.get("twi_title") );
                // A blank twi_title falls back to the app name string resource.
                final String title = AppUtils.isBlank( twiTitle ) ? getString( R.string.app_icone_name ) : twiTitle;
                String body = AppUtils.emptyIfNull(data.get("twi_body"));
                final Context context = getApplicationContext();
                try {
                    // setPackage limits delivery of this broadcast to receivers inside this app.
                    chatBroadcastIntent.setPackage( context.getPackageName() );
                    chatBroadcastIntent.putExtra( "fbMode",  1231243569 );
                    chatBroadcastIntent.putExtra(   "BRODCAST_INFO_TI_INTENT", transportId );
                    chatBroadcastIntent.putExtra(   "BRODCAST_INFO_VI_INTENT", voyageId );
                    // This value serves as the notification id, the PendingIntent request code and
                    // an extra, so the opened activity receives the id of the notification that
                    // was tapped.
                    final int notificationID = d.a.nextInt( 20 );
                    chatBroadcastIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
                    // Ordered broadcast with initial result code 0 (the fifth argument); an in-app
                    // receiver that handles the check-in can change that code before the final
                    // receiver below runs.
                    context.sendOrderedBroadcast(
                            chatBroadcastIntent,
                            null,
                            new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // A non-zero code means an in-app receiver already took the
                                    // message, so no notification is posted.
                                    if (getResultCode() != 0) {
                                        return;
                                    }
                                    final Intent notificationIntent = new Intent(
                                            context,
                                            GuideContainerSplashScreenActivity.class );
                                    notificationIntent.putExtra( "fbMode",  1231243569 );
                                    notificationIntent.putExtra(   "BRODCAST_INFO_TI_INTENT", transportId );
                                    notificationIntent.putExtra(   "BRODCAST_INFO_VI_INTENT", voyageId );
                                    notificationIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
                                    notificationIntent.setAction(Intent.ACTION_MAIN);
                                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    // NEW_TASK is required because the activity starts from
                                    // outside any task; CLEAR_TOP removes activities above an
                                    // existing splash instance.
                                    notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP );
                                    // The notification id as request code keeps pending intents of
                                    // different notifications apart; with FLAG_UPDATE_CURRENT, a
                                    // repeated id replaces the extras of the earlier pending
                                    // intent.
                                    final PendingIntent intent1 = PendingIntent.getActivity( context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                                    NotificationCompat.Builder builder =
                                            NotificationHelper.createNotificationBuilder( context, "chat_channel_1" )
                                                    .setSmallIcon( R.drawable.flight_notification )
                                                    .setContentTitle( title )
                                                    .setContentText( body )
                                                    .setAutoCancel( true )
                                                    .setContentIntent( intent1 )
                                                    .setStyle( new NotificationCompat.BigTextStyle().bigText( body ) )
                                                    .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
                                    // The object returned by createChannel posts the notification
                                    // under chat_channel_1, the same channel id the builder was
                                    // given.
                                    NotificationHelper.createChannel( context, context.getString( R.string.Chat ),
                                            "chat_channel_1", false ).notify( notificationID, builder.build() );
                                }
                            },
                            null,
                            0,
                            null,
                            null );
                } catch (Exception uuuuu) {
                    AndroidUtils.reportException( uuuuu, false );
                }
                // Flight check-in handling ends here whether the broadcast was sent or an
                // exception was reported.
                return;
            }
            // Without the flight action, a non-blank voyage_id selects a notification posted
            // directly, with no broadcast first.
            String voyageId = AppUtils.emptyIfNull( data.get("voyage_id") );
            if( AppUtils.isBlank( voyageId ) == false){
                String title = AppUtils.emptyIfNull( data.get("twi_title") );
                if( AppUtils.isBlank( title ) ) {
                    title = getString( R.string.app_icone_name );
                }
                String body = AppUtils.emptyIfNull(data.get("twi_body"));
                final Context context = getApplicationContext();
                try {
                    if( AppUtils.isBlank( title ) && AppUtils.isBlank( body ) ) {
                        return;
                    }
                    final int notificationID = d.a.nextInt( 20 );
                    final Intent notificationIntent = new Intent(
                            context,
                            GuideContainerSplashScreenActivity.class );
                    // On this path the body, not the title, goes under BRODCAST_INFO_BUNDLE_TITLE.
                    notificationIntent.putExtra( "fbMode",  1231435694 );
                    notificationIntent.putExtra(   "BRODCAST_INFO_BUNDLE_TITLE",  body );
                    notificationIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
                    notificationIntent.putExtra(   "BRODCAST_INFO_VI_INTENT", voyageId );
                    notificationIntent.setAction(Intent.ACTION_MAIN);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    final PendingIntent intent = PendingIntent.getActivity( context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                    NotificationCompat.Builder builder =
                            NotificationHelper.createNotificationBuilder( context, "ALERT_CHANNEL_1" )
                                    .setSmallIcon( R.drawable.online_checking_notification_icon )
                                    .setContentTitle( title )
                                    .setContentText( body )
                                    .setAutoCancel( isRiskLevelBlank )
                                    .setContentIntent( intent )
                                    .setStyle( new NotificationCompat.BigTextStyle().bigText( body ) )
                                    .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
                    // isEmpty is false at this point because empty payloads returned at the top.
                    NotificationHelper.createChannel( context, context.getString( R.string.Alert ),
                            "ALERT_CHANNEL_1", isEmpty ).
                            notify( notificationID, builder.build() );
                } catch ( Exception uuuuu ) {
                    AndroidUtils.reportException( uuuuu, isEmpty );
                }
                return;
            }
            // link notification
            String title = AppUtils.emptyIfNull( data.get("twi_title") );
            if( AppUtils.isBlank( title ) ) {
                title = getString( R.string.app_icone_name );
            }
            String linkUrl = AppUtils.emptyIfNull( data.get("poi_url") );
            // poi_url takes precedence; otherwise the url field is used even when blank, and
            // showLinkNotification chooses its mode from whichever value arrives.
            if( AppUtils.isBlank( linkUrl ) == false ){
                showLinkNotification(
                        linkUrl,
                        AppUtils.emptyIfNull( data.get("twi_body") ),
                        title,
                        getApplicationContext() );
                return;
            }
            showLinkNotification(
                    AppUtils.emptyIfNull( data.get("url") ),
                    AppUtils.emptyIfNull( data.get("twi_body") ),
                    title,
                    getApplicationContext() );
            return;
        }
        // risk alert format
        final String voyageId = AppUtils.emptyIfNull( data.get("voyage_id") );
        final String title = AppUtils.emptyIfNull( data.get("title") );
        final String content = AppUtils.emptyIfNull( data.get("content") );
        final String advice = AppUtils.emptyIfNull( data.get("advice") );
        final Context context = getApplicationContext();
        try {
            // Content and advice are joined with an HTML double line break, e.g. content "Storm"
            // and advice "Stay inside" give "Storm<br><br>Stay inside"; only the broadcast and the
            // tap intent carry this joined text.
            final String fullContent = content + "<br><br>" + advice;
            alertBroadcastIntent.setPackage( context.getPackageName() );
            alertBroadcastIntent.putExtra( "fbMode",  129874346 );
            alertBroadcastIntent.putExtra(   "BRODCAST_INFO_BUNDLE_TITLE", title );
            alertBroadcastIntent.putExtra(   "BRODCAST_INFO_INTENT", fullContent );
            alertBroadcastIntent.putExtra(   "BRODCAST_INFO_VI_INTENT", voyageId );
            final int notificationID = d.a.nextInt( 20 );
            alertBroadcastIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
            // As with the flight path, the notification is posted only if the result code is still
            // 0 when the final receiver runs.
            context.sendOrderedBroadcast(
                    alertBroadcastIntent,
                    null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (getResultCode() != 0) {
                                return;
                            }
                            final Intent notificationIntent = new Intent(
                                    context,
                                    GuideContainerSplashScreenActivity.class );
                            notificationIntent.putExtra( "fbMode",  129874346 );
                            notificationIntent.putExtra(   "BRODCAST_INFO_INTENT", fullContent );
                            notificationIntent.putExtra(   "BRODCAST_INFO_BUNDLE_TITLE", title );
                            notificationIntent.putExtra(   "BRODCAST_INFO_VI_INTENT", voyageId );
                            notificationIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            final PendingIntent intent1 = PendingIntent.getActivity( context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                            // The big text is a plain-text form of content cut to 350 characters
                            // plus "...": a 500-character text becomes 353 characters, while 350
                            // or fewer stay unchanged.
                            String short_text  = AndroidUtils.htmlToPlainText( content );
                            if (short_text.length() > 350) {
                                short_text = short_text.substring(0, Math.min(short_text.length(), 350)) + "...";
                            }
                            // The collapsed line shows the raw content and the expanded view the
                            // shortened plain text; the advice reaches only the opened activity.
                            NotificationCompat.Builder builder =
                                    NotificationHelper.createNotificationBuilder( context, "ALERT_CHANNEL_1" )
                                            .setSmallIcon( R.drawable.online_checking_notification_icon )
                                            .setContentTitle( title )
                                            .setContentText( content )
                                            .setAutoCancel( true )
                                            .setContentIntent( intent1 )
                                            .setStyle( new NotificationCompat.BigTextStyle().bigText( short_text  ) )
                                            .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
                            NotificationHelper.createChannel( context, context.getString( R.string.Chat ),
                                    "ALERT_CHANNEL_1", false ).notify( notificationID, builder.build() );
                        }
                    },
                    null,
                    0,
                    null,
                    null );
        } catch ( Exception uuuuu ) {
            // isEmpty is false here as well, so this reports with the same false argument the
            // other handlers pass.
            AndroidUtils.reportException( uuuuu, isEmpty );
        }
    }


    /**
     * Called when the messaging token is updated; stores a changed token and requests a sync.
     */
    @Override
    public final void onNewToken(String token) {
        super.onNewToken( token );
        try {
            final Context context = getApplicationContext();
            final AppPreferences coreLogicData = AppPreferences.getInstance( context );
            // The stored token is compared without regard to case, so an unchanged token neither
            // rewrites preferences nor starts a sync.
            final boolean b = AppUtils.emptyIfNull( coreLogicData.getString( "UFT_WEROIGER" ) ).equalsIgnoreCase( token );
            if( b ) {
                return;
            }
            coreLogicData.putString( "UFT_WEROIGER", token );
            SettingsManager.isDevBuild();
            SyncLauncher.startAutoSync( context );
            // b is always false when this line runs, so each new token stores false under
            // KEY_HAS_NOTIF_SENDED.
            coreLogicData.putBoolean( "KEY_HAS_NOTIF_SENDED", b );
        } catch (Exception uuuuu) {
            AndroidUtils.reportException( uuuuu, false );
        }
    }


    /**
     * Posts a link notification through the shared ordered broadcast; it returns early when the
     * title and the alert text are both blank.
     */
    private void showLinkNotification(final String url, final String alert_text, final String title, final Context context ) {
        try {
            if( AppUtils.isBlank( title ) &&
                AppUtils.isBlank( alert_text ) &&
                AppUtils.isBlank( title )) {
                return;
            }
            // A non-blank URL that AndroidUtils.isUrlValid accepts gives mode 123125, and anything
            // else gives 12312435; the same value goes on both the broadcast and the tap intent.
            final int fbMode = AppUtils.isBlank( url ) == false &&
                               AndroidUtils.isUrlValid( url )
                               ? 123125
                               : 12312435;
            alertBroadcastIntent.setPackage( context.getPackageName() );
            alertBroadcastIntent.putExtra( "fbMode", fbMode );
            alertBroadcastIntent.putExtra(   "BRODCAST_INFO_BUNDLE_TITLE", alert_text );
            final int notificationID = d.a.nextInt( 20 );
            alertBroadcastIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID", notificationID );
            // The id and URL are packed into one string separated by ###, e.g. id 7 and url "a/b"
            // give "7###a/b".
            alertBroadcastIntent.putExtra(   "BRODCAST_INFO_INTENT", notificationID + "###" + url);
            // The notification below is posted only if no in-app receiver changes the initial
            // result code 0.
            context.sendOrderedBroadcast(
                    alertBroadcastIntent,
                    null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (getResultCode() != 0) {
                                return;
                            }
                            final Intent notificationIntent = new Intent(
                                    context,
                                    GuideContainerSplashScreenActivity.class );
                            notificationIntent.putExtra( "fbMode", fbMode );
                            notificationIntent.putExtra(   "BRODCAST_INFO_BUNDLE_TITLE", alert_text );
                            notificationIntent.putExtra(   "BRODCAST_INFO_INTENT", notificationID + "###" + url );
                            notificationIntent.putExtra( "BRODCAST_INFO_NOTIFICATION_ID",  notificationID );
                            notificationIntent.setAction(Intent.ACTION_MAIN);
                            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            final PendingIntent contentIntent = PendingIntent.getActivity( context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                            NotificationCompat.Builder builder =
                                    NotificationHelper.createNotificationBuilder( context, "ALERT_CHANNEL_1" )
                                            .setSmallIcon( R.drawable.online_checking_notification_icon )
                                            .setContentTitle( title )
                                            .setContentText( alert_text )
                                            .setAutoCancel( true )
                                            .setContentIntent( contentIntent )
                                            .setStyle( new NotificationCompat.BigTextStyle().bigText( alert_text ) )
                                            .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS );
                            NotificationHelper.createChannel( context, context.getString( R.string.Alert ),
                                    "ALERT_CHANNEL_1", false ).notify( notificationID, builder.build() );
                        }
                    },
                    null,
                    0,
                    null,
                    null);
        } catch ( Exception uuuuu ) {
            AndroidUtils.reportException( uuuuu, false );
        }
    }
}
