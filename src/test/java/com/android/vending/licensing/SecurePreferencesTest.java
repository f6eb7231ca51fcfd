package com.android.vending.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {
	private static final byte[] SALT = {46, 65, 30, -128, 103, 57, 74, 64, 51, 88, 95, 45, 77, 117, 36, 113, 11, 32, 64, 89};

	private static c prefs(SharedPreferences sp, String deviceId) {
		return new c(sp, new a_2(SALT, "com.aruba.guide", deviceId, "PBKDF2WithHmacSHA1"));
	}

	@Test
	public void secureValuesAreStoredEncryptedAndReadOnlyByTheSameDevice() {
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("p", Context.MODE_PRIVATE);
		c store = prefs(sp, "device-1");
		store.a("ZEMAIL", "ann@example.com", true);
		store.a("ZIDSHARE", 42, true);
		store.a("plain", "visible", false);

		assertFalse(sp.getString("ZEMAIL", "").contains("ann"));
		assertEquals("visible", sp.getString("plain", null));
		assertEquals("ann@example.com", store.b("ZEMAIL", "", true));
		assertEquals(42, store.b("ZIDSHARE", -1, true));
		// a value moved under another key, or read on another device, falls back to the default
		sp.edit().putString("ZNAME", sp.getString("ZEMAIL", null)).apply();
		assertEquals("", store.b("ZNAME", "", true));
		assertEquals("", prefs(sp, "device-2").b("ZEMAIL", "", true));

		store.a(false, "ZEMAIL", "plain");
		assertFalse(store.a("ZEMAIL"));
		assertTrue(store.a("ZIDSHARE"));
	}
}
