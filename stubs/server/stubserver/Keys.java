// Stands in for the back end's side of the app's encrypted requests: it gets each key the way the
// app does, through the app's own AppUtils.decryptDes over the encrypted string resources made for
// this project (src/main/res/values/strings.xml), and AES-decrypts or -encrypts with it.
package stubserver;

import com.velbevik.tools.AppUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Keys {

	private static final Map<String, String> keys = new HashMap<>();

	static synchronized String key(String group) throws Exception {
		String key = keys.get(group);
		if (key == null) {
			String xml = new String(Files.readAllBytes(new File(System.getProperty("stub.strings", "src/main/res/values/strings.xml")).toPath()), StandardCharsets.UTF_8);
			key = AppUtils.decryptDes(value(xml, group + "_sk"), value(xml, group + "_em"), value(xml, group + "_ss"));
			keys.put(group, key);
		}
		return key;
	}

	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<string name=\"" + name + "\">([^<]*)</string>").matcher(xml);
		if (!m.find()) throw new IllegalStateException("no string " + name);
		return m.group(1);
	}

	/** Base64 text of AES/ECB (PKCS#7 padding, as the app's) bytes, decrypted. */
	static String decrypt(String group, String base64) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(group).getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	static String encrypt(String group, String text) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(group).getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
