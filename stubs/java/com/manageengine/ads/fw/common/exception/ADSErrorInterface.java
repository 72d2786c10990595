/*
 * Stand-in for the vendor framework's error kinds of the REST API: each kind has the HTTP status
 * its answers carry and a code of its own.
 */
package com.manageengine.ads.fw.common.exception;

public interface ADSErrorInterface {

	public int getHttpStatus();

	public String getErrorCode();
}
