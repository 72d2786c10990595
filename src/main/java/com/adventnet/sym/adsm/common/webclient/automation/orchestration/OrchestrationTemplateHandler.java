/*
 * Backs the orchestration template screen by listing the templates mapped to a login and by
 * changing one template's state through copy, enable, disable or delete. getTemplateList fetches a
 * sorted, searched page of template rows and then calls setAssociatedProfiles, which fills three
 * JSON maps keyed by the template id string; those maps are merged into each row.
 * updateTemplateStatus writes STATUS 1 or 2, or marks a template deleted. Before a delete it asks
 * isTemplateInUse and, when the template is in use, getTemplateDependentDetails for where it is
 * used. The remaining lookups find a template by its localized name, check that an id exists and
 * is not deleted, and check delegation through the two mapping tables.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;
import com.manageengine.ads.fw.incident.imworkflow.IMExecutionHandler;
import com.manageengine.ads.fw.incident.imworkflow.IMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so each call builds its own queries and JSON.
 */
public class OrchestrationTemplateHandler{
    
    /**
     * Needs startIndex, range, isNavigate and searchText in reqParams, while sortingOrder and
     * sortCol are optional. A missing required key throws into the catch, which returns only
     * status "error" and a message. count is the total number of matches before paging, and
     * resultList holds just the requested page.
     */
    public static JSONObject getTemplateList(JSONObject reqParams, ArrayList viewColumnList, Long loginId, AdventNetResourceBundle rb)
    {
        JSONObject responseObj = new JSONObject();
        JSONArray templateList = new JSONArray();
        JSONObject json = new JSONObject();
        JSONObject templateVsProfile = new JSONObject();
        JSONObject associatedProfiles = new JSONObject();
        JSONObject showProfilesDiv = new JSONObject();
        JSONObject showHistoryAction = new JSONObject();
        try {
            int startIndex = reqParams.getInt("startIndex");
            int range = reqParams.getInt("range");
            boolean isNavigate = ((Boolean)reqParams.get("isNavigate")).booleanValue();
            
            // When the user is navigating, the requested range is stored as this login's default
            // page size for the "OrchestrationTemplate" view before the query runs.
            if(isNavigate) {
                NavigateRangeUtil.setDefaultRange("OrchestrationTemplate",reqParams.getInt("range"), loginId);
            }
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
            
            // Sorting defaults to ascending TEMPLATE_NAME. sortCol goes straight into
            // Column.getColumn, so it has to name an ADSIMDataTemplate column. The order follows
            // the stored name values, not the localized text shown to the user.
            Boolean ascending = reqParams.has("sortingOrder") ? ((Boolean)reqParams.get("sortingOrder")).booleanValue() : true;
            String sortColumn = reqParams.has("sortCol") ? (String)reqParams.get("sortCol") : "TEMPLATE_NAME";
            
            query.addSortColumn(new SortColumn(Column.getColumn("ADSIMDataTemplate", sortColumn), ascending));
            
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_DESCRIPTION"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "CREATED_BY"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "CREATED_ON"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "LAST_MODIFIED"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "STATUS"));
            query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "IS_DEFAULT"));
            query.addSelectColumn(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"));
            // Empty text becomes "*" alone, and any other text is wrapped, so "user" becomes
            // "*user*". The result is then passed through DBUtil.escapeDBWildChars.
            String searchText = (String) reqParams.get("searchText");
            if(!searchText.equals("")){
              searchText = "*" + searchText + "*";
            }
            else{
              searchText = "*";
            }
            searchText =  DBUtil.escapeDBWildChars(searchText);
            Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"), searchText, 2);
            // status 3 marks a deleted template
            crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(3), 1));
            // The join on TEMPLATE_ID, together with the LOGIN_ID criterion below, keeps only
            // templates mapped to this login.
            query.addJoin(new Join("ADSIMDataTemplate", "FcHDTtoTemplateMapping", new String[] {
                "TEMPLATE_ID"}, new String[] {
                "TEMPLATE_ID"}, 2));
            crit = crit.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, 0));
            
            query.setCriteria(crit);
            // The query runs twice, first without a range to count every match and then with
            // Range(startIndex, range) to fetch the page. setRange has to come after the count,
            // otherwise the count would be limited to one page.
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            int count = dataObj.size("ADSIMDataTemplate");
            query.setRange(new Range(startIndex, range));
            dataObj = CommonUtil.getPersistence().get(query);
            ArrayList<Long> templateIds = new ArrayList<>();
            if(!dataObj.isEmpty()) {
                Iterator rows = dataObj.getRows("ADSIMDataTemplate");
                // The history action object is built once, and that same instance is put into
                // every row.
                showHistoryAction.put("ACTION_NAME","viewHistory");
                showHistoryAction.put("VALUE", rb.getString("admp.orchestration.template.view_history"));
                while(rows.hasNext()){
                    json = new JSONObject();
                    Row row = (Row)rows.next();
                    Long templateId = (Long) row.get("TEMPLATE_ID");
                    json.put("uniqueId", templateId);
                    // Names and descriptions are stored as resource keys and are resolved through
                    // rb for display.
                    json.put("TEMPLATE_NAME", rb.getString((String)row.get("TEMPLATE_NAME")));
                    json.put("TEMPLATE_DESCRIPTION", rb.getString((String)row.get("TEMPLATE_DESCRIPTION")));
                    json.put("CREATED_ON", row.get("CREATED_ON").toString());
                    json.put("CREATED_BY", row.get("CREATED_BY").toString());
                    // Only STATUS 1 counts as enabled, so status 2, which a disable writes, gives
                    // false.
                    Boolean isEnabled=(int) row.get("STATUS") == 1 ? true : false;
                    json.put("IS_ENABLED", isEnabled);
                    // This placeholder is replaced with the profile details in the loop below.
                    json.put("ASSOCIATED_PROFILES", "");
                    json.put("ORCHESTRATION_TEMPLATE_HISTORY", showHistoryAction);
                    templateList.put(json);
                    templateIds.add(templateId);
                }
                // This call happens only when rows came back, so setAssociatedProfiles never
                // receives an empty id list.
                setAssociatedProfiles(templateIds,templateVsProfile,associatedProfiles,showProfilesDiv,rb);
            }            
            // A template with no profile gets a null from optJSONArray, so its "values" entry is
            // left out; it also gets an empty valueStr and isMoreExists false.
            for(int i=0;i<templateList.length();i++){
                JSONObject template = templateList.getJSONObject(i);
                Long templateId = (Long) template.get("uniqueId");
                String templateIdStr = templateId.toString();
                JSONObject valueProp = new JSONObject();
                valueProp.put("values", templateVsProfile.optJSONArray(templateIdStr));
                valueProp.put("valueStr", associatedProfiles.optString(templateIdStr));
                valueProp.put("isMoreExists", false);
                if(showProfilesDiv.has(templateIdStr)){
                    valueProp.put("isMoreExists", true);
                }
                template.put("ASSOCIATED_PROFILES", valueProp);
               
            }
            responseObj.put("resultList",templateList);
            responseObj.put("count", count);
        }
        catch(Exception e) {
            e.printStackTrace();
            responseObj.put("statusMessage", rb.getString("ads.incident_workflow.error_occured"));
            responseObj.put("status", "error");
        }
        return responseObj;
    }
    
    /**
     * Fills three maps that the caller owns, each keyed by template id string. templateVsProfile
     * gets an array of localized profile names, asscoiatedProfiles a comma-separated string of the
     * same names, and showProfilesDiv a true flag when that string was cut short. Exceptions are
     * printed and swallowed, so the maps may come back partly filled.
     */
    public static void setAssociatedProfiles(ArrayList<Long> templateIds,JSONObject templateVsProfile,JSONObject asscoiatedProfiles,JSONObject showProfilesDiv, AdventNetResourceBundle rb){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfileVsTemplate"));
            // The join brings each profile row into the same DataObject, so the name lookup inside
            // the loop needs no further query.
            query.addJoin(new Join("OrchestrationProfileVsTemplate", "OrchestrationProfile", new String[]{"ORCHESTRATION_PROFILE_ID"}, new String[]{"ORCHESTRATION_PROFILE_ID"}, 2));
            Criteria criteria = new Criteria(Column.getColumn("OrchestrationProfileVsTemplate", "TEMPLATE_ID"), templateIds.toArray(new Long[templateIds.size()]), 8);
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if(!dataObj.isEmpty()) {
                Iterator rows = dataObj.getRows("OrchestrationProfileVsTemplate");
                 while(rows.hasNext()){
                      Row row = (Row)rows.next();
                      Long profileId = (Long) row.get("ORCHESTRATION_PROFILE_ID");
                      Long templateId = (Long) row.get("TEMPLATE_ID");
                      // Picks, from the fetched data, the profile row whose id matches this link
                      // row.
                      Row row1 = dataObj.getRow("OrchestrationProfile", new Criteria(Column.getColumn("OrchestrationProfile", "ORCHESTRATION_PROFILE_ID"), profileId, 0));
                      String profileName = rb.getString((String) row1.get("ORCHESTRATION_PROFILE_NAME"));
                      // isNull is true for a missing key, so the array and the string are created
                      // the first time a template id is seen.
                      if(templateVsProfile.isNull(templateId.toString())){
                          templateVsProfile.put(templateId.toString(), new JSONArray());
                      }
                      JSONArray profileNames = (JSONArray) templateVsProfile.get(templateId.toString());
                      profileNames.put(profileName);
                      
                      if(asscoiatedProfiles.isNull(templateId.toString())){
                          asscoiatedProfiles.put(templateId.toString(), "");
                      }
                      
                      String profiles =  (String) asscoiatedProfiles.get(templateId.toString());
                      // The ", " separator is added only when some name is already present.
                      if(!profiles.equals("")){
                          profiles = profiles+", ";
                      }
                      profiles = profiles + profileName;
                      // Past 100 characters the string is cut to its first 99 and the template is
                      // flagged. For example, 95 characters plus ", " plus a 10-character name
                      // gives 107, which is cut to 99. Any later name makes the string longer than
                      // 100 again, so it is cut back to the same 99 characters.
                      if(profiles.length()>100){
                          profiles = profiles.substring(0, 99);
                          showProfilesDiv.put(templateId.toString(),true);
                      }
                      asscoiatedProfiles.put(templateId.toString(), profiles);
                  }
             }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Dispatches on params "action". "copy", "enable" and "delete" are handled explicitly, and any
     * other value disables the template. Replies go into responseObj as statusMessage and status.
     * The login lookup and the template load run before the try, so exceptions there reach the
     * caller. A missing action makes equalsIgnoreCase throw, and the outer catch turns that into
     * status "error".
     */
    public static void updateTemplateStatus(JSONObject params, JSONObject responseObj, ADSResourceBundle rb,AdventNetResourceBundle rb1)
    {
            // The current user's login id is used for the audit entries and for the
            // delegated-template part of the in-use check.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
        String technicianName = WorkFlowUtil.getFullName(loginId);
            Long templateId = (Long) params.getLong("templateId");
            // templateObj is used only to supply the template name in audit entries.
            IMDataTemplate templateObj = new IMDataTemplate(templateId);
            try{
                String action = params.optString("action", null);
                if(action.equalsIgnoreCase("copy")){
                // init(templateId, true) loads the source template into the new object. The checks
                // below then run before anything is saved.
                IMDataTemplate newTemplateObj = new IMDataTemplate();
                    newTemplateObj.init(templateId, true);
                    String templateName = params.optString("newName");

                    // Names longer than 250 characters are rejected. When newName is missing,
                    // optString returns "" and this check passes.
                    if (templateName.length() > 250) {
                        responseObj.put("statusMessage", rb.getString("ads.incident_workflow.template_name_exceed_250"));
            responseObj.put("status", "error");
                        return ;
                    }
                    if (IMUtil.checkTemplateName(templateName, rb)) {
                responseObj.put("statusMessage", rb.getString("admp.mgmt.fc_layout_common.text_status_msg_template_name_already_exists"));
            responseObj.put("status", "error");
                return ;
                    }
              // A copy is refused when the orchestration macro map of the loaded template is not
              // empty.
              if(!OrchestrationUtil.getTemplateOrchMacroMap(newTemplateObj).isEmpty()){
                     responseObj.put("statusMessage", rb.getString("admp.orchestration.template.copy_disable"));
            responseObj.put("status", "error");
            return ;
              }
                    // userId from params becomes the creator and is also passed to the save. The
                    // created and modified times are both set to the current time.
                    Long userId = params.getLong("userId");
                    newTemplateObj.setTemplateName(templateName);
                    newTemplateObj.setCreatedOn(System.currentTimeMillis());
                    newTemplateObj.setLastModified(System.currentTimeMillis());
                    newTemplateObj.setCreatedBy(userId);
                    IMUtil.saveIMDataTemplate(newTemplateObj, userId);
                    responseObj.put("statusMessage", rb.getString("admp.orchestration.template.copy_created_successfully"));
                    responseObj.put("status", "success");
                    return;
            }
                // With isConfirm true, tasks of this template are interrupted first on behalf of
                // userId, and if the interrupt fails nothing else changes. This applies to enable,
                // disable and delete alike.
                if (params.optBoolean("isConfirm") && !IMExecutionHandler.getInstance().interruptTask(templateId, (Long) params.getLong("userId"))) {
                    responseObj.put("statusMessage", rb.getString("ads.incident_workflow.error_occured"));
            responseObj.put("status", "error");
                    return ;
                }
                
                // Only "enable" maps to status 1, and every other action reaching this point maps
                // to 2. The message and the audit entry are written before the row update, so a
                // failed update still leaves an audit record and ends in the outer catch with
                // status "error".
                if (!action.equals("delete")) {
                    int templateStatus = 2;
                 if (action.equals("enable")) {
                  templateStatus = 1;
              responseObj.put("statusMessage", rb.getString("ads.incident_workflow.successfully_enabled"));
              AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateObj.getTemplateName(), AdminAuditConstants.ACTION_ENABLED, loginId,templateId, new HashMap<>());
        } else {
              responseObj.put("statusMessage", rb.getString("ads.incident_workflow.successfully_disabled"));
              AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateObj.getTemplateName(), AdminAuditConstants.ACTION_DISABLED, loginId,templateId, new HashMap<>());
        }
                    // Loads the single template row by id, sets its STATUS and writes it back.
                    DataObject templateDO = (DataObject) CommonUtil.getPersistence().get("ADSIMDataTemplate", new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0));
                    Row row = templateDO.getRow("ADSIMDataTemplate");
                    row.set("STATUS", templateStatus);
                    templateDO.updateRow(row);
                    CommonUtil.getPersistence().update(templateDO);
                    responseObj.put("status", "success");
                    return;
                }else{
                    // A template that is still in use is not deleted, and statusList reports,
                    // under localized headings, where it is used.
                    if(isTemplateInUse(templateId,loginId)){
                        responseObj.put("statusMessage", rb.getString("admp.mgmt.templates.unable_to_delete"));
            responseObj.put("status", "error");
            responseObj.put("statusList", getTemplateDependentDetails(templateId,rb,rb1));
                        return;
                    }else{
                    // The row is kept with STATUS 3, which the list and lookup queries filter out.
                    // Its login mappings are then removed. If this block throws, the exception is
                    // only printed and execution falls through to the final error status.
                    try{
                    Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0);
                        DataObject templateDO = (DataObject) CommonUtil.getPersistence().get("ADSIMDataTemplate", crit);
                        Row row = templateDO.getRow("ADSIMDataTemplate");
                        // deletion only marks the template as deleted
                        row.set("STATUS", Integer.valueOf(3));
                        templateDO.updateRow(row);
                        CommonUtil.getPersistence().update(templateDO);
                    // The criterion matches TEMPLATE_ID alone, so the template's mapping for every
                    // login is removed, not just the current user's.
                    crit = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"), templateId, 0);
                    CommonUtil.getPersistence().delete(crit);                    
                    responseObj.put("statusMessage", rb.getString("ads.incident_workflow.successfully_deleted"));
                     responseObj.put("status", "success");
                    AdminAuditUtil.saveAuditDetails(technicianName, AdminAuditConstants.ORCHESTRATION_TEMPLATE_CATEGORY_ID, templateObj.getTemplateName(), AdminAuditConstants.ACTION_DELETED, loginId,templateId, new HashMap<>());
                    return;
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            try{
                responseObj.put("statusMessage", ex.getMessage());
            }catch(Exception e){
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        // Every path that did not return reaches this line, which is only after a caught
        // exception, so the status ends as "error".
        responseObj.put("status", "error");
    }
    
    /**
     * Merges template ids from five sources, namely automations, automation policies,
     * orchestration profiles, workflow requests and this login's delegations, and returns true
     * when templateId is among them. An exception from any source is printed and the result stays
     * false.
     */
    public static boolean isTemplateInUse(Long templateId, Long loginId){
        boolean isTemplateInUse = false;
        try{
            HashSet<Long> templateIdsUsed = new HashSet<>();
            templateIdsUsed.addAll(OrchestrationUtil.getAutomationTemplateIds("orchestration"));
            templateIdsUsed.addAll(OrchestrationUtil.getAutomationPolicyTemplateIds("orchestration"));
            templateIdsUsed.addAll(OrchestrationUtil.getOrchestrationProfileTemplateIds("TEMPLATE_ID"));
            templateIdsUsed.addAll(OrchestrationUtil.getWFReqTemplateIds("orchestration"));
            templateIdsUsed.addAll(OrchestrationUtil.getDelegatedTemplateIds(loginId));
            if(templateIdsUsed.contains(templateId)){
                isTemplateInUse = true;
            }
        }
        catch (Exception ex) {
             ex.printStackTrace();
    
        }
        return isTemplateInUse;
    }
    
    /**
     * Maps a localized heading to each non-empty usage list and skips empty lists. Profile names
     * come through rb1 and headings through rb. On an exception it returns whatever entries were
     * collected before the failure.
     */
    public static JSONObject getTemplateDependentDetails(Long templateId,ADSResourceBundle rb,AdventNetResourceBundle rb1)
    {
         JSONObject templateDependentDetails = new JSONObject();
         try{
                String automationList = OrchestrationUtil.getAutomationList(templateId,"orchestration");
                String automationPolicyList = OrchestrationUtil.getAutomationPolicyList(templateId,"orchestration");
                String orchestrationProfileList = OrchestrationUtil.getOrchestrationProfileList(templateId,rb1,"TEMPLATE_ID");
                String wfReqList=OrchestrationUtil.getWFReqList(templateId,"orchestration");
                String userDelegationList = OrchestrationUtil.getUserDelegationList(templateId);
                String groupDelegationList = OrchestrationUtil.getGroupDelegationList(templateId);
                if(!automationList.equals("")){
                    templateDependentDetails.put(rb.getString("admp.common.text.automation"), automationList);
                }
                if(!automationPolicyList.equals("")){
                    templateDependentDetails.put(rb.getString("admp.auto.auto_policy.heading.automation_policy"), automationPolicyList);
                }
                if(!orchestrationProfileList.equals("")){
                    templateDependentDetails.put(rb.getString("admp.auto.mgmt_profile.orch_profile"), orchestrationProfileList);
                }
                if(!userDelegationList.equals("")){
                    // The Java literal "\\" is a single backslash, so the key reads as the
                    // delegation heading, a backslash, and the technician heading.
                    templateDependentDetails.put(rb.getString("admp.ad_deleg.image_text.delegation")+"\\"+rb.getString("admp.deleg.hdt_deleg.hdd_reports.tech_name"), userDelegationList);
                }
                if(!groupDelegationList.equals("")){
                    templateDependentDetails.put(rb.getString("admp.ad_deleg.image_text.delegation")+"\\"+rb.getString("admp.common.delayed.group_name"),groupDelegationList);
                }
                if(!wfReqList.equals("")){
                    templateDependentDetails.put(rb.getString("admp.common.text.workflow"),wfReqList);
                }
          }
          catch(Exception ex) {
            ex.printStackTrace();
          }
        return templateDependentDetails;
    }
    
    /**
     * Returns true when an enabled template (STATUS 1) matches this templateId and this loginId
     * through either mapping table. An exception is printed and gives false.
     */
    public static boolean isTemplateDelegatedInWorkflow(Long loginId,Long templateId){
    boolean isDelegated = false;
    try{
        
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
        query.addJoin(new Join("ADSIMDataTemplate", "FcHDTtoTemplateMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
        query.addJoin(new Join("FcHDTtoTemplateMapping", "FcWFTtoTemplateMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 1));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"),Integer.valueOf(1), 0 );
        Criteria loginIdCriteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"),loginId, 0);
        loginIdCriteria = loginIdCriteria.or(new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "LOGIN_ID"),loginId, 0));
        
        Criteria templateIdCriteria = new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "TEMPLATE_ID"),templateId, 0);
        templateIdCriteria = templateIdCriteria.or((new Criteria(Column.getColumn("FcWFTtoTemplateMapping", "TEMPLATE_ID"),templateId, 0)));
        criteria = criteria.and(loginIdCriteria);
        criteria = criteria.and(templateIdCriteria);
        query.setCriteria(criteria);
        DataObject dataObject = CommonUtil.getPersistence().get(query);
        if (!dataObject.isEmpty()) {
                 isDelegated = true ;
        }
    }catch(Exception e){
        e.printStackTrace();
    }
        return isDelegated;
    }
    /**
     * Scans every non-deleted template and compares its localized name, not the stored key,
     * against templateName. The first match wins. It returns null when nothing matches, when no
     * rows come back, or on an exception.
     */
    public static Long getTemplateId(String templateName,AdventNetResourceBundle rb) {
        Long templateId = null;
        try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
          query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
          query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"));
          Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(3), 1);
          query.setCriteria(crit);
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          if (dataObj == null || dataObj.isEmpty()) {
            return templateId;
          }
          Iterator itr = dataObj.getRows("ADSIMDataTemplate");
          while (itr.hasNext()) {
            Row row = (Row) itr.next();
            if (rb.getString((String) row.get("TEMPLATE_NAME")).equals(templateName)) {
              templateId = (Long) row.get("TEMPLATE_ID");
              break;
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return templateId;
      }
    
      /**
       * Returns true only when a row exists for templateId with STATUS other than 3, and returns
       * false on an empty result or any exception.
       */
      public static boolean isValidTemplateId(Long templateId) {
        try {
          SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
          query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
          Criteria crit = new Criteria(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"), templateId, 0);
          crit = crit.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(3), 1));
          query.setCriteria(crit);
          DataObject dataObj = CommonUtil.getPersistence().get(query);
          if (dataObj == null || dataObj.isEmpty()) {
            return false;
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          return false;
        }
        return true;
      }
}
