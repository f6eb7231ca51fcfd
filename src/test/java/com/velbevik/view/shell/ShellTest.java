package com.velbevik.view.shell;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs the stand-in server for the class; settle() lets background work finish. */
public abstract class ShellTest {
	static StubServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StubServer.startInTarget(new File("target"));
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/** Runs the main looper while background tasks finish, until the condition holds (10 s at most). */
	static void settle(final Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
