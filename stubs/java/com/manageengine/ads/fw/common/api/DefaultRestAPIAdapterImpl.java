/*
 * Stand-in for the vendor framework's default REST adapter: serves no path resource of its own; a
 * product's adapter names its own.
 */
package com.manageengine.ads.fw.common.api;

public class DefaultRestAPIAdapterImpl implements RestAPIAdapter {

	@Override
	public boolean isValidPathResource(String resource) {
		return false;
	}
}
