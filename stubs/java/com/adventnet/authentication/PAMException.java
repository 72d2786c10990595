/*
 * Stand-in for the vendor's authentication library: the failure of a pluggable authentication
 * module (an account that cannot be read, a hash algorithm it does not know). It is a
 * LoginException, so the sign-in reports it as any other refused sign-in.
 */
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {

	private static final long serialVersionUID = 1L;

	public PAMException(String message) {
		super(message);
	}

	public PAMException(String message, Throwable cause) {
		super(message);
		initCause(cause);
	}
}
