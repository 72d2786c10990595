/*
 * Stand-in for the vendor framework's REST authorization: the product's implementation decides
 * whether a REST call may run, throwing an exception whose message is the API error code when not.
 */
package com.manageengine.ads.fw.api;

import javax.servlet.http.HttpServletRequest;

public interface RestAPIAuthorization {

	public boolean isAuthorized(HttpServletRequest request) throws Exception;
}
