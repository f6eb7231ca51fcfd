/*
 * Tries one email and password sign-in through AccountApi and then UserApi against a StubServer
 * started once for the class under the target directory, and checks that both return 401, that the
 * server log records each request, and that no user credentials are stored afterwards.
 */
package com.velbevik.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velbevik.tools.AppPreferences;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Job 4: a login attempt through the app's account calls reaches the stand-in, which signs nobody in. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest {
	static StubServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = StubServer.startInTarget(new File("target"));
	}

	@Test
	public void loginIsRefusedAndNoUserIsKept() {
		Context ctx = RuntimeEnvironment.getApplication();
		// The 401 from AccountApi comes before the credential check, so a refused login must leave
		// none behind.
		assertEquals(401, AccountApi.loginWithEmailPassword(ctx, "ann@mail.example", "secret", null));
		assertTrue(server.log.contains("POST service.example/verify_user_login"));
		assertFalse(AppPreferences.hasUserCredentials(ctx));
		assertEquals(401, UserApi.logIn("ann@mail.example", "secret", ctx).code);
		assertTrue(server.log.contains("POST accounts.example/api/v1/user/auth"));
	}
}
