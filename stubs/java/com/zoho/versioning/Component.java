/*
 * Stand-in for the vendor's versioning framework: a versioned component, which orders the version
 * strings written for it.
 */
package com.zoho.versioning;

public interface Component {

	/** negative, zero or positive as v1 is older than, the same as, or newer than v2 */
	int compare(String v1, String v2);
}
