/*
 * Holds one form field's mailbox-server choice: the selected server DN and its display name, the
 * mailbox-server and DAG option lists shown with it, and an optional mailbox store. State comes
 * from one of the init overloads (layout table, a preloaded DataObject, or serialized JSON), or
 * from the CSV, bulk-table, AD or rule-value loaders. It is then written out through
 * addRow/updateRow, serializeToJSONObject, setAttributesToAD or the bulk-management methods. A DN
 * of "0" means nothing chosen, an "auto__" prefix carries a domain for automatic server choice,
 * and a "dag__" prefix carries a DAG name that is resolved to a server only when writing to AD.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;

import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcMailBoxServer extends Component {

    /**
     * "0" is the empty marker tested by hasEmptyValue, setAttributesToAD and
     * getRuleFieldListDisplayValue; other values may carry an "auto__" or "dag__" prefix, or be a
     * plain server DN.
     */
    private String serverDN = "0";
    /**
     * Written to the LABEL column; the CSV, bulk-table and AD loaders set it equal to the DN
     * rather than to a readable name.
     */
    private String serverName = "";
    /**
     * The database init paths replace this list by reference, while the JSON paths and
     * setValuesFromAD append to it, so running a JSON init twice on one instance duplicates
     * entries.
     */
    private ArrayList<FcOption> fcMailBoxServersList = new ArrayList<FcOption>();
    private ArrayList<FcOption> fcDagList = new ArrayList<FcOption>();
    /**
     * Stays 0 unless setAuthorizationDetails runs; getSpecifiedMailBoxServers uses it to look up
     * which servers this login may see.
     */
    private Long loginId = 0L;
    /**
     * Set only by the init overloads that take a layout field; init(JSONObject) leaves it empty,
     * which then feeds the login-to-server lookup.
     */
    private String domainName = "";
    /**
     * Null unless filled from JSON, rule values or fillMailboxStoreValues; while null,
     * serializeToJSONObject omits the key and the rule display shows the server alone.
     */
    private FcMailBoxStore fcMailBoxStore = null;

    @Override
    public void init(FcLayoutField fcLayoutField) {
        // Passing an empty JSON object forces the layout-table branch of the two-argument init.
        init(fcLayoutField, new JSONObject());
    }
    
        @Override
    public void setAuthorizationDetails(FcLayoutField fcLayoutField, JSONObject authorizationDetails) {
        try {
            // Expects an ADMPAuthObject under "authObject"; a missing key or other type throws
            // before super is called, so both loginId and the parent's details stay unchanged and
            // the error is only printed.
            ADMPAuthObject authObject = (ADMPAuthObject)authorizationDetails.get("authObject");
            loginId = authObject.getLoginId(); 
            super.setAuthorizationDetails(fcLayoutField, authorizationDetails);
            
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void init(FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

        super.init(fcLayoutField);
        this.domainName = fcLayoutField.getDomainName();

        // An empty JSON means there is no client state, so the saved value is read from the
        // database; otherwise the JSON is taken as the whole component state.
        if (fcComponentJsonObject.length() == 0) {

            // Selects the saved value row of this component's layout table by the field's
            // LAYOUT_FIELD_ID.
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);

            try {
                DataObject dataObject = CommonUtil.getPersistence().get(layoutDatatableName, cri);

                // With no saved row, serverDN stays "0" and both option lists stay empty.
                if (!dataObject.isEmpty()) {
                    Row r = dataObject.getFirstRow(layoutDatatableName);
                    serverDN = (String) r.get("VALUE");
                    serverName = (String) r.get("LABEL");

                    // Without a domain the saved value is still read, but no options are loaded to
                    // choose from.
                    if ((fcLayoutField.getDomainName() != null) && !fcLayoutField.getDomainName().equals("")) {
                        // The full list is loaded with the default login id; per-login filtering
                        // happens later in getSpecifiedMailBoxServers, at serialization time.
                        ArrayList<FcOption> fcMailBoxServersList = FcLayoutUtil.getMailBoxServerDetails(fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle(), FcLayoutUtil.DEFAULT_LOGIN_ID);
                        setFcMailBoxServersList(fcMailBoxServersList);
                        ArrayList<FcOption> fcDagList = FcLayoutUtil.getDagDetails(fcLayoutField.getDomainName());
                        setFcDagList(fcDagList);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // getString and getJSONArray throw JSONException on a missing key; the exception
                // is only printed, so fields assigned before the failure keep their new values and
                // the rest keep their defaults.
                serverDN = fcComponentJsonObject.getString("serverDN");
                serverName = fcComponentJsonObject.getString("serverName");
                JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("mailBoxServersList");
                for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                    JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                    // Each entry must carry value, label and isSelected, or the loop stops at that
                    // entry and later options are lost.
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                    fcMailBoxServersList.add(fcOption);
                }

                JSONArray fcDagOptionsJsonArr = fcComponentJsonObject.getJSONArray("dagList");
                for (int i = 0; i < fcDagOptionsJsonArr.length(); i++) {
                    JSONObject fcOptionJsonObj = fcDagOptionsJsonArr.getJSONObject(i);
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                    fcDagList.add(fcOption);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init(DataObject dataObject, FcLayoutField fcLayoutField, JSONObject fcComponentJsonObject) {

        // Without a preloaded DataObject this falls back to the two-argument init, which queries
        // the database itself.
        if (dataObject == null) {
            init(fcLayoutField, fcComponentJsonObject);
            return;
        }
        
        this.domainName = fcLayoutField.getDomainName();
        super.init(fcLayoutField);
        if (fcComponentJsonObject.length() == 0) {
            Criteria cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), fcLayoutField.getLayoutFieldId(), 0);
            try {
                // Reads from the supplied DataObject instead of querying, so the caller must have
                // loaded this field's layout-table rows into it.
                Row r = dataObject.getRow(layoutDatatableName, cri);

                if (r != null) {
                    serverDN = (String) r.get("VALUE");
                    serverName = (String) r.get("LABEL");
                    // Takes the first FcMailBoxStoreVals row present, not one matched to this
                    // field; an empty or "0" store skips the correction below.
                    Row mailStoreRow = dataObject.getRow("FcMailBoxStoreVals");
                    String mailStore = (mailStoreRow != null) ? (String) mailStoreRow.get("VALUE") : null;
                    // DAG values are excluded because a "dag__" value is not a key in the
                    // per-server store cache.
                    if (mailStore != null && !mailStore.equals("") && !mailStore.equals("0") && !serverDN.startsWith("dag__")) {
                        Hashtable storeCache = DomainInfoCache.getInstance().getExchangeStoreCache(fcLayoutField.getDomainName());
                        // The cache maps a server DN to Properties holding "storeList" and
                        // "serverName"; stores is null when the saved server is absent, and the
                        // next test checks that case first so contains is never reached on null.
                        ArrayList stores = (storeCache.get(serverDN) != null) ? (ArrayList) ((Properties) storeCache.get(serverDN)).get("storeList") : null;
                        if ((storeCache.get(serverDN) == null) || !stores.contains(mailStore)) {
                            // Fields 2088 and 4109 keep the saved server even when it does not
                            // list the saved store.
                            if (fcLayoutField.getFieldId() != 2088 && fcLayoutField.getFieldId() != 4109) {
                                // Move to the mailbox server that actually holds the saved store
                                for (Object keyo : storeCache.keySet()) {
                                    String mailboxServerDN = (String) keyo;
                                    // Example: saved server A lists stores [s1] and the saved
                                    // store is s2, held by server B; the loop sets serverDN and
                                    // serverName to B's. The first match in Hashtable iteration
                                    // wins, and that order is unspecified if several servers list
                                    // the store.
                                    stores = (ArrayList) ((Properties) storeCache.get(mailboxServerDN)).get("storeList");
                                    if (stores.contains(mailStore)) {
                                        String mailboxServerName = (String) ((Properties) storeCache.get(mailboxServerDN)).get("serverName");
                                        serverDN = mailboxServerDN;
                                        serverName = mailboxServerName;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Option lists are loaded only after any correction, so the corrected server
                    // is the value shown among them.
                    if ((fcLayoutField.getDomainName() != null) && !fcLayoutField.getDomainName().equals("")) {
                        ArrayList<FcOption> fcMailBoxServersList = FcLayoutUtil.getMailBoxServerDetails(fcLayoutField.getDomainName(), fcLayoutField.getAdventNetResourceBundle(), FcLayoutUtil.DEFAULT_LOGIN_ID);
                        setFcMailBoxServersList(fcMailBoxServersList);
                        ArrayList<FcOption> fcDagList = FcLayoutUtil.getDagDetails(fcLayoutField.getDomainName());
                        setFcDagList(fcDagList);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Same JSON restore as the two-argument init; a missing key stops the restore
                // part-way, and the error is only printed.
                serverDN = fcComponentJsonObject.getString("serverDN");
                serverName = fcComponentJsonObject.getString("serverName");
                JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("mailBoxServersList");
                for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                    JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                    fcMailBoxServersList.add(fcOption);
                }

                JSONArray fcDagOptionsJsonArr = fcComponentJsonObject.getJSONArray("dagList");
                for (int i = 0; i < fcDagOptionsJsonArr.length(); i++) {
                    JSONObject fcOptionJsonObj = fcDagOptionsJsonArr.getJSONObject(i);
                    FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                    fcDagList.add(fcOption);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private JSONArray getSpecifiedMailBoxServers() {
        // Returns the server DNs mapped to this login in the domain; an empty list means the login
        // is not restricted.
        ArrayList<String> allowedExchangeDN = ExchangeUtil.getADSMLoginIdVsExchServerMapping(domainName, loginId);
        boolean isAllowedExchangeDNAvailable = allowedExchangeDN.size() > 0 ? true : false;

        JSONArray fcOptionArray = new JSONArray();
        FcOption fcOption;

        int mailBoxServersListSize = fcMailBoxServersList.size();
        // Unrestricted: every option is serialized unchanged and in order.
        if (!isAllowedExchangeDNAvailable) {
            for (int i = 0; i < mailBoxServersListSize; i++) {
                fcOption = fcMailBoxServersList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcOptionArray.put(fcOptionJsonObject);
            }
        } else {
            // The first two entries are always kept; the second one points to the first allowed server
            for (int i = 0; i < mailBoxServersListSize; i++) {
                fcOption = fcMailBoxServersList.get(i);
                // Example: options [o0, o1, A, B, C] with allowed [B, C]: o0 is kept, o1 keeps its
                // label but takes value B, A is dropped, and B and C are kept, giving four
                // entries.
                if (i == 1) {
                    fcOption = new FcOption(allowedExchangeDN.get(0), fcOption.getLabel());
                }
                String legacyDn = fcOption.getValue();

                // The i < 2 test keeps the first two entries whether or not their values are
                // allowed.
                if (allowedExchangeDN.contains(legacyDn) || i < 2) {
                    JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                    fcOptionArray.put(fcOptionJsonObject);
                }
            }
        }
        
        return fcOptionArray;
    }

    @Override
    public JSONObject serializeToJSONObject() {

        JSONObject fcForwardMailsJsonObject = new JSONObject();
        try {
            fcForwardMailsJsonObject.put("serverDN", serverDN);
            fcForwardMailsJsonObject.put("serverName", serverName);
            // Filtering happens here, so the JSON sent out varies by login while the stored list
            // does not.
            JSONArray fcOptionArray = getSpecifiedMailBoxServers();
            JSONArray fcDagOptionArray = new JSONArray();
            for (int i = 0; i < fcDagList.size(); i++) {
                FcOption fcOption = fcDagList.get(i);
                JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
                fcDagOptionArray.put(fcOptionJsonObject);
            }
            fcForwardMailsJsonObject.put("mailBoxServersList", fcOptionArray);
            fcForwardMailsJsonObject.put("dagList", fcDagOptionArray);
            if (fcMailBoxStore != null) {
                // The store is nested as a JSON string, not an object; init(JSONObject) parses it
                // back with new JSONObject(getString(...)).
                fcForwardMailsJsonObject.put("fcMailBoxStore", fcMailBoxStore.serializeToJSONObject().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return fcForwardMailsJsonObject;
    }

    @Override
    public void init(JSONObject fcComponentJsonObject) {

        try {
            serverDN = fcComponentJsonObject.getString("serverDN");
            serverName = fcComponentJsonObject.getString("serverName");

            JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("mailBoxServersList");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                fcMailBoxServersList.add(fcOption);
            }

            fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("dagList");
            for (int i = 0; i < fcOptionsJsonArr.length(); i++) {
                JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
                FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected"));
                fcDagList.add(fcOption);
            }

            // Only storeDN and storeName are read back from the nested string, and the mail-stores
            // array is not restored.
            if (fcComponentJsonObject.has("fcMailBoxStore")) {
                fcMailBoxStore = new FcMailBoxStore();
                JSONObject mailboxStoreJSON = new JSONObject(fcComponentJsonObject.getString("fcMailBoxStore"));
                fcMailBoxStore.setStoreDN(mailboxStoreJSON.getString("storeDN"));
                fcMailBoxStore.setStoreName(mailboxStoreJSON.getString("storeName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void addRow(Row fcFieldRow, DataObject dataObj) throws com.adventnet.persistence.DataAccessException {

        // Inserts a fresh layout-table row linked by the given field row's LAYOUT_FIELD_ID; the
        // mailbox store is not written here.
        Row r = new Row(layoutDatatableName);
        r.set("LAYOUT_FIELD_ID", fcFieldRow.get("LAYOUT_FIELD_ID"));
        r.set("LABEL", serverName);
        r.set("VALUE", serverDN);
        dataObj.addRow(r);

    }

    @Override
    public boolean updateRow(FcLayoutField fcLayoutField, DataObject dataObj, Hashtable<Long, JSONObject> errorHandler, AdventNetResourceBundle rb) throws com.adventnet.persistence.DataAccessException {
        // The field is found by FIELD_ID first because the value row is keyed by that field's
        // LAYOUT_FIELD_ID.
        Criteria cri = new Criteria(Column.getColumn("FcLayoutFields", "FIELD_ID"), fcLayoutField.getFieldId(), 0);
        try {
            Row fieldsRow = dataObj.getRow("FcLayoutFields", cri);
            // A missing field is reported in errorHandler under the field id and returns false; a
            // missing value row further on returns false without any error entry.
            if (fieldsRow == null) {
                JSONObject json = new JSONObject();
                json.put("SEVERITY", "FIELD_UNAVAILABILITY");
                json.put("MESSAGE", "FIELD_UNAVAILABILITY");
                errorHandler.put(fcLayoutField.getFieldId(), json);
                return false;
            }
            cri = new Criteria(Column.getColumn(layoutDatatableName, "LAYOUT_FIELD_ID"), (Long) fieldsRow.get("LAYOUT_FIELD_ID"), 0);
            Row r = dataObj.getRow(layoutDatatableName, cri);
            if (r == null) {
                return false;
            }
            // Overwrites the existing row in place; the caller must persist dataObj for the change
            // to be saved.
            r.set("LABEL", serverName);
            r.set("VALUE", serverDN);
            dataObj.updateRow(r);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isUserChangedValue(FcLayoutField toClientField) {
        boolean returnValue = false;
        // Assumes the other field's component is an FcMailBoxServer; only the DN is compared,
        // case-sensitively, so a change to the name alone does not count.
        FcMailBoxServer toClientC = (FcMailBoxServer) toClientField.getIComponent();
        if (!toClientC.getServerDN().equals(this.getServerDN())) {
            returnValue = true;
        }
        return returnValue;
    }

    @Override
    public void applyTemplate(FcLayoutField userDataField) {
        Long componentId = userDataField.getComponentId();
        // Only component id 43 has its server copied over the template; for any other id the
        // template value stays.
        if (componentId == 43) {
            FcMailBoxServer userC = (FcMailBoxServer) userDataField.getIComponent();
            setServerName(userC.getServerName());
            setServerDN(userC.getServerDN());
            logg.log(Level.INFO, " Apply Template User field update over the template value " + userC.getServerDN() + userC.getServerName());
        }
    }

    @Override
    public void setAttributesToAD(FcLayoutField fcLayoutField, boolean isModification) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        // Only the first attribute of the field is written.
        FcAttributes fcAttribute = fcAttributesList.get(0);

        // On creation an empty choice sets null; on modification "0" falls through to the else
        // branch and is written as "0".
        if (!isModification && hasEmptyValue()) {
            fcAttribute.setAttributeValue(null);
        } else {
            if (getServerDN() != null && !(getServerDN().equals("0"))) {
                String exchangeServerDN = getServerDN();
                // "auto__" is six characters, so substring(6) gives the domain, e.g.
                // "auto__corp.local" gives "corp.local"; if the cache has no LEGACY_EXCHANGE_DN,
                // the prefixed value itself is written.
                if (exchangeServerDN.startsWith("auto__")) {
                    Hashtable autoExchServerDet = DomainInfoCache.getInstance().getAutoMailServerForDomain(exchangeServerDN.substring(6));
                    if (autoExchServerDet.get("LEGACY_EXCHANGE_DN") != null) {
                        exchangeServerDN = (String) autoExchServerDet.get("LEGACY_EXCHANGE_DN");
                    }
                } else if (exchangeServerDN.startsWith("dag__")) {
                    String domainName = ExchangeUtil.getDomainForDag(exchangeServerDN.substring(5));
                    exchangeServerDN = DomainInfoCache.getInstance().getMailServerForDAG(domainName, exchangeServerDN.substring(5));
                }
                fcAttribute.setAttributeValue(exchangeServerDN);
            } else {
                // Reached for a null DN or, on modification, for "0".
                fcAttribute.setAttributeValue("0");
            }
        }

    }

    @Override
    public void setValueForBulkDisplay(FcLayoutField fcLayoutField, Properties prop) {
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        // Bulk display shows localized automatic text for "auto__" values, the raw DN otherwise,
        // and null for "0".
        if (!hasEmptyValue()) {
            if (getServerDN().startsWith("auto__")) {
                AdventNetResourceBundle rb = fcLayoutField.getAdventNetResourceBundle();
                fcAttribute.setAttributeValue(rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox"));
            } else {
                fcAttribute.setAttributeValue(getServerDN());
            }
        } else {
            fcAttribute.setAttributeValue(null);
        }
    }

    @Override
     public boolean fillValuesFromCSV(FcLayoutField fcLayoutField, Vector headerVector, Vector valueVector, ArrayList filledheaders, Properties prop)throws Exception {

        boolean isFilled = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttribute = fcAttributesList.get(0);
        String ldapName = fcAttribute.getAttribLdapName();
        String headerLdapName;

        // Headers are matched case-insensitively against the attribute's LDAP name; a blank cell
        // stores "0", and if the header repeats, the last match wins and it is added to
        // filledheaders twice.
        for (int i = 0; i < headerVector.size(); i++) {
            // check & fill the Value from the CSV file
            headerLdapName = headerVector.get(i).toString();
            if (ldapName.equalsIgnoreCase(headerLdapName)) {
                String givenValue = "0";
                if (!valueVector.get(i).toString().equals("")) {
                    givenValue = valueVector.get(i).toString();
                }
                // The CSV gives only a DN, so it is used for the name too.
                serverDN = givenValue;
                serverName = givenValue;
                filledheaders.add(headerLdapName);
                isFilled = true;
            }
        }
        return isFilled;
    }

    @Override
    public void addRowForBulkMgmt(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);

        // Custom fields and empty-string DNs are skipped, but "0" is written like any other value.
        if (!fcLayoutField.getIsCustomField() && (serverDN != null) && !(serverDN.equals(""))) {
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
                return;
            }

            // Reuses this object's existing bulk row or adds a new one keyed by index id and type,
            // then sets the attribute column to the DN.
            Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
            if (row == null) {
                row = new Row(bulkLayoutTableName);
                row.set("OBJECT_INDEX_ID", objectIndexId);
                row.set("OBJECT_INDEX_TYPE", objectIndexType);
                dataObj.addRow(row);
            }

            row.set(fcAttr.getAttribColumnName(), serverDN);
            dataObj.updateRow(row);
        }
    }

    @Override
    public void updateRowForDeletion(FcLayoutField fcLayoutField, DataObject dataObj, Long objectIndexId, Integer objectIndexType, Long templateCategoryId) throws DataAccessException {

        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);

        if (!fcLayoutField.getIsCustomField()) {
            String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
            if (bulkLayoutTableName == null || bulkLayoutTableName.equals("")) {
                return;
            }

            Row row = FcLayoutUtil.getObjectIndexRow(dataObj, bulkLayoutTableName, objectIndexId, objectIndexType);
            if (row != null) {
                // Clears the column to an empty string and keeps the row; nothing happens when the
                // object has no row.
                row.set(fcAttr.getAttribColumnName(), "");
                dataObj.updateRow(row);
            }
        }
    }

    @Override
    public boolean fillFromBulkLayoutTable(FcLayoutField fcLayoutField, DataObject dataObj, Long templateCategoryId, Properties prop) throws DataAccessException {
        boolean hasValue = false;
        ArrayList<FcAttributes> fcAttributesList = fcLayoutField.getFcAttributeList();
        FcAttributes fcAttr = fcAttributesList.get(0);

        String bulkLayoutTableName = fcAttr.getBulkLayoutTableName();
        // Returns false and leaves state untouched when the bulk table is not configured or not
        // loaded.
        if (bulkLayoutTableName == null || bulkLayoutTableName.equals("") || dataObj.isEmpty() || !dataObj.containsTable(bulkLayoutTableName)) {
            return hasValue;
        }

        // Reads only the first row of the bulk table; the caller must have limited dataObj to the
        // wanted object.
        Row row = dataObj.getFirstRow(bulkLayoutTableName);
        if (row != null) {
            if (row.get(fcAttr.getAttribColumnName()) != null) {
                hasValue = true;
            }
            // A null column gives "0" and hasValue false; otherwise the stored DN is used for both
            // DN and name.
            serverDN = row.get(fcAttr.getAttribColumnName()) == null ? "0" : (String) row.get(fcAttr.getAttribColumnName());
            serverName = serverDN;
        }
        return hasValue;
    }

    @Override
    public boolean hasEmptyValue() {
        // Only "0" counts as empty; an empty string or an "auto__" value counts as a chosen value.
        if (getServerDN().equals("0")) {
            return true;
        }
        return false;
    }

    @Override
    public void setValuesFromAD(FcLayoutField fcLayoutField, FcFormDataContainer adDataContainer, Properties valuesList, Properties prop, boolean showADValue) {
        // When adSelectedSubTab is present and 0, AD values are ignored; the cast requires it to
        // be stored as an Integer.
        boolean subTabConversionSupported = (prop.get("adSelectedSubTab") != null);
        if (subTabConversionSupported) {
            int adSelectedSubTab = (Integer) prop.get("adSelectedSubTab");
            if (adSelectedSubTab == 0) {
                return;
            }
        }
        // msExchHomeServerName holds the user's home server DN; only its first value is used.
        ArrayList valueList_legacyDN = (ArrayList) valuesList.get("msExchHomeServerName");
        if (valueList_legacyDN != null) {
            String legacyDn = (String) valueList_legacyDN.get(0);
            String domainName = prop.getProperty("domainName");
            Hashtable storeCache = DomainInfoCache.getInstance().getExchangeStoreCache(domainName);
            Properties serverDetails = (Properties) storeCache.get(legacyDn);
            ArrayList valueList_homeMDB = (ArrayList) valuesList.get("homeMDB");
            // The homeMDB store checks the home server: when the cache lacks the server or its
            // store list lacks the store, the server holding that store is used instead.
            if (valueList_homeMDB != null && !valueList_homeMDB.isEmpty()) {
                String mailboxStoreVal = (String) valueList_homeMDB.get(0);
                ArrayList stores = (serverDetails != null) ? (ArrayList) serverDetails.get("storeList") : null;
                if ( (serverDetails == null) || !stores.contains(mailboxStoreVal)) {
                    // Resolve the server from the mailbox store when the home server does not hold it
                    for (Object keyo : storeCache.keySet()) {
                        String mailboxServerDN = (String) keyo;
                        stores = (ArrayList) ((Properties) storeCache.get(mailboxServerDN)).get("storeList");
                        if (stores.contains(mailboxStoreVal)) {
                            // Example: home server X, homeMDB S listed only under Y; legacyDn
                            // becomes Y and valuesList's msExchHomeServerName is replaced with
                            // [Y], so later readers of valuesList see the corrected server.
                            legacyDn = mailboxServerDN;
                            serverDetails = (Properties) storeCache.get(legacyDn);
                            ArrayList mailboxServerDNList = new ArrayList();
                            mailboxServerDNList.add(legacyDn);
                            valuesList.put("msExchHomeServerName", mailboxServerDNList);
                            break;
                        }
                    }
                }
            }
            // A server absent from the options is added so the client can display it, but only
            // when the cache has its details to supply a name.
            boolean isMailServerAvailable = isMailBoxServerAvailable(legacyDn);
            if (!isMailServerAvailable && serverDetails != null) {
                fcMailBoxServersList.add(new FcOption(legacyDn, (String) serverDetails.get("serverName")));
            }
            // The AD value goes onto a clone placed in adDataContainer under the field id; this
            // component takes it as well only when showADValue is set.
            FcLayoutField adField = fcLayoutField.clone();
            ((FcMailBoxServer) adField.getIComponent()).setServerDN(legacyDn);
            ((FcMailBoxServer) adField.getIComponent()).setServerName(legacyDn);
            adDataContainer.put(adField.getFieldId(), adField);
            if (showADValue) {
                this.setServerDN(legacyDn);
                this.setServerName(legacyDn);
            }
        }
    }

    public boolean isMailBoxServerAvailable(String serverDN) {
        // Compares option values case-insensitively; false on an empty list.
        for (FcOption fcOption : fcMailBoxServersList) {
            String dnStr = fcOption.getValue();
            if (dnStr.equalsIgnoreCase(serverDN)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void fillMgmtRuleValue(JSONObject valueObj) {
        try {

            // Reads only the first fieldValues entry and only when it is multiple; a new store
            // object replaces any existing one even if no store labels are present, and unknown
            // labels are ignored.
            if (valueObj.has("fieldValues")) {
                JSONArray valueArray = valueObj.getJSONArray("fieldValues");
                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
                if (admpInput.getIsMultiple()) {
                    fcMailBoxStore = new FcMailBoxStore();
                    ArrayList<FcOption> fcOptionList = admpInput.getMultipleInput();
                    for (int i = 0; i < fcOptionList.size(); i++) {
                        FcOption fcOption = fcOptionList.get(i);
                        if (fcOption.getLabel().equalsIgnoreCase("mailbox_server_dn")) {
                            serverDN = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("mailbox_server_name")) {
                            serverName = fcOption.getValue();
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("mailbox_store_dn")) {
                            fcMailBoxStore.setStoreDN(fcOption.getValue());
                        }
                        if (fcOption.getLabel().equalsIgnoreCase("mailbox_store_name")) {
                            fcMailBoxStore.setStoreName(fcOption.getValue());
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void fillMailboxStoreValues(FcMailBoxStoreWithPerm mailboxStoreComponent) {
        // Replaces any existing store object with one built from the given component's DN, name
        // and stores array.
        fcMailBoxStore = new FcMailBoxStore();
        fcMailBoxStore.setStoreDN(mailboxStoreComponent.getStoreDN());
        fcMailBoxStore.setStoreName(mailboxStoreComponent.getStoreName());
        fcMailBoxStore.setMailStoresjsonArr(mailboxStoreComponent.getMailStoresjsonArr());
    }

    @Override
    public ArrayList<AdmpInput> getAdmpInputList() {
        // Always returns a new empty list.
        return new ArrayList<AdmpInput>();
    }

    @Override
    public boolean isConditionSatisfied(JSONObject valueObj, int matchCriteriaId) {
        // This component never satisfies a rule condition.
        return false;
    }

    @Override
    public String getRuleFieldListDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        String returnValue = "";
        // "0" or any DN containing "auto__" is shown as automatic, and with a store both the
        // server and the store lines read automatic.
        if (serverDN.equals("0") || serverDN.contains("auto__")) {
            if (fcMailBoxStore != null) {
                returnValue = "<b>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_mail_server") + " : </b>" + rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox")
                        + "<br><b>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store") + " : </b>"
                        + rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
            } else {
                returnValue = rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox");
            }
        } else if (fcMailBoxStore != null) {
            String mailboxStore = fcMailBoxStore.getStoreDN();
            // A store DN of "0" also means automatic; both values are HTML-escaped before they go
            // into the labeled markup.
            mailboxStore = mailboxStore.equals("0") ? rb.getString("admp.mgmt.user_mgmt.cre_template.auto_select_mailbox") : mailboxStore;
            returnValue = "<b>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_mail_server") + " : </b>" + EscapeUtil.escSplCharsAsHTML(serverDN)
                    + "<br><b>" + rb.getString("admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store") + " : </b>" + EscapeUtil.escSplCharsAsHTML(mailboxStore);
        } else {
            returnValue = EscapeUtil.escSplCharsAsHTML(serverDN);
        }

        return returnValue;
    }

    @Override
    public String getRuleFieldListDefaultDisplayValue(AdventNetResourceBundle rb, boolean canAddHelpTxt) {
        return rb.getString("admp.mgmt.fc_layout.component_text.no_value_specified");
    }

    public void setServerDN(String serverDN) {
        this.serverDN = serverDN;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show up here.
     */
    public void setFcMailBoxServersList(ArrayList<FcOption> fcMailBoxServersList) {
        this.fcMailBoxServersList = fcMailBoxServersList;
    }

    public void setFcDagList(ArrayList<FcOption> fcDagList) {
        this.fcDagList = fcDagList;
    }

    public String getServerDN() {
        return serverDN;
    }

    public String getServerName() {
        return serverName;
    }

    public ArrayList<FcOption> getFcMailBoxServersList() {
        return this.fcMailBoxServersList;
    }

    public ArrayList<FcOption> getDagList() {
        return this.fcDagList;
    }

    public FcMailBoxStore getFcMailBoxStore() {
        return fcMailBoxStore;
    }

    public void setFcMailBoxStore(FcMailBoxStore mailboxStoreObj) {
        this.fcMailBoxStore = mailboxStoreObj;
    }
    
    /**
     * Converts one CSV cell into a rule value: "[automatic]" becomes "auto__" plus the domain, and
     * the store DN comes from supportedProps, defaulting to an empty string; lineNo and rb must be
     * present or the casts fail.
     */
    public static JSONObject fillRuleValuesFormCSV(JSONObject fieldDetailJsonObj, String inputValue, Properties supportedProps) throws Exception {
        JSONObject fieldValuesObj = new JSONObject();
        JSONObject multipleInputobj = null;
        JSONArray multipleInput = new JSONArray();
        int lineNo = (Integer) supportedProps.get("lineNo");
        AdventNetResourceBundle rb = (AdventNetResourceBundle) supportedProps.get("rb");
        String domainName = (String) supportedProps.get("domainName");
        String mailBoxStoreDN = "";
        String mailBoxStoreName = "0";
        String mailBoxServerDN = inputValue;
        if(mailBoxServerDN.equalsIgnoreCase("[automatic]")){
        mailBoxServerDN = "auto__"+domainName;
        }
        if (supportedProps.containsKey("mailBoxStoreDN")) {
            mailBoxStoreDN = (String) supportedProps.get("mailBoxStoreDN");
        }
        // Validation runs on the raw store input; isValidStoretoServerPair maps "[automatic]" to
        // "0" itself, and the mapping below only affects what is stored.
        JSONObject validationDetails = isValidStoretoServerPair(mailBoxStoreDN, mailBoxServerDN, domainName, rb);
        if(mailBoxStoreDN.equalsIgnoreCase("[automatic]")){
            mailBoxStoreDN = "0";
        }
        if (validationDetails.getBoolean("isValid")) {
            // On success the returned name is the matched store's label, e.g. store value "0" with
            // label "Automatic" yields name "Automatic".
            mailBoxStoreName = validationDetails.getString("mailBoxStoreName");
             multipleInputobj = new JSONObject();
             multipleInputobj = new JSONObject();
            multipleInputobj.put("value", mailBoxServerDN);
            multipleInputobj.put("label", "mailbox_server_dn");
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
            
            multipleInputobj = new JSONObject();
            // The server name entry repeats the DN, as no readable name is known here.
            multipleInputobj.put("value", mailBoxServerDN);
            multipleInputobj.put("label", "mailbox_server_name");
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
            
            multipleInputobj = new JSONObject();
            multipleInputobj.put("value", mailBoxStoreDN);
            multipleInputobj.put("label", "mailbox_store_dn");
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
            
            multipleInputobj = new JSONObject();
            multipleInputobj.put("value", mailBoxStoreName);
            multipleInputobj.put("label", "mailbox_store_name");
            multipleInputobj.put("isSelected", "false");
            multipleInput.put(multipleInputobj);
            
            // The four labeled entries are what fillMgmtRuleValue matches by label when the rule
            // is loaded.
            fieldValuesObj.put("value", "");
            fieldValuesObj.put("name", "");
            fieldValuesObj.put("isselected", "false");
            fieldValuesObj.put("isMultiple", "true");
            fieldValuesObj.put("multipleInput", multipleInput);
            return fieldValuesObj;
        } else {
                // The message is filled with the store, the server and the CSV line number; store
                // "[automatic]" appears as "0" here.
                throw new Exception(MessageFormat.format(rb.getString("admp.mgmt.mgmt_rule_error.mail_server_store_value_is_not_valid"), mailBoxStoreDN, mailBoxServerDN, Integer.valueOf(lineNo)));
            }
            
        }
    
    
    public static JSONObject isValidStoretoServerPair(String store,String server,String domainName,AdventNetResourceBundle rb){
        JSONObject validationDetails = new JSONObject();
        Boolean isValid = false;
        // Each entry pairs a "mailBoxServer" DN with a "mailBoxStores" array of value and label
        // objects.
        JSONArray mailStoreDetails = FcLayoutUtil.getMailBoxStoreDetails(domainName,rb);
        if(store.equalsIgnoreCase("[automatic]")){
            store="0";
        }
        for(int ind=0;ind<mailStoreDetails.length();ind++){
            JSONObject serverToStore = (JSONObject)mailStoreDetails.get(ind);
            // The server is matched case-insensitively and the first matching store wins; with no
            // match, isValid is false and the name returned is the input store.
            if(((String)serverToStore.get("mailBoxServer")).equalsIgnoreCase(server)){
                JSONArray mailStores = (JSONArray) serverToStore.get("mailBoxStores");
                for(int ind2 = 0;ind2<mailStores.length();ind2++){
                    JSONObject mailStore = (JSONObject)mailStores.get(ind2);
                    if(mailStore.getString("value").equalsIgnoreCase(store)){
                        isValid = true;
                        store = mailStore.getString("label");
                        break;
                    }
                }
                if(isValid){
                    break;
                }
            }
                }
        validationDetails.put("isValid", isValid);
        validationDetails.put("mailBoxStoreName", store);
        return validationDetails;
            }
    
    public static Properties getValueForExport(JSONArray fieldValues, Properties supportedProps) {
        Properties fieldProp = new Properties();

        // Reads only the first fieldValues entry and its multipleInput array.
        JSONObject fieldValueJson = (JSONObject) fieldValues.get(0);
        JSONArray multipleInput = (JSONArray) fieldValueJson.get("multipleInput");
        for (Object object : multipleInput) {
            JSONObject inp = (JSONObject) object;
            String val = inp.getString("value");
            if (inp.getString("label").equalsIgnoreCase("mailbox_server_dn")) {
                // Any server value starting with "auto" is exported as "[automatic]", matching the
                // token that fillRuleValuesFormCSV accepts.
                if (val.startsWith("auto")) {
                    val = "[automatic]";
                }
                // URL-decodes, where "+" becomes a space, then collapses each doubled backslash to
                // one, e.g. "CN=a\\\\b" becomes "CN=a\\b".
                fieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\"));
            }
            if (inp.getString("label").equalsIgnoreCase("mailbox_store_dn")) {
                if (val.equalsIgnoreCase("0")) {
                    val = "[automatic]";
                }
                // The store is exported as a linked homeMDB field, with "0" shown as
                // "[automatic]".
                JSONObject connectedFieldProp = new JSONObject();
                connectedFieldProp.put("ldapName", "homeMDB");
                connectedFieldProp.put("value", URLDecoder.decode(val).replaceAll("\\\\\\\\", "\\\\"));
                fieldProp.put("connectedFieldProp", connectedFieldProp);
            }
        }
        return fieldProp;

    }
    
    @Override
    public Object getValueForValidation() {
        // Validation receives the raw DN, including any "auto__" or "dag__" prefix and the "0"
        // marker.
        return serverDN;
    }



}
