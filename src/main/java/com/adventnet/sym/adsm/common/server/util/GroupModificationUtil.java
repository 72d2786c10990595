package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;

/**
 * Reads a group's groupType value: the security flag (0x80000000) gives the type, the low bits
 * the scope (2 global, 4 domain local, 8 universal). The values are resource keys.
 */
public class GroupModificationUtil {

	/**
	 * "groupType" and "groupScope" of the groupType value (decimal, as the directory stores it):
	 * -2147483646 gives the security type and the global scope.
	 */
	public static HashMap<String, String> getGroupScopeAndType(String groupTypeValue) {
		HashMap<String, String> result = new HashMap<String, String>();
		long value = Long.parseLong(groupTypeValue.trim());
		result.put("groupType", (value & 0x80000000L) != 0 ? "admp.reports.group_reports.group_type.security" : "admp.reports.group_reports.group_type.distribution");
		String scope;
		if ((value & 0x8) != 0) {
			scope = "admp.reports.group_reports.group_scope.universal";
		} else if ((value & 0x4) != 0) {
			scope = "admp.reports.group_reports.group_scope.domain_local";
		} else {
			scope = "admp.reports.group_reports.group_scope.global";
		}
		result.put("groupScope", scope);
		return result;
	}
}
