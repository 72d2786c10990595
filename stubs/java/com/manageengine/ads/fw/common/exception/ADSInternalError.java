/*
 * Stand-in for the vendor framework's errors of a REST call that the server made.
 */
package com.manageengine.ads.fw.common.exception;

public enum ADSInternalError implements ADSErrorInterface {

	INTERNAL_ERROR(500);

	private final int httpStatus;

	ADSInternalError(int httpStatus) {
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
