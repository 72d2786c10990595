package com.adventnet.sym.adsm.common.server.ziaassistant.mgmtListeners;

import org.json.JSONObject;

/**
 * Disables the account identified by the inherited domainName, sid and dn fields: AIEnableListener's
 * change of userAccountControl with the ACCOUNTDISABLE bit set instead of cleared.
 */
public class AIDisableListener extends AIEnableListener{

    public AIDisableListener(JSONObject configJson, Long loginId) {
        super(configJson, loginId);
        disable = true;
    }
}
