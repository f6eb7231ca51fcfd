// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served): nothing is reported anywhere; keys and
// non-fatal exceptions go to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	public static void setString(String key, String value) { Log.i("Crashlytics", key + "=" + value); }

	public static void logException(Throwable throwable) { Log.w("Crashlytics", "non-fatal", throwable); }
}
