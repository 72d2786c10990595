/*
 * Holds what one workflow assigning-rule trigger does once it fires: the technicians to assign, a
 * fallback list, a priority change, manager macros, approval and rejection notification templates,
 * and flags for excluding the requester and updating inputs. Every constructor first runs the
 * no-argument constructor, so all fields start from its defaults before JSON input or a database
 * row overwrites them. The JSON path expands workflow groups into their member users through
 * getAssignToList and getGroupBasedUsersProps, while the row path takes its technician lists from
 * WFAssigningRuleUtil. toJSONObject writes the state back out and needs the resource bundle from
 * setRb or a constructor to localise names.
 */
package com.adventnet.sym.adsm.common.server.workflow.assigningrules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 class WFRuleResultDetails {

    private Long ruleTriggerId;

    private Long ruleid;
    private String assignedToMacro;
	private String assignedToMgrMacro;
    private Integer modifyPriorityAs;
    /**
     * Each entry is a Properties with FULL_NAME, CLASSTYPE of USER or GROUP, and either LOGIN_ID
     * or WF_GROUP_ID; toJSONObject also reads a DOMAINNAME property from each entry.
     */
    private ArrayList<Properties> assignToList;
	private ArrayList<Properties> assignToFallbackList;
    private boolean isNotificationEnabled = false;
    private boolean isRejectedNotificationEnabled = false;
    private Boolean isExcludeRequester = true;
    /**
     * Held as a string, not a boolean: the JSON constructor stores "true" or "false", the row
     * constructor stores the UPDATE_INPUTS column as it is, and toJSONObject parses it back.
     */
    private String canUpdateInputs = "true";
    private JSONArray notificationTemplateIds;
    private JSONArray rejectedNotificationTemplateIds;
    private AdventNetResourceBundle rb;

    public void setRb (AdventNetResourceBundle rb) {
        this.rb = rb;
    }

    /**
     * Defaults: trigger id 1, priority -1, no macros, empty technician lists and template arrays,
     * and both notification flags off.
     */
    public WFRuleResultDetails(){
        ruleTriggerId = 1L;
        assignedToMacro = null;
		assignedToMgrMacro = null;
        modifyPriorityAs = -1;
        assignToList = new ArrayList<Properties>();
		assignToFallbackList = new ArrayList<Properties>();
        isNotificationEnabled = false;
        isRejectedNotificationEnabled = false;
        notificationTemplateIds = new JSONArray();
        rejectedNotificationTemplateIds = new JSONArray();
    }

    public WFRuleResultDetails(Long ruleTriggerId, AdventNetResourceBundle rb){
        this();
        setRb(rb);
        this.ruleTriggerId = ruleTriggerId;
    }

    /**
     * This constructor starts from the defaults of this(), and every exception is caught and printed. If a
     * required key is missing, the fields it would have set keep those defaults, and the object
     * is still returned. The rb argument is stored for toJSONObject.
     */
    public WFRuleResultDetails(JSONObject json, AdventNetResourceBundle rb){
        this();
        setRb(rb);
        try{
            // Keys are read in order, so an exception at any key leaves that field and every later
            // one at its default; for example, a missing "priority" also leaves both notification
            // flags, the technician lists and the template arrays untouched.
            ruleTriggerId = json.getLong("ruleTriggerId");
            if(json.has("assignedToMacro")){
                assignedToMacro = json.getString("assignedToMacro");
            }
			if(json.has("assignedToMgrMacro")){
                assignedToMgrMacro = json.getString("assignedToMgrMacro");
            } 
            modifyPriorityAs = json.getInt("priority");
            isNotificationEnabled = json.getBoolean("isNotificationEnabled");
            isRejectedNotificationEnabled = json.getBoolean("isRejectedNotificationEnabled");
            if(json.has("isExcludeRequester"))isExcludeRequester = json.getBoolean("isExcludeRequester");
            // The input must be a JSON boolean, and it is kept as its string form.
            if(json.has("canUpdateInputs")) canUpdateInputs = String.valueOf(json.getBoolean("canUpdateInputs"));
            JSONObject assignTechList = json.getJSONObject("assignToTechnicianList");
            // A non-numeric user key makes Long.parseLong throw inside getAssignToList, which is
            // caught below, so assignToList keeps its empty default.
            assignToList = getAssignToList(assignTechList);
			// The fallback list is optional. When the key is absent, assignToFallbackList stays
			// the empty default.
			if(json.has("assignToFallbackTechnicianList")){
				JSONObject assignFallbackTechList = json.getJSONObject("assignToFallbackTechnicianList");
				assignToFallbackList = getAssignToList(assignFallbackTechList);
			}
            JSONObject wfNotification = json.getJSONObject("wfNotification");
            notificationTemplateIds = wfNotification.getJSONArray("notificationTemplateId");
            wfNotification = json.getJSONObject("rejectedNotification");
            rejectedNotificationTemplateIds = wfNotification.getJSONArray("notificationTemplateId");
        }
        catch(JSONException jsonEx){
            jsonEx.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // Keys are login ids, or "GROUP_<id>" for workflow groups; group members are appended afterwards
    private ArrayList<Properties> getAssignToList(JSONObject assignToList) throws DataAccessException{
        // Each key becomes one Properties entry in key order; direct user ids and group ids are
        // collected so that group members can be appended without repeating direct users.
        Iterator keys = assignToList.keys();
        Properties prop = new Properties();
        ArrayList<Properties> list = new ArrayList<Properties>();
        ArrayList<Long> wfGroupIds = new ArrayList<Long>();
        ArrayList<Long> userIds = new ArrayList<Long>();
        while(keys.hasNext()){
            prop = new Properties();
            String technicianName = (String) keys.next();
            if(technicianName.startsWith("GROUP_")){
                String fullName = assignToList.getString(technicianName);
                // The group id is the text after the last underscore, so the key "GROUP_12" gives
                // "12".
                String wfGroupId = technicianName.substring(technicianName.lastIndexOf("_")+1,technicianName.length());
                prop.setProperty("FULL_NAME",fullName);
                prop.setProperty("WF_GROUP_ID",wfGroupId);
                prop.setProperty("CLASSTYPE", "GROUP");
                wfGroupIds.add(Long.parseLong(wfGroupId));
            }
            else{
            // For a user the key is the login id and the value is the display name, so {"5":
            // "Ann"} gives LOGIN_ID 5, FULL_NAME Ann and DIRECT_USER true.
            prop.setProperty("FULL_NAME",(String) assignToList.get(technicianName));
            prop.setProperty("LOGIN_ID",technicianName);
            prop.setProperty("CLASSTYPE", "USER");
            prop.setProperty("DIRECT_USER", "true");
             userIds.add(Long.parseLong(technicianName));
            }
            list.add(prop);
        }
        // Group members come after all entries built from the keys, marked DIRECT_USER false.
        list.addAll(getGroupBasedUsersProps(userIds, wfGroupIds));

        return list;
    }
    /**
     * Returns one USER entry for each distinct member of the given groups, skipping ids in
     * addedLonginIds; for example, with direct user 5, group 12 holding [5, 7] and group 13
     * holding [7, 9], only 7 and then 9 are added.
     */
    public ArrayList<Properties> getGroupBasedUsersProps( ArrayList addedLonginIds, ArrayList<Long> wfGroupIds) throws DataAccessException{
        ArrayList<Properties> usersProps = new ArrayList<Properties>();
        // Works on a copy, so the caller's list is not changed while members are marked as added.
        ArrayList<Long> addedIds = new ArrayList<Long>(addedLonginIds);
           Map<Long,List<Long>> hashMap=WorkflowGroupHandler.getPolicyIdVsLoginId();

           for(int i=0; i<wfGroupIds.size(); i++){
               Long wfGroupId = wfGroupIds.get(i);

               // Group ids absent from the group-to-login map add nothing.
               if(hashMap.containsKey(wfGroupId))
               {
                   List<Long> loginIds=hashMap.get(wfGroupId);

                   for(int index=0;index < loginIds.size();index++)
                   {
                       Long loginId   = loginIds.get(index);
                      
                       // Checking addedIds also stops a user who sits in several groups from being
                       // added twice.
                       if(!addedIds.contains(loginId)){
                           DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", new Criteria (Column.getColumn("AaaLogin","LOGIN_ID"), loginId, 0));
                           // A login id with no AaaLogin row is skipped and not marked as added,
                           // so a later group holding the same id queries it again.
                           if(!dataObject.isEmpty()){
                                Row row = dataObject.getRow("AaaLogin");
                                String name = "";
                                // A null NAME column gives an empty FULL_NAME.
                                if(row.get("NAME")!=null){
                                      name = row.get("NAME").toString();
                                }
                                Properties prop = new Properties();
                                prop.setProperty("FULL_NAME",name);
                                prop.setProperty("LOGIN_ID",loginId.toString());
                                prop.setProperty("CLASSTYPE", "USER");
                                prop.setProperty("DIRECT_USER", "false");
                                usersProps.add(prop);
                                addedIds.add(loginId);

                           }
                           }
                      }
                    }
                }
        return usersProps;
}
    /**
     * Builds the details from a stored rule-trigger row; technician lists and notification
     * templates are fetched by RULE_TRIGGER_DETAIL_ID and by the rule and trigger ids. Exceptions
     * from these lookups or casts are thrown to the caller, unlike the JSON constructor.
     * initForExecution is not read here.
     */
    public WFRuleResultDetails(Long ruleId, Row row,boolean initForExecution, boolean directUserOnly, AdventNetResourceBundle rb) throws Exception{
        this();
        setRb(rb);
        ruleid = ruleId;
        modifyPriorityAs = (Integer) row.get("SET_PRIORITY_AS");
        ruleTriggerId = (Long) row.get("RULE_TRIGGER_ID");
        assignedToMacro = (String) row.get("ASSIGNED_TO_MACRO");
        assignToList = WFAssigningRuleUtil.getAssigningTechnicianList((Long) row.get("RULE_TRIGGER_DETAIL_ID"),directUserOnly, false);
        assignToFallbackList = WFAssigningRuleUtil.getAssigningTechnicianList((Long) row.get("RULE_TRIGGER_DETAIL_ID"),directUserOnly,true);
        isExcludeRequester = (Boolean) row.get("EXCLUDE_REQUESTER");
        notificationTemplateIds = WFAssigningRuleUtil.getNotificationTemplateIds(ruleid,ruleTriggerId,false);
        rejectedNotificationTemplateIds = WFAssigningRuleUtil.getNotificationTemplateIds(ruleid,ruleTriggerId,true);
		String assignedToMacroVal = (String) row.get("ASSIGNED_TO_MACRO");
        // A null UPDATE_INPUTS column counts as "true".
        canUpdateInputs = row.get("UPDATE_INPUTS") == null ? "true" : (String)row.get("UPDATE_INPUTS");
		// This runs after assignedToMacro was set from the raw column, so it replaces that raw
		// text with the parsed "manager" value.
		setAssignedToManagerMacro(assignedToMacroVal);
        // Notifications count as enabled exactly when at least one template id was found, so these
        // flags always match the arrays loaded above.
        setNotificationEnabled(notificationTemplateIds.length() == 0 ? false: true);
        setRejectedNotificationEnabled(rejectedNotificationTemplateIds.length() == 0 ? false : true);
     
    }
	/**
	 * Reads the macro column as a JSON object with optional "manager" and "requesterManager" keys;
	 * an absent key sets its field to null. If the text is not valid JSON the exception is printed
	 * and assignedToMacro keeps the raw column text. A null value changes nothing.
	 */
	private void setAssignedToManagerMacro(String assignedToMacroVal){
		try{
			if (assignedToMacroVal != null) {
				JSONObject macroJSON = new JSONObject(assignedToMacroVal);
				assignedToMacro = macroJSON.has("manager") ? macroJSON.getString("manager") : null;
				assignedToMgrMacro =  macroJSON.has("requesterManager") ? macroJSON.getString("requesterManager") : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public Long getRuleTriggerId(){
        return ruleTriggerId;
    }

    public void setRuleTriggerId(Long ruleTriggerId){
        this.ruleTriggerId = ruleTriggerId;
    }

    public String getAssignedToMacro(){
        return assignedToMacro;
    }
	
	public void setAssignedToMacro(String assignedToMacro){
        this.assignedToMacro = assignedToMacro;
    }
	
	public String getAssignedToMgrMacro(){
        return assignedToMgrMacro;
    }

    public void setAssignedToMgrMacro(String assignedToMgrMacro){
        this.assignedToMgrMacro = assignedToMgrMacro;
    }

    public Integer getModifyPriorityAs(){
        return modifyPriorityAs;
    }

    public ArrayList<Properties> getAssignToList(){
        return assignToList;
    }
	
	public ArrayList<Properties> getAssignToFallbackList(){
        return assignToFallbackList;
    }

    public boolean isNotificationEnabled(){
        return isNotificationEnabled;
    }

    public boolean isRejectedNotificationEnabled(){
        return isRejectedNotificationEnabled;
    }

    
    public Boolean isExcludeRequester(){
        return isExcludeRequester;
    }

    public String canUpdateInputs(){return canUpdateInputs;}
    public JSONArray getNotificationTemplateIds(){
        return notificationTemplateIds;
    }

    public JSONArray getRejectedNotificationTemplateIds(){
        return rejectedNotificationTemplateIds;
    }

    public void setRejectedNotificationEnabled(boolean isRejectedNotificationEnabled){
        this.isRejectedNotificationEnabled = isRejectedNotificationEnabled;
    }

     public void setNotificationEnabled(boolean isNotificationEnabled){
        this.isNotificationEnabled = isNotificationEnabled;
    }

     public void setNotificationTemplateIds( JSONArray notificationTemplateIds){
        this.notificationTemplateIds = notificationTemplateIds;
    }

     public void setRejectedNotificationTemplateIds(JSONArray rejectedNotificationTemplateIds){
        this.rejectedNotificationTemplateIds = rejectedNotificationTemplateIds;
    }

    /**
     * Writes the fields under the same key names the JSON constructor reads. Technician lists that
     * are empty are left out entirely.
     */
    public JSONObject toJSONObject(){
        JSONObject jsonObj = new JSONObject();
        try{
            jsonObj.put("ruleTriggerId", ruleTriggerId);
            jsonObj.put("assignedToMacro", assignedToMacro);
			jsonObj.put("assignedToMgrMacro", assignedToMgrMacro);
            jsonObj.put("priority", modifyPriorityAs);
            if(!assignToList.isEmpty()){
                JSONObject assignToTechJSON = new JSONObject();
                // rb must be set before this loop runs on a non-empty list; a null bundle throws
                // NullPointerException, which the JSONException handler below does not catch.
                for(Properties prop : assignToList){
                    // The display name is DOMAINNAME, then a backslash, then the localised name.
                    // Entries are keyed by LOGIN_ID, or GROUP_<id> for groups, so two entries with
                    // one login id keep only the last.
                    String displayName = prop.getProperty("DOMAINNAME")+"\\"+rb.getString(prop.getProperty("FULL_NAME"));
                    // Groups have no LOGIN_ID, so the default applies: WF_GROUP_ID 12 gives the
                    // key "GROUP_12".
                    assignToTechJSON.put(prop.getProperty("LOGIN_ID", "GROUP_"+prop.getProperty("WF_GROUP_ID")), displayName);
                }
                jsonObj.put("assignToTechnicianList", assignToTechJSON);
            }
			// The fallback list is written in the same form as the main list, under its own key.
			if(!assignToFallbackList.isEmpty()){
                JSONObject assignToTechJSON = new JSONObject();
                for(Properties prop : assignToFallbackList){
                    String displayName = prop.getProperty("DOMAINNAME")+"\\"+rb.getString(prop.getProperty("FULL_NAME"));
                    assignToTechJSON.put(prop.getProperty("LOGIN_ID", "GROUP_"+prop.getProperty("WF_GROUP_ID")), displayName);
                }
                jsonObj.put("assignToFallbackTechnicianList", assignToTechJSON);
            }
            jsonObj.put("isNotificationEnabled", isNotificationEnabled);
            jsonObj.put("isRejectedNotificationEnabled", isRejectedNotificationEnabled);
          
            jsonObj.put("wfNotification",notificationTemplateIds);
            jsonObj.put("rejectedNotification", rejectedNotificationTemplateIds);

            jsonObj.put("isExcludeRequester", isExcludeRequester);
            // Only "true", ignoring case, gives true; any other stored text, such as "yes", is
            // written as false.
            jsonObj.put("canUpdateInputs", Boolean.parseBoolean(canUpdateInputs));

        }
        catch(JSONException e){
            // Only JSON errors are caught here; on one, the object built so far is still returned.
            e.printStackTrace();
        }

        return jsonObj;
    }
}
