// Stand-in for the licensing library's AESObfuscator (as the code customized it, name a_2): hides preference
// values with AES under a key made (PBKDF2) from the salt, the package name, the device id and the algorithm
// name. A value only reads back under the key it was written for.
package com.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	public a_2(byte[] salt, String packageName, String deviceId, String algorithm) {
		try {
			final byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec((algorithm + packageName + deviceId).toCharArray(), salt, 1024, 384)).getEncoded();
			key = new SecretKeySpec(Arrays.copyOf(k, 32), "AES");
			iv = new IvParameterSpec(Arrays.copyOfRange(k, 32, 48));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	String obfuscate(String value, String name) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((name + "\n" + value).getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The hidden value, or null when it was not written by this obfuscator for this name. */
	String unobfuscate(String obfuscated, String name) {
		try {
			final String s = new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
			return s.startsWith(name + "\n") ? s.substring(name.length() + 1) : null;
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return null;
		}
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, key, iv);
		return c;
	}
}
