package com.adventnet.sym.adsm.common.server.helpdesk;

import javax.servlet.http.HttpServletRequest;

/**
 * What the technician whose auth token a REST API call carries may do: the same as his sign-in
 * gives him (ADMPAuthObject), built for the one call instead of a session.
 */
public class RestAPIAuthObject extends ADMPAuthObject {

	private static final long serialVersionUID = 1L;

	public RestAPIAuthObject(Long loginId, HttpServletRequest request) {
		super(loginId);
	}
}
