/*
 * Stand-in for the vendor licence framework's adapter interface: the hooks a product gives the
 * licence framework around a licence upgrade, and the support (AMS) expiry it reads from the
 * licence object.
 */
package com.manageengine.ads.fw.license;

import com.adventnet.tools.prevalent.Wield;

import org.json.JSONObject;

public interface LicenseAdapter {

	public boolean preLicenseUpgrade(JSONObject json);

	public void postLicenseUpgrade(JSONObject json);

	public String getAMSExpiryDate(Wield licenseObj);
}
