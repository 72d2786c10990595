/*
 * Stand-in for the vendor's Microsoft 365 client library: its users' roles. Reports and tasks run
 * by the product itself run as the library's default administrator (user id 1).
 */
package com.manageengine.o365.server.authentication.account;

public class RoleHandler {

	private static final Long DEFAULT_ADMIN_USER_ID = Long.valueOf(1L);

	private RoleHandler() {
	}

	public static Long getDefaultAdminUserId() {
		return DEFAULT_ADMIN_USER_ID;
	}
}
