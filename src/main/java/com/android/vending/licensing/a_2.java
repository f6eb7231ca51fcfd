package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's copy of the licensing library's AES obfuscator: values are encrypted with a key
 * derived (by the given algorithm) from the package name and device id, salted, and bound to
 * their preference key.
 */
public class a_2 {
	private static final String MARK = "vending.obfuscated.";
	private final SecretKey key;
	private final byte[] iv;

	public a_2(byte[] salt, String packageName, String deviceId, String algorithm) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Invalid environment", e);
		}
		iv = Arrays.copyOf(salt, 16);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, key, new IvParameterSpec(iv));
		return c;
	}

	/** The value encrypted for this preference key, or null for a null value. */
	public String a(String value, String prefKey) {
		if (value == null) {
			return null;
		}
		try {
			byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal((MARK + prefKey + value).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Invalid environment", e);
		}
	}

	/** The value decrypted, or null when it was not written for this key by this device. */
	public String b(String stored, String prefKey) {
		if (stored == null) {
			return null;
		}
		try {
			String plain = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(stored, Base64.DEFAULT)), StandardCharsets.UTF_8);
			return plain.startsWith(MARK + prefKey) ? plain.substring(MARK.length() + prefKey.length()) : null;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}
}
