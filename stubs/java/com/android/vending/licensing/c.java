// Stand-in for the licensing library's PreferenceObfuscator (as the code customized it, name c): a preference
// store over SharedPreferences. Plain values are stored as they are; "secure" ones are stored hidden by the
// obfuscator, so a key must be read with the flag it was written with.
// Names: b(key, default[, secure]) reads, a(key, value[, secure]) writes, a(key, secure) removes a key,
// a(secure, keys...) and a(keys...) remove keys, a() clears all, a(key) tells whether a key is there.
package com.android.vending.licensing;

import android.content.SharedPreferences;

public class c {
	private final SharedPreferences preferences;
	private final a_2 obfuscator;

	public c(SharedPreferences preferences, a_2 obfuscator) {
		this.preferences = preferences;
		this.obfuscator = obfuscator;
	}

	private String read(String key, boolean secure) {
		final Object v = preferences.getAll().get(key);
		if (v == null) return null;
		if (!secure) return String.valueOf(v);
		return v instanceof String ? obfuscator.unobfuscate((String) v, key) : null;
	}

	private void writeSecure(String key, Object value) {
		preferences.edit().putString(key, obfuscator.obfuscate(String.valueOf(value), key)).apply();
	}

	public String b(String key, String def, boolean secure) {
		final String v = read(key, secure);
		return v != null ? v : def;
	}

	public int b(String key, int def, boolean secure) {
		try {
			final String v = read(key, secure);
			return v != null ? Integer.parseInt(v) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean b(String key, boolean def, boolean secure) {
		final String v = read(key, secure);
		return v != null ? Boolean.parseBoolean(v) : def;
	}

	public float b(String key, float def) {
		try {
			final String v = read(key, false);
			return v != null ? Float.parseFloat(v) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long b(String key, long def) {
		try {
			final String v = read(key, false);
			return v != null ? Long.parseLong(v) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public void a(String key, String value, boolean secure) {
		if (secure) writeSecure(key, value);
		else preferences.edit().putString(key, value).apply();
	}

	public void a(String key, int value, boolean secure) {
		if (secure) writeSecure(key, value);
		else preferences.edit().putInt(key, value).apply();
	}

	public void a(String key, boolean value, boolean secure) {
		if (secure) writeSecure(key, value);
		else preferences.edit().putBoolean(key, value).apply();
	}

	public void a(String key, float value) { preferences.edit().putFloat(key, value).apply(); }

	public void a(String key, long value) { preferences.edit().putLong(key, value).apply(); }

	public void a(String key, boolean secure) { preferences.edit().remove(key).apply(); }

	public void a(boolean secure, String... keys) { a(keys); }

	public void a(String... keys) {
		final SharedPreferences.Editor editor = preferences.edit();
		for (String key : keys) editor.remove(key);
		editor.apply();
	}

	public void a() { preferences.edit().clear().apply(); }

	public boolean a(String key) { return preferences.contains(key); }
}
