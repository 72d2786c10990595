/*
 * Defines shared string constants: one log type name and five field key names, all public and
 * static.
 */
package com.adventnet.iam.security;

public class ZSecExceptionLogConstants {

	public static final String LOG_TYPE = "zsecexception";
	
	public static final String ERROR_CODE = "error_code";
	public static final String REMOTE_IP = "remote_ip";
	public static final String USER_AGENT = "user_agent";
	public static final String CAUSE = "cause";
	public static final String STATUS = "status";
}
