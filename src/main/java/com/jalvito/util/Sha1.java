package com.jalvito.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The password as it is sent to the server: SHA-1 of its UTF-8 bytes, 40 lower-case hex digits.
 */
public class Sha1 {

	public static String getHash(String pw) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(pw.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
