/*
 * Stand-in for the vendor framework's common utility of its common package: the same persistence
 * accessor, product id, product parameters and FIPS setting as com.manageengine.ads.fw.util.CommonUtil.
 */
package com.manageengine.ads.fw.common.util;

import com.adventnet.persistence.Persistence;

public class CommonUtil {

	public static Persistence getPersistence() {
		return com.manageengine.ads.fw.util.CommonUtil.getPersistence();
	}

	public static Long getProductId() {
		return com.manageengine.ads.fw.util.CommonUtil.getProductId();
	}

	public static String getProductParamValue(String paramName) {
		return com.manageengine.ads.fw.util.CommonUtil.getProductParamValue(paramName);
	}

	public static boolean isFIPSModeEnabled() {
		return com.manageengine.ads.fw.util.CommonUtil.isFIPSModeEnabled();
	}
}
