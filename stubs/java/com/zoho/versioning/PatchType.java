/*
 * Stand-in for the vendor's versioning framework: what applying a patch does to the installed
 * version, from the installed version compared with the patch's.
 */
package com.zoho.versioning;

public enum PatchType {
	/** the patch is newer than what is installed */
	UPGRADE,
	/** the patch has the installed version */
	SAME,
	/** the patch is older than what is installed */
	DOWNGRADE;

	/** installedVsPatch: the installed version compared with the patch's version */
	public static PatchType getType(int installedVsPatch) {
		return installedVsPatch < 0 ? UPGRADE : installedVsPatch == 0 ? SAME : DOWNGRADE;
	}
}
