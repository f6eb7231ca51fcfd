package com.android.vending.licensing;

import android.content.SharedPreferences;

/**
 * The app's preferences: plain typed values, or "secure" ones kept encrypted through a_2.
 * A secure value that cannot be read back gives the default.
 */
public class c {
	private final SharedPreferences prefs;
	private final a_2 obfuscator;

	public c(SharedPreferences prefs, a_2 obfuscator) {
		this.prefs = prefs;
		this.obfuscator = obfuscator;
	}

	private String read(String key) {
		return obfuscator.b(prefs.getString(key, null), key);
	}

	public String b(String key, String def, boolean secure) {
		if (!secure) {
			return prefs.getString(key, def);
		}
		String v = read(key);
		return v != null ? v : def;
	}

	public int b(String key, int def, boolean secure) {
		if (!secure) {
			return prefs.getInt(key, def);
		}
		try {
			String v = read(key);
			return v != null ? Integer.parseInt(v) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean b(String key, boolean def, boolean secure) {
		if (!secure) {
			return prefs.getBoolean(key, def);
		}
		String v = read(key);
		return v != null ? Boolean.parseBoolean(v) : def;
	}

	public float b(String key, float def) {
		return prefs.getFloat(key, def);
	}

	public long b(String key, long def) {
		return prefs.getLong(key, def);
	}

	public void a(String key, String value, boolean secure) {
		prefs.edit().putString(key, secure ? obfuscator.a(value, key) : value).apply();
	}

	public void a(String key, int value, boolean secure) {
		if (secure) {
			a(key, String.valueOf(value), true);
		} else {
			prefs.edit().putInt(key, value).apply();
		}
	}

	public void a(String key, boolean value, boolean secure) {
		if (secure) {
			a(key, String.valueOf(value), true);
		} else {
			prefs.edit().putBoolean(key, value).apply();
		}
	}

	public void a(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}

	public void a(String key, long value) {
		prefs.edit().putLong(key, value).apply();
	}

	/** Removes the key; plain and secure values share the key space. */
	public void a(String key, boolean secure) {
		prefs.edit().remove(key).apply();
	}

	public void a(boolean secure, String... keys) {
		a(keys);
	}

	public void a(String... keys) {
		SharedPreferences.Editor e = prefs.edit();
		for (String k : keys) {
			e.remove(k);
		}
		e.apply();
	}

	public void a() {
		prefs.edit().clear().apply();
	}

	public boolean a(String key) {
		return prefs.contains(key);
	}
}
