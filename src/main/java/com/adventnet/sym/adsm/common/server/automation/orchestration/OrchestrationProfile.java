/*
 * Represents one orchestration profile: its rules, the mail and webhook template ids, the selected
 * category fields and the UI flag. It can be built from UI JSON, where rule field inputs are first
 * turned into AdmpInput form, or from stored values through the five-argument constructor. addRow
 * and update save the profile together with its rule links, template links and field links, and
 * they write every child row with profileId, so profileId must be set first.
 * isRuleConditionsSatisfied checks one audit entry against every rule. It returns the matching
 * action id, or null when the profile does not fire. The isMemberSynced flag is shared per
 * instance, so the blocking group-membership sync runs at most once across evaluations on the same
 * object.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrchestrationProfile {

    /**
     * Set to 0 when the JSON has no profileId. addRow replaces it with the generated key. Child
     * rows and the query in setSelectedCategoryFields use this value.
     */
    Long profileId;
    String name;
    String description;
    /**
     * Stays null when the JSON has no ruleCriteria or when processing it fails.
     * isRuleConditionsSatisfied, addRuleAndTemplates and serializeToJsonObject all dereference it.
     */
    MgmtRuleGroup profileRuleGroup;
    /**
     * Starts as an empty array, so the template loops in addRuleAndTemplates run zero times when
     * no ids are given.
     */
    Long templateIds[] = new Long[0];
    Long webhookTemplateIds[] = new Long[0];
    boolean isNewUserInterface;
    Long selectedCategoryId;
    /**
     * Null after the five-argument constructor until setSelectedCategoryFields fills it;
     * addSelectedCategoryFields skips null.
     */
    ArrayList<Long> selectedCategoryFields;
    HashMap<String,String> auditTranformAttribMap;
    /**
     * Once true, isAttributeRuleSatisfied no longer starts a group sync for this instance. It is
     * set after the first attempt, even when that sync throws.
     */
    boolean isMemberSynced=false;
    /**
     * These ids are strings so they can be case labels in the switch over fieldId.toString() in
     * isRuleConditionsSatisfied.
     */
    public static final String ACTION_FIELD_ID = "19101";	
	public static final String TECHNICIAN_FIELD_ID = "19103";
	public static final String DOMAIN_FIELD_ID = "19102";
	public static final String OU_FIELD_ID = "19104";
	public static final String LAYOUT_FIELD_ID = "19106";
	public static final String OBJECT_GUID_FIELD_ID = "19107";
	public static final String STATUS_FIELD_ID = "19111";
	public static final String MODULE_FIELD_ID = "19108";
	public static final String MODIFIED_ATTRIBUTE_FIELD_ID = "19109";
	public static final String WORKFLOW_ATTRIBUTE_FIELD_ID = "19110";

    /**
     * All steps share one try, so the first bad value stops parsing and every later field keeps
     * its default. For example, "4, 9" fails on " 9" before webhook ids and isNewUI are read, and
     * the exception is only printed.
     */
    public OrchestrationProfile(JSONObject jsonObject) {
        try {
            this.profileId = jsonObject.optLong("profileId", 0l);
            this.name = jsonObject.has("profileName") ? jsonObject.getString("profileName") : "";
            this.description = jsonObject.has("description") ? jsonObject.getString("description") : "";
            // Falls back to category 1 when none is selected.
            this.selectedCategoryId = jsonObject.has("selectedCategoryId") ? jsonObject.getLong("selectedCategoryId") : 1l;
            JSONArray selectedCatFields = jsonObject.has("selectedCategoryFields") ? jsonObject.getJSONArray("selectedCategoryFields") : new JSONArray();
            this.selectedCategoryFields = new ArrayList<Long>();
            for (int i = 0; i < selectedCatFields.length(); i++) {
                this.selectedCategoryFields.add(selectedCatFields.getLong(i));
            }

            if (jsonObject.has("ruleCriteria")) {
                // Copies ruleCriteria by re-parsing its string form. Only fieldsDetails of
                // rulesList[0] passes through processADMPInputList; other rules go to
                // MgmtRuleGroup unchanged. If processing throws, the next line is skipped and
                // profileRuleGroup stays null.
                JSONObject ruleDetails = new JSONObject(jsonObject.get("ruleCriteria").toString());
                ((JSONArray) ruleDetails.get("rulesList")).getJSONObject(0).put("fieldsDetails", processADMPInputList(ruleDetails.getJSONArray("rulesList").getJSONObject(0).getJSONArray("fieldsDetails")));
                this.profileRuleGroup = new MgmtRuleGroup(ruleDetails);
            }

            // Ids arrive as one comma-separated string, e.g. "4,9" gives {4L, 9L}. An empty string
            // keeps the empty array.
            if (jsonObject.has("selectedTemplateIds") && !jsonObject.getString("selectedTemplateIds").equalsIgnoreCase("")) {
                String selectedTemplateIdStr = (String) jsonObject.get("selectedTemplateIds");
                String[] selectedTemplateIds = selectedTemplateIdStr.split(",");
                this.templateIds = new Long[selectedTemplateIds.length];
                for (int i = 0; i < selectedTemplateIds.length; i++) {
                    this.templateIds[i] = Long.parseLong(selectedTemplateIds[i]);
                }
            }
            this.isNewUserInterface = jsonObject.optBoolean("isNewUI"); 
            // Webhook ids arrive as a JSON array. Each element is parsed from its string form, so
            // both 7 and "7" give 7L.
            if(jsonObject.has("selectedWebhookTemplateIds")){
                JSONArray selectedWebhookTemplateIds = jsonObject.getJSONArray("selectedWebhookTemplateIds");
                int len = selectedWebhookTemplateIds.length();
                this.webhookTemplateIds = new Long[len];
                for(int i=0;i<len;i++){
                    this.webhookTemplateIds[i] = Long.parseLong(selectedWebhookTemplateIds.get(i).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Edits each field object in place and appends it to the result. componentVals arrives as a
     * JSON string. For a field whose component id and group id both differ from 1, and whose
     * component is not 19104 (the same digits as OU_FIELD_ID), the class named by
     * DATA_PROVIDER_CLASS is loaded, and the AdmpInput built from the values becomes fieldValues.
     * Every other field gets its raw componentVals wrapped as the single fieldValues item.
     */
    public JSONArray processADMPInputList(JSONArray fieldInputList){
        JSONArray processedList = new JSONArray();
        try{
            for(int i=0; i < fieldInputList.length(); i++) {
                JSONObject fieldInputObj =  fieldInputList.getJSONObject(i);
                // A missing id defaults to 1, which sends the field to the raw-values branch.
                Long componentId = fieldInputObj.has("componentId")?fieldInputObj.getLong("componentId"):1;
                Long compGroupId = fieldInputObj.has("componentGroupId")?fieldInputObj.getLong("componentGroupId"):1;
                // getString throws when componentVals is missing, and the catch below turns that
                // into a RuntimeException.
                JSONObject componentVals = new JSONObject(fieldInputObj.getString("componentVals"));
                if (!compGroupId.equals(1L) && 
                    !componentId.equals(1L) && 
                    !componentId.equals(19104L)){
                    JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(componentId);
                    String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");				
                    // The provider class needs a public no-argument constructor and must implement
                    // IComponent, or the cast and instantiation throw.
                    Class componentProviderClass = Class.forName(providerClassName);
                    IComponent iComponent = (IComponent) componentProviderClass.newInstance();
                    iComponent.init(componentVals);
                    ArrayList<AdmpInput> inputList = iComponent.getAdmpInputList();
                    // Each pass overwrites fieldValues with a one-item array, so with two inputs
                    // only the second remains. With none, neither fieldValues nor
                    // defaultComponentId is set.
                    for (AdmpInput admpInputObj : inputList) {
                        fieldInputObj.put("fieldValues", new JSONArray().put(admpInputObj.serializeToJsonObject()));
                        fieldInputObj.put("defaultComponentId",componentId);
                    }
                }else{
                    fieldInputObj.put("fieldValues", new JSONArray().put(componentVals));
                }
                processedList.put(fieldInputObj);
            }
        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return processedList;
    }

    /**
     * Leaves both template arrays empty, selectedCategoryFields null and isNewUserInterface false.
     */
    public OrchestrationProfile(Long profileId, String name, String description, Long selectedCategoryId, MgmtRuleGroup profileRuleGroup) {
        this.profileId = profileId;
        this.name = name;
        this.description = description;
        this.selectedCategoryId = selectedCategoryId;
        this.profileRuleGroup = profileRuleGroup;
    }

    /**
     * Returns actionId when every condition holds, otherwise null. The result is "0" when the
     * rules pass but no action option matched. It finds the audited object row, builds the
     * changed-attribute map once, checks each rule's on-action field against the status code, then
     * gives every other field a status entry. All entries from all rules are combined in one call
     * at the end.
     */
    public String isRuleConditionsSatisfied(List<String> actionIdList,
            Long loginId,
            String domainName,
            String ouName,
            String objectGUID,
            String layoutId,
            DataObject auditDataObject,
            DataObject attributeDataObject,
            HashMap userProperties,
            AdventNetResourceBundle rb) {

		boolean returnValue = false;
        String objectOU = "";
		String actionId = "0";
        Boolean isOnActionConditionSatisfied = false;
        Boolean containsOnActionField = false;
        try {
			Row auditDataObjectRow = new Row(); 
			// A numeric objectGUID is treated as a user index: "1234" matches USER_INDEX 1234,
			// while a GUID string matches OBJECT_GUID.
			if(NumberUtils.isNumber(objectGUID)){
				auditDataObjectRow = auditDataObject.getRow("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs", "USER_INDEX"), Integer.valueOf(objectGUID),0));
			}else{
				auditDataObjectRow = auditDataObject.getRow("ADSMAuditObjs", new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_GUID"), objectGUID,0));
			}
			Integer status_code = (Integer)auditDataObjectRow.getInt("STATUS_CODE");
            JSONArray critFieldsStatusArray = new JSONArray();
            // Statuses from every rule go into one array, so rules are combined by FcLayoutUtil
            // rather than checked one at a time.
            ArrayList<MgmtRule> assignedRules = this.profileRuleGroup.getMgmtRuleList();
            JSONObject actionDetails = new JSONObject();
            String moduleName = auditDataObject.getRow("ADSMAuditDetails").getString("MODULE_NAME");
            String status = auditDataObject.getRow("ADSMAuditObjs").getString("STATUS");
            // Keys are LDAP names, or mapped names from getAuditAttributes, that this audit entry
            // changed.
            HashMap<String, String> ldapvsValuesMap = getLdapvsValuesMap(auditDataObject,rb);
			// Caches the workflow request row across all fields and rules within this call.
			DataObject wfReqDObj = null;			
            for (MgmtRule rule : assignedRules) {                
                containsOnActionField = false;
                ArrayList<MgmtRuleField> fieldsArrayInRule = new ArrayList<MgmtRuleField>(rule.getMgmtRuleFieldList());
                // Iterates a copy so the on-action field can be removed from fieldsArrayInRule
                // without breaking the loop. The break handles at most one on-action field per
                // rule.
                ArrayList<MgmtRuleField> fieldsArrayInRuleCopy = (ArrayList)fieldsArrayInRule.clone();
				for (MgmtRuleField profileRuleField : fieldsArrayInRuleCopy) {
					Long fieldId = profileRuleField.getFieldId();
                    JSONObject valueObj = profileRuleField.serializeToJsonObject();	
					// on-action field: evaluated against the audit status code, then removed from the rule fields
					if(fieldId.equals(19112L)){
						containsOnActionField = true;
						String value = valueObj.getJSONArray("fieldValues").getJSONObject(0).getString("value");
						// "2" matches any status code, an empty value matches code 1, and any
						// other value must equal the code's decimal text, e.g. "3" for 3.
						if (value.equals("2")) {
							isOnActionConditionSatisfied = true;
						}
						else if(status_code == null){
							// no status code to compare against
							isOnActionConditionSatisfied = false;
						}
						else if((value == null || value.isEmpty()) && status_code.toString().equals("1")){
							// empty on-action value matches status code 1
							isOnActionConditionSatisfied = true;
						}
						else if (value.equals(status_code.toString())) {
							isOnActionConditionSatisfied = true;
						}
						fieldsArrayInRule.remove(profileRuleField);
						break;
					}
				}
                // A rule without an on-action field passes only for status code 1. Any other code
                // returns null at once and skips the remaining rules.
                if(!containsOnActionField){
                    if(status_code.toString().equals("1")){
                        isOnActionConditionSatisfied = true;
                    }else{
                        return null;
                    }
                }
                for (MgmtRuleField profileRuleField : fieldsArrayInRule) {
                    Long fieldId = profileRuleField.getFieldId();
                    JSONObject valueObj = profileRuleField.serializeToJsonObject();	
                    Integer matchCriteriaId = profileRuleField.getMatchCriteriaId();
                    boolean isSatisified = false;
                    // IS_NOT starts satisfied and a matching option clears it; IS starts
                    // unsatisfied and a matching option sets it. So the action, technician,
                    // domain, layout and attribute cases act as any-of for IS and none-of for
                    // IS_NOT.
                    if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
                        isSatisified = true;
                    }
                    if (valueObj.has("fieldValues")) {
                        JSONArray valueArray = valueObj.getJSONArray("fieldValues");
						JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
						AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
						if (admpInput.getIsMultiple()) {
							ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
							if(multipleInput.size() > 0){
								for(FcOption input: multipleInput){
									// Cases that assign the result of checkSingleValueConditions
									// overwrite it for each option, so the last option they
									// evaluate decides.
									switch (fieldId.toString()){
										case ACTION_FIELD_ID:
											if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
												if (actionIdList.contains(input.getValue())) {
													actionId = input.getValue();
													isSatisified = true;
												}
											}
											else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
												if (actionIdList.contains(input.getValue())) {
													actionId = input.getValue();
													isSatisified = false;
												}
											}
											break;
										case TECHNICIAN_FIELD_ID:
											if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
												if(input.getValue().equals(loginId.toString()))
												{
													isSatisified = true;
												}
												else if(input.getValue().startsWith("Group_")) {
													// "Group_12" gives group id 12, satisfied when
													// loginId is among that group's login ids. IS_NOT
													// checks only direct login ids.
													Long groupId = Long.parseLong(input.getValue().split("_")[1]);
													isSatisified = isSatisified || ADMPGroupDelegationUtil.getLoginIdsForGroupId(groupId).contains(loginId);
												}
											}
											else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
												if(input.getValue().equals(loginId.toString()))
												{
													isSatisified = false;
												} 
											}
											break;
										case DOMAIN_FIELD_ID:
											if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
												// When domainName is not a configured AD domain, it
												// is passed as the tenant id. The option is then
												// satisfied if it names an AD domain linked to that
												// tenant.
												if(isADDomain(domainName)){
													if(input.getValue().equalsIgnoreCase(domainName)) {
														isSatisified = true;
													}
												}
												else{
													isSatisified = isSatisified || isO365DomainCriteriaSatisfied(input.getValue(),domainName);
												}
											}else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
												if(input.getValue().equalsIgnoreCase(domainName))
												{
													isSatisified = false;
												} 
											}
											break;
										case OU_FIELD_ID:
											// Skipped when there is no OU name, the option is
											// empty, or its label is "DomainName". CONTAINS is
											// passed on as code 7, which
											// checkSingleValueConditions evaluates as ends-with,
											// so "OU=Sales,DC=corp" matches option "DC=corp".
											if(ouName != null && !ouName.equals("") && !input.getValue().isEmpty() && !input.getLabel().equalsIgnoreCase("DomainName")) {
												isSatisified = checkSingleValueConditions(ouName, input.getValue(), matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS ? 7 : matchCriteriaId);
											}
											break;
										case LAYOUT_FIELD_ID:
											if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
												if(layoutId != null && !layoutId.equals("")){
													// The option value is JSON whose "1" array holds the
													// domain first. It matches when layoutId contains
													// the whole option string and that domain equals
													// domainName, ignoring case.
													JSONObject json = new JSONObject(input.getValue());
													JSONArray jsonArray = json.getJSONArray("1");
													String domain = jsonArray.getString(0);
													if(layoutId.contains(input.getValue()) && domain.equalsIgnoreCase(domainName)) {
														isSatisified = true;
													} 
												}
											}else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
												if(layoutId != null && !layoutId.equals("")){
													JSONObject json = new JSONObject(input.getValue());
													JSONArray jsonArray = json.getJSONArray("1");
													String domain = jsonArray.getString(0);
													if(layoutId.contains(input.getValue()) && domain.equalsIgnoreCase(domainName)) {
														isSatisified = false;
													} 
												}
											}
											break;
										case OBJECT_GUID_FIELD_ID:
											if(objectGUID != null && !objectGUID.equals("")){
												isSatisified = checkSingleValueConditions(objectGUID, input.getValue(), matchCriteriaId);
											}
											break;
										case STATUS_FIELD_ID:
											// For IS, an earlier match stays true. Otherwise the
											// lower-cased status is compared, and a null status
											// counts as "".
											isSatisified = (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS && isSatisified) || checkSingleValueConditions((status != null) ? status.toLowerCase() : "", input.getValue().toLowerCase(), matchCriteriaId);
											break;
										case MODULE_FIELD_ID:
											if(moduleName != null && !moduleName.equals("")){											
												// moduleName is a resource key, and options are
												// compared with its localized text.
												isSatisified = checkSingleValueConditions(rb.getString(moduleName), input.getValue(), matchCriteriaId);
											}
											break;
										case WORKFLOW_ATTRIBUTE_FIELD_ID:
											String wfName = "";
											// The request row is fetched once per call. A
											// REQUEST_ID that is null or 0 leaves the name "",
											// which IS matches only against an empty option.
											if(wfReqDObj == null){
												Row auditDetailsRow = auditDataObject.getRow("ADSMAuditDetails");
												if(auditDetailsRow != null && auditDetailsRow.get("REQUEST_ID") != null && !auditDetailsRow.getLong("REQUEST_ID").equals(0L)){
													Long wfReqId = auditDetailsRow.getLong("REQUEST_ID");
													wfReqDObj = CommonUtil.getPersistence().get("ADSMRequestDetails", new Criteria(Column.getColumn("ADSMRequestDetails","REQUEST_ID"), wfReqId, 0));
													Row wfRow = wfReqDObj.getRow("ADSMRequestDetails");
													wfName = wfRow.getString("SUBJECT");
												}
											}
											else{
												Row wfRow = wfReqDObj.getRow("ADSMRequestDetails");
												wfName = wfRow.getString("SUBJECT");
											}											
											isSatisified = checkSingleValueConditions(wfName, input.getValue(), matchCriteriaId);
											break;
										case MODIFIED_ATTRIBUTE_FIELD_ID:
											// The option value is an attribute id. Its LDAP name,
											// or its localized display name, must appear in the
											// changed-attribute map. OUName is stored there as
											// "container", and userAccountControl also matches a
											// UserAccountStatus entry.
											Row attributeRow = attributeDataObject.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), input.getValue(),0));
											String ldapvsKey = attributeRow.getString("ATTRIB_LDAP_NAME");
											String ldapDisplayName = rb.getString(attributeRow.getString("ATTRIB_DISP_NAME"));
											Boolean isUserAccountControlAttrSelected =ldapvsKey.equals("userAccountControl");
											ldapvsKey = ldapvsKey.equals("OUName") ? "container" : ldapvsKey;
											if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
												if (ldapvsValuesMap.containsKey(ldapvsKey) || ldapvsValuesMap.containsKey(ldapDisplayName)||(isUserAccountControlAttrSelected&&ldapvsValuesMap.containsKey("UserAccountStatus"))) {
													isSatisified = true;
												}
											}
											else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
												if (ldapvsValuesMap.containsKey(ldapvsKey) || ldapvsValuesMap.containsKey(ldapDisplayName)||(isUserAccountControlAttrSelected&&ldapvsValuesMap.containsKey("UserAccountStatus"))) {
													isSatisified = false;
												}
											}
											break;
										default :
											// Any other field id is treated as an attribute field
											// and checked against this option.
											isSatisified = isAttributeRuleSatisfied(attributeDataObject,ldapvsValuesMap,userProperties,admpInput,matchCriteriaId,fieldId, loginId, domainName,input,isSatisified);											
									}											
								}
							}else if(fieldId.toString().equals(ACTION_FIELD_ID)){
								if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
									isSatisified = true;
								}else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
									isSatisified = false;
								}
							}
						}
						else {
							// Single-valued fields are checked with no option, so
							// isAttributeRuleSatisfied uses admpInput's own value.
							isSatisified = isAttributeRuleSatisfied(attributeDataObject,ldapvsValuesMap,userProperties,admpInput,matchCriteriaId,fieldId,loginId,domainName,null,isSatisified);
						}
						// Each evaluated field adds one entry. A field without fieldValues adds
						// none and so does not affect the combined result.
						JSONObject critFieldObj = new JSONObject();
						critFieldObj.put("processingOrder",profileRuleField.getProcessingOrder());
						critFieldObj.put("processMatchCriteria",profileRuleField.getProcessMatchCriteria());
						critFieldObj.put("processingLevel",profileRuleField.getProcessingLevel());
						critFieldObj.put("status",isSatisified);
						critFieldsStatusArray.put(critFieldObj);
                    }
                }
            }	
			// The flag true is passed together with each field's order, level and match-criteria
			// settings.
			returnValue = FcLayoutUtil.isConditionsSatisfied(critFieldsStatusArray, true);
			if(actionDetails.optBoolean("hasActionField")) {
				returnValue = returnValue && actionDetails.optBoolean("isSatisfied");
				actionId = actionDetails.optString("actionId", "0");
			}
            // The combined field result and the on-action flag must both hold.
            returnValue =returnValue & isOnActionConditionSatisfied;
		}
        catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue ? actionId : null;
	}
    /**
     * Lets a caller mark the group sync as done, or reset it, before evaluation.
     */
    public void setMemberSynced(boolean isMemberSynced){
        this.isMemberSynced=isMemberSynced;
    }

	/**
	 * Returns the new status, or the incoming isSatisified when no source applies. Fields listed
	 * in the web client's additionalAttributesMap cover added or removed group membership and the
	 * previous OU. Other fields are looked up in the attribute table. For those, the
	 * changed-attribute map is checked first, then the user's stored properties, then group
	 * membership.
	 */
	private boolean isAttributeRuleSatisfied(DataObject attributeDataObject, HashMap<String, String> ldapvsValuesMap,HashMap userProperties, AdmpInput admpInput, Integer matchCriteriaId, Long fieldId, Long loginId, String domainName,FcOption input,boolean isSatisified) {
		try{
			// Reads the public static additionalAttributesMap from the class loaded by name. If
			// the class or field is absent, the catch returns the incoming value.
			Class clientUtilClassName = Class.forName("com.adventnet.sym.adsm.common.webclient.automation.orchestration.OrchestrationProfileAction");
			Field additionalAttributesMap=clientUtilClassName.getField("additionalAttributesMap");
			Object additionalAttributes =additionalAttributesMap.get(null);
			Map<Long,JSONObject> additionalAttributesMapData=(HashMap<Long,JSONObject>)additionalAttributes;
			if(additionalAttributesMapData.containsKey(fieldId)){
				JSONObject additionalAttribute=additionalAttributesMapData.get(fieldId);
				String ldapName=additionalAttribute.getString("ldapName");
				if(ldapName.equals("addedMemberOf")||ldapName.equals("removedMemberOf")){
					if(ldapvsValuesMap.containsKey("memberOf")){
						String value = ldapvsValuesMap.get("memberOf");
						// "<B>Added</B> to [CN=Sales,DC=corp]" gives status "Added" and dn
						// "CN=Sales,DC=corp". The dn must contain the option label, with backslash
						// escapes removed.
						Pattern pattern = Pattern.compile("<B>(.*?)</B>.*?\\[(.*)\\]");
						Matcher matcher = pattern.matcher(value);
						if(matcher.find()){
							String status = matcher.group(1);
							String dn=matcher.group(2);
							Boolean memberCheck=checkSingleValueConditions(dn,EscapeUtil.deEscapeBackslash(input.getLabel(),""),FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS);
							if((status.equals("Added")&&ldapName.equals("addedMemberOf"))||(status.equals("Removed")&&ldapName.equals("removedMemberOf"))){
								// For IS, a matching dn sets true; for any other criterion it sets
								// false. A dn that does not match keeps the incoming value. The
								// update applies only when the audit direction fits the field:
								// Added for addedMemberOf, Removed for removedMemberOf.
								isSatisified=(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS?memberCheck?true:isSatisified:memberCheck?false:isSatisified);
							}
						}
					}
				}else if(ldapName.equals("oldOUName") && !input.getLabel().equals("DomainName")){
					if(ldapvsValuesMap.containsKey("container")){
						String ouString=ldapvsValuesMap.get("container");
						// "<B>Move From</B><br/> OU=Old,DC=corp" gives "OU=Old,DC=corp". The
						// capture stops at the first '<' or ']', and the space and slash in the
						// tags are optional.
						Matcher matcher = Pattern.compile("<B>Move From ?</B><br/?>\\s*([^<\\]]+)").matcher(ouString);
						if (matcher.find()) {
							String ouDn = matcher.group(1);
							isSatisified=checkSingleValueConditions(ouDn, input.getValue(),matchCriteriaId);
						}
					}
				}
			}else if(!attributeDataObject.isEmpty()){
				Row attributeRow = attributeDataObject.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), fieldId,0));
				String ldapname = attributeRow.getString("ATTRIB_LDAP_NAME");
				String ldapColumnName = attributeRow.getString("ATTRIB_COLUMN_NAME");
				// The MANAGER column is stored under the key MANAGER_DN in userProperties.
				ldapColumnName = ldapColumnName.equals("MANAGER") ? "MANAGER_DN" : ldapColumnName;
				if ((ldapvsValuesMap.containsKey(ldapname)) && !(ldapname.equals("memberOf") || ldapname.equals("memberOf_dn"))) {
					String ldapvsKey = ldapvsValuesMap.get(ldapname);
					if(ldapvsKey != null){
						// Compares against admpInput's value even when an option is given; the
						// userProperties branch below prefers the option.
						isSatisified = checkSingleValueConditions(ldapvsKey, admpInput.getValue(), matchCriteriaId);
					}
				}else if(userProperties.containsKey(ldapColumnName)){
					String ldapvsKey = (String) userProperties.get(ldapColumnName);
					String value = (input != null)?input.getValue():admpInput.getValue();
					if(ldapvsKey != null){
						isSatisified = checkSingleValueConditions(ldapvsKey, value, matchCriteriaId);
					}
				}else if(ldapname.equals("memberOf") || ldapname.equals("memberOf_dn")){
					if(ldapvsValuesMap.containsKey("memberOf")){
						String ldapvsKey = ldapvsValuesMap.get("memberOf");
						Pattern pattern = Pattern.compile("<B>(.*?)</B>.*?\\[(.*)\\]");
						Matcher matcher = pattern.matcher(ldapvsKey);
						if(matcher.find()){
							String status = matcher.group(1);
							String dn=matcher.group(2);
							// Only "Added" audit entries count here. memberOf matches the dn
							// against the option label, while memberOf_dn applies the criterion to
							// the input value.
							if(status.equals("Added")) {
								if(ldapname.equals("memberOf")) {
									Boolean memberCheck=checkSingleValueConditions(dn,EscapeUtil.deEscapeBackslash(input.getLabel(),""),FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS);
									isSatisified=(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS?memberCheck?true:isSatisified:memberCheck?false:isSatisified);
								} else{
									isSatisified = checkSingleValueConditions(dn, admpInput.getValue(), matchCriteriaId);
								}							
							}							
						}
					}
					// If the audit entry did not satisfy the condition, the stored memberships are
					// checked instead.
					if(!isSatisified){
						List<String> groupAttributes = new ArrayList<String>(Arrays.asList(new String[] { "MEMBER_OF", "MEMBEROF_DN" }));
							// Waits for the sync to finish, once per instance. A failed sync is
							// printed, and the stored data is read anyway.
							if(!isMemberSynced){
								ArrayList<String> list=new ArrayList<>();
								list.add("member");
								try{
									ADSyncUtil.runSyncAndWaitForCompletion(domainName, "GROUP_REPORTS", list,Boolean.valueOf(true));
								}catch(Exception e){
									e.printStackTrace();
								}
								isMemberSynced=true;
							}
							// UNIQUE_ID must be a numeric string; otherwise parsing throws, and
							// the catch returns the current value.
							Hashtable<Long, ArrayList<Properties>> linkedAttrProp = LinkedAttributesUtil.getMemberOf(
								new ArrayList<Long>(Arrays.asList(new Long[] { Long.parseLong((String) userProperties.get("UNIQUE_ID")) })),
								loginId, domainName, groupAttributes.toArray(new String[] {}), LinkedAttributesUtil.ALL_TYPES, Boolean.FALSE.booleanValue(),
								Boolean.TRUE.booleanValue(), "default");
							if (linkedAttrProp != null && linkedAttrProp.containsKey(Long.parseLong((String) userProperties.get("UNIQUE_ID")))) {
								ArrayList<Properties> memberOfList = linkedAttrProp.get(Long.parseLong((String) userProperties.get("UNIQUE_ID")));
								for (Properties memberOfProp : memberOfList) {
									String memberOf = (String) memberOfProp.get("MEMBER_OF");
									String memberOf_dn = (String) memberOfProp.get("MEMBEROF_DN");
									if (ldapname.equals("memberOf")) {
										if (memberOf != null) {
											Boolean memberCheck=checkSingleValueConditions(memberOf_dn, input.getLabel(),FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS);
											isSatisified=(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS?memberCheck?true:isSatisified:memberCheck?false:isSatisified);
										}
									} else if (ldapname.equals("memberOf_dn")) {
										if (memberOf_dn != null) {
											isSatisified = checkSingleValueConditions(memberOf_dn, admpInput.getValue(), matchCriteriaId);
										}
									}
									// Stops at the first group that satisfies the condition, so a
									// later group cannot reset the result.
									if (isSatisified) {
										break;
									}
								}
							}
	
					}
				}
			}
		}catch(Exception e){
            e.printStackTrace();
        }
        return isSatisified;
    }

    /**
     * Applies one match criterion, with the actual value on the left. Codes handled: the IS,
     * IS_NOT and CONTAINS constants; 4 empty; 5 not empty; 6 starts-with; 7 ends-with; 8 equal
     * with or without leading zeros; 9 not-contains; 49 full regex match; 46 not starts-with; 47
     * not ends-with. Any other code gives false.
     */
    private boolean checkSingleValueConditions(String ldapvsKey, String value, Integer matchCriteriaId) {
        boolean satisfied = false;
        if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS) {		
                if (ldapvsKey.equals(value)) {	
                    satisfied = true;
                }
        }else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {	
            if (!ldapvsKey.equals(value)) {	
                satisfied = true;
            }
        }else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS) {	
            if (ldapvsKey.contains(value)) {	
                satisfied = true;
            }
        }else if (matchCriteriaId == 4) {	
            if (ldapvsKey.isEmpty()) {	
                satisfied = true;
            }
        }else if (matchCriteriaId == 5) {	
            if (!ldapvsKey.isEmpty()) {	
                satisfied = true;
            }
        }else if (matchCriteriaId == 6) {	
            if (ldapvsKey.startsWith(value)) {	
                satisfied = true;
            }
        }else if (matchCriteriaId == 7) {	
            if (ldapvsKey.endsWith(value)) {	
                satisfied = true;
            }
        }else if (matchCriteriaId == 8) {	
            // "007" matches "7" after the leading zeros are stripped; "7" matches "7" directly.
            if (ldapvsKey.equals(value) ||
                    ldapvsKey.replaceFirst("^0*", "").equals(value)) {
                satisfied = true;
            }
        }else if (matchCriteriaId == 9) {	
            if (!ldapvsKey.contains(value)) {	
                satisfied = true;
            }
        }
        else if (matchCriteriaId == 49) {	
            // value is compiled as a regex on each call and must match the whole key. An invalid
            // pattern throws PatternSyntaxException to the caller.
            Pattern pattern = Pattern.compile(value);
            Matcher matcher = pattern.matcher(ldapvsKey);
            if (matcher.matches()) {
                satisfied = true;
            }
        }
        else if (matchCriteriaId == 46) {	
            if (!ldapvsKey.startsWith(value)) {
                satisfied = true;
            }
        }
        else if (matchCriteriaId == 47) {	
            if (!ldapvsKey.endsWith(value)) {
                satisfied = true;
            }
        }
        return satisfied;
    }
    
    /**
     * Builds a map from attribute name to new value out of the ADSMAuditObjProps rows. Names
     * listed in getAuditAttributes are renamed first.
     */
    private HashMap<String, String> getLdapvsValuesMap(DataObject auditDataObject,AdventNetResourceBundle rb) {
        HashMap<String, String> ldapvsValuesMap = new HashMap<String, String>();
        Map<String, String> auditAttributes = getAuditAttributes(rb);
        try {
            Iterator<Row> rowIterator = auditDataObject.getRows("ADSMAuditObjProps");
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                String ldapvsKey = (String) row.get("PROP_LDAP_NAME");
                String ldapvsValue = (String) row.get("PROP_VALUE");
                if(auditAttributes.containsKey(ldapvsKey)){
                    ldapvsKey = auditAttributes.get(ldapvsKey);
                }
                if(ldapvsKey.equals("groupType")){
                    // A groupType equal to GroupHandler.globalSecurity becomes "Security"; any
                    // other number becomes "Distribution". Non-numeric text throws.
                    ldapvsValue =  (Long.parseLong(ldapvsValue) == GroupHandler.globalSecurity)?"Security":"Distribution";
                }
                // If a key repeats, the later row's value replaces the earlier one.
                ldapvsValuesMap.put(ldapvsKey, ldapvsValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ldapvsValuesMap;
    }
    
    /**
     * Maps resource keys, as they appear in PROP_LDAP_NAME, to the attribute names rules use. A
     * new map is built on each call.
     */
    public Map<String, String> getAuditAttributes(AdventNetResourceBundle rb) {
		Map<String, String> keyToResource = new HashMap<>();
		keyToResource.put("usermanagement.exch_features.exchange_active_sync", "msExchOmaAdminWirelessEnable");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.telephone_policy", "lyncTelephonyType"); //$NON-NLS-1$ //$NON-NLS-2$
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.voice_policy", "voice_policy"); //$NON-NLS-1$ //$NON-NLS-2$
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.dial_plan_policy", "dial_plan"); //$NON-NLS-1$ //$NON-NLS-2$
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.mobility_policy", "lyncMobilityPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.client_policy", "lyncClientPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.location_policy", "lyncLocationPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.archiving_policy", "lyncArchivingPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.external_access_policy", "lyncExternalAccessPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.pin_policy", "lyncPinPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.client_version_policy", "lyncClientVersionPolicy");
		keyToResource.put("admp.mgmt.user_mgmt.modify_lync_policy.text.conferencing_policy", "lyncConferencePolicy");
		return keyToResource;
	}
	
	/**
	 * Writes isSatisfied, hasActionField and actionId into actionDetails. All stay false or "0"
	 * unless the field id is 19101. IS_NOT starts satisfied. With options, the first option found
	 * in actionIdList decides and the loop stops. Without options, IS passes and IS_NOT fails.
	 */
	public void isActionSatisfied(List<String> actionIdList ,JSONObject actionDetails,MgmtRuleField actionCriteria , Integer status_code) {
		boolean isSatisfied = false;
		String actionId = "0";
		boolean hasActionField = false;
		boolean isOnActionConditionSatisfied = false;
		if(actionCriteria.getFieldId().equals(19101L)){
			hasActionField = true;
			JSONObject valueObj = actionCriteria.serializeToJsonObject();
			Integer matchCriteriaId = actionCriteria.getMatchCriteriaId();
			if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
				isSatisfied = true;
			}
			if (valueObj.has("fieldValues")) {
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				if(admpInput.getMultipleInput().size() != 0){
					ArrayList<FcOption> multipleInput = admpInput.getMultipleInput();
					for(FcOption input: multipleInput){
						if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
							if (actionIdList.contains(input.getValue())) {
								actionId = input.getValue();
								isSatisfied = true;
								break;
								}
							}
							else if (matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
								if (actionIdList.contains(input.getValue())) {
									actionId = input.getValue();
									isSatisfied = false;
									break;
								}
							}
						}
						actionDetails.put("isSatisfied", isSatisfied);
						actionDetails.put("hasActionField", hasActionField);
						actionDetails.put("actionId", actionId);
						return;
					}
				
				if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS){
					isSatisfied = true;
				}else if(matchCriteriaId == FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT){
					isSatisfied = false;
				}
			}
		}
		actionDetails.put("isSatisfied", isSatisfied);
		actionDetails.put("hasActionField", hasActionField);	
		actionDetails.put("actionId", actionId);	
	}
    
    /**
     * Inserts the profile row and its child rows with one persistence add, and returns the new id.
     */
    public Long addRow(Long loginId) {
        Long previousProfileId = this.profileId;
        try {			
            DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("OrchestrationProfile");
            row.set("ORCHESTRATION_PROFILE_NAME", this.name);
            row.set("DESCRIPTION", this.description);
            Long currentTimeMillis = System.currentTimeMillis();
            row.set("CREATED_TIME", currentTimeMillis);
            row.set("MODIFIED_TIME", currentTimeMillis);
            row.set("CREATED_BY", loginId);
            row.set("CATEGORY_ID", this.selectedCategoryId);
            row.set("IS_NEW_UI",this.isNewUserInterface);
            dataObj.addRow(row);
            // Fills ORCHESTRATION_PROFILE_ID before the child rows are built, because they copy
            // this.profileId. Reordering these calls would link the children to the old id.
            DataAccess.generateValues(row);
            this.profileId = (Long) row.get("ORCHESTRATION_PROFILE_ID");
            addRuleAndTemplates(dataObj);
            addSelectedCategoryFields(dataObj);
            CommonUtil.getPersistence().add(dataObj);            
        } catch (Exception e) {
            e.printStackTrace();
            this.profileId = previousProfileId;
        }
        // On failure the id held before the call is returned.
        return profileId;
    }

    /**
     * Loads the existing row by profileId with its stored rule, template and field rows, deletes
     * those and adds the new ones to the same DataObject, so one write replaces them or keeps them. Failures inside addSelectedCategoryFields are caught there and do
     * not reach this catch.
     */
    public Integer update() {
        try {
            // Left joins make a profile with no rules, templates or fields still load as one row.
            Criteria updateCriteria = new Criteria(new Column("OrchestrationProfile",
                    "ORCHESTRATION_PROFILE_ID"), this.profileId, 0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("OrchestrationProfile"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("OrchestrationProfile", "OrchestrationProfileVsCriteria", new String[] { "ORCHESTRATION_PROFILE_ID" }, new String[] { "ORCHESTRATION_PROFILE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("OrchestrationProfileVsCriteria", "ADMPMgmtRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("OrchestrationProfile", "OrchestrationProfileVsTemplate", new String[] { "ORCHESTRATION_PROFILE_ID" }, new String[] { "ORCHESTRATION_PROFILE_ID" }, Join.LEFT_JOIN));
            query.addJoin(new Join("OrchestrationProfile", "OrchestrationProfileVsSelectedFields", new String[] { "ORCHESTRATION_PROFILE_ID" }, new String[] { "ORCHESTRATION_PROFILE_ID" }, Join.LEFT_JOIN));
            query.setCriteria(updateCriteria);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            // A null criterion removes every row of that table from the DataObject, so the final
            // update deletes them. Rules are then re-added with new rows.
            for (String table : new String[] { "OrchestrationProfileVsCriteria", "ADMPMgmtRules", "OrchestrationProfileVsTemplate", "OrchestrationProfileVsSelectedFields" }) {
                dataObj.deleteRows(table, null);
            }
            // CREATED_TIME and CREATED_BY are left unchanged.
            Row row = dataObj.getRow("OrchestrationProfile");
            row.set("ORCHESTRATION_PROFILE_NAME", this.name);
            row.set("DESCRIPTION", this.description);

            row.set("CATEGORY_ID", this.selectedCategoryId);
            row.set("MODIFIED_TIME", System.currentTimeMillis());
            row.set("IS_NEW_UI", this.isNewUserInterface);
            dataObj.updateRow(row);
            addRuleAndTemplates(dataObj);
            addSelectedCategoryFields(dataObj);
            CommonUtil.getPersistence().update(dataObj);
        } catch (Exception e) {
            e.printStackTrace();
            return OrchestrationConstants.EDIT_TEMPLATE_FAILURE;
        }
        return OrchestrationConstants.EDIT_TEMPLATE_SUCCESS;
    }

    /**
     * Adds one link row per category field to the caller's DataObject without saving it. Duplicate
     * ids give duplicate rows, and a null or empty list adds nothing.
     */
    public void addSelectedCategoryFields(DataObject dataObj) {
        try {
            if (this.selectedCategoryFields != null && !this.selectedCategoryFields.isEmpty()) {
                for(Long categoryFieldId : this.selectedCategoryFields){
                    Row row = new Row("OrchestrationProfileVsSelectedFields");
                    row.set("ORCHESTRATION_PROFILE_ID", this.profileId);
                    row.set("CATEGORY_FIELD_ID", categoryFieldId);
                    dataObj.addRow(row);                
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * profileId must already be set. If profileRuleGroup is null, or a row cannot be added, the
     * exception is rethrown unchecked. Mail and webhook templates share one table and differ by whether TEMPLATE_ID
     * or WEBHOOK_ID is set.
     */
    public void addRuleAndTemplates(DataObject dataObj) {
        try {
            ArrayList<MgmtRule> ruleList = this.profileRuleGroup.getMgmtRuleList();
            for (MgmtRule rule : ruleList) {
                // MgmtRule.addRow puts the rule's rows into dataObj and returns the id that the
                // link row stores.
                Long ruleId = rule.addRow(dataObj);
                Row ruleToLayoutRow = new Row("OrchestrationProfileVsCriteria");
                ruleToLayoutRow.set("ORCHESTRATION_PROFILE_ID", this.profileId);
                ruleToLayoutRow.set("RULE_ID", ruleId);
                dataObj.addRow(ruleToLayoutRow);
            }
            for (Long templateId : templateIds) {
                Row templateRow = new Row("OrchestrationProfileVsTemplate");
                templateRow.set("ORCHESTRATION_PROFILE_ID", this.profileId);
                templateRow.set("TEMPLATE_ID", templateId);
                dataObj.addRow(templateRow);
            }
            for(Long webhookTemplateId : webhookTemplateIds){
                Row templateRow = new Row("OrchestrationProfileVsTemplate");
                templateRow.set("ORCHESTRATION_PROFILE_ID", this.profileId);
                templateRow.set("WEBHOOK_ID", webhookTemplateId);                
                dataObj.addRow(templateRow); 
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Keys for id, name and description use column names; the other keys use the UI's names.
     */
    public JSONObject serializeToJsonObject() {
        JSONObject profileRuleJsonObj = new JSONObject();
        try {
            profileRuleJsonObj.put("ORCHESTRATION_PROFILE_ID", this.profileId);
            profileRuleJsonObj.put("ORCHESTRATION_PROFILE_NAME", this.name);
            profileRuleJsonObj.put("DESCRIPTION", this.description);
            profileRuleJsonObj.put("selectedCategoryId", this.selectedCategoryId);
            profileRuleJsonObj.put("selectedCategoryFields", this.selectedCategoryFields);
            // templateIds is written twice: as the raw array under associatedTemplates and as a
            // JSONArray under selectedTemplates.
            profileRuleJsonObj.put("associatedTemplates", this.templateIds);
            profileRuleJsonObj.put("selectedTemplates", new JSONArray(Arrays.asList(this.templateIds)));
            // A null profileRuleGroup throws here, so associatedRules, isNewUI and
            // selectedWebhookTemplateIds are missing from the returned object.
            profileRuleJsonObj.put("associatedRules", this.profileRuleGroup.serializeToJsonObject());
            profileRuleJsonObj.put("isNewUI",this.isNewUserInterface);
            profileRuleJsonObj.put("selectedWebhookTemplateIds", new JSONArray(Arrays.asList(this.webhookTemplateIds)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return profileRuleJsonObj;
    }
    
   /**
    * Stores the given array reference. A null array makes the loops in addRuleAndTemplates throw.
    */
   public void setTemplateIds(Long templateIds[]){
        this.templateIds = templateIds;
    }
   public void setWebhookTemplateIds(Long templateIds[]){
        this.webhookTemplateIds = templateIds;
    }
  
   /**
    * Case-insensitive check against the configured AD domain list.
    */
   private boolean isADDomain(String domainName){
        ArrayList<String> configuredDomains = DomainInfoCache.getInstance().getconfiguredDomainList();
        for(String domain : configuredDomains){
            if(domain.equalsIgnoreCase(domainName)){
                return true;
            }
        }
        return false;
    }
   
   /**
    * True when adDomainName, ignoring case, is among the AD domains linked to the tenant. It is
    * false when the tenant has no linked list.
    */
   private boolean isO365DomainCriteriaSatisfied(String adDomainName, String tenantId){
       ArrayList<String> linkedADDomainNames = O365InfoCache.getInstance().getLinkedADDomains(tenantId);
       if(linkedADDomainNames != null){
           for(String adDomain : linkedADDomainNames){
               if(adDomain.equalsIgnoreCase(adDomainName)){
                   return true;
               }
           }
       }
       return false;
   }
    /**
     * Null gives false. Otherwise only text equal to "true", ignoring case, gives true, so "1"
     * gives false.
     */
    protected void setIsNewUI(Object dbData) {
        this.isNewUserInterface = (dbData != null && Boolean.parseBoolean(dbData.toString()));
    }
    /**
     * Reverses processADMPInputList for display: each field of rulesList[0] gets componentVals
     * rebuilt from its component. The field objects are edited in place, and the result is written
     * back under associatedRules.
     */
    public void setComponentVals(JSONObject profileDetails,AdventNetResourceBundle rb)
    {
       try{
           Criteria c=null;
           // A null criterion loads the whole mapping table once, for the per-field lookup below.
           DataObject dataObject=CommonUtil.getPersistence().get("AdsmAttribToComponentMapping",c);
           JSONArray constructedFieldDetail = new JSONArray();
           JSONObject associatedRules = profileDetails.getJSONObject("associatedRules");
           JSONArray fieldDetails = associatedRules.getJSONArray("rulesList").getJSONObject(0).getJSONArray("fieldsDetails");
           for (int i = 0; i < fieldDetails.length(); i++) {
               JSONObject fieldDetail = fieldDetails.getJSONObject(i);
               // getLong throws when defaultComponentId is missing, and the outer catch ends the
               // loop. Fields edited before that keep their changes.
               Long componentId=fieldDetail.getLong("defaultComponentId");
               Long fieldId=fieldDetail.getLong("fieldId");
               if (dataObject!=null&&dataObject.containsTable("AdsmAttribToComponentMapping")) {
                    // A mapping row for this field id overrides the stored component id.
                    Row row = dataObject.getRow("AdsmAttribToComponentMapping", new Criteria(new Column("AdsmAttribToComponentMapping","ATTRIB_ID"), fieldId,0));
                    if (row != null) {
                      componentId = (Long)row.get("DEFAULT_COMPONENT_ID");
                    }
                }
            
                if(!componentId.equals(1L)){
                 JSONObject componentJsonObj=FcLayoutViewHandler.getComponentDetails(componentId);
                 String providerClassName=componentJsonObj.getString("DATA_PROVIDER_CLASS");
                 try{ 
                 Class componentProviderClass = Class.forName(providerClassName);
                 IComponent iComponent=(IComponent)componentProviderClass.newInstance();
                 // Queries the mapping again for this field to read its domain-specific flags.
                 DataObject dataObject1 = CommonUtil.getPersistence().get("AdsmAttribToComponentMapping",new Criteria(Column.getColumn("AdsmAttribToComponentMapping","ATTRIB_ID"),fieldId,0));
                 if(!dataObject1.isEmpty()){
                    Row row = dataObject1.getFirstRow("AdsmAttribToComponentMapping");
                    boolean isDomainSpecificField = (boolean)row.get("IS_DOMAIN_SPECIFIC_FIELD");
                    String domainSpecificDataProvider = (String)row.get("DOMAIN_SPECIFIC_DP_CLASS");
                    if(isDomainSpecificField){
                        Class domainSpecificDataProviderClass = Class.forName(domainSpecificDataProvider);
                        // The provider class named in DOMAIN_SPECIFIC_DP_CLASS is created, and
                        // setDefaultValue is called with an empty table and the component.
                        IDataProvider iDataProvider = (IDataProvider)domainSpecificDataProviderClass.newInstance();
                        Hashtable dpValues = new Hashtable();
                       iDataProvider.setDefaultValue(dpValues, iComponent, componentId.intValue(), null, rb, null);
                    }
                 }
                 iComponent.fillMgmtRuleValue(fieldDetail);
                 fieldDetail.put("componentVals", iComponent.serializeToJSONObject());
               }catch(Exception e){
                 Logger.getLogger(OrchestrationProfile.class.getName()).log(Level.SEVERE, null, e);
              }
            }else{
                // Component 1 uses the first fieldValues entry directly, matching the raw branch
                // of processADMPInputList.
                fieldDetail.put("componentVals", fieldDetail.getJSONArray("fieldValues").get(0));
             }
               constructedFieldDetail.put(fieldDetail);
           }
               associatedRules.getJSONArray("rulesList").getJSONObject(0).put("fieldsDetails",constructedFieldDetail);
               profileDetails.put("associatedRules",associatedRules);
            
        }catch(Exception e){
            e.printStackTrace();
        }
      }
    /**
     * Reloads the field ids stored for profileId. The list is replaced before the query, so a
     * failure leaves it empty rather than stale.
     */
    public void setSelectedCategoryFields(){
        this.selectedCategoryFields = new ArrayList<Long>();
        try{
            Criteria criteria = new Criteria(new Column("OrchestrationProfileVsSelectedFields", "ORCHESTRATION_PROFILE_ID"),this.profileId,0);
            DataObject dataObject = DataAccess.get("OrchestrationProfileVsSelectedFields",criteria);
            if(dataObject != null){
                Iterator<Row> rowIterator = dataObject.getRows("OrchestrationProfileVsSelectedFields");
                while(rowIterator.hasNext()){
                    Row row = rowIterator.next();
                    Long categoryFieldId =(Long) row.get("CATEGORY_FIELD_ID");
                    this.selectedCategoryFields.add(categoryFieldId);
                }
            }
        }catch(Exception e){
            Logger.getLogger(OrchestrationProfile.class.getName()).log(Level.SEVERE, null, e);
        }
    }
    
}
