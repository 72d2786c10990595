package com.adventnet.sym.adsm.security.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The server's RSA key pair for values that the login page encrypts before it sends them (the
 * password, with request parameter is_admp_pass_encrypted=true): the page encrypts with the public
 * key (RSA, PKCS#1 v1.5 padding, Base64) and decrypt() turns the value back. The pair is made when
 * the server first needs it and lives as long as the server runs.
 */
public class RSAKeyPairGenerator
{
	private static RSAKeyPairGenerator instance = null;
	private final KeyPair keyPair;

	private RSAKeyPairGenerator() throws NoSuchAlgorithmException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
	}

	public static synchronized RSAKeyPairGenerator getInstance() throws NoSuchAlgorithmException
	{
		if(instance == null)
		{
			instance = new RSAKeyPairGenerator();
		}
		return instance;
	}

	/** The public key (X.509, Base64) that the login page encrypts with. */
	public String getPublicKey()
	{
		return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
	}

	public String decrypt(String encryptedValue) throws Exception
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		return new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValue)), StandardCharsets.UTF_8);
	}
}
