// Stand-in for the backup and recovery module's licence utility: no backup licence is installed here, so no user is enabled for backup.
package com.manageengine.rmp.licensing;

public class LicenseUtil
{
	/** The number of users enabled for backup under the module's licence: none without a licence. */
	public static int getEnableUserCount()
	{
		return 0;
	}
}
