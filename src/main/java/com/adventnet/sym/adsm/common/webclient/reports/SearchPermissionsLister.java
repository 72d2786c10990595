/*
 * Runs a permission search over Active Directory objects for a report and streams its progress to
 * the browser. fillInputDetails stores the selected objects and trustees as input rows and request
 * attributes. start reads those attributes back, works out the object DNs, trustee SIDs with their
 * input IDs, the ACE list and the object-class filter, then runs an Action thread that hands
 * everything to ADHandler.searchACE with this listener. Each object reported to addRow is upserted
 * into the base table, linked to the generation in the result table, and pushed to the UI. The
 * shared isCompleted flag connects the parts: completeAction sets it after the sync wait, and
 * controlUI polls it until then.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.SearchHandler;
import com.adventnet.sym.adsm.security.server.TemplateHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPermissionsLister extends AbstractSecurityReportsListener {

    /**
     * Taken from the SEARCH_ID entry of the property table after SearchHandler.add has run in
     * searchACE; getSearchId exposes it.
     */
    private Long searchId = null;
    /**
     * Browser writer for script snippets. controlUI sets it to null when it finishes; updateUI and
     * controlUI's final block check for null before writing.
     */
    private PrintWriter out = null;
    /**
     * The first poll in controlUI waits 700 ms, after which the value is switched to 200 ms for
     * the rest of this instance's life.
     */
    private long sleepMillis = 700;
    /**
     * Number of objects passed to the private updateUI; searchACE resets it to 0 before a new
     * search.
     */
    private int count = 0;
    /**
     * Used only to format controlUI's error message, and set only by the one-argument constructor.
     */
    AdventNetResourceBundle rb = null;
    /**
     * GUIDs in this list make insertObjectRows return at once without touching the base table;
     * only the no-argument constructor creates it.
     */
    private ArrayList<String> objectGuidList;
    private static final long FULL_CONTROL = 983551;

    /**
     * Points the inherited table keys at SEARCH_ID.
     */
    public SearchPermissionsLister() {
        super.tableKey = "SEARCH_ID";
        super.tempTableKey = "SEARCH_ID";
        objectGuidList = new ArrayList<String>();
    }

    /**
     * Stores only the bundle; the inherited table keys keep their defaults and objectGuidList is
     * not created here.
     */
    public SearchPermissionsLister(AdventNetResourceBundle resourceBundle) {
        rb = resourceBundle;
    }

    @Override
    public void setWriter(PrintWriter o) {
        out = o;
    }

    public Long getSearchId() {
        return searchId;
    }

    public void init(HttpServletRequest request) {
    }

    /**
     * Maps the LDAP keys of a found object onto the column keys the base table expects. It then
     * upserts the object, adds result rows only if that upsert succeeded, and sends attribute
     * values to the UI keyed by the object's distinguished name.
     */
    @Override
    public void addRow(Properties prop) {
        // objectClass must be a non-empty list; its last entry is used, e.g. [top, person,
        // organizationalPerson, user] gives "user".
        ArrayList list = (ArrayList) prop.get("objectClass");
        String objectClass = (String) list.get(list.size() - 1);
        prop.setProperty("OBJECT_CLASS", objectClass);
        prop.setProperty("NAME", prop.getProperty("name"));
        // LOCATION must copy FQDN before the next lines overwrite FQDN with the distinguished
        // name.
        prop.setProperty("LOCATION", prop.getProperty("FQDN"));
        prop.setProperty("DISTINGUISHED_NAME", prop.getProperty("distinguishedName"));
        prop.setProperty("FQDN", prop.getProperty("distinguishedName"));
        prop.setProperty("OBJECT_GUID", prop.getProperty("objectGUID"));
        prop.setProperty("DOMAIN_NAME", this.domainName);

        String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, prop.getProperty("distinguishedName"));
        // An empty OU name is stored as "-" so the column never holds an empty string.
        prop.setProperty("OU_NAME", ouName.isEmpty() ? "-" : ouName);

        // The inputName entry carries the trustee input IDs, and one result row is written per ID;
        // a failed base upsert writes no result rows for this object.
        boolean insertSuccess = insertObjectRows(prop);
        if (insertSuccess) {
            insertResultRows(prop.getProperty("objectGUID"), ((ArrayList) prop.get("inputName")));
        }
        // Replaces the objectClass list with the single class string chosen above.
        prop.put("objectClass", objectClass);

        Properties uiValuesProp = new Properties();
        // Holds the distinguished name, which becomes the third argument of updateUI.
        String guid = prop.getProperty("distinguishedName");
        Hashtable uiValues = new Hashtable();
        // Values are gathered only when neither the listener's sync flag nor the sync table for
        // ADSMSearchResult is set; otherwise updateUI gets an empty set.
        if (!isSyncEnabled && !ADSyncUtil.isSyncTable("ADSMSearchResult")) {
            ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes("ADSMObjectGeneralDetails", this.reportId);
            ArrayList fetchAttributeList = new ArrayList();
            Hashtable attributeVsJoin = new Hashtable();
            for (int j = 0; j < attributeList.size(); j++) {
                Properties p = (Properties) attributeList.get(j);
                String ldapName = (String) p.get("ATTRIB_LDAP_NAME");
                String columnName = (String) p.get("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer) p.get("ATTRIB_ID");
                Integer relationalType = (Integer) p.get("RELATIONAL_TYPE");

                // A null toBeExecutedAttributeList means every configured attribute is sent; a
                // missing or empty value is shown as "-".
                if (toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName)) {
                    String value = (String) prop.get(columnName);
                    if ((value == null) || value.isEmpty()) {
                        value = "-";
                    }
                    uiValues.put(attributeId, value);
                } else {
                    continue;
                }
            }
        }
        uiValuesProp.putAll(uiValues);
        updateUI(uiValuesProp, null, guid, null);
    }

    //To Insert Object Result in Base Table
    public boolean insertObjectRows(Properties prop) {
        // Upserts by OBJECT_GUID. It reads the base table for the GUID, adds a new result through
        // SearchHandler when none is found, and otherwise updates the existing row. It returns
        // false only when an exception was thrown.
        boolean isSuccess = true;
        try {
            String objectGuid = prop.getProperty("objectGUID");
            if (objectGuidList.contains(objectGuid)) {
                return isSuccess;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            Column objectGuidCol = Column.getColumn(baseTableName, "OBJECT_GUID");
            query.addSelectColumn(objectGuidCol);
            query.setCriteria(new Criteria(objectGuidCol, objectGuid, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (dataObject.isEmpty()) {
                SearchHandler.addSearchResult(prop);
            } else {
                // Only the first base-table row for the GUID is updated.
                Row row = dataObject.getRow(baseTableName);
                String searchResultProp[] = new String[]{"NAME", "OBJECT_CLASS", "DISTINGUISHED_NAME", "OU_NAME", "DOMAIN_NAME", "FQDN"};
                // The columns copied from prop are those listed in SearchHandler.searchResultProp.
                CommonUtil.updateRow(row, prop, SearchHandler.searchResultProp);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
        }
        return isSuccess;
    }

    //To Insert respective data result in Latest Report Table
    public void insertResultRows(String objectGuid, ArrayList<Long> inputIds) {
        // An empty list gets -1 added so the object still gets one result row, e.g. [] gives one
        // row with INPUT_ID -1, while [5, 9] gives two rows. This changes the caller's list.
        if (inputIds.isEmpty()) {
            inputIds.add((long) -1);
        }
        try {
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            for (Long inputId : inputIds) {
                // A row that fails to build is skipped, and the other input IDs are still written.
                try {
                    Row row = new Row(resultTableName);
                    row.set("REPORT_GENERATION_ID", this.generationId);
                    row.set("INPUT_ID", inputId);
                    row.set("OBJECT_GUID", objectGuid);
                    dataObj.addRow(row);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // All rows are added in one persistence call, and none is made when no row was built.
            if (!dataObj.isEmpty()) {
                CommonUtil.getPersistence().add(dataObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized and guarded by isCompleted, so a call made while a search is running returns
     * without doing anything. It records the search with status 1 and registers for queue and
     * result-table updates before the Action thread starts. Object paths, filters and input IDs go
     * to the thread as null.
     */
    public synchronized void searchACE(String sessionId, String domainName, Long loginId, String userName, String adsPath, String sid, ArrayList aceList, ArrayList sidList) {
        if (!isCompleted) {
            return;
        }
        isCompleted = false;
        try {
            count = 0;
            Hashtable prop = new Hashtable();
            prop.put("SESSION_ID", sessionId);
            prop.put("ADS_PATH", adsPath);
            prop.put("SECURITY_PRINCIPAL", sid);
            prop.put("USER_NAME", userName);
            prop.put("STATUS", new Integer(1));
            prop.put("aceList", aceList);
            SearchHandler.add(prop);
            this.searchId = (Long) prop.get("SEARCH_ID");

            // The registration IDs are kept in the inherited queueRegID and resultRegID fields.
            queueRegID = QueueHandler.getInstance().registerForUpdate(new ArrayList(), getTableColumns());
            resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(this.resultTableName);
            Action action = new Action(domainName, loginId, null, null, null, null, aceList, sidList, this);
            action.start();
        } catch (Exception e) {
            e.printStackTrace();
            isCompleted = true;
        }
    }

    /**
     * Only sets the flag, which makes controlUI's loop exit at its next poll. The Action thread is
     * not interrupted, and its completeAction sets the flag again later.
     */
    public void stopSearch() {
        isCompleted = true;
    }

    /**
     * Every call adds to count, but only the first 25 objects get a row script, while every call
     * sends the running count. For example, 30 objects give 25 updateUI scripts and 30 updateCount
     * scripts ending with '30'.
     */
    private void updateUI(Properties prop) {
        count++;
        if (out != null) {
            if (count <= 25) {
                out.write("<script> updateUI('" + ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("NAME"))) + "','" + prop.getProperty("OBJECT_CLASS") + "','" + ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("LOCATION"))) + "')</script>");
                out.flush();
            }
            out.write("<script> updateCount('" + count + "')</script>");
            out.flush();
        }
    }
    
    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
        ;
    }

    /**
     * Writes three hidden divs whose iframes load the ADObjects, SIDs and Permissions views from
     * Search.do.
     */
    private void writeDivTags() {
        out.write("<div id=\"ADObjects\"  style=\"display:none\" height=\"700\" >\n");
        out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"ADObjects\" src=\"Search.do?methodToCall=getADObjects\"> </iframe>\n");
        out.write("</div>\n");
        out.write("<div id=\"SIDs\"  style=\"display:none\" height=\"700\" >\n");
        out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"SIDs\" src=\"Search.do?methodToCall=getSIDs\"> </iframe>\n");
        out.write("</div>\n");
        out.write("<div id=\"Permissions\"  style=\"display:none\" height=\"700\" >\n");
        out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"Permissions\" src=\"Search.do?methodToCall=getPermissions\"> </iframe>\n");
        out.write("</div>\n");
    }

    protected void setClientButtons(boolean start) {
        // The boolean reaches the client as the string 'true' or 'false'.
        out.write("<script> setClientButtons('" + start + "'); </script>");
        out.flush();
    }

    /**
     * Holds the request thread until isCompleted is true, polling it in the loop below. It enables
     * the client buttons once at the start. At the end it disables them, redirects the browser to
     * the search tab and drops the writer.
     */
    @Override
    public void controlUI(PrintWriter o, String nonce) {

        //Return if search is already over without our action
        if (isCompleted) {
            return;
        }

        boolean actionSet = false;
        while (!isCompleted) {
            try {
                if (!actionSet) {
                    setClientButtons(true);
                    actionSet = true;
                }
                // The shorter interval persists in the field, so a later call on the same instance
                // polls every 200 ms from the start.
                Thread.sleep(sleepMillis);
                if (sleepMillis == 700) {
                    sleepMillis = 200;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An error during the wait is reported to the browser and polling continues.
                out.write(MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.statmsg.error_occurred_message"), e.getMessage()));
            }
        }
        try {

            // checkError flushes the writer and reports whether an earlier write failed, for
            // example because the client has gone, in which case no final script is sent.
            if ((out != null) && (!out.checkError()) && isCompleted) {
                setClientButtons(false);
                out.write("<script>window.location.href='Search.do?methodToCall=search&selectedTab=admin'</script>");
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After this, the private updateUI writes nothing until setWriter supplies a new writer.
        out = null;
    }

    /**
     * Background thread carrying one search's parameters. It turns the sidList entries into
     * dnSIDMap, a map from DN_STRING to SID_STRING.
     */
    private class Action extends Thread {

        private String domainName = null;
        private Long loginId = null;
        private ArrayList adsPathList = null;
        private ArrayList sid = null;
        private String showOnlyFilters;
        private ArrayList inputIds = null;
        private ArrayList aceList = null;
        private SearchPermissionsLister listener = null;
        private Properties dnSIDMap = null;

        public Action(String domain, Long loginId, ArrayList adsPathList, ArrayList s, String showOnlyFilters, ArrayList inputIds, ArrayList l, ArrayList sids, SearchPermissionsLister li) {
            domainName = domain;
            this.loginId = loginId;
            this.adsPathList = adsPathList;
            sid = s;
            this.showOnlyFilters = showOnlyFilters;
            this.inputIds = inputIds;
            listener = li;
            dnSIDMap = new Properties();
            aceList = l;
            // sids must not be null; start passes an empty list, which leaves the map empty. A
            // repeated DN keeps the SID of its last entry.
            for (int i = 0; i < sids.size(); i++) {
                Properties p = (Properties) sids.get(i);
                dnSIDMap.setProperty(p.getProperty("DN_STRING"), p.getProperty("SID_STRING"));
            }
        }

        @Override
        public void run() {
            try {
                getQueueProps();
                ADHandler.searchACE(domainName, this.loginId, adsPathList, sid, this.showOnlyFilters, inputIds, aceList, dnSIDMap, listener);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                completeAction();
            }
        }
    }

    /**
     * Sets isCompleted only after waitForSyncCompletion returns, so the UI does not finish before
     * synced data is in place. The new state is copied to statusController when one is attached.
     * It is called from Action.run and from start's error path.
     */
    public void completeAction() {
        reportLogger.info("Wait for sync complete started...");
        waitForSyncCompletion();
        reportLogger.info("Wait for sync complete over...");
        isCompleted = true;
        if (statusController != null) {
            statusController.setIsCompleted(isCompleted);
        }
    }

    @Override
    public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
        try {
            DataObject dataObj = null;
            Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            String domain = params.getString("selectedDomain");
            ArrayList valuesList = new ArrayList();
            JSONObject selectedObjects = params.getJSONObject(key);
            // org.json does not keep key order, so entries may be processed in any order.
            Iterator<String> idIter = selectedObjects.keys();
            if (key.equalsIgnoreCase("objectFromAD")) {
                dataObj = CommonUtil.getPersistence().constructDataObject();
            }
            while (idIter.hasNext()) {
                String id = idIter.next();
                Hashtable inputs = new Hashtable();
                String inputName = selectedObjects.getString(id);
                if (key.equalsIgnoreCase("objectFromAD")) {
                    Row row = new Row(inputTable);
                    inputs.put("DISTINGUISHED_NAME", id);
                    inputs.put("REPORT_GENERATION_ID", this.generationId);
                    inputs.put("INPUT_NAME", inputName);
                    CommonUtil.updateRow(row, inputs, new String[]{"DISTINGUISHED_NAME", "REPORT_GENERATION_ID", "INPUT_NAME"});
                    dataObj.addRow(row);
                } else {
                    inputs.put("INPUT_NAME", inputName);
                    inputs.put("INPUT_OBJECT_ID", id);
                    inputs.put("DISTINGUISHED_NAME", UserHandler.getUserDN(domain, id, loginId));
                    inputs.put("REPORT_GENERATION_ID", this.generationId);
                    ListenerUtil.fillValues(inputTable, this.reportId, inputs, this.generationId);
                }
                valuesList.add(inputs);
            }
            // dataObj exists only for objectFromAD, so the same key test must come before isEmpty.
            if (key.equalsIgnoreCase("objectFromAD") && (!dataObj.isEmpty())) {
                CommonUtil.getPersistence().add(dataObj);
            }
            request.setAttribute(key, valuesList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            String domainName = params.getString("selectedDomain");
            this.domainName = domainName;
            this.getDescription(new String[]{domainName});
            ArrayList<Hashtable> objectFromADArr = (ArrayList<Hashtable>) request.getAttribute("objectFromAD");
            ArrayList<Hashtable<String, Object>> trusteesListArr = (ArrayList<Hashtable<String, Object>>) request.getAttribute("trusteesList");
            ArrayList selectedPermArr = (ArrayList) request.getAttribute("selectedPermissions");
            ArrayList includeExcludeFilter = (ArrayList) request.getAttribute("includeExcludeFilter");
            String selectedPermStr = (String) ((Hashtable) selectedPermArr.get(0)).get("INPUT_PROPERTY_VALUE");
            String includeExcludeFilterStr = (String) ((Hashtable) includeExcludeFilter.get(0)).get("INPUT_PROPERTY_VALUE");
            JSONObject selectedPerms = new JSONObject(selectedPermStr);
            JSONObject includeExcludeFilterJsonObj = new JSONObject(includeExcludeFilterStr);
            // The show-only filter is the JSON object under key "1", and each key listed below
            // adds one object class.
            JSONObject showOnlyFilter = (JSONObject) includeExcludeFilterJsonObj.get("1");
            ArrayList showOnlyFilterList = new ArrayList();
            if (showOnlyFilter.has("41")) {
                showOnlyFilterList.add("user");
            }
            if (showOnlyFilter.has("32")) {
                showOnlyFilterList.add("group");
            }
            if (showOnlyFilter.has("33")) {
                showOnlyFilterList.add("computer");
            }
            if (showOnlyFilter.has("34")) {
                showOnlyFilterList.add("contact");
            }
            if (showOnlyFilter.has("35")) {
                showOnlyFilterList.add("organizationalUnit");
            }
            // Key "40" or an empty filter replaces everything with All. For example, {"41","33"}
            // gives "[user, computer]", but {"41","40"} gives "[All]". Action receives the list's
            // toString form.
            if (showOnlyFilter.has("40") || showOnlyFilter.isEmpty()) {
                showOnlyFilterList.clear();
                showOnlyFilterList.add("All");
            }
            ArrayList adsList = new ArrayList();
            for (Hashtable objectFromAD : objectFromADArr) {
                String adsPath = (String) objectFromAD.get("DISTINGUISHED_NAME");
                adsList.add(adsPath);
            }
            // Trustees without a SID or an input ID are dropped from both lists, so sids and
            // inputIds stay aligned by index.
            ArrayList<String> sids = new ArrayList<String>();
            ArrayList<Long> inputIds = new ArrayList();
            for (Hashtable<String, Object> trustee : trusteesListArr) {
                String inputSid = (String) trustee.get("INPUT_OBJECT_ID");
                Long inputId = (Long) trustee.get("INPUT_ID");
                if (inputSid != null && !inputSid.isEmpty() && inputId != null) {
                    sids.add(inputSid);
                    inputIds.add(inputId);
                }
            }
            ArrayList aceList = TemplateHandler.getACEList(selectedPerms);
            HttpSession session = request.getSession();
            Hashtable prop = new Hashtable();
            prop.put("SESSION_ID", session.getId());
            prop.put("ADS_PATH", adsList.toString());
            prop.put("SECURITY_PRINCIPAL", sids.toString());
            prop.put("USER_NAME", "admin");
            prop.put("STATUS", new Integer(1));
            prop.put("aceList", aceList);
            this.searchId = (Long) prop.get("SEARCH_ID");
            // The sync is triggered before the search starts because completeAction later waits
            // for it to complete.
            triggerSync(domainName);
            ReportHandler.updateReportGenerationDetails(this.generationId, 1, this.desc, loginId, "securityacls");
            // An empty SID-map list is passed, so Action's dnSIDMap starts empty on this path.
            Action action = new Action(domainName, loginId, adsList, sids, showOnlyFilterList.toString(), inputIds, aceList, new ArrayList(), this);
            action.start();
        } catch (Exception e) {
            // Marks the run complete on failure so the polling UI is released.
            e.printStackTrace();
            completeAction();
        }
    }

    private void updateBaseTable() {
        //Insert the generation and search ids into the result table
        try {
            // Links this generation to searchId with one result-table row; a failure is only
            // logged.
            Row r = new Row(this.resultTableName);
            r.set("REPORT_GENERATION_ID", this.generationId);
            r.set("SEARCH_ID", searchId);
            DataObject dO = new WritableDataObject();
            dO.addRow(r);
            CommonUtil.getPersistence().add(dO);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void checkAttributeList(ArrayList attributeList) {
    }

    @Override
    protected void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
    }

    @Override
    public boolean isViewAceColumnIncluded() {
        return true;
    }

    /**
     * Copies the search text, criteria type, matching rule and sort settings from the params JSON
     * into tab details under key "17". A missing parameter throws inside the try, and nothing is
     * stored.
     */
    public void fillTabSelectionDetails(HttpServletRequest request) {
        try {
            JSONObject params = new JSONObject(request.getParameter("params"));
            JSONObject searchText = params.getJSONObject("searchText");
            JSONObject searchCriteriaType = params.getJSONObject("searchCriteriaType");
            String matchingCriteria = params.getString("matchingCriteria");
            Integer sortAttribId = params.getInt("sortAttributeId");
            Boolean sortingOrder = params.getBoolean("sortOrder");
            Boolean primaryColumnSortOrder = Boolean.TRUE;
            String objectClass = DirectoryObjectAPI.getInstance().getObjectClass(Integer.valueOf(Integer.parseInt("17"))).getObjectClass();
            Properties prop = new Properties();
            prop.put("viewId", "161");
            prop.put("searchText", searchText);
            prop.put("searchCriteriaType", searchCriteriaType);
            prop.put("matchingCriteria", matchingCriteria);
            prop.put("sortAttribId", sortAttribId);
            prop.put("sortingOrder", sortingOrder);
            prop.put("objectClass", objectClass);
            prop.put("primaryColumnSortOrder", primaryColumnSortOrder);
            this.tabSelectionDetails.put("17", prop);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean isResultViewOutputFilterAvailable() {
        return true;
    }

    @Override
    public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
        try {
            JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
            JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
            String columnName = "INPUT_ID";
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                // Each array element is an object whose key is an input ID, and the last key of
                // each element fills that element's slot. For example, [{"12":..},{"15":..}] gives
                // ["12","15"], and an element with no keys leaves null in its slot.
                for (int index = 0; index < rvcFiltersArray.length(); index++) {
                    JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        inputFiltervalues[index] = inputId;
                        // Error messages for the chosen IDs are appended to the inherited
                        // errorMessage with commas, e.g. "a" then "b" gives "a,b".
                        Hashtable errorValues = (Hashtable) errorList.get(inputId);
                        if (errorValues != null) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } else {
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                        }
                    }
                }
                if (crit == null) {
                    crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8);
                } else {
                    crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8));
                }
            }
        } catch (JSONException jsonEx) {
            jsonEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return crit;
    }

    @Override
    public String getOutputFilterLabelText() {
        // Returns a resource-bundle key, not display text.
        return "admp.reports.object_report.text.showing_object_accessible_by";
    }

    @Override
    public ArrayList getReportInputParam(ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object>>>> cvcInputList) {
        ArrayList<Hashtable<String, Object>> list = new ArrayList<Hashtable<String, Object>>();
        for (Hashtable<String, ArrayList<Hashtable<String, Object>>> hash : cvcInputList) {
            if (hash.containsKey("trusteesList")) {
                list = hash.get("trusteesList");
            }
        }
        return list;
    }

    @Override
    public JSONArray getReportInputParam(JSONArray cvcInputList) {
        JSONArray list = new JSONArray();
        try {
            for (int i = 0; i < cvcInputList.length(); i++) {
                JSONObject json = cvcInputList.getJSONObject(i);
                if (json.has("trusteesList")) {
                    list = json.getJSONArray("trusteesList");
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
