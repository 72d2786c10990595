/*
 * Stand-in for the vendor framework's encryption interface: a secret that is stored is kept
 * encrypted.
 */
package com.zoho.framework.utils.crypto;

public interface EnDecrypt {

	public String encrypt(String plainText) throws Exception;
}
