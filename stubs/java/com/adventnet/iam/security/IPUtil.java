/*
 * Stand-in for the vendor's security filter library: IPv4 address checks and their numeric form.
 */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

public class IPUtil {

	private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	public static boolean isValidIPv4(String ip) {
		return ip != null && IPV4.matcher(ip).matches();
	}

	/** The address as the unsigned 32-bit number it stands for, e.g. 10.0.0.1 = 167772161. */
	public static long IP_LONG(String ip) {
		long value = 0;
		for (String octet : ip.split("\\.")) {
			value = (value << 8) | Integer.parseInt(octet);
		}
		return value;
	}
}
