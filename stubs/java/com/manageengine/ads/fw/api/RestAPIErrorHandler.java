/*
 * Stand-in for the vendor framework's REST error table: the product's implementation turns an API
 * error code into its SEVERITY, STATUS_MESSAGE and ERROR_CODE.
 */
package com.manageengine.ads.fw.api;

import java.util.Properties;

public interface RestAPIErrorHandler {

	public Properties getErrorProperties(String errorCode, Properties params);
}
