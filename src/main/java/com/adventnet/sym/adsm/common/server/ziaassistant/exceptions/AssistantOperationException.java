package com.adventnet.sym.adsm.common.server.ziaassistant.exceptions;

/**
 * An assistant operation that could not be done: its error code (UNKNOWN_ERROR when only a text
 * is known) and its text.
 */
public class AssistantOperationException extends Exception {

	private final AssistantErrorCode errorCode;

	public AssistantOperationException(String message) {
		super(message);
		this.errorCode = AssistantErrorCode.UNKNOWN_ERROR;
	}

	public AssistantOperationException(AssistantErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public AssistantOperationException(AssistantErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public AssistantErrorCode getErrorCode() {
		return errorCode;
	}
}
