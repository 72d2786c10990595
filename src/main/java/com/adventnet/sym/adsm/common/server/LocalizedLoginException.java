package com.adventnet.sym.adsm.common.server;

import javax.security.auth.login.LoginException;

/**
 * A refused sign-in whose message is a resource-bundle key (or an authentication error code) to
 * show the user in his language.
 */
public class LocalizedLoginException extends LoginException {

	private static final long serialVersionUID = 1L;

	public LocalizedLoginException(String messageKey) {
		super(messageKey);
	}
}
