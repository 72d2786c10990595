/*
 * Groups string identifiers for report kinds covering users, groups, group members, team channels,
 * service principals, logons and mailbox permissions. All are static final String literals, so
 * they are compile-time constants and their values are inlined into any class that references
 * them.
 */
package com.adventnet.sym.adsm.common.server.reports;

public class O365ReportConstants {

	public static final String OMP_ALL_USERS_REPORT = "ALL_USERS";
	/**
	 * Some values repeat the constant name without the OMP_ prefix, while others such as this one
	 * use a different token, so a name cannot be derived from its value.
	 */
	public static final String OMP_ALL_USERS_PROXY_REPORT = "O365_ALL_USERS_PROXY_REPORT";
	public static final String OMP_LICENSED_USER_REPORT = "LICENSED_USERS";
	public static final String OMP_UNLICENSED_USER_REPORT = "UNLICENSED_USERS";
	public static final String OMP_INACTIVE_USER_REPORT = "INACTIVE_USERS";
	public static final String OMP_ALL_GROUPS = "ALL_GROUPS";
	public static final String OMP_SECURITY_GROUPS = "SECURITY_GROUPS";
	public static final String OMP_DISTRIBUTION_GROUPS = "DISTRIBUTION_GROUPS";
	public static final String OMP_GROUP_MEMBERS = "GROUP_MEMBERS";
	public static final String OMP_TEAM_CHANNEL = "TEAM_CHANNEL";
	public static final String OMP_SERVICE_PRINCIPAL = "SERVICE_PRINCIPAL";
	public static final String OMP_USERS_LAST_LOGON = "O365_USERS_LOGON_REPORT";
	public static final String OMP_RECIPIENT_SEND_AS = "RECIPIENT_SEND_AS";
	public static final String OMP_RECIPIENT_SEND_ON_BEHALF = "RECIPIENT_SEND_ON_BEHALF";
	public static final String OMP_O365_MAILBOX_PERMISSION_PROXY_REPORT = "O365_MAILBOX_PERMISSION_PROXY_REPORT";
	public static final String OMP_O365_MAILBOX_AND_PERMISSIONS_REPORT = "MBX_AND_PERMISSIONS";
}
