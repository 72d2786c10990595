/*
 * Stand-in for the vendor framework's errors of a REST call that the caller made: the kinds the
 * product answers with, each with its HTTP status.
 */
package com.manageengine.ads.fw.common.exception;

public enum ADSError implements ADSErrorInterface {

	BAD_REQUEST(400), INVALID_PARAM(400), RESOURCE_NOT_FOUND(404), INVALID_METHOD(405), TOO_MANY_REQUESTS(429);

	private final int httpStatus;

	ADSError(int httpStatus) {
		this.httpStatus = httpStatus;
	}

	@Override
	public int getHttpStatus() {
		return httpStatus;
	}

	@Override
	public String getErrorCode() {
		return name();
	}
}
