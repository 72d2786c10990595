/*
 * Stand-in for the vendor framework's REST adapter: the product tells the REST framework which
 * path resources (the operation at the end of a REST URI) it serves.
 */
package com.manageengine.ads.fw.common.api;

public interface RestAPIAdapter {

	public boolean isValidPathResource(String resource);
}
