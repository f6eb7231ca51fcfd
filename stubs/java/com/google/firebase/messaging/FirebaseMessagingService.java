// Stand-in for Firebase Cloud Messaging (firebase-messaging): a service that is handed incoming messages and new
// tokens; no message arrives from outside, a run hands them in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {}

	public void onNewToken(String token) {}

	@Override
	public IBinder onBind(Intent intent) { return null; }
}
