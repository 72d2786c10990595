/*
 * Stand-in for the vendor's authentication library: the pluggable authentication module's
 * settings. workload is the bcrypt cost (log2 of the rounds) that new password hashes get; the
 * sign-in sets it from the account's password profile (AaaPasswordProfile.FACTOR).
 */
package com.adventnet.authentication;

public class PAM {

	public static int workload = 10;

	private PAM() {
	}
}
