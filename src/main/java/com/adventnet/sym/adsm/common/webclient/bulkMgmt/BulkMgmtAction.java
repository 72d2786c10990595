/*
 * Serves the bulk-management pages through public methods that take the servlet request and
 * response, read request parameters and session attributes, call report, template, sync and bulk
 * helpers, and write a JSON object back. A typical flow sets up the page with getBulkMgmtDetails
 * and getTableLayoutDetails, optionally loads objects from an uploaded file with csvImport, and
 * pages through candidate objects with getObjectsList. applyAction then builds a BulkMgmtListener
 * and stores it in the session under a random listenerId. stopAction, getLiveUpdateDetails,
 * getResultRows and exportReport look that listener up by the listenerId they receive, so they
 * depend on an earlier applyAction in the same session. Each request method catches any exception
 * and only prints its stack trace, so a failure before the write step leaves the response body
 * empty.
 */
package com.adventnet.sym.adsm.common.webclient.bulkMgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.csv.ImportCSV;
import com.adventnet.sym.adsm.common.server.csv.ImportCSVUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.model.TableLayout;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.template.ADSMLayoutDataProvider;
import com.adventnet.sym.adsm.common.server.template.ADSMTemplate;
import com.adventnet.sym.adsm.common.server.template.ADSMTemplateComponentExecutionHandler;
import com.adventnet.sym.adsm.common.server.util.BulkMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportAction;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultInputUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.manageengine.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.manageengine.ads.fw.privacy.PrivacyHandler;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class BulkMgmtAction extends DispatchAction {

    /**
     * Shared instance handed out by getInstance; volatile so that a thread seeing a non-null
     * reference also sees the fully constructed object under double-checked locking.
     */
    private static volatile BulkMgmtAction bulkMgmtAction = null;

    /**
     * Creates the shared instance lazily. The outer null check keeps later calls lock-free, and
     * the second check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static BulkMgmtAction getInstance() {
        if (bulkMgmtAction == null) {
            synchronized (BulkMgmtAction.class) {
                if (bulkMgmtAction == null) {
                    bulkMgmtAction = new BulkMgmtAction();
                }
            }
        }

        return bulkMgmtAction;
    }

    /**
     * Returns one page of objects the bulk action can be applied to, with columns, total count,
     * sort state and action-specific UI properties. Rows come from report result data when source
     * is textSearch and from a CSV temp table made by csvImport for any other source. Paging comes
     * from params.pageNavigateData and sorting from sortAttribId and sortingOrder. The JSON is
     * written only after every step succeeds.
     */
    public void getObjectsList(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");

            String paramsStr = request.getParameter("params");
            JSONObject params = new JSONObject(paramsStr);

            boolean isMoreActionResult = false;

            Long audit_id = -1L;
            Long genId = -1L;

            // audit_id must hold a JSON integer because of the int cast; a long or string value
            // throws ClassCastException. Any value other than -1 marks this as a more-action
            // result, and that later suppresses the template summary.
            if (params.has("audit_id")) {
                audit_id = Long.valueOf((int) params.get("audit_id"));
                isMoreActionResult = audit_id != -1;
            }

            // genId is read as a string and, when present, replaces whatever the audit_id check
            // set. For example, audit_id 5 with genId "-1" ends with isMoreActionResult false.
            if (params.has("genId")) {
                genId = Long.valueOf((String) params.get("genId"));
                isMoreActionResult = genId != -1;
            }

            JSONObject pageNavigateData = params.getJSONObject("pageNavigateData");
            Integer startIndex = pageNavigateData.getInt("startIndex");
            Integer range = pageNavigateData.getInt("range");

            // Only an explicit page-size change, flagged by isNavigate, is saved as this login's
            // default range for BulkModification.
            if (pageNavigateData.has("isNavigate") && pageNavigateData.getBoolean("isNavigate")) {
                NavigateRangeUtil.setDefaultRange("BulkModification", range, loginId);
            }

            String searchText = params.getString("searchText");
            String source = request.getParameter("source");

            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
            JSONObject domainObject = params.getJSONObject("selectedDomain");
            // Sorting is ascending unless the client sends a non-null sortingOrder.
            Boolean sortingOrder = true;
            if (params.has("sortingOrder") && !params.isNull("sortingOrder")) {
                sortingOrder = params.getBoolean("sortingOrder");
            }

            Row row = ReportHandler.getReportDetailsRow(reportId);
            Long actionId = row.getLong("ACTION_ID");
            String resultTableName = (String) row.get("RESULT_TABLE_NAME");

            JSONObject multipleValuesSids = null;

            Integer sortAttribId = -1;
            // The first report type of the base table tells the sync below which kind of objects
            // to refresh.
            String syncReportType = (String) ReportsUtil.getReportTypes((String) row.get("BASE_TABLE_NAME")).get(0);

            // Page size is capped by the licensed object count unless the license value is
            // unlimited. A license of 50 with a requested range of 100 gives range 50. Any other
            // non-numeric value throws NumberFormatException.
            String noOfObjectsStr = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
            if (!noOfObjectsStr.equalsIgnoreCase("unlimited")) {
                int noOfObjects = Integer.parseInt(noOfObjectsStr);
                range = Math.min(noOfObjects, range);
            }

            JSONArray resultList;
            ArrayList viewColumns;
            Integer totalCount;
            TableLayout tableLayout;
            // A null source throws here, and the request ends with no response body.
            if (source.equalsIgnoreCase("textSearch")) {
                viewColumns = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);

                // A sort attribute that is missing, null or -1 falls back to the report's default
                // sort attribute for the current view columns.
                if (params.has("sortAttribId") && !params.isNull("sortAttribId") && params.getInt("sortAttribId") != -1) {
                    sortAttribId = params.getInt("sortAttribId");
                } else {
                    sortAttribId = ReportAttributesUtil.getDefaultSortingProp(reportId, viewColumns);
                }
                tableLayout = new TableLayout(startIndex, range, searchText, sortingOrder, sortAttribId);
                // A sync is run and waited for only when the client explicitly sends
                // isSyncCompleted false and no audit id was given. It refreshes just the
                // attributes behind the view columns for the selected domain, so the rows read
                // next reflect that sync.
                if((params.has("isSyncCompleted") && !params.getBoolean("isSyncCompleted")) && audit_id == -1) {
                    ADSyncUtil.runSyncAndWaitForCompletion(domainObject.getString("selectedDomain"), syncReportType, BulkMgmtUtil.getAttributeList(viewColumns), true);
                }
                // No selection criteria is passed, so every object matching domain, layout and any
                // audit or generation id is listed.
                JSONObject resultRowsObject = BulkMgmtHandler.getReportResultRows(
                        loginId, reportId, actionId, null, viewColumns, domainObject, tableLayout, audit_id, genId, resultTableName, new HashMap<>(), authObject, rb, false);
                resultList = resultRowsObject.getJSONArray("uiCustomizedResultList");
                multipleValuesSids = resultRowsObject.getJSONObject("multipleValuesSids");
                // The total is computed with the same layout, domain and ids as the page query.
                totalCount = BulkMgmtHandler.getResultRowsTotalCount(reportId, actionId, viewColumns, domainObject, tableLayout, audit_id, genId, resultTableName, authObject);
            } else {
                // On the CSV path, csvImportId is required and resolves to the temp table filled
                // by csvImport. Columns come from that table instead of the report view, and
                // sortAttribId stays -1.
                Long csvImportId = params.getLong("csvImportId");
                String tableName = BulkMgmtUtil.getTableNameFromCsvImportId(csvImportId);
                boolean isMoreActionTrigger = params.getBoolean("isMoreActionTrigger");
                // When the client flags a more-action trigger, deleteUnwantedRows runs on the temp
                // table first, so the page and count below see the table after that call.
                if (isMoreActionTrigger) {
                    BulkMgmtUtil.deleteUnwantedRows(tableName);
                }
                viewColumns = BulkMgmtUtil.getColumnsForCSV(tableName);
                tableLayout = new TableLayout(startIndex, range, searchText, sortingOrder, sortAttribId);
                resultList = BulkMgmtHandler.getObjectsForBulkFromCSV(loginId, reportId, tableLayout, viewColumns, tableName, rb);
                totalCount = BulkMgmtHandler.getObjectsCountForBulkFromCSV(tableName, tableLayout, viewColumns);

            }

            // The template summary is built from the client's UI component values only for a fresh
            // listing, not for a more-action result. templateId must be a JSON integer for the
            // cast to succeed.
            if (params.has("templateId") && !isMoreActionResult) {
                Long templateId = ((Integer) params.get("templateId")).longValue();
                String uiComponentDetailsStr  = params.getString("uiComponentDetails");
                JSONArray uiComponents = new JSONArray(uiComponentDetailsStr);
                ADSMTemplateComponentExecutionHandler templateComponentExecutionHandler = new ADSMTemplateComponentExecutionHandler();
                ADSMLayoutDataProvider layoutDataProvider = (ADSMLayoutDataProvider) templateComponentExecutionHandler.getLayoutDataProvider();
                layoutDataProvider.setAuthObject(authObject);
                layoutDataProvider.setDomainName(domainObject.getString("selectedDomain"));
                // optLong yields 0 when templateTypeId is absent, and 0 leaves the provider's
                // template type unset.
                long templateTypeId = params.optLong("templateTypeId");
                if (templateTypeId != 0) {
                    layoutDataProvider.setTemplateTypeId(templateTypeId);
                }
                ADSTemplateComponentContainer componentContainer = templateComponentExecutionHandler.convertExecutionDataToComponentContainer(uiComponents, templateId);
                JSONArray summaryDetails = BulkMgmtUtil.getSummaryDetails(componentContainer);
                responseObj.put("summaryDetails", summaryDetails);
            }

            // An empty string goes in the domain-name argument because the selected domain object
            // is supplied instead.
            JSONObject actionSpecificUIProps = BulkMgmtHandler.getActionSpecificUIProps(request, reportId, actionId, domainObject, "");
            responseObj.put("actionSpecificUIProps", actionSpecificUIProps);
            responseObj.put("sortAttribId", tableLayout.getSortAttribId());
            responseObj.put("actionSpecificUIProps", actionSpecificUIProps);
            responseObj.put("sortingOrder", tableLayout.getAscending());
            responseObj.put("count", totalCount);
            responseObj.put("resultList", resultList);
            responseObj.put("multipleValuesSids", multipleValuesSids);
            responseObj.put("columns", viewColumns);
            responseObj.put("isFreeEdition", LicenseMgr.getInstance().isFreeEdition());
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj);
            writer.close();
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the setup data for a bulk action page: localized names and texts, authorized
     * domains, per-domain CSV-import permission, navigation defaults, CSV file name, module name
     * and, for reports mapped to a template type, the domain's template. When the action is not
     * authorized for this request, only isAuthorized false is returned.
     */
    public void getBulkMgmtDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String domainName = request.getParameter("domainName");
            Row row = ReportHandler.getReportDetailsRow(reportId);

            Long actionId = row.getLong("ACTION_ID");

            HttpSession session = request.getSession();
            Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            JSONObject responseObj = new JSONObject();
            Boolean isActionAuthorized = ClientAuthorizationUtil.isAuthorized(request,actionId);
            if(isActionAuthorized){
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                JSONObject navigConfig = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
                String actionName = rb.getString((String) row.get("REPORT_NAME"));
                String description = rb.getString((String) row.get("DESCRIPTION"));
                String helpLink = (String) row.get("HELP_LINK");
                String helpImgUrl = (String) row.get("HELP_IMG_URL");
                String actionHeading = (String) row.get("ACTION_HEADING");

                String baseTableName = (String) row.get("BASE_TABLE_NAME");
                ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
                String objectDisplayName = rb.getString(objectClass.getObjectDispName());
                // The object's localized display name fills placeholder {0} of each resource
                // pattern; the find text uses its lower-case form.
                String showObjListStr = MessageFormat.format(rb.getString("admp.mgmt.common.text.show_list"), objectDisplayName);
                String findObjStr = MessageFormat.format( rb.getString("jspf.domain_list.how_do_you_want_to_find_the"), objectDisplayName.toLowerCase());


                // Only domains the user may use for this action are listed. The default domain and
                // the CSV permissions below are taken from this list.
                JSONArray domainList = HDTDomainHandler.getAuthorizedDomainArrayForUser(request, actionId);
                // With no domainName parameter, the first domain whose IS_DEFAULT_DOMAIN equals
                // the string "true" is used, otherwise the first listed domain. An empty list
                // makes get(0) throw, and nothing is written. actionSpecificUIProps are returned
                // only in this branch.
                if(domainName == null || domainName.isEmpty()) {
                    String defaultDomain = "";
                    for (int i = 0; i < domainList.length(); i++) {
                        JSONObject domain = (JSONObject) domainList.get(i);
                        if (domain.get("IS_DEFAULT_DOMAIN").equals("true")) {
                            defaultDomain = (String) domain.get("DOMAIN_NAME");
                            domainName = defaultDomain;
                            break;
                        }
                    }
                    if (defaultDomain.isEmpty()) {
                        domainName = (String) ((JSONObject) domainList.get(0)).get("DOMAIN_NAME");
                    }
                    JSONObject actionSpecificUIProps = BulkMgmtHandler.getActionSpecificUIProps(request, reportId, actionId, null, domainName);
                    responseObj.put("actionSpecificUIProps", actionSpecificUIProps);
                }

                // Maps each authorized domain name to the result of the DENY_CSVIMPORT_ID check
                // for this report, so the page can enable CSV import per domain.
                JSONObject domainVsCsvAuthorization = new JSONObject();
                for (int i = 0; i < domainList.length(); i++) {
                    JSONObject domainObj = (JSONObject) domainList.get(i);
                    String domainNameItr = (String) domainObj.get("DOMAIN_NAME");
                    domainVsCsvAuthorization.put(domainNameItr,
                            ClientAuthorizationUtil.isAuthorized(request, domainNameItr, reportId, "DENY_CSVIMPORT_ID"));
                }


                responseObj.put("pageNavigateData", navigConfig);

                responseObj.put("csvFileName", BulkMgmtUtil.getCSVFileName(row));
                responseObj.put("domainList", domainList);
                responseObj.put("actionId", actionId);
                responseObj.put("actionName", actionName);
                responseObj.put("description", description);
                responseObj.put("helpLink", helpLink);
                responseObj.put("actionHeading", actionHeading);
                responseObj.put("helpImgUrl", helpImgUrl);
                responseObj.put("showObjListStr", showObjListStr);
                responseObj.put("findObjStr", findObjStr);
                responseObj.put("domainVsCsvAuthorization",domainVsCsvAuthorization);
                // A template is loaded only for reports mapped to a template type and not in
                // NO_TEMPLATE_REPORT_IDS, and only when the login has a template of that type for
                // the domain.
                if (!BulkMgmtUtil.NO_TEMPLATE_REPORT_IDS.contains(reportId) && BulkMgmtUtil.REPORT_ID_VS_CAT_ID.containsKey(reportId)) {
                    Long templateTypeId = BulkMgmtUtil.REPORT_ID_VS_CAT_ID.get(reportId);
                    Long templateId = BulkMgmtUtil.getTemplateIDFromTemplateTypeID(templateTypeId, loginId, domainName);
                    if (templateId != null) {
                        // The layout provider gets the auth object, domain and action before init
                        // and applyFieldValues run, so those calls see them.
                        ADSMTemplate template = new ADSMTemplate();
                        ADSMLayoutDataProvider layoutDataProvider = template.getLayoutDataProvider();
                        layoutDataProvider.setAuthObject(authObject);
                        layoutDataProvider.setDomainName(domainName);
                        layoutDataProvider.setActionId(actionId);
                        template.init(templateId);
                        template.applyFieldValues();
                        JSONObject jsonObject = template.toJSONObject();
                        responseObj.put("templateDetails", jsonObject);
                        responseObj.put("templateId", templateId);
                    }
                }
                responseObj.put("moduleName", BulkMgmtUtil.getModuleNameFromObjectClass(objectClass.getObjectClass()));
            }
            // isAuthorized is always returned, including when the rest of the data is skipped.
            responseObj.put("isAuthorized", isActionAuthorized);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the first uploaded file as a CSV for the report's object class. On success it copies
     * the file into a new per-import temp table and returns its csvImportId plus the search
     * attributes, with the key attribute first. Problems are returned as hasErrors with a message
     * rather than thrown.
     */
    public void csvImport(HttpServletRequest request, HttpServletResponse response) {
        try {
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject responseObj = new JSONObject();
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            // Uploaded files are read from the MULTIPART_FORM_REQUEST request attribute. Only the
            // first file is used, and a missing or empty list is reported with the empty-file
            // message.
            ArrayList<UploadedFileItem> filesList = (ArrayList) request.getAttribute("MULTIPART_FORM_REQUEST");
            boolean hasErrors = false;
            String errorMessage = "";
            if (filesList != null && !filesList.isEmpty()) {
                UploadedFileItem uploadedFileItem = filesList.get(0);
                File csvFile = uploadedFileItem.getUploadedFile();
                // try-with-resources closes the stream once parsing and the table copy are done,
                // even if they throw.
                try (InputStream fileInputStream = Files.newInputStream(csvFile.toPath())) {
                CSVReader csvReader = new CSVReader(fileInputStream,rb);
                Row reportRow = ReportHandler.getReportDetailsRow(reportId);
                String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
                ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
                ArrayList<ObjectClass> objTypes = new ArrayList<>();
                objTypes.add(objClass);
                ImportCSV importCSV = new ImportCSV(csvReader, objTypes, rb);
                // Custom attributes are allowed, while multi-valued and multi-DC attributes are
                // set to be ignored by the import.
                importCSV.setCustomAttributeHandling(ImportCSVUtil.ALLOW);
                importCSV.setMultiValueAttributeHandling(ImportCSVUtil.IGNORE);
                importCSV.setMultiDCAttributeHandling(ImportCSVUtil.IGNORE);
                importCSV.doImport();
                if (importCSV.isSuccess()) {
                    Vector headers = importCSV.getHeaderVector();
                    BulkMgmtUtil.sanitizeAndConvertToLdap(headers);
                    // Headers without any key LDAP attribute are rejected with a message asking
                    // for one, and no temp table is created.
                    Optional<String> keyLdapOptional = BulkMgmtUtil.getFirstKeyLdap(headers);
                    if (keyLdapOptional.isPresent()) {
                        // The table name is read back from the builder after newCSVImport returns,
                        // so whatever that call appends to the BUMCSVImport prefix becomes part of
                        // the name.
                        StringBuilder tempTablePrefix = new StringBuilder("BUMCSVImport");
                        Long csvImportId = DBUtil.newCSVImport(tempTablePrefix, loginId);
                        String tempTableName = tempTablePrefix.toString();
                        // The table is created from all headers and filled with the parsed values;
                        // only then are columns not valid for the object class dropped.
                        BulkMgmtUtil.createTempTable(tempTableName, headers);
                        BulkMgmtUtil.dumpCsvToDB(tempTableName, csvFile, headers, importCSV.getValueList());
                        BulkMgmtUtil.dropInvalidHeaderColumns(tempTableName, headers, objClass);
                        responseObj.put("csvImportId", csvImportId);
                        // Moves the key attribute to the front of the returned headers: [a, k, b]
                        // with key k becomes [k, a, b].
                        headers.remove(keyLdapOptional.get());
                        headers.add(0, keyLdapOptional.get());
                        responseObj.put("searchAttributes", headers);
                    } else {
                        hasErrors = true;
                        errorMessage = rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names_try_Using_keyldap");
                    }
                } else {
                    hasErrors = true;
                    // Only the first error's ERROR and SOLUTION texts are returned, joined by a
                    // space; an empty error list would throw here.
                    ArrayList<Hashtable> errors = importCSV.getErrorList();
                    String error = (String) errors.get(0).get("ERROR");
                    String solution = (String) errors.get(0).get("SOLUTION");
                    errorMessage = error +" " +solution;
                }
                }
            } else {
                hasErrors = true;
                errorMessage = rb.getString("admp.mgmt.csv_import.common.statmsg.empty_file_provide_ldap_attrib_values_separate_rows");
            }
            responseObj.put("hasErrors", hasErrors);
            responseObj.put("errorMessage", errorMessage);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a bulk change. It resolves the selected objects from report data or a CSV temp table
     * and builds the report's BulkMgmtListener. It stores the listener in the session, returns the
     * first 25 result rows and calls modifyBulk. The returned listenerId is the key later calls
     * use to stop, poll, page and export this run.
     */
    public void applyAction(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");

            String paramsStr = request.getParameter("params");
            JSONObject params = new JSONObject(paramsStr);
            String searchText = params.getString("searchText");
            JSONObject domainObject = params.getJSONObject("selectedDomain");

            String source = request.getParameter("source");
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));

            boolean isMoreActionResult = false;

            HashMap inputParams = new HashMap();

            Long audit_id = -1L;
            Long genId = -1L;
            String domainName;

            // A domainName in params overrides the selected domain object.
            if (params.has("domainName") && params.getString("domainName") != null) {
                domainName = params.getString("domainName");
            } else {
                domainName = domainObject.getString("selectedDomain");
            }

            // Both audit_id and genId record isMoreAction in inputParams. When both are sent, the
            // genId result overwrites the other, as in getObjectsList.
            if (params.has("audit_id") && !params.isNull("audit_id")) {
                audit_id =  Long.valueOf((int) params.get("audit_id"));
                isMoreActionResult = audit_id != -1;
                inputParams.put("isMoreAction", isMoreActionResult);
            }

            if (params.has("genId")) {
                genId = Long.valueOf((String) params.get("genId"));
                isMoreActionResult = genId != -1;
                inputParams.put("isMoreAction", isMoreActionResult);

            }

            Row row = ReportHandler.getReportDetailsRow(reportId);

            Long actionId;
            actionId = row.getLong("ACTION_ID");

            // selectedObjs arrives as a JSON string inside params. With checkAllUsers true, the
            // deselected sids define the criteria; otherwise the selected sids do.
            JSONObject selectedObjs = new JSONObject(params.getString("selectedObjs"));
            JSONArray selectedList = selectedObjs.getJSONArray("selectedSids");
            JSONArray unSelectedList = selectedObjs.getJSONArray("deSelectedSids");
            Boolean isCheckAll = selectedObjs.getBoolean("checkAllUsers");
            ADSTemplateComponentContainer componentContainer = null;

            // Unlike getObjectsList, the component container is built whenever templateId is
            // present, even for more-action results, and is later handed to the listener.
            if(params.has("templateId")) {
                Long templateId = ((Integer) params.get("templateId")).longValue();
                String uiComponentDetailsStr  = params.getString("uiComponentDetails");
                JSONArray uiComponents = new JSONArray(uiComponentDetailsStr);
                ADSMTemplateComponentExecutionHandler templateComponentExecutionHandler = new ADSMTemplateComponentExecutionHandler();
                ADSMLayoutDataProvider layoutDataProvider = (ADSMLayoutDataProvider) templateComponentExecutionHandler.getLayoutDataProvider();
                layoutDataProvider.setAuthObject(authObject);
                layoutDataProvider.setDomainName(domainObject.getString("selectedDomain"));
                long templateTypeId = params.optLong("templateTypeId");
                if (templateTypeId != 0) {
                    layoutDataProvider.setTemplateTypeId(templateTypeId);
                }
                componentContainer = templateComponentExecutionHandler.convertExecutionDataToComponentContainer(uiComponents, templateId);
                JSONArray summaryDetails = BulkMgmtUtil.getSummaryDetails(componentContainer);
                responseObj.put("summaryDetails", summaryDetails);
            }

            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String resultTableName = (String) row.get("RESULT_TABLE_NAME");

            // The listener class named in CLASS_NAME is created reflectively. It must be a
            // BulkMgmtListener with an accessible no-argument constructor, or newInstance or the
            // cast throws.
            String className = (String) reportRow.get("CLASS_NAME");
            Class classToInvoke = Class.forName(className.trim());

            BulkMgmtListener listener = (BulkMgmtListener)classToInvoke.newInstance();
            // Set-up runs in this order before any object lookup: init with the report row, then
            // the domain, then initDetailsForBulk.
            listener.init(request, reportRow);
            listener.setDomainName(domainName);
            listener.initDetailsForBulk(reportRow,true);
            Criteria selectedObjCrit = null;
            String syncReportType = (String) ReportsUtil.getReportTypes((String) row.get("BASE_TABLE_NAME")).get(0);
            if (source.equalsIgnoreCase("csvSearch")) {
                Long csvImportId = params.getLong("csvImportId");
                String csvTableName = BulkMgmtUtil.getTableNameFromCsvImportId(csvImportId);
                String searchLdapName = params.getString("searchAttribute");
                ArrayList<String> attrList = new ArrayList<>();
                // DN and GUID searches sync the name attribute instead
                attrList.add((searchLdapName.equalsIgnoreCase("distinguishedName") || searchLdapName.equalsIgnoreCase("objectGUID") ) ? "name" : searchLdapName);
                // The sync finishes before the temp table is updated, so the attribute used to
                // match CSV rows is current for the domain.
                ADSyncUtil.runSyncAndWaitForCompletion(domainName, syncReportType, attrList, true);
                Column column = Column.getColumn(csvTableName, "CSV_UNIQUE_ID");
                if (isCheckAll) {
                    // The criteria on CSV_UNIQUE_ID is built from the deselected ids when all rows
                    // are checked and from the selected ids otherwise, with a different comparison
                    // constant in each case.
                    selectedObjCrit = new Criteria(column,  unSelectedList.toList().toArray(), 9);
                } else {
                    selectedObjCrit = new Criteria(column, selectedList.toList().toArray(), 8);
                }
                // The listener is told about the CSV source, table and search attribute before
                // updateCSVTempTable and getCSVObjectProps run.
                listener.setIsCsv(true);
                listener.setCsvTableName(csvTableName);
                listener.setSearchLdapName(searchLdapName);
                listener.updateCSVTempTable();
                listener.getCSVObjectProps(selectedObjCrit);

            } else {
                Criteria searchCrit = null;
                // The domain restriction is added only when neither an audit id nor a generation
                // id was given.
                if (audit_id == -1 && genId == -1) {
                    Criteria domainCrit = new Criteria(Column.getColumn(listener.getBaseTableName(), "DOMAIN_NAME"), domainName, 0);
                    searchCrit = domainCrit;
                }
                // An IS_DELETED criterion with value 1 is always added, so searchCrit is never
                // null when the selection criteria is joined to it.
                Criteria isDeletedCrit = new Criteria(Column.getColumn(listener.getBaseTableName(), "IS_DELETED"), 1, 0);
                searchCrit = searchCrit == null ? isDeletedCrit : searchCrit.and(isDeletedCrit);
                Column column = Column.getColumn(listener.getBaseTableName(), "UNIQUE_ID");
                if (isCheckAll) {
                    selectedObjCrit = new Criteria(column,  unSelectedList.toList().toArray(), 9);
                } else {
                    selectedObjCrit = new Criteria(column, selectedList.toList().toArray(), 8);
                }
                searchCrit =  searchCrit.and(selectedObjCrit);
                listener.getObjectsProps(domainObject, searchText, searchCrit, audit_id, genId, resultTableName );
            }

            // After objects are loaded, the template container is attached and setNativeProps
            // runs. Entries in the listener's failedObjectsList are audited before the listener is
            // stored.
            listener.setComponentContainer(componentContainer);
            listener.setNativeProps();
            listener.auditFailedObjects(null, listener.failedObjectsList);
            // A random UUID becomes both the session key for this listener and the listenerId in
            // the response.
            String listenerId = UUID.randomUUID().toString();
            BulkMgmtHandler.putBUMListenerInSession(request, listener, listenerId);

            JSONObject multipleValuesSids = null;
            JSONArray resultList;
            ArrayList viewColumns;
            // The first result page is fixed at start 0, 25 rows, ascending and sortAttribId -1,
            // whatever paging the client used.
            TableLayout tableLayout = new TableLayout(0, 25, searchText, true, -1);
            // The listener's dependant params join isMoreAction in inputParams; isHidePassword is
            // later read from this map, defaulting to false.
            inputParams.putAll(listener.getDependantParams());
            if (listener.getIsCsv()) {
                viewColumns = listener.getPostApplyColumns();
                resultList = BulkMgmtHandler.getPostApplyResultForCSV(loginId, reportId, tableLayout, listener, rb);
            } else {
                viewColumns = listener.getPostApplyColumns();
                // The selection criteria is passed here, so only the chosen objects appear, unlike
                // in getObjectsList.
                JSONObject resultRowsObject = BulkMgmtHandler.getReportResultRows(
                       loginId, reportId, actionId, selectedObjCrit, viewColumns, domainObject, tableLayout, audit_id, genId, resultTableName, inputParams, authObject, rb, true);
                resultList = resultRowsObject.getJSONArray("uiCustomizedResultList");
                multipleValuesSids = resultRowsObject.getJSONObject("multipleValuesSids");
            }
            // initKeyVsMessageForUI receives the rows just built and runs before modifyBulk is
            // called.
            listener.initKeyVsMessageForUI(resultList);
            listener.modifyBulk();
            responseObj.put("isHidePassword", inputParams.getOrDefault("isHidePassword", false));
            responseObj.put("resultList", resultList);
            responseObj.put("multipleValuesSids", multipleValuesSids);
            // count is the number of rows in this first page, not a total.
            responseObj.put("count", resultList.length());
            responseObj.put("columns", viewColumns);
            responseObj.put("listenerId", listenerId);
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored listener's continue flag, then polls every 2 seconds until it reports
     * completion. The response is therefore written only after the run has ended.
     */
    public void stopAction(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            String listenerId = request.getParameter("listenerId");
            BulkMgmtListener listener = BulkMgmtHandler.getBUMListenerFromSession(request, listenerId);
            listener.setContinueAction(false);
            while (!listener.getIsCompleted()) {
                Thread.sleep(2000L);
            }
            responseObj.put("listenerId", listenerId);
            responseObj.put("isStopped", listener.isCompleted());
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj);
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress poll for a run started by applyAction. It reports the listener's completion state
     * plus its modifyCount and keyVsMessageForUI fields as they stand. hasData is always true.
     */
    public void getLiveUpdateDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            String listenerId = request.getParameter("listenerId");
            BulkMgmtListener listener = BulkMgmtHandler.getBUMListenerFromSession(request, listenerId);
            JSONObject responseObj = new JSONObject();
            responseObj.put("isCompleted", listener.isCompleted());
            responseObj.put("updatedCount", listener.modifyCount);
            responseObj.put("hasData", true);
            responseObj.put("guidVsMessages", listener.keyVsMessageForUI);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the initial pager state for the bulk module: page from 1 to the login's default range,
     * the module's range choices, a zero total and isNavigate false.
     */
    public void getTableLayoutDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            JSONObject jsonObj = new JSONObject();
            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("BulkModification");
            Integer range = NavigateRangeUtil.getDefaultRange("BulkModification",loginId);
            jsonObj.put("startIndex", 1);
            jsonObj.put("toIndex", range);
            jsonObj.put("rangeList", new JSONArray(rangeList));
            jsonObj.put("range", range);
            jsonObj.put("totalCount", 0);
            jsonObj.put("isNavigate", false);
            responseObj.put("pageNavigateData", jsonObj);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch (Exception e) {
         e.printStackTrace();
        }
    }

    /**
     * Pages through the results of a run started by applyAction. The listener stored under
     * listenerId supplies the report id, CSV flag, columns and audit id. Follow-up management
     * actions are added for reports not in DELETE_REPORT_IDS.
     */
    public void getResultRows(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            Long[] actionIds = authObject.getActionArray();

            String listenerId = request.getParameter("listenerId");
            BulkMgmtListener listener = BulkMgmtHandler.getBUMListenerFromSession(request, listenerId);
            // Only the first common error message is sent.
            ArrayList errorMessageList = listener.getCommonErrorMessageList();
            if(errorMessageList != null && !errorMessageList.isEmpty()){
                responseObj.put("commonErrorMessage", errorMessageList.get(0));
            }
            String pageNavigateDatastr  = request.getParameter("pageNavigateData");
            Integer sortAttribId = Integer.valueOf(request.getParameter("sortAttribId"));
            Boolean sortingOrder = Boolean.valueOf(request.getParameter("sortingOrder"));
            JSONObject pageNavigateData = new JSONObject(pageNavigateDatastr);
            Integer startIndex = pageNavigateData.getInt("startIndex");
            // The client's start index is 1-based: 26 becomes 25 here, while 0 stays 0.
            if (startIndex != 0) {
                startIndex--;
            }
            Integer range = pageNavigateData.getInt("range");
            Long totalObjsCount = 0L;
            JSONObject multipleValuesSids = null;

            JSONArray resultList;
            TableLayout tableLayout = new TableLayout(startIndex, range, "", sortingOrder, sortAttribId);
            Integer reportId = listener.getReportId();
            if(pageNavigateData.has("isNavigate") && pageNavigateData.getBoolean("isNavigate")) {
                NavigateRangeUtil.setDefaultRange("BulkModification", range, loginId);
            }

            ArrayList viewColumns;
            // The listener itself is added to the dependant params map that is passed to the row
            // builders below.
            HashMap<String, Object> inputParams = listener.getDependantParams();
            inputParams.put("listener", listener);
            if (listener.getIsCsv()) {
                viewColumns = listener.getPostApplyColumns();
                resultList = BulkMgmtHandler.getFinalResultListForCSV(loginId, tableLayout, listener, inputParams, rb);
                // The CSV total is counted from the listener's audit id alone, not from the
                // layout.
                totalObjsCount = (long)BulkMgmtHandler.getFinalCountForCSV(listener.getAuditId());
            } else {
                Row row = ReportHandler.getReportDetailsRow(reportId);
                Long actionId = row.getLong("ACTION_ID");
                viewColumns = listener.getPostApplyColumns();
                // Rows are selected by the listener's audit id, with an empty domain object and a
                // null generation id and result table.
                JSONObject resultRowsObject = BulkMgmtHandler.getReportResultRows(loginId, reportId, actionId, null, viewColumns, new JSONObject(), tableLayout, listener.getAuditId(), null, null, inputParams, authObject, rb, true);
                resultList = resultRowsObject.getJSONArray("uiCustomizedResultList");
                multipleValuesSids = resultRowsObject.getJSONObject("multipleValuesSids");
                totalObjsCount = (long)BulkMgmtHandler.getResultRowsTotalCount(reportId, actionId, viewColumns, null, tableLayout, listener.getAuditId(), null, null, authObject);

            }
            // Follow-up management actions are offered for every report except those in
            // DELETE_REPORT_IDS.
            if(!BulkMgmtUtil.DELETE_REPORT_IDS.contains(reportId)) {
                responseObj.put("mgmtAction",
                        ReportAction.getReportToMgmtActions(reportId, loginId, actionIds, request));
            }
            responseObj.put("resultList", resultList);
            responseObj.put("multipleValuesSids", multipleValuesSids);
            responseObj.put("columns", viewColumns);
            responseObj.put("totalCount", totalObjsCount);
             responseObj.put("isShowPassInDropdown", inputParams.getOrDefault("isShowPassInDropdown", false));
            responseObj.put("audit_id", listener.getAuditId());
            responseObj.put("policyStatusMap",listener.getPolicyStatusMap());
            response.setContentType("application/json");
            PrintWriter out = response.getWriter();
            out.println(responseObj);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exports a run's results in the requested reportType. Columns come from the listener stored
     * under listenerId, and labels, sort and generation time are passed in inputParams; the
     * listener writes the output to the response. When export auditing is on, the export is then
     * recorded with the listener's file name and row count, which is why the audit comes after the
     * export.
     */
    public void exportReport(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String domainName = request.getParameter("domainName");
            Integer reportId = Integer.valueOf(request.getParameter("reportId"));
            // A missing or non-numeric audit_id throws NumberFormatException here and ends the
            // request before any export.
            Long.valueOf(request.getParameter("audit_id"));
            Integer sortAttribId = Integer.valueOf(request.getParameter("sortAttribId"));
            Boolean sortingOrder = Boolean.valueOf(request.getParameter("sortingOrder"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());

            String reportType = request.getParameter("reportType");
            // A missing reportType becomes empty, which also lets toLowerCase in the audit call
            // succeed.
            if (reportType == null) {
                reportType = "";
            }
            DataObject obj = ReportHandler.getReportDetails(reportId);
            Row reportRow = obj.getFirstRow("ADSMReports");
            String reportName = (String) reportRow.get("REPORT_NAME");
            String listenerId = request.getParameter("listenerId");
            BulkMgmtListener listener = BulkMgmtHandler.getBUMListenerFromSession(request, listenerId);
            ArrayList attributelist =  listener.getPostApplyColumns();
            Map inputParams = new HashMap();
            inputParams.put("loginId",loginId);
            inputParams.put("reportId", reportId);
            inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));
            inputParams.put("reportName", reportName);
            inputParams.put("actionTxt", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
            inputParams.put("domain", domainName);
            inputParams.put("Generated at", rb.getString("admp.reports_export.pageheader.generated_at"));
            inputParams.put("Page", rb.getString("admp.reports_export.pagefooter.page"));
            inputParams.put("fileName", "ADMPExport");
            inputParams.put("sortAttribId", sortAttribId);
            inputParams.put("sortingOrder", sortingOrder);
            inputParams.put("modifyType", rb.getString(reportName));
            inputParams.put("reportList","bulkMgmt");
            // Generation time is formatted with this login's date format.
            String genTime = DateTimeUtil.getDateFormat(loginId).format(new Date(System.currentTimeMillis()));
            inputParams.put("date",genTime);
            listener.exportReport(reportType, attributelist, inputParams, request, response);

            if(PrivacyHandler.getInstance().isExportAuditEnabled()) {
                DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId), request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", reportName,
                        reportId, "-", Boolean.FALSE, listener.getExportFileName(), reportType.toLowerCase(), "-", listener.getExportRowCount());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new generation of result rows for a management report from an earlier report's
     * results and returns its generationId. Without selectedSids it copies the old rows matched by
     * getModifiedSidCriteria. With selectedSids it resolves the chosen sids through a report
     * listener and copies those.
     */
    public void executeNextManagement(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            String oldResultTableName = request.getParameter("oldResultTableName");
            String oldGenerationIdStr = request.getParameter("oldGenerationId");
            Long oldGenerationId = Long.parseLong(oldGenerationIdStr);
            Integer mgmtReportId = Integer.parseInt(request.getParameter("reportId"));
            DataObject obj = ReportHandler.getReportDetails(mgmtReportId);
            Row reportRow = obj.getFirstRow("ADSMReports");
            // The new generation is written to the management report's own result table.
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");
            boolean sidSelectionStatus = true;
            Long newGenerationId;
            // sidSelectionStatus is always true in this branch. In the other branch it defaults to
            // false unless the client sends it.
            if (request.getParameter("selectedSids") == null) {
                Criteria filterCriteria = ReportResultUtil.getModifiedSidCriteria(oldResultTableName);
                newGenerationId = ReportClientUtil.copyUserResult(null, mgmtReportId, filterCriteria, oldResultTableName, oldGenerationId, resultTableName, loginId);
                responseObj.put("sidSelectionStatus", sidSelectionStatus);
            } else {
                Integer oldReportId = Integer.parseInt(request.getParameter("oldReportId"));
                Hashtable params = new Hashtable();
                AbstractListener listener = null;
                // Report ids below 20000 use the old report's listener. Other ids use the
                // management report's listener, with its base table set to the management report's
                // base table.
                if (oldReportId < 20000) {
                    listener = ReportClientUtil.getReportListener(oldReportId, request);
                    params.put("listener", listener);
                } else {
                    listener = ReportClientUtil.getReportListener(mgmtReportId, request);
                    listener.setBaseTableName(baseTableName);
                }
                Integer objectId = 0;
                params.put("listener", listener);
                params.put("oldReportId", oldReportId);
                JSONObject selectedSidsJson = new JSONObject(request.getParameter("selectedSids"));
                // objectId defaults to 0 when selectedSids has none.
                if (selectedSidsJson.has("objectId")) {
                    objectId = selectedSidsJson.getInt("objectId");
                }
                params.put("objectId", objectId);
                params.put("baseTableName", listener.getBaseTableName());
                sidSelectionStatus = false;
                if (request.getParameter("sidSelectionStatus") != null) {
                    sidSelectionStatus = Boolean.parseBoolean(request.getParameter("sidSelectionStatus"));
                }
                // The description names both reports; old report 101 and management report 20005
                // give "...from report :101 to mgmtAction : 20005".
                String description = "Reports to mgmt action by Moreaction from report :" + oldReportId + " to mgmtAction : " + mgmtReportId;
                ArrayList selectedSidList = ReportResultInputUtil.getSelectedSids(request, params);
                newGenerationId = ReportClientUtil.copyUserResult(selectedSidList, mgmtReportId, resultTableName, loginId, description);
                responseObj.put("sidSelectionStatus", sidSelectionStatus);
            }
            responseObj.put("generationId", newGenerationId);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the domain's template for a bulk report together with action-specific UI properties.
     * The client's current template is loaded from JSON, the domain template is initialised, and
     * resetDomainSpecificFields receives both containers before the domain template is serialised.
     * With no mapped template type or no template for the domain, the response is an empty JSON
     * object.
     */
    public void getTemplateCompDetails(HttpServletRequest request, HttpServletResponse response) {
        JSONObject responseObj = new JSONObject();
        try {
            Integer reportId = Integer.parseInt(request.getParameter("reportId"));
            String domainName = request.getParameter("domainName");
            Row row = ReportHandler.getReportDetailsRow(reportId);

            Long actionId = row.getLong("ACTION_ID");
            HttpSession session = request.getSession();
            Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
            String templateDetails = request.getParameter("template");
            ADSMTemplate userTemplate = new ADSMTemplate();
            userTemplate.init(new JSONObject(templateDetails));
            ADSTemplateComponentContainer userValueContainer = userTemplate.getTemplateComponentContainer();
            if (!BulkMgmtUtil.NO_TEMPLATE_REPORT_IDS.contains(reportId) && BulkMgmtUtil.REPORT_ID_VS_CAT_ID.containsKey(reportId)) {
                Long templateTypeId = BulkMgmtUtil.REPORT_ID_VS_CAT_ID.get(reportId);
                Long templateId = BulkMgmtUtil.getTemplateIDFromTemplateTypeID(templateTypeId, loginId, domainName);
                if (templateId != null) {
                    ADSMTemplate template = new ADSMTemplate();
                    ADSMLayoutDataProvider layoutDataProvider = template.getLayoutDataProvider();
                    layoutDataProvider.setAuthObject(authObject);
                    layoutDataProvider.setDomainName(domainName);
                    layoutDataProvider.setActionId(actionId);
                    template.init(templateId);
                    template.applyFieldValues();
                    ADSTemplateComponentContainer templateValueContainer = template.getTemplateComponentContainer();
                    ADSMTemplateComponentExecutionHandler.resetDomainSpecificFields(userValueContainer, templateValueContainer);
                    JSONObject jsonObject = template.toJSONObject();
                    responseObj.put("templateDetails", jsonObject);
                    responseObj.put("templateId", templateId);
                    // actionId is passed as null here, unlike in getBulkMgmtDetails.
                    JSONObject actionSpecificUIProps = BulkMgmtHandler.getActionSpecificUIProps(request, reportId, null, null, domainName);
                    responseObj.put("actionSpecificUIProps", actionSpecificUIProps);
                }
            }

            ClientUtil.writeJSONResponse(response, responseObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
