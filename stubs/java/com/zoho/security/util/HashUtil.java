/*
 * Stand-in for the vendor's security filter library: the SHA-256 hash of a stream, in hex.
 */
package com.zoho.security.util;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

public class HashUtil {

	public static String computeHash(ByteArrayInputStream in) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer, 0, buffer.length)) != -1;) {
			digest.update(buffer, 0, n);
		}
		return Hex.encodeHexString(digest.digest());
	}
}
