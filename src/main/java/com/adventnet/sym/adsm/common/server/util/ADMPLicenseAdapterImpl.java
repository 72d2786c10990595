/*
 * Reads a license's AMS expiry date and supplies license-upgrade hooks for the license framework.
 * The pre-upgrade hook approves every upgrade and the post-upgrade hook does nothing. The expiry
 * date comes first from the "Expiry" entry of the license's "SupportType" module properties, and
 * otherwise from the license's own AMS expiry.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.tools.prevalent.Wield;
import com.manageengine.ads.fw.license.LicenseAdapter;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADMPLicenseAdapterImpl implements LicenseAdapter {

    private static Logger logger = Logger.getLogger("default");

    @Override
    public boolean preLicenseUpgrade(JSONObject json) {
        return true;
    }

    @Override
    public void postLicenseUpgrade(JSONObject json) {}

    @Override
    public String getAMSExpiryDate(Wield licenseObj) {
        String amsExpiryDate = null;
        try {
            Properties supportTypeProperties = licenseObj.getModuleProperties("SupportType");
            if (supportTypeProperties != null && supportTypeProperties.containsKey("Expiry")) {
                amsExpiryDate = (String) supportTypeProperties.get("Expiry");
            }
            // Falls back when the module has no "Expiry" entry or that entry is null. Any
            // exception is logged at INFO and the method returns whatever value it held, possibly
            // null.
            if(amsExpiryDate == null){
                amsExpiryDate = licenseObj.getAMSExpiry();
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting AMS Expiry date: ", e);
        }
        return amsExpiryDate;
    }

}
