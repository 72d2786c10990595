package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;

/**
 * Reads a group's groupType value: the security flag (0x80000000) gives the type, the low bits
 * the scope (2 global, 4 domain local, 8 universal; 4 with 1 built-in local). The values are the
 * resource keys the synced group tables hold (group_scopes.*).
 */
public class GroupModificationUtil {

	/**
	 * "groupType" and "groupScope" of the groupType value (decimal, as the directory stores it):
	 * -2147483646 gives the security type and the global scope.
	 */
	public static HashMap<String, String> getGroupScopeAndType(String groupTypeValue) {
		HashMap<String, String> result = new HashMap<String, String>();
		long value = Long.parseLong(groupTypeValue.trim());
		result.put("groupType", (value & 0x80000000L) != 0 ? "admp.reports.group_reports.group_scopes.security" : "admp.reports.group_reports.group_scopes.distribution");
		String scope;
		if ((value & 0x8) != 0) {
			scope = "admp.reports.group_reports.group_scopes.universal";
		} else if ((value & 0x4) != 0) {
			// a built-in group (0x1, created by the system) is a domain local group of its own kind
			scope = (value & 0x1) != 0 ? "admp.reports.group_reports.group_scopes.builtin_local" : "admp.reports.group_reports.group_scopes.domain_local";
		} else {
			scope = "admp.reports.group_reports.group_scopes.global";
		}
		result.put("groupScope", scope);
		return result;
	}
}
