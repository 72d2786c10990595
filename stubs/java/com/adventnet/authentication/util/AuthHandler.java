/*
 * Stand-in for the vendor's authentication library: the password hashing of the account tables.
 * An AaaPassword row keeps PASSWORD, SALT and ALGORITHM; a typed password is right when hashing it
 * with the row's salt and algorithm gives the row's PASSWORD.
 *   bcrypt                the salt is a bcrypt salt (its cost inside); the hash is BCrypt.hashpw
 *   PBKDF2WithHmacSHA512  the salt is Base64; 10000 iterations, 512 bits, the hash in Base64
 *   MD5, SHA-256          the hex digest of salt + password
 */
package com.adventnet.authentication.util;

import com.adventnet.authentication.PAM;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.mindrot.jbcrypt.BCrypt;

public class AuthHandler {

	private static final SecureRandom RANDOM = new SecureRandom();

	public String generateSalt(String algorithm) {
		if ("bcrypt".equalsIgnoreCase(algorithm)) {
			return BCrypt.gensalt(PAM.workload);
		}
		byte[] salt = new byte[16];
		RANDOM.nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt);
	}

	public String hash(String password, String salt, String algorithm) throws GeneralSecurityException {
		if ("bcrypt".equalsIgnoreCase(algorithm)) {
			return BCrypt.hashpw(password, salt);
		}
		if ("PBKDF2WithHmacSHA512".equalsIgnoreCase(algorithm)) {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10000, 512);
			return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(spec).getEncoded());
		}
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		byte[] hashed = digest.digest(((salt == null ? "" : salt) + password).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : hashed) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
