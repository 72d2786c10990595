package com.adventnet.sym.adsm.common.webclient.api;

import com.manageengine.ads.fw.api.RestAPIErrorHandler;

import java.util.Properties;

/**
 * The product's error table of the REST API, as the REST layer asks it: an error code gives its
 * SEVERITY, STATUS_MESSAGE and ERROR_CODE. This base knows no code (null); APIErrorHandler lists
 * the product's codes.
 */
public class ADMPAPIErrorHandler implements RestAPIErrorHandler {

	@Override
	public Properties getErrorProperties(String errorCode, Properties params) {
		return null;
	}
}
