/*
 * Holds a notification profile: its id, name, description, a rule group and the ids of attached
 * templates, built either from request JSON or directly from its parts. isRuleConditionsSatisfied
 * walks every field of every rule, works out one true/false status per field against the supplied
 * action ids, login id, domain, OUs and object ids, and hands the statuses to FcLayoutUtil to
 * combine. getMatchingObjectIdsForProfile runs that check once per object. addRow and updateRow
 * stage the profile row and then, through addRuleAndTemplates, the rule and template link rows in
 * one DataObject before a single persist call, so profileId must be set before the links are
 * built.
 */
package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleGroup;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.naming.ldap.LdapName;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationProfile {
 
	/**
	 * Zero when built from JSON without a profileId; addRow replaces it with the generated key.
	 */
	Long profileId;
	String name;
	String description;
	/**
	 * Filled only from the comma-separated selectedTemplateIds string or setTemplateIds;
	 * addRuleAndTemplates and serializeToJsonObject both read it.
	 */
	Long[] templateIds;
	MgmtRuleGroup mgmtRuleGroup;
	/**
	 * Set only by the part-wise constructor.
	 */
	ArrayList<NotificationTemplate> notificationTemplates;
	
	/**
	 * Missing keys default to 0 or an empty string; profileId and selectedTemplateIds are cast to
	 * String, so they must arrive as strings. A parse failure, e.g. "3,x", is thrown as an
	 * IllegalArgumentException, so no half-built profile is saved.
	 */
	public NotificationProfile(JSONObject jsonObject) {
		try{
			profileId=jsonObject.has("profileId")?Long.parseLong((String)jsonObject.get("profileId")):0;
			name=jsonObject.has("profileName")?jsonObject.getString("profileName"):"";
			description=jsonObject.has("description")?jsonObject.getString("description"):"";
			
			if(jsonObject.has("ruleCriteria")) {
				// Re-parsing the string form accepts ruleCriteria given either as a nested object
				// or as a JSON string.
				JSONObject ruleDetails=new JSONObject(jsonObject.get("ruleCriteria").toString());
				mgmtRuleGroup=new MgmtRuleGroup(ruleDetails);
			}
			if(jsonObject.has("selectedTemplateIds")) {
				String selectedTemplateIdStr=(String)jsonObject.get("selectedTemplateIds");
				// "4,7" gives templateIds {4, 7}; an empty string gives no template ids.
				String[] selectedTemplateIds=selectedTemplateIdStr.isEmpty()?new String[0]:selectedTemplateIdStr.split(",");
				templateIds=new Long[selectedTemplateIds.length];
				for(int i=0;i<selectedTemplateIds.length;i++) {
					templateIds[i]=Long.parseLong(selectedTemplateIds[i]);
				}
			}
		}
		catch(Exception e){
			throw new IllegalArgumentException(e);
		}
	}

	public NotificationProfile(Long profileId,String name,String description,MgmtRuleGroup mgmtRuleGroup,ArrayList<NotificationTemplate> notificationTemplates) {
		this.profileId=profileId;
		this.name=name;
		this.description=description;
		this.mgmtRuleGroup=mgmtRuleGroup;
		this.notificationTemplates=notificationTemplates;
	}

	/**
	 * Any exception inside, such as a null rule group or a login value without a number, makes the
	 * whole result false. parentChildActions is only consulted for the IS case of field 19101.
	 */
	public boolean isRuleConditionsSatisfied(List<String> actionIdList,Long loginId,String domainName,ArrayList objectOUList,JSONObject parentChildActions,List objectList) { 
		
		boolean returnValue=false;
		String objectOU="";
		try {
			
			JSONArray critFieldsStatusArray=new JSONArray();
			
		    ArrayList<MgmtRule> assignedRules=mgmtRuleGroup.getMgmtRuleList();
			
			for(MgmtRule rule : assignedRules) {
				
				ArrayList<MgmtRuleField> fieldsArrayInRule=rule.getMgmtRuleFieldList();
				for(MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
				
				Long fieldId=mgmtRuleField.getFieldId();
				JSONObject valueObj=mgmtRuleField.serializeToJsonObject();
				
				Integer matchCriteriaId=mgmtRuleField.getMatchCriteriaId();
				// IS NOT fields start satisfied and only a match turns them false; every other
				// criterion starts unsatisfied and needs a match.
				boolean isSatisified=matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT?true:false;
				if(valueObj.has("fieldValues")) {
					JSONArray valueArray = valueObj.getJSONArray("fieldValues");
					// Only the first fieldValues entry is read. A field without fieldValues or
					// without multiple input adds no status entry at all.
					JSONObject admpInputJsonObj=valueArray.getJSONObject(0);
					AdmpInput admpInput=new AdmpInput(admpInputJsonObj);
					if(admpInput.getIsMultiple()) {
						ArrayList<FcOption> multipleInput =admpInput.getMultipleInput();
						
						inputLoop:
						for(FcOption input:multipleInput) {
							String inputLabel=input.getLabel();
						 if(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS) {
							  if(fieldId.equals(19101L)) {
									//Object Action criteria
								  if(parentChildActions != null && parentChildActions.has("PARENT_ACTION_ID") && parentChildActions.has("CHILD_ACTION_ID")) {
										 String inputValue=input.getValue();
										 Long parentActionId=parentChildActions.getLong("PARENT_ACTION_ID");
										 Long childActionId=parentChildActions.getLong("CHILD_ACTION_ID"); 
										 // Either the parent or the child action id may match;
										 // there is no break here, but the status only ever moves
										 // to true.
										 if(inputValue.equals(parentActionId.toString())) {
											 isSatisified=true;
										 }
										 else if(inputValue.equals(childActionId.toString())) {
											 isSatisified=true;
										 }
									  }
								  else if((actionIdList != null) && (actionIdList.contains(input.getValue()))) {
									  isSatisified=true;
									  break;
									}
										
							  	}
							  else if(fieldId.equals(19103L)) {
									String loginIdString=input.getValue();
									Long ruleLoginId=1L;
									boolean isGroupHDT=false;
									// "User_12" and "Group_5" carry the id after the underscore; a
									// bare "12" is read as a user id. Group values match when
									// ADMPGroupDelegationUtil.isHDTGroup holds for the group and
									// the login.
									if(loginIdString.contains("User_") || loginIdString.contains("Group_")) {
										ruleLoginId=Long.valueOf(loginIdString.split("_")[1]);
										if(loginIdString.contains("Group_")) {
											isGroupHDT=true;
										}
									}
									else {
										ruleLoginId=Long.valueOf(loginIdString);
									}
									if(!isGroupHDT && ruleLoginId.equals(loginId)) {
										isSatisified=true;
										break;
									}
									if(isGroupHDT && ADMPGroupDelegationUtil.isHDTGroup(ruleLoginId, loginId)) {
										isSatisified=true;
										break;
									}
								}
							  else if(fieldId.equals(19102L)) {
								  
								    // A domainName not among the configured domains is treated as
								    // a tenant key and checked against its linked domains; each
								    // option is tried until one matches.
								    if((!isADDomain(domainName))) {
								    	if(isO365DomainCriteriaSatisfied(input.getValue(),domainName)) {
								    		isSatisified=true;
								    		break;
								    	}
								    }
								    else if(input.getValue().equalsIgnoreCase(domainName)) {
										isSatisified=true;
										break;
									}
							  	} 
							  else if (fieldId.equals(19104L)) {
								  		
								     // Options labelled DomainName are skipped so only OU values
								     // are compared.
								     if (inputLabel.equalsIgnoreCase("DomainName")) {
								  			continue;
								  	}
								  	else if((objectOUList != null) && (objectOUList.size() > 0)) {
								  		
								  		String inputValue=input.getValue();
								  		for(int i=0; i<objectOUList.size();i++) {
								  			objectOU = (String) objectOUList.get(i);
											try {
							    				// Parsed as LDAP names and compared with
							    				// LdapName.equals, not as raw strings; a value that
							    				// fails to parse is printed and the next OU is
							    				// tried.
							    				LdapName objectOULdap = new LdapName(objectOU);
												LdapName inputOULdap=new LdapName(inputValue);
												if(objectOULdap.equals(inputOULdap)) {
										    		isSatisified=true; 
										    		break;
										    	}
												
							    			}
											catch(Exception e) {
											    e.printStackTrace();
										       }
								  		}
								  	}				 	
							  }
							  else if (fieldId.equals(19105L)) {
							    	
							    	  // Satisfied when any option value is among the supplied
							    	  // object ids.
							    	  if( (objectList != null) && (objectList.size() > 0)  && (objectList.contains(input.getValue()))) {								  			
							  			isSatisified=true;
							  			break;
							  		}							    	  
									
							  	}		  
							  }
							  else if(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_IS_NOT) {
								  if(fieldId.equals(19101L)) {
										//Object Action criteria
									  if((actionIdList != null) && (actionIdList.contains(input.getValue()))) {
										  isSatisified=false;
										  break;
										}
								  }
								  else if(fieldId.equals(19103L)) {
										String loginIdString=input.getValue();
										Long ruleLoginId=1L;
										boolean isGroupHDT=false;
										if(loginIdString.contains("User_") || loginIdString.contains("Group_")) {
											ruleLoginId=Long.valueOf(loginIdString.split("_")[1]);
											if(loginIdString.contains("Group_")) {
												isGroupHDT=true;
											}
										}
										else {
											ruleLoginId=Long.valueOf(loginIdString);
										}
										if(!isGroupHDT && ruleLoginId.equals(loginId)) {
											isSatisified=false;
											break;
										}
										if(isGroupHDT && ADMPGroupDelegationUtil.isHDTGroup(ruleLoginId, loginId)) {
											isSatisified=false;
											break;
										}
									}
								  	else if(fieldId.equals(19102L)) {
									    // A direct case-insensitive domain match, or, as in the IS
									    // case, a tenant key whose linked domains include the value.
									    if(input.getValue().equalsIgnoreCase(domainName) || (!isADDomain(domainName) && isO365DomainCriteriaSatisfied(input.getValue(),domainName))) {
											isSatisified=false;
											break;
										}
								  	} 
								  	else if (fieldId.equals(19104L)) {
								  		
								  		// Stays satisfied unless some object OU equals one of the
								  		// option OUs.
								  		
								     if (inputLabel.equalsIgnoreCase("DomainName")) {
								  			continue;
								  	}
								  	else if((objectOUList != null) && (objectOUList.size() > 0)) {
								  		
								  		String inputValue=input.getValue();
								  		for(int i=0; i<objectOUList.size();i++) {
								  			objectOU = (String) objectOUList.get(i);
											try {
							    				LdapName objectOULdap = new LdapName(objectOU);
												LdapName inputOULdap=new LdapName(inputValue);
												if(objectOULdap.equals(inputOULdap)) {
										    		isSatisified=false; 
										    		break inputLoop;
										    	}
												
							    			}
											catch(Exception e) {
											    e.printStackTrace();
										       }
								  		    }
								  	   }				 	
								  	}
								  
								  	 
								   }
							  // A separate check after the IS and IS NOT branches, for containment
							  // on field 19104.
							  if(matchCriteriaId==FcExecuteActionConstants.MATCH_CRITERIA_CONTAINS && fieldId.equals(19104L)) {
								  
								     if (!inputLabel.equalsIgnoreCase("DomainName") && (objectOUList != null) && (objectOUList.size() > 0)) {
								  		
								  		String inputValue=input.getValue();
								  		for(int i=0; i<objectOUList.size();i++) {
								  			objectOU = (String) objectOUList.get(i);
											try {
												
							    				LdapName objectOULdap = new LdapName(objectOU);
												LdapName inputOULdap=new LdapName(inputValue);
												
												// Suffix test on the parsed names, RDN by RDN:
												// "CN=Bob,OU=Sales,DC=x" ends with "OU=Sales,DC=x",
												// so an object inside that OU satisfies the field.
												if(objectOULdap.startsWith(inputOULdap)) {
										    		isSatisified=true; 
										    		break inputLoop;
										    	}
												
							    			}
											catch(Exception e) {
											    e.printStackTrace();
										       }
								  		    }
								  	   }				 	
								  	}
						
								  
								}
						
					  
						// Processing order, level and match criterion travel with each status so
						// FcLayoutUtil can combine the fields.
						JSONObject critFieldObj=new JSONObject();
						critFieldObj.put("processingOrder", mgmtRuleField.getProcessingOrder());		
						critFieldObj.put("processingLevel",mgmtRuleField.getProcessingLevel());
						critFieldObj.put("processMatchCriteria", mgmtRuleField.getProcessMatchCriteria());	
						critFieldObj.put("status",isSatisified);
						critFieldsStatusArray.put(critFieldObj);
						
					}
				}
				}
				
			}
		   
			// Receives one entry per multiple-input field across all rules, possibly none.
			returnValue=FcLayoutUtil.isConditionsSatisfied(critFieldsStatusArray,false);
		}
		catch(Exception e) {
		    e.printStackTrace();
	       }
		
		return returnValue;
	}
	
	/**
	 * generateValues fills the key on the in-memory row, so profileId is known before
	 * addRuleAndTemplates writes link rows that reference it. Everything goes out in one add. On
	 * failure null is returned.
	 */
	public Long addRow(Long loginId) {
		
		try {
			
 		DataObject dataObj=CommonUtil.getPersistence().constructDataObject();
		Row row=new Row("MgmtNotificationProfile");
		row.set("NOTIFICATION_PROFILE_NAME", name);
		row.set("DESCRIPTION",description);
        row.set("CREATED_TIME",System.currentTimeMillis());
		row.set("CREATED_BY",loginId);
		dataObj.addRow(row);
		DataAccess.generateValues(row);	
		profileId= (Long) row.get("NOTIFICATION_PROFILE_ID");					
		
		addRuleAndTemplates(dataObj);
		
		CommonUtil.getPersistence().add(dataObj);
		
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		return profileId;
	}
	
	public Integer updateRow(Long loginId) {
		try {
			
			// Only the profile row is fetched, so link rows staged by addRuleAndTemplates are
			// added beside any existing ones.
			Criteria updateCriteria = new Criteria(Column.getColumn("MgmtNotificationProfile", "NOTIFICATION_PROFILE_ID"), profileId, 0);
			DataObject dataObj=CommonUtil.getPersistence().get("MgmtNotificationProfile",updateCriteria);
		    Row row=dataObj.getRow("MgmtNotificationProfile");
		    row.set("NOTIFICATION_PROFILE_NAME", name);
			row.set("DESCRIPTION",description);
	        // An edit also overwrites CREATED_TIME and CREATED_BY with the current time and the
	        // editor.
	        row.set("CREATED_TIME",System.currentTimeMillis());
			row.set("CREATED_BY",loginId);
			dataObj.updateRow(row);
			
			addRuleAndTemplates(dataObj);
			CommonUtil.getPersistence().update(dataObj);
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any exception, including a missing profile row, returns the failure code; the
			// success code means the update call returned.
			return NotificationConstants.EDIT_TEMPLATE_FAILURE;
		}
		return NotificationConstants.EDIT_TEMPLATE_SUCCESS;
	}
		
	
	/**
	 * Only stages rows in dataObj; the caller persists them. Each rule writes its own rows through
	 * MgmtRule.addRow and its returned id is linked to profileId; each template id gets one link
	 * row. A failure part-way leaves earlier rows staged and is only printed.
	 */
	public void addRuleAndTemplates(DataObject dataObj) {
	
		
		try {
		ArrayList<MgmtRule> ruleList=mgmtRuleGroup.getMgmtRuleList();
		
		for(MgmtRule rule : ruleList) {
			
			Long ruleId=rule.addRow(dataObj);
			
			Row ruleToLayoutRow=new Row("NotificationProfileVsCriteria");
			
			ruleToLayoutRow.set("NOTIFICATION_PROFILE_ID",profileId);
			ruleToLayoutRow.set("RULE_ID",ruleId);
			dataObj.addRow(ruleToLayoutRow);
		}
		
		for(Long templateId: templateIds) {
			
			Row templateRow=new Row("NotificationProfileVsTemplate");
			templateRow.set("NOTIFICATION_PROFILE_ID",profileId);
			templateRow.set("MGMT_NOTIFICATION_TEMPLATE_ID",templateId);
			dataObj.addRow(templateRow);
			
		}
		
		
		
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	
	}
		
	
	public JSONObject serializeToJsonObject() {
		
		JSONObject mgmtRuleJsonObj=new JSONObject();
		try {
			mgmtRuleJsonObj.put("NOTIFICATION_PROFILE_ID",profileId);
			mgmtRuleJsonObj.put("NOTIFICATION_PROFILE_NAME",name);
			mgmtRuleJsonObj.put("DESCRIPTION",description);
			// templateIds is written twice: as the raw array under associatedTemplates and as a
			// JSONArray under selectedTemplates.
			mgmtRuleJsonObj.put("associatedTemplates",templateIds);
			mgmtRuleJsonObj.put("selectedTemplates",new JSONArray(Arrays.asList(templateIds)));
			mgmtRuleJsonObj.put("associatedRules",mgmtRuleGroup.serializeToJsonObject());
			
		}
		catch(Exception e) {
			// A null templateIds or rule group ends here, and the returned object holds only the
			// keys put before it.
			e.printStackTrace();
		}
		return mgmtRuleJsonObj;
	}
	
	public void setTemplateIds(Long[] templateIds) {
		this.templateIds=templateIds;
	}
	
	/**
	 * Case-insensitive membership in the configured domain list.
	 */
	private boolean isADDomain(String domainName) {
	   	ArrayList<String> configuredDomains= DomainInfoCache.getInstance().getconfiguredDomainList();
	   	for(String domain : configuredDomains) {
	   		if(domain.equalsIgnoreCase(domainName)) {
	   			return true;
	   		}
	   	}
	   	return false;
	   }
	 
	/**
	 * The second argument is the domainName passed to isRuleConditionsSatisfied, used as the
	 * lookup key; true only if the first argument is among its linked domains, ignoring case. No
	 * linked list gives false.
	 */
	private boolean isO365DomainCriteriaSatisfied(String adDomainName,String tenantId) {
		boolean isSatisified=false;
		ArrayList<String> linkedADDomainNames= O365InfoCache.getInstance().getLinkedADDomains(tenantId);
		if(linkedADDomainNames != null) {
			for(String adDomain : linkedADDomainNames) {
				if(adDomain.equalsIgnoreCase(adDomainName)) {
					isSatisified=true;
					break;
				}
			}
		}
		return isSatisified;
	}

	

	/**
	 * Each value in objectProperties is cast to HashMap and read for ouName, OBJECT_GUID and
	 * objectId. Each object is tested alone, with one-element OU and object lists and no parent or
	 * child actions, e.g. {ouName:"OU=X,DC=y", OBJECT_GUID:g, objectId:5} adds 5 when the rules
	 * pass. An exception stops the walk and returns the ids found so far.
	 */
	public ArrayList<Long> getMatchingObjectIdsForProfile(List<String> actionIdList,Long loginId,String domainName,JSONObject objectProperties ) {
		   ArrayList<Long> objectIds=new ArrayList<Long>(); 
		try {
			 Iterator ite = objectProperties.keys();
			    while(ite.hasNext())
				{
				    HashMap hash = (HashMap) objectProperties.get((String) ite.next());
				    String objectOU = (String) hash.get("ouName");
				    
				    ArrayList objectOUList = new ArrayList();
					// A null or empty ouName leaves the OU list empty, so OU criteria get nothing
					// to compare.
					if((objectOU != null) && (!objectOU.isEmpty())) {
			    			objectOUList.add(objectOU);
			    	}
			    	
					ArrayList objList = new ArrayList();
				    if(hash.containsKey("OBJECT_GUID") ) {
			    			objList.add(hash.get("OBJECT_GUID"));
			    	}
					
					if(isRuleConditionsSatisfied(actionIdList,loginId,domainName,objectOUList,null,objList)) {
			    		    objectIds.add((Long) hash.get("objectId"));
					}
				    
				}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return	objectIds;
	}
	
	/**
	 * True as soon as any field of any rule has id 19105, the field compared with object ids
	 * above; a null rule group prints the exception and gives false.
	 */
	public boolean isHaveObjectNameCriteria() {
			
		try {
		ArrayList<MgmtRule> assignedRules=mgmtRuleGroup.getMgmtRuleList();
		
		for(MgmtRule rule : assignedRules) {
				ArrayList<MgmtRuleField> fieldsArrayInRule=rule.getMgmtRuleFieldList();
				for(MgmtRuleField mgmtRuleField : fieldsArrayInRule) {
					Long fieldId=mgmtRuleField.getFieldId();
					if(fieldId.equals(19105L)) {
						return true;
					}
				}
			
		}
			
	}
		catch(Exception ex) {
			ex.printStackTrace();
	   }
		
		return false;
		
   }
	
}
