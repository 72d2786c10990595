/*
 * Stand-in for the vendor's security filter library: whether the response of the current request is
 * encrypted, which it is when the request came with an encrypted payload.
 */
package com.adventnet.iam.security;

public class ResponseUtil {

	public static boolean isResponsePayloadEncryptionEnabled() {
		return SecurityUtil.getCurrentRequest() instanceof SecurityRequestDecryptionWrapper;
	}
}
