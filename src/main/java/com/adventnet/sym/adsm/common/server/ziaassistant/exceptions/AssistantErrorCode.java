package com.adventnet.sym.adsm.common.server.ziaassistant.exceptions;

/**
 * Why an assistant operation failed, with the text the assistant is told.
 */
public enum AssistantErrorCode {

	UNAUTHORIZED_MGMT_ACTION("You are not authorized to perform this management action."),
	UNKNOWN_ERROR("An unknown error occurred while processing the request.");

	private final String message;

	AssistantErrorCode(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
