/*
 * Stand-in for the vendor framework's AES-256 encryption: AES-256-GCM with a random 12-byte nonce
 * in front of the cipher text, Base64 encoded. The key is made once and kept in
 * <server home>/conf/framework.key.
 */
package com.zoho.framework.utils.crypto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnDecryptAES256Impl implements EnDecrypt {

	public String encrypt(String plainText) throws Exception {
		byte[] nonce = new byte[12];
		new SecureRandom().nextBytes(nonce);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, nonce));
		byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[nonce.length + cipherText.length];
		System.arraycopy(nonce, 0, out, 0, nonce.length);
		System.arraycopy(cipherText, 0, out, nonce.length, cipherText.length);
		return Base64.getEncoder().encodeToString(out);
	}

	private static synchronized byte[] getKey() throws Exception {
		String home = System.getProperty("server.home", System.getProperty("app.home", "."));
		File keyFile = new File(home, "conf" + File.separator + "framework.key");
		if (!keyFile.isFile()) {
			byte[] key = new byte[32];
			new SecureRandom().nextBytes(key);
			keyFile.getParentFile().mkdirs();
			Files.write(keyFile.toPath(), Base64.getEncoder().encode(key));
		}
		return Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim());
	}
}
