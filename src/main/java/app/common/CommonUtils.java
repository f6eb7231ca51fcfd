/*
 * Static helpers for copying streams, closing quietly and debug logging.
 */
package app.common;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CommonUtils {
	/**
	 * Copies until read returns -1, reusing the caller's buffer; neither stream is flushed or
	 * closed here.
	 */
	public static void copyStream(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	public static void closeQuietly(Closeable closeable) {
		// Null is ignored, and an IOException from close is swallowed.
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	public static void logDebug(Context context) {
		Log.d("app", "analytics store of " + context.getPackageName());
	}
}
