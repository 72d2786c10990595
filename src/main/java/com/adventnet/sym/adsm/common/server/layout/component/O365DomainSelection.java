/*
 * A drop-down component whose options, Microsoft 365 account name and AD domain are read from
 * component JSON and written back out, with an extra "FcM365Accounts" list built from the tenants
 * that O365InfoCache links to the AD domain. The domain used for that lookup comes from init or
 * setADDomain, so one of them must run before serializeToJSONObject, or the lookup uses the empty
 * default.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.O365InfoCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O365DomainSelection extends FcDropDown {
    private String m365AccountName = "";
    private String adDomain = "";

    @Override
    public void init(final JSONObject fcComponentJsonObject) {
        try {
            // If "FcOption" is missing or an option lacks a key, the JSONException skips the
            // setters below, so the account name and domain keep their "" defaults.
            final JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                final JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                final FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"),
                        fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                // Options are appended to the inherited list and never cleared here, so a second
                // init adds the same options again.
                fcOptionList.add(fcOption);
            }
            // optString yields "" for a missing key, matching the field default.
            this.setM365AccountName(fcComponentJsonObject.optString("m365AccountName"));
            this.setADDomain(fcComponentJsonObject.optString("adDomain"));
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    public void setM365AccountName(final String m365AccountName) {
        this.m365AccountName = m365AccountName;
    }

    public void setADDomain(final String name) {
        this.adDomain = name;
    }

    @Override
    public JSONObject serializeToJSONObject() {
        final JSONObject fcDropDownJsonObject = super.serializeToJSONObject();
        fcDropDownJsonObject.put("m365AccountName", m365AccountName);
        fcDropDownJsonObject.put("adDomain", adDomain);
        final JSONArray m365AccList = new JSONArray();
        final ArrayList<String> m365TenantList = O365InfoCache.getInstance().getADVsM365Tenants(this.adDomain);
        // A null tenant list still produces an empty "FcM365Accounts" array, so the key is always
        // written.
        if (m365TenantList != null) {
            for (final String m365Acc : m365TenantList) {
                final JSONObject fcOptionJsonObject = new JSONObject();
                fcOptionJsonObject.put("value", m365Acc);
                fcOptionJsonObject.put("label",m365Acc);
                fcOptionJsonObject.put("isSelected", false);
                m365AccList.put(fcOptionJsonObject);
            }
        }
        fcDropDownJsonObject.put("FcM365Accounts", m365AccList);
        return fcDropDownJsonObject;
    }
}
