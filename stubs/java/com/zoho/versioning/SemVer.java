/*
 * Stand-in for the vendor's versioning framework: a semantic version MAJOR.MINOR.PATCH[-PRE][+BUILD],
 * ordered by the precedence rules of Semantic Versioning 2.0.0 (build metadata is ignored).
 */
package com.zoho.versioning;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SemVer implements Comparable<SemVer> {

	private static final Pattern FORMAT = Pattern.compile(
			"(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?(?:\\+[0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*)?");

	private final long major;
	private final long minor;
	private final long patch;
	private final String[] preRelease;

	public SemVer(String version) {
		Matcher matcher = version == null ? null : FORMAT.matcher(version.trim());
		if (matcher == null || !matcher.matches()) {
			throw new IllegalArgumentException("Not a semantic version: " + version);
		}
		major = Long.parseLong(matcher.group(1));
		minor = Long.parseLong(matcher.group(2));
		patch = Long.parseLong(matcher.group(3));
		preRelease = matcher.group(4) != null ? matcher.group(4).split("\\.") : new String[0];
	}

	@Override
	public int compareTo(SemVer other) {
		int result = Long.compare(major, other.major);
		if (result == 0) {
			result = Long.compare(minor, other.minor);
		}
		if (result == 0) {
			result = Long.compare(patch, other.patch);
		}
		if (result != 0) {
			return result;
		}
		// a version without pre-release identifiers is newer than one with them
		if (preRelease.length == 0 || other.preRelease.length == 0) {
			return Integer.compare(other.preRelease.length, preRelease.length);
		}
		for (int i = 0; i < Math.min(preRelease.length, other.preRelease.length); i++) {
			String a = preRelease[i];
			String b = other.preRelease[i];
			boolean aNumeric = a.matches("\\d+");
			boolean bNumeric = b.matches("\\d+");
			if (aNumeric && bNumeric) {
				result = Long.compare(Long.parseLong(a), Long.parseLong(b));
			} else if (aNumeric || bNumeric) {
				result = aNumeric ? -1 : 1;
			} else {
				result = a.compareTo(b);
			}
			if (result != 0) {
				return result;
			}
		}
		return Integer.compare(preRelease.length, other.preRelease.length);
	}
}
