/*
 * Fills a selection popup's table with Microsoft 365 directory roles stored per WAAD domain, and
 * keeps that stored copy in step with roles fetched through the REST executor. fillTableDataModel
 * checks delegation rights, resolves which WAAD domain ids to show, picks a column view,
 * optionally refreshes the stored roles, then gives the model a total count and a paged select
 * query. The static helpers fetch roles per domain, replace the stored rows for those domains, and
 * map role object ids to names for given tenants. init must run before pdmObject is read, since it
 * loads the popup's data model for the current request.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.o365.O365RestAPIExecutor;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365RolesDataSource implements FillDataModel {
    /**
     * Holds this default until init replaces it with the request's data-model id.
     */
    protected Long pdmId = 1L;
    protected PopupDataModel pdmObject = null;
    protected PopupReqParams popupReqParams = null;
    /**
     * Table holding one row per stored role; the count, delete, insert and lookup code below all
     * read or write it.
     */
    public static final String WAAD_ROLE_DETAILS = "ADSMWAADO365RoleDetails";

    private static final String WAAD_DOMAIN_ID = "WAAD_DOMAIN_ID";
    private static final String OBJECT_ID = "OBJECT_ID";
    private static final String ROLE_NAME = "ROLE_NAME";
    private static final String DESCRIPTION = "DESCRIPTION";
    private static final String OBJECT_TYPE = "OBJECT_TYPE";
    private static final String IS_PRIVILEGED= "IS_PRIVILEGED";

    /**
     * Stores the request and looks up the popup data model for its popup id and login id;
     * fillTableDataModel calls this before reading pdmObject.
     */
    public void init(PopupReqParams popupReqParams) {
        this.popupReqParams = popupReqParams;
        pdmId = popupReqParams.getPDMId();
        pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
    }

    @Override
    public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    @Override
    public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    @Override
    public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {}

    @Override
    public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
        // Action ids the caller is delegated for, checked below to decide whether roles may be
        // listed at all.
        HashSet authorizedActions = popupReqParams.getAuthObject().getActionList();
        // A request without input params gets an empty JSON object, so the optBoolean, isEmpty and
        // has checks below need no null tests.
        JSONObject inputParams = Optional.ofNullable(popupReqParams.getInputParamsMap()).orElseGet(JSONObject::new);
        // Leaves the model unfilled unless the caller holds at least one of the listed action ids
        // or the input params set isWorkflow to true.
        if(!authorizedActions.contains(DelegationUtil.AD_SECURITY_RISK_ASSESSMENT) && !authorizedActions.contains(DelegationUtil.CREATE_USER_ACTION_ID) && !authorizedActions.contains(DelegationUtil.CREATE_SINLGLE_USER_ACTION_ID) && !authorizedActions.contains(DelegationUtil.CREATE_BULK_USER_ACTION_ID) && !authorizedActions.contains(DelegationUtil.MODIFY_USER_ACTION_ID) && !authorizedActions.contains(DelegationUtil.MODIFY_SINGLE_USER_ACTION_ID)&& !authorizedActions.contains(DelegationUtil.CREATE_SINGLE_USER_MODIFICATION_TEMPLATE_ACTION_ID) && !authorizedActions.contains(1116L) && !authorizedActions.contains(1123L) && !authorizedActions.contains(1124L) && !authorizedActions.contains(5311L)
                && !inputParams.optBoolean("isWorkflow", false)) return;
        PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
        init(popupReqParams);
        Integer selectionType = pdmObject.getIsSingleOrMultiple();
        String domainName = popupReqParams.getDomainName();
        String m365AccountSelected = popupReqParams.getO365AccountName();
        String searchTxt = popupReqParams.getSearchTxt();
        try {
            Boolean isRisk = Boolean.FALSE;
            // Only the presence of the isRisk key matters, not its value; when it is present, the
            // domain name comes from the input params instead of the request.
            if(!inputParams.isEmpty() && inputParams.has("isRisk")){
                isRisk = Boolean.TRUE;
                domainName = (String)inputParams.get("domainName");
            }
            // Without custom params these stay false and "all", so the module's own view and roles
            // of any privilege are used.
            Boolean isPrivilegedRoles = false, showPrivilege = false;
            String privilegeFilterValue = "all";
            String actionModuleName = "";
            if(popupReqParams.getCustomParams() != null && !popupReqParams.getCustomParams().isEmpty()) {
                JSONObject customParams = new JSONObject(popupReqParams.getCustomParams());
                if(customParams.optBoolean("getPrivilegedRoles")) {
                    isPrivilegedRoles = true;
                }
                if(customParams.optBoolean("showPrivilege")) {
                    showPrivilege = true;
                }
                if(customParams.has("privilegeFilterValue")) {
                    privilegeFilterValue = customParams.optString("privilegeFilterValue");
                }
                actionModuleName = customParams.optString("actionModuleName");
            }

             // In risk mode the domain name from the input params is looked up; otherwise the
             // selected Microsoft 365 account name is used.
             String accountName = isRisk?domainName:m365AccountSelected;

            Long waadDomainId = O365MgmtHandler.getWaadDomainId(accountName);
            // An id of 0 means no single domain matched, so the query widens to every domain
            // delegated to this login; for example, an unknown account name yields all keys of the
            // delegated map.
            Collection<Long> waadDomainIds = waadDomainId!=0L?Arrays.asList(waadDomainId):O365MgmtHandlerUtil.getAllDelegatedO365List(popupReqParams.getLoginId()).keySet();

            String moduleName = pdmObject.getModuleName();
            boolean isOrchestration = false;
            // showPrivilege takes precedence over getPrivilegedRoles; only with showPrivilege does
            // an actionModuleName of "orchestration" (case ignored) switch to the all-roles view
            // and set the orchestration flag passed to both queries.
            if(showPrivilege) {
                if(actionModuleName.equalsIgnoreCase("orchestration")) {
                    moduleName = "AllM365RolesWithObjectIDPrivilege";
                    isOrchestration = true;
                }
                else {
                    moduleName = "M365RolesWithObjectIDPrivilege";
                }
            }
            else if(isPrivilegedRoles) {
                moduleName = "O365PrivilegedRolesWithObjectID";
            }
            // The column view is looked up under the admin login id, so every caller gets the same
            // columns for a given module name.
            Long cvId=ColumnConfiguration.getCVId(moduleName,DelegationUtil.ADMIN_LOGIN_ID);
            ArrayList viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
            ArrayList totalColumn=ColumnConfiguration.getTotalColumnList(cvId);

            // A refresh re-fetches and rewrites the stored roles before counting, so the count and
            // the page below reflect the fresh rows.
            if(popupReqParams.getRefreshFlag().equalsIgnoreCase("true")){
                refreshO365PrivilegedRoles(waadDomainIds);
            }
            HashMap map = null;
            // Passes each column flagged as the unique value column or the unique display column
            // to the model.
            for(int k = 0; k < totalColumn.size(); k++) {
                map = (HashMap)totalColumn.get(k);
                Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
                if(isUniqueColumn) {
                    popupTableModel.setUniqueColumnMap(map);
                }
                Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
                if(isUniqueDisplayColumn) {
                    popupTableModel.setUniqueDisplayColumnMap(map);
                }
            }
            popupTableModel.setColumnList(viewColumnList);
            popupTableModel.setIsSingleOrMultiple(selectionType);
            // Runs the same filters without paging (both bounds -1) to count every match; a size
            // of -1 is reported as 0.
            DataObject countDataObj = O365Util.getO365Roles(waadDomainIds, searchTxt, Boolean.TRUE, -1, -1, isPrivilegedRoles, privilegeFilterValue, isOrchestration);
            int size =  countDataObj.size(WAAD_ROLE_DETAILS) == -1 ? 0 : countDataObj.size(WAAD_ROLE_DETAILS);
            // Paged query for the visible slice, using the request's starting index and range,
            // with the same domain, search and privilege filters as the count.
            SelectQuery o365RolesSelectQuery = O365Util.getO365RolesSelectQuery(waadDomainIds, searchTxt, Boolean.FALSE, popupReqParams.getStartingIndex(), popupReqParams.getRange(), isPrivilegedRoles, privilegeFilterValue, isOrchestration);
            popupTableModel.setTableDataWithQuery(o365RolesSelectQuery);
            popupTableModel.setTotalResultCount(size);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the stored role rows whose domain id is in the given collection.
     */
    public static void deleteO365Roles(Collection<Long> waadDomainIds) throws Exception {
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(WAAD_ROLE_DETAILS, WAAD_DOMAIN_ID), waadDomainIds.toArray(), 8));
    }

    /**
     * Adds freshly fetched roles for one domain without removing its existing rows.
     */
    public static void setO365Roles(Long waadDomainId, Long o365AccountId) throws Exception {
        CommonUtil.getPersistence().add(getO365RolesDataObject(waadDomainId, o365AccountId));
    }

    /**
     * Builds one row per role from the REST response: templateId becomes the object id, isBuiltIn
     * selects "Built-in" or "Custom", and missing fields fall back to an empty string or false.
     */
    private static DataObject getO365RolesDataObject(Long waadDomainId, Long o365AccountId) throws Exception {
        JSONArray o365PrivilegedRoles = O365RestAPIExecutor.getO365PrivilegedRoles(o365AccountId);
        DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
        for(Object roleDetailsObj: o365PrivilegedRoles) {
            JSONObject roleDetails = (JSONObject) roleDetailsObj;
            Row roleRow = new Row(WAAD_ROLE_DETAILS);
            roleRow.set(WAAD_DOMAIN_ID, waadDomainId);
            roleRow.set(OBJECT_ID, roleDetails.optString("templateId"));
            roleRow.set(ROLE_NAME, roleDetails.optString("displayName"));
            roleRow.set(DESCRIPTION, roleDetails.optString("description"));
            roleRow.set(OBJECT_TYPE, roleDetails.optBoolean("isBuiltIn")?"Built-in":"Custom");
            roleRow.set(IS_PRIVILEGED, roleDetails.optBoolean("isPrivileged"));
            dataObj.addRow(roleRow);
        }
        return dataObj;
    }

    /**
     * Single-domain form of the refresh below.
     */
    public static void refreshO365PrivilegedRoles(Long waadAccountId){
        refreshO365PrivilegedRoles(Arrays.asList(waadAccountId));
    }
    /**
     * Fetches every domain's roles before deleting anything, so an exception during a fetch leaves
     * all stored rows as they were. Domain ids that have no Microsoft 365 account in the returned
     * map are neither cleared nor refilled. Failures are printed, not thrown.
     */
    public static void refreshO365PrivilegedRoles(Collection<Long> waadAccountIds){
        try {
            Map<Long,Long> waadDomainIdVso365AccountId = O365MgmtHandler.getO365AccountIdsFromWaadDomainIds(waadAccountIds);
            Map<Long,DataObject> waadDomainIdVsRoles = new HashMap<>();
            for(Long waadDomainID : waadDomainIdVso365AccountId.keySet()){
                waadDomainIdVsRoles.put(waadDomainID, getO365RolesDataObject(waadDomainID,waadDomainIdVso365AccountId.get(waadDomainID)));
            }
            /*Fetch roles first, then delete existing records and re add.*/
            deleteO365Roles(waadDomainIdVso365AccountId.keySet());
            for(DataObject rolesDataObj : waadDomainIdVsRoles.values()){
                CommonUtil.getPersistence().add(rolesDataObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *
     * @param tenantIdVsRoleObjectId
     * @param userWaadDomainId
     * @return Role Object Id vs Role Name
     */
    public static Map<String, String> getRoleObjectIdsVsRoleNames(Map<String, List<String>> tenantIdVsRoleObjectId, Long userWaadDomainId) throws Exception {
        // A null domain id is rejected before any query is built.
        if(userWaadDomainId==null){
            throw new LocalizedException("userDomainId is null");
        }
        SelectQuery o365AccountIdSelectQuery = new SelectQueryImpl(Table.getTable(WAAD_ROLE_DETAILS));
        // Joins to the domain configuration so that roles can be filtered by tenant id.
        o365AccountIdSelectQuery.addJoin(new Join(WAAD_ROLE_DETAILS, "ADSMWAADDomainConfiguration", new String[]{WAAD_DOMAIN_ID}, new String[]{WAAD_DOMAIN_ID}, 1));
        o365AccountIdSelectQuery.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT" ));
        o365AccountIdSelectQuery.addSelectColumn(Column.getColumn(WAAD_ROLE_DETAILS, OBJECT_ID ));
        o365AccountIdSelectQuery.addSelectColumn(Column.getColumn(WAAD_ROLE_DETAILS, ROLE_NAME ));
        Criteria finalCriteria = null, o365TenantCriteria, o365RoleObjIdCriteria, tenantIdRoleObjIdCriteria;
        Column o365TenantColumn = Column.getColumn("ADSMWAADDomainConfiguration", "O365_TENANT");
        Column o365RoleObjIdColumn = Column.getColumn(WAAD_ROLE_DETAILS, OBJECT_ID);
        // For each tenant, matches its listed role object ids only within that tenant, and ORs the
        // per-tenant pairs together; for example, tenants A:[r1] and B:[r2,r3] give (A and r1) or
        // (B and r2,r3).
        for(String tenantId: tenantIdVsRoleObjectId.keySet()){
            o365TenantCriteria = new Criteria(o365TenantColumn, tenantId, 0);
            o365RoleObjIdCriteria = new Criteria(o365RoleObjIdColumn, tenantIdVsRoleObjectId.get(tenantId).toArray(), 8);
            tenantIdRoleObjIdCriteria = o365TenantCriteria.and(o365RoleObjIdCriteria);
            finalCriteria = tenantIdRoleObjIdCriteria.or(finalCriteria);
        }
        // The tenant conditions are further limited to roles stored for the user's own domain.
        o365TenantCriteria = new Criteria(Column.getColumn(WAAD_ROLE_DETAILS, WAAD_DOMAIN_ID), userWaadDomainId, 0);
        finalCriteria = o365TenantCriteria.and(finalCriteria);
        o365AccountIdSelectQuery.setCriteria(finalCriteria);
        // Keys the result by role object id; if one id appears in several rows, the first name
        // read is kept.
        return Records.query(o365AccountIdSelectQuery).stream().collect(Collectors.toMap(record->record.getString(OBJECT_ID),record-> record.getString(ROLE_NAME),(objectId1, objectId2)->objectId1));
    }
}
