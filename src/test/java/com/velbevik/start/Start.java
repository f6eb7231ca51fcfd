package com.velbevik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velbevik.view.GuideContainerSplashScreenActivity;

import org.robolectric.Robolectric;
import stubserver.StubServer;
import java.lang.reflect.Method;
import org.robolectric.shadows.ShadowDialog;

/** Launches the launcher activity and follows the start chain (dialogs, job services, started screens) until it opens the given screen. */
@SuppressWarnings("unchecked")
final class Start {
	private Start() {}

	private static StubServer server;

	/** Starts the stand-in server (guide data and app API) once per JVM, as its README shows. */
	static void startServer() throws Exception {
		if (server == null) server = new StubServer(new java.io.File("target/guide-data")).start(443, new java.io.File("target/stub-tls"));
	}

	static Activity runTo(final Class<? extends Activity> target) throws Exception {
		startServer();

		final android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		for (java.io.File dir : new java.io.File[] {new java.io.File("/"), android.os.Environment.getDataDirectory(), android.os.Environment.getExternalStorageDirectory(), app.getFilesDir(), app.getExternalFilesDir(null), app.getCacheDir(), app.getDatabasePath("x").getParentFile()}) {
			org.robolectric.shadows.ShadowStatFs.registerStats(dir, 1 << 20, 1 << 19, 1 << 19); // a device with 2 GB free
		}
		Activity current = Robolectric.buildActivity(GuideContainerSplashScreenActivity.class).setup().get();
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				final View positive = dialog.findViewById(android.R.id.button1);
				(positive != null && positive.getVisibility() == View.VISIBLE ? positive : dialog.findViewById(android.R.id.button2)).performClick();
				continue;
			}
			final Intent service = CapturingJobScheduler.work.isEmpty() ? shadowOf(current.getApplication()).getNextStartedService() : CapturingJobScheduler.work.remove(0);
			if (service != null) {
				runService(service);
				continue;
			}
			final Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null) {
				@SuppressWarnings("unchecked")
				final Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				current = Robolectric.buildActivity(cls, next).setup().get();
				if (cls == target) {
					shadowOf(Looper.getMainLooper()).idle();
					return current;
				}
				continue;
			}
			final View proceed = current.findViewById(com.aruba.guide.R.id.cancelBtn);
			if (proceed != null && proceed.getVisibility() == View.VISIBLE && proceed.isShown()) {
				proceed.performClick(); // the splash's continue button, shown once the download completed
				continue;
			}
			Thread.sleep(50);
		}
		return current; // the chain stopped before the target: the last screen reached
	}

	private static void runService(final Intent intent) throws Exception {
		final Class<?> cls = Class.forName(intent.getComponent().getClassName());
		final Object service = IntentService.class.isAssignableFrom(cls) ? Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().get()
				: Robolectric.buildService((Class<Service>) cls, intent).create().get();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				final Method handle = c.getDeclaredMethod(IntentService.class.isAssignableFrom(cls) ? "onHandleIntent" : "onHandleWork", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
				return;
			} catch (NoSuchMethodException e) { }
		}
	}

	/** The screen's views as indented text: class, id name and text. */
	static String dump(final View view, final String indent) {
		final StringBuilder out = new StringBuilder(indent).append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try { out.append(" #").append(view.getResources().getResourceEntryName(view.getId())); } catch (Exception e) { }
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(" \"").append(((TextView) view).getText()).append('"');
		if (view.getVisibility() != View.VISIBLE) out.append(" (hidden)");
		out.append('\n');
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) out.append(dump(group.getChildAt(i), indent + "  "));
		}
		return out.toString();
	}
}
