/*
 * Stand-in for kobjects' org.kobjects.base64.Base64 (not served by any registry here), compiled with the app.
 * It hands on to java.util.Base64.
 */
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
