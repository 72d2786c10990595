/*
 * Applies one bulk edit of a user's group memberships in Active Directory: optionally set a
 * primary group, clear all existing groups, remove the user from chosen groups and add the user to
 * others, including groups in other domains and forests. setTaskCommonValues runs first for a task
 * and fills the instance lists and maps of groups to add or remove, split into same-domain DNs and
 * cross-domain groups keyed by domain. modifyUser is then called for each user; it reads that
 * shared state, checks each action's delegation and OU scope, and performs the directory changes.
 * It counts operations against failures to build a status message, records the memberOf changes in
 * the technician audit, and registers any delayed task. The native-error, post-audit and post-AD
 * hooks forward to a ModifyObjectGroupAttributes helper, which setNativeProps or an init method
 * must create first.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.ModifyObjectGroupAttributes;
import com.adventnet.sym.adsm.common.webclient.groups.GroupErrorHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.manageengine.ads.fw.common.templates.TemplateComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Keeps per-task group state in instance fields, so one instance must not process two tasks at the
 * same time; setTaskCommonValues resets and refills these fields for each task.
 */
public class ModifyGroupAttributeListener extends BulkMgmtListener
{
	/**
	 * DN of the primary group when that group is also in the add list; modifyUser leaves it out of
	 * the direct add call because the primary-group step already appended the user to it.
	 */
	private  String pgGrpDN = "";
	/**
	 * Number of cross-domain groups queued for adding; modifyUser adds it to groupList.size() to
	 * get the total count passed to the status-message builder.
	 */
	private int addCrossDomainSize = 0;
	/**
	 * Same-domain groups the user is added to, taken from the keys of the group-properties lookup.
	 */
	private ArrayList<String>groupList;
	/**
	 * Same-domain group DNs to remove the user from; modifyUser rebuilds it from the user's live
	 * memberOf when clear-all is on.
	 */
	private ArrayList<String> remGroupList;	
	private ArrayList<String> addToGroupNameList;
	private ArrayList<String> removeFromGroupNameList;
	/**
	 * Cross-domain group DNs to remove, keyed by the group's domain name, so each domain's naming
	 * context and forest are looked up once.
	 */
	private Hashtable<String,ArrayList<String>> removeOtherDomainGroups;
	/**
	 * Properties of cross-domain groups to add, keyed by domain name, handed whole to
	 * FcExecuteFormFlow.addToCrossDomainGroups.
	 */
	private Hashtable<String,ArrayList<Properties>> addToOtherDomainGroups; 
	/**
	 * Action ids passed to the ModifyObjectGroupAttributes helper; they are protected and
	 * non-final, so a subclass can swap in ids for another object type before an init method runs.
	 */
	protected long addToGroupActionId=  MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID;
	protected long removeFromGroupActionId = MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID;
	protected long setPrimaryGroupActionId = MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID;
	protected long clearAllGroupMembershipActionId = MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID;
	protected ModifyObjectGroupAttributes modifyObjectGroupAttributes = null;

	public ModifyGroupAttributeListener(){
		cks = new String[] {"isRemoveAllGroup"};
		reportId = 1006;
	}

	/**
	 * Builds the helper with this listener and the four action ids, with delayed task execution
	 * turned off.
	 */
	public void initModifyObjectGroupAttributesObject() {
		modifyObjectGroupAttributes = new ModifyObjectGroupAttributes(addToGroupActionId, removeFromGroupActionId, setPrimaryGroupActionId, clearAllGroupMembershipActionId, this, false);
	}

	/**
	 * Same as the no-argument form, but lets the caller choose whether the helper runs as a
	 * delayed task.
	 */
	public void initModifyObjectGroupAttributesObject(boolean isDelayedTaskExecution) {
		modifyObjectGroupAttributes = new ModifyObjectGroupAttributes(addToGroupActionId, removeFromGroupActionId, setPrimaryGroupActionId, clearAllGroupMembershipActionId, this, isDelayedTaskExecution);
	}

	/**
	 * Resets all per-task state so values from an earlier task never leak into the next one.
	 */
	private void init(){
		pgGrpDN = "";
		addCrossDomainSize = 0;
		groupList = new ArrayList<>();
		remGroupList = new ArrayList<>();
		addToGroupNameList = new ArrayList<>();
		removeFromGroupNameList = new ArrayList<>();
		removeOtherDomainGroups = new Hashtable<>();
		addToOtherDomainGroups = new Hashtable<>();
	}

	@Override
	public void setTaskCommonValues(ReportBean bean) {
		init();
		ArrayList<String> addToGroupSidList = new ArrayList<>();
		ArrayList<String> removeFromGroupSidList = new ArrayList<>();	
		BeanMap props = (bean != null) ? (BeanMap) bean.get("props") : new BeanMap();
		Hashtable addToGroupSidVsNameMap = (Hashtable) props.get("addToGroupSidVsNameMap");
		Hashtable removeFromGroupSidVsNameMap = (Hashtable) props.get("removeFromGroupSidVsNameMap");
		String pgGrpSID = props.getProperty("primaryGroupSID");
		String isRemoveFromAllGroup =(String) props.get("isRemoveAllGroup");
		// SIDs and names are read from the same key, so both lists keep matching positions even
		// though Hashtable key order is unspecified.
		if (addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0) {
			Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
			while(groupMapKeys.hasMoreElements()) {
				String groupSid = (String) groupMapKeys.nextElement();
				addToGroupSidList.add(groupSid);
				addToGroupNameList.add((String) addToGroupSidVsNameMap.get(groupSid));
			}
		}
		if (removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0) {
			Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
			while(groupMapKeys.hasMoreElements()) {
				String groupSid = (String) groupMapKeys.nextElement();
				removeFromGroupSidList.add(groupSid);
				removeFromGroupNameList.add((String) removeFromGroupSidVsNameMap.get(groupSid));
			}
		}

		// With clear-all on, the chosen remove list is ignored; modifyUser later rebuilds the
		// removal lists from the user's current memberOf.
		if (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")) {
			removeFromGroupNameList = new ArrayList<>();
			removeOtherDomainGroups = new Hashtable<>();
		} else if (!removeFromGroupSidList.isEmpty()) {
			Hashtable<String, Properties> removeFromGroupProps = GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
			if (!removeFromGroupProps.isEmpty()) {
				for (String key : removeFromGroupProps.keySet()) {
					Properties grpProps = removeFromGroupProps.get(key);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					String groupName = grpProps.getProperty("GROUP_NAME");
					String groupDN = grpProps.getProperty("DISTINGUISHED_NAME");
					int  groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
					// The group's domain is compared with the inherited domainName field. A group
					// outside it is taken out of the display-name list in every case, but is
					// queued for cross-domain removal only when bit 0 of its GROUPTYPE is clear;
					// for example GROUPTYPE 2 is queued and GROUPTYPE 5 is skipped.
					if (!groupDomain.equalsIgnoreCase(domainName)) {
						if ((groupType & 0x00000001) != 1) {
							ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
							if (tempList == null) {
								tempList = new ArrayList<>();
								removeOtherDomainGroups.put(groupDomain, tempList);
							}
							tempList.add(groupDN);
						}
						// List.remove drops only the first entry equal to this name, so a
						// duplicate name held by a same-domain group stays listed.
						removeFromGroupNameList.remove(groupName);
						continue;
					}
					remGroupList.add(groupDN);
				}
			}
		}
		// Adds are sorted the same way as removals, with each queued cross-domain group also
		// counted in addCrossDomainSize.
		if (!addToGroupSidList.isEmpty()) {
			Hashtable<String, Properties> addToGroupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
			if (!addToGroupProps.isEmpty()) {
				for (String groupDN : addToGroupProps.keySet()) {
					Properties grpProps = addToGroupProps.get(groupDN);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					String groupName = grpProps.getProperty("GROUP_NAME");
					int  groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
					if (!groupDomain.equalsIgnoreCase(domainName)) {
						if ((groupType & 0x00000001) != 1) {
							addCrossDomainSize++;
							ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
							if (tempList == null) {
								tempList = new ArrayList<>();
								addToOtherDomainGroups.put(groupDomain, tempList);
							}
							tempList.add(grpProps);
						}
						addToGroupNameList.remove(groupName);
						continue;
					}
					groupList.add(groupDN);
					String sidString = grpProps.getProperty("SID_STRING");
					// Remembers which same-domain add target is the requested primary group. A
					// null pgGrpSID never matches, so pgGrpDN stays empty.
					if (sidString.equalsIgnoreCase(pgGrpSID)) {
						pgGrpDN = groupDN;
					}
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
		// Without the overall group-attributes permission for this domain, the method returns at
		// once and nothing is modified or audited.
		if (!ClientUtil.checkAuthorization(domainVsIds, domainName,new long [] {MgmtActionIdConstants.MODIFY_USER_GROUP_ATTRIBUTES})) {
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		StringBuilder message =  new StringBuilder();
		StringBuffer authErrorMsg = new StringBuffer();
		actionIdList = new ArrayList<String>();
		int noOfFailure = 0;
		int noOfOperation = 0;
		boolean isRemoveAllAuthorized = false;
		ArrayList modifyMembersList = new ArrayList();
		try {
			BeanMap props = (BeanMap) bean.get("props");
			String sid = getValue(result, 1144); 
			String dn = getValue(result, 1004); 
			String primaryGrp = getValue(result, 1023); 
			String isRemoveFromAllGroup =(String) props.get("isRemoveAllGroup");
			ArrayList modifiedMemberOfValues = new ArrayList();
			String primaryGroup = props.getProperty("primaryGroup"); //PRIMARY GROUP
			String pgGrpSID = props.getProperty("primaryGroupSID");
			// The primary group's DN is resolved up front so the audit can show it even if the
			// later steps change nothing.
			String primaryGrpDn = GroupHandler.getDN(pgGrpSID, domainName);
			ArrayList<Hashtable> handleErrorList =  new ArrayList<Hashtable>();
			ArrayList removeFromGrp = new ArrayList();
			ArrayList addTogrp = new ArrayList();
			/********************** Setting Primary Group ***************************/ 
			if(!primaryGroup.equals("")) {
				// Each action needs both the action permission for the domain and the user's DN
				// inside the technician's delegated OUs minus exclusions; if either fails, the
				// action's name is added to authErrorMsg instead of raising an error.
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID, authObject);
				if(ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID)
						&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
					noOfOperation++;
					handleErrorList = new ArrayList<>();
					// Appends the user to the group's member list before primaryGroupID is
					// written, since Active Directory accepts a primary group ID only for a group
					// the user already belongs to.
					ArrayList list =  new ArrayList();
					Properties p1 = new Properties();
					p1.put("ATTRIB_VALUE",dn);
					p1.put("ATTRIB_VALUE_COUNT",1L);
					p1.put("DATA_HANDLER_TYPE", 1L);
					p1.put("ATTRIB_LDAP_NAME", "member");
					p1.put("DW_CONTROL_CODE", 3L); // ADS_PROPERTY_APPEND
					list.add(p1);
					logger.log(Level.INFO, "Modifying Group : Domain Name : " + domainName + ", SID : " + props.getProperty("primaryGroupSID") + ", list : " + list);
					try {
						ADHandlerForMgmt.modifyGroup(domainName, loginId, pgGrpSID, dn,list, null, true);
					}catch(LocalizedException le){
						addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
					}catch(Exception e) {
						logger.log(Level.INFO, "Exception while Setting Py Group." + e.getMessage());
						message.append(e.getMessage());
					}
					fillAttribs(list, "memberOf", primaryGroup);
					String groupSID = props.getProperty("primaryGroupSID"); // PRIMARY GROUP
					logger.log(Level.INFO, "Setting Primary Group : " + groupSID);
					// Keeps only the RID after the last hyphen of the SID, e.g.
					// "S-1-5-21-1-2-3-1105" gives "1105", which is the value primaryGroupID holds.
					groupSID = groupSID.substring(groupSID.lastIndexOf("-") + 1);
					ArrayList setAttributeList = new ArrayList();
					Properties p = new Properties();
					p.put("ATTRIB_LDAP_NAME","primaryGroupID");
					p.put("ATTRIB_VALUE",groupSID);
					p.put("ATTRIB_VALUE_COUNT",1L);
					p.put("DATA_HANDLER_TYPE",3L);
					setAttributeList.add(p);
					actionIdList.add(MgmtActionIdConstants.USER_PRIMARYGROUP_ACTIONID.toString());
					logger.log(Level.INFO, "Setting Primary Group  : " + groupSID + " :List : " + setAttributeList);
					String successMsg = rb.getString("admp.mgmt.mod_grp_attribs.statmsg.primary_group_success");
					try {
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), null, null);
						// primaryGrp changes only on success; the new value is passed to the
						// remove and add status messages later.
						primaryGrp = primaryGroup;
					}catch(LocalizedException le){
						Hashtable primaryGroupErrorDetails = new Hashtable();
						primaryGroupErrorDetails.put("ERROR_MESSAGE", le.getMessage(rb));
						primaryGroupErrorDetails.put("NATIVE_ERROR_MESSAGE", le.getMessage(rb));
						handleErrorList.add(primaryGroupErrorDetails);
						successMsg = "";
						noOfFailure++;
					}catch(Exception e) {
						message.append(e.getMessage());
						successMsg = "";
						noOfFailure++;
					}
					String groupModifyStatusMessage= GroupErrorHandler.setPrimaryGroupStatusMessage(handleErrorList, successMsg, rb);
					message.append(groupModifyStatusMessage);
					logger.log(Level.INFO, "User Mgmt - Primary Group Message " + groupModifyStatusMessage);
					if(primaryGrpDn!=null) {
						modifiedMemberOfValues.add("<B>"+ rb.getString("admp.common.attrib_disp_name.primary_group")+"</B>");
						modifiedMemberOfValues.add(primaryGrpDn);
					}
				} else {
					// authErrorMsg builds a comma-separated list of denied action names that is
					// appended after the final status text.
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.set_as_primary_grp"));
				}
			}
			/********************* Removing Users from All Groups Except Primary Group *********/
			if (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on" ) ) {
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID, authObject);
				if(ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID)
						&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
					// Remembered so the removal step below can skip its own OU-scope check for
					// this user.
					isRemoveAllAuthorized = true;
					noOfOperation++;
					ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2);
					// Discards the removal lists built by setTaskCommonValues; clear-all removes
					// every group the user actually belongs to instead.
					remGroupList = new ArrayList<>();
					removeFromGroupNameList = new ArrayList<>();
					removeOtherDomainGroups = new Hashtable<>();
					ArrayList ldapNamesArray = new ArrayList(); 
					ldapNamesArray.add("memberOf");
					String objGuid = ((String) result.get("OBJECT_GUID"));
					// Builds a GUID bind string from the object's GUID, e.g. "{abc-123}" becomes
					// "<GUID=abc-123>". The value must contain both braces or substring throws and
					// the outer catch ends processing.
					String guid = objGuid.substring(objGuid.indexOf("{")+1, objGuid.indexOf("}"));
					String bindString = "<GUID=" + guid + ">";
					Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, bindString, ldapNamesArray, true,domainList);
					actionIdList.add(MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID.toString());
					if(!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {
						ArrayList groupDNList = (ArrayList) valuesProp.get("memberOf");
						if(groupDNList!=null) {
							// The lookup returns properties only for groups the technician may
							// remove from. Each returned DN is struck from groupDNList, so what is
							// left afterwards is the set of groups the user belongs to but cannot
							// be removed from.
							Hashtable  groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList,MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID,authObject,"cross-forest");
							if(!groupProps.isEmpty()) {
								Iterator itr = groupProps.keySet().iterator();
								while(itr.hasNext()) {
									String key = (String)itr.next();
									Properties prop = (Properties)groupProps.get(key);
									String groupDN = (String) prop.get("DISTINGUISHED_NAME");
									String groupDomainName = (String) prop.get("DOMAIN_NAME");
									if(!groupDNList.remove(groupDN)) {
										logger.log(Level.INFO, "Not Authorized Group- "+ groupDN);
									}
									if(!groupDomainName.equalsIgnoreCase(domainName)) {
										ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
										if (tempList == null) {
											tempList = new ArrayList<>();
											removeOtherDomainGroups.put(groupDomainName, tempList);
										}
										tempList.add(groupDN);
										continue;
									}
									String groupName = (String) prop.get("GROUP_NAME");
									remGroupList.add(groupDN);
									removeFromGroupNameList.add(groupName);
								}
							}
						}
						// When nothing removable was found, the step counts as failed; the
						// not-authorized text is added only if some memberships were filtered out.
						if (removeFromGroupNameList.isEmpty() && removeOtherDomainGroups.isEmpty()) {
							if(message.length() != 0) {
								message.append(". ");
							}
							if(!groupDNList.isEmpty()) {
								message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group"));
							}
							noOfFailure++;
						}
					} else {
						message.append(rb.getString("admp.workflow.view_request.stat_msg.user_not_part_of_any_group_other_than_primary"));
						noOfFailure++;
					}
				} else {
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
				}
			}
			// When the change becomes a delayed task, the immediate remove and add steps below are
			// skipped.
			boolean isDelayedTask = processDelayedTasks(groupList, remGroupList, addToOtherDomainGroups, removeOtherDomainGroups, dn, sid, loginId);
			/****************** Removing the user from groups *******************/
			if ((!remGroupList.isEmpty() || !removeOtherDomainGroups.isEmpty()) && !isDelayedTask) {
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID, authObject);
				// Removal is allowed with either the remove-from-group or the clear-all
				// permission, and the OU-scope check is skipped when clear-all was already
				// authorized for this user.
				if((ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID)
						|| ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID))
							&&( isRemoveAllAuthorized || HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))) {
					noOfOperation++;
					handleErrorList = new ArrayList<>();
					ArrayList list =  new ArrayList();
					Properties p = new Properties();
					p.put("ATTRIB_VALUE", dn);
					p.put("ATTRIB_VALUE_COUNT",1L);
					p.put("DATA_HANDLER_TYPE", 3L);
					p.put("ATTRIB_LDAP_NAME", "member");
					p.put("DW_CONTROL_CODE", 4L); // ADS_PROPERTY_DELETE
					list.add(p);
					StringBuilder removeGroupStr = new StringBuilder();
					int removeFailCount = 0;
					boolean flag = false;
					// The remove action id is logged only for an explicit removal; clear-all
					// already recorded its own id.
					if((isRemoveFromAllGroup == null) || (isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("off") )) {
						actionIdList.add(MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID.toString());
					}

					Properties remAddGrps = new Properties();
					remAddGrps.put("removeFromGroup", remGroupList);

					logger.log(Level.INFO, "Modifying Group :RemoveFromGroup,  Domain Name : " + domainName + ", DNList : " + remGroupList + ", list : " + list);

					try{
						// Removes the user from all same-domain groups in one call. Each DN that
						// reports WARNING severity adds its details and raises removeFailCount,
						// but the whole local removal counts as at most one failure through flag.
						NativeError errHdlr = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, new ArrayList<>(), null, remAddGrps,true);
						for (int index = 0; index < remGroupList.size(); index++) {
							String errorSeverity = errHdlr.getSeverityLevel(remGroupList.get(index));
							if(errorSeverity!=null){
								if(errorSeverity.equals("WARNING")) {
									Hashtable errorDetails = errHdlr.getErrorDetails(remGroupList.get(index));
									if(errorDetails != null) {
										handleErrorList.add(errorDetails);
									}
									flag = Boolean.TRUE;
									removeFailCount++;
								}
							}
						}
					} catch(LocalizedException le){
						addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
						flag = true;
						removeFailCount++;
					} catch(Exception ex) {
						message.append(ex.getMessage());
						flag = true;
						removeFailCount++;
					}
					if(flag) {
						noOfFailure++;
					}
					// The removed-groups text is built from remGroupList but only when display
					// names exist; with neither local names nor cross-domain groups a "-"
					// placeholder is used.
					fillAttribs(list, "memberOf", removeFromGroupNameList);
					if (removeFromGroupNameList != null && !removeFromGroupNameList.isEmpty()) {
						String defNC = DomainUtil.getDefaultNamingContext(domainName);
						for (String removedGroup : remGroupList) {
							if (removeGroupStr.length() > 0) {
								removeGroupStr.append(", ");
							}
							String ouPath = OUUtil.getOULocationProp(domainName, removedGroup, defNC).getProperty("OU_PATH");
							removeGroupStr.append(ouPath);
							removeFromGrp.add(removedGroup);
						}
					} else if (removeOtherDomainGroups.isEmpty()) {
						removeGroupStr.append("-");
						removeFromGrp.add("-");
					}
					boolean isRemCrossDomainError = false;
					int crossDomainSize = 0;
					// Cross-domain removals run one group at a time and only when no delayed task
					// data is pending. Each domain is resolved once to its naming context, group
					// list and forest, so the removal can tell a cross-forest membership from an
					// in-forest one.
					if (!removeOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()) {
						noOfOperation++;
						String objSid = UserMgmtUtil.getSIDFromDN(domainName, dn); 
						Long forestId = ForestHandler.getForestId(domainName);
						Enumeration e = removeOtherDomainGroups.keys();
						while (e.hasMoreElements()) {
							String groupDomain = (String) e.nextElement();
							ArrayList<String> crossDomainList =removeOtherDomainGroups.get(groupDomain);		
							String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
							ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);
							Long tempForestId = ForestHandler.getForestId(groupDomain);
							boolean isCrossForest = true;
							if (forestId.equals(tempForestId)) {
								isCrossForest = false; 
							}
							for (String groupDN : crossDomainList) {
								// Counted before the attempt, so failed groups still enter the
								// total passed to the status-message builder.
								crossDomainSize++;
								try {
									FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objSid, groupDomain, otherDomainGroupList, groupDN, dn, isCrossForest);
									String ouPath = OUUtil.getOULocationProp(groupDomain, groupDN, defNC).getProperty("OU_PATH");
									if (removeGroupStr.length() > 0) {
										removeGroupStr.append(", ");
									}
									removeGroupStr.append(ouPath);
									removeFromGrp.add(groupDN);
								} catch (LocalizedException le) {
									isRemCrossDomainError = true;
									addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
									removeFailCount++;
								} catch(Exception ex) {
									message.append(ex.getMessage());
									removeFailCount++;
								}
							}
						}
					}
					// Only a LocalizedException from a cross-domain removal counts toward
					// noOfFailure; other exceptions only add text and raise removeFailCount.
					if(isRemCrossDomainError) {
						noOfFailure++;
					}
					// The removal status and audit lines are produced only when at least one group
					// or the "-" placeholder was listed.
					if( (ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_REMOVEFROMALLGROUP_ACTIONID)
							|| ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_REMOVEFROMGROUP_ACTIONID)) 
							&& removeGroupStr.length() >  0 ) {
						String groupModifyStatusMessage= GroupErrorHandler.handleModifyGroupError(handleErrorList, remGroupList.size() + crossDomainSize, rb, removeFromGroupNameList, primaryGrp, "remove", removeFailCount);
						message.append(groupModifyStatusMessage);
						logger.log(Level.INFO, "User Mgmt - Remove from Group Message " + groupModifyStatusMessage);
						// "<BR/>" separates this audit section only when an earlier section, such
						// as the primary group, was already written.
						String removed = (modifiedMemberOfValues.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.removed") + "</B>";
						modifiedMemberOfValues.add(removed);
						modifiedMemberOfValues.addAll(removeFromGrp);
					}
				} else {
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.add_to_group"));
				}
			}
			/**************** Adding groups to the users *********************/
			if ((!groupList.isEmpty() || !addToOtherDomainGroups.isEmpty()) && !isDelayedTask) {
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID, authObject);
				if(ClientUtil.checkAuthorization(domainVsIds, domainName,MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID)
						&& HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
					StringBuilder addedGroupsStr =  new StringBuilder();
					int errorFlag = 0;
					// A copy without the primary group decides whether the direct add call is
					// needed. If the primary group was the only target, the user was already
					// appended to it and the call is skipped, while groupList itself is still
					// passed when the call runs.
					ArrayList<String> tempGrpList = (ArrayList) groupList.clone();
					if(groupList.size()> 0) {
						tempGrpList.remove(pgGrpDN);
						noOfOperation++;
						ArrayList list =  new ArrayList();
						handleErrorList = new ArrayList<>();
						actionIdList.add(MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID.toString());
						Properties p = new Properties();
						p.put("ATTRIB_VALUE",groupList);
						p.put("ATTRIB_VALUE_COUNT",(long) groupList.size());
						p.put("DATA_HANDLER_TYPE", 1L);
						p.put("ATTRIB_LDAP_NAME", "member");
						p.put("DW_CONTROL_CODE", 3L);
						list.add(p);

						if(tempGrpList.size() > 0) {
							logger.log(Level.INFO, "Modifying Group :AddToGroup,  Domain Name : " + domainName + ", DNList : " + groupList + ", list: "+ groupList);
							try{
								// Each group DN with WARNING severity adds its details and raises
								// errorFlag; a thrown exception counts one failure and one
								// errorFlag.
								NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, loginId, sid, dn, new ArrayList(), groupList, true);
								for(int index =0 ;index< groupList.size() ; index++){
									String errorSeverity = errHdlr.getSeverityLevel(groupList.get(index));
									if(errorSeverity!=null){
										if(errorSeverity.equals("WARNING")){
											Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(index));
											if(errorDetails!=null){
												handleErrorList.add(errorDetails);
											}
											errorFlag++;
										}
									}
								}
							} catch(LocalizedException le){
								addErrorMsgDetails(handleErrorList, le.getErrorMsgList());
								noOfFailure++;
								errorFlag++;
							} catch(Exception ex) {
								message.append(ex.getMessage());
								noOfFailure++;
								ex.printStackTrace();
								errorFlag++;
							}
						}
						// When every group failed, another failure is counted, so the add step can
						// add two failures for one operation after an exception.
						if(groupList.size() == errorFlag) {
							noOfFailure++;
						}
						fillAttribs(list, "memberOf", addToGroupNameList);                                  
						if (addToGroupNameList != null && !addToGroupNameList.isEmpty()) {
							String defNC = DomainUtil.getDefaultNamingContext(domainName);
							for (String addedGroup : groupList) {
								if (addedGroupsStr.length() > 0) {
									addedGroupsStr.append(", ");
								}
								String ouPath = OUUtil.getOULocationProp(domainName, addedGroup, defNC).getProperty("OU_PATH");
								addedGroupsStr.append(ouPath);
								addTogrp.add(addedGroup);
							}
						} else if (addToOtherDomainGroups.isEmpty()) {
							addedGroupsStr.append("-");
							addTogrp.add("-");
						}
					}
					// The cross-domain helper appends the groups it adds to addedGroupsStr and
					// addTogrp, and returns error details keyed by group DN; each non-empty entry
					// counts as one failed group.
					if (!addToOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()) { 
						Hashtable<String, Hashtable> errList = FcExecuteFormFlow.addToCrossDomainGroups(addToOtherDomainGroups, domainName, loginId, dn, addedGroupsStr, rb, addTogrp);
						Enumeration<String> enumeration = errList.keys();
						while (enumeration.hasMoreElements()) {
							String grpDN = enumeration.nextElement();
							Hashtable errMsg = errList.get(grpDN);
							if (errMsg != null && !errMsg.isEmpty()) {
								errorFlag++;
								handleErrorList.add(errMsg);
							}
						}
					}
					// Unlike the removal section, the added section is written to the audit values
					// even when nothing was listed.
					String added = (modifiedMemberOfValues.isEmpty() ? "" : "<BR/>") + "<B>" + rb.getString("admp.audit.display_text.added") + "</B>";
					modifiedMemberOfValues.add(added);
					modifiedMemberOfValues.addAll(addTogrp);
					String groupModifyStatusMessage= GroupErrorHandler.handleModifyGroupError(handleErrorList, groupList.size() + addCrossDomainSize, rb, removeFromGroupNameList, primaryGrp, "add",errorFlag);
					message.append(groupModifyStatusMessage);
					logger.log(Level.INFO, "User Mgmt - Add To Group Message " + groupModifyStatusMessage);
				} else {
					if(!authErrorMsg.toString().isEmpty()) {
						authErrorMsg.append(", ");
					}
					authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
				}
			}
			// Builds the single memberOf audit attribute from the primary, removed and added
			// sections collected above. A cross-domain-only change does not meet this condition
			// and leaves modifyMembersList empty.
			if(!groupList.isEmpty() || !remGroupList.isEmpty() || !primaryGroup.equals("") ) {
				Properties p = new Properties();
				p.put("ATTRIB_VALUE", modifiedMemberOfValues);
				p.put("ATTRIB_VALUE_COUNT",(long) modifiedMemberOfValues.size());
				p.put("DATA_HANDLER_TYPE", 3L);
				p.put("ATTRIB_LDAP_NAME", "member");
				p.put("DW_CONTROL_CODE", 4L); 
				modifyMembersList.add(p);
				fillAttribs(modifyMembersList, "memberOf", modifiedMemberOfValues);
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception Message " + e.getMessage());
			e.printStackTrace();
			// The step that threw counts as failed, so the status cannot report success.
			if (noOfFailure < noOfOperation) {
				noOfFailure++;
			}
		} 
		// Equal counts mean total failure, including the case where no operation was authorized at
		// all (0 equals 0). Zero failures replace the collected text with the success message. If
		// failures exceed operations, which the add step can produce, no branch applies and the
		// collected text is kept unchanged.
		if(noOfFailure == noOfOperation) {
			message.insert(0,rb.getString("admp.mgmt.user_mgmt.grp_attribs.statmsg.Unable_to_modify_user_error"));
		} else if (noOfFailure == 0) {
			message = new StringBuilder(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
		} else if (noOfFailure < noOfOperation)  {
			message.insert(0,rb.getString("admp.mgmt.common.statmsg.partially_modified")+". ");
		}
		logger.log(Level.INFO, "User Mgmt - Modify Group Attributes Message final message " + message.toString());
		if(!authErrorMsg.toString().isEmpty()) {
			message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
		}
		// Long messages are cut to 995 characters plus " ...", at most 999 characters.
		if(message.length() > 1000) {
			message = new StringBuilder(message.subSequence(0, 995) + " ...");
		}
		// A pending delayed task replaces any status text with the delayed-task message, since the
		// changes have not run yet.
		if (delayedTaskDO != null && !delayedTaskDO.isEmpty()) {
			message =new StringBuilder();
			message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
		}
		try {
			// An audit failure is only printed and does not change the returned message.
			TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mgmtname.group_attribs"),getValue(result,1010),domainName,modifyMembersList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Called on every path past the authorization check, keyed by the audited object id.
		addDelayedTask((Long)audit_info.get("object_id"));
		return message.toString();
	}

	/**
	 * Copies each entry of the native error list into the handler list; a null or empty list adds
	 * nothing.
	 */
	private void addErrorMsgDetails(ArrayList<Hashtable> handlerErrorMsgList,  ArrayList nativeErrorMsgList) {
		if(nativeErrorMsgList!=null && !nativeErrorMsgList.isEmpty()) {
			for (int count=0;count<nativeErrorMsgList.size();count++) {
				handlerErrorMsgList.add((Hashtable)nativeErrorMsgList.get(count));
			}	
		}
	}

	@Override
	public void populateIncludedAndExcludedGroup(String domainName,Long loginId){
		Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,domainName); 
		groupIncludeList = (ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		groupExcludeList = (ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
	}

	/**
	 * Merges the selected values of the add, remove and set-primary template components into one
	 * JSON object. A key present in more than one component takes the value of the one read last,
	 * and the method returns null when there are no components.
	 */
	protected JSONObject getTemplateComponentsInput() {
		if (componentContainer != null && !componentContainer.isEmpty()) {
			JSONObject valueObject = new JSONObject();
			for (TemplateComponent component : componentContainer.values()) {
				String componentName = component.getComponentName();
				if ("ADD_TO_GROUPS".equalsIgnoreCase(componentName) || "REMOVE_FROM_GROUPS".equalsIgnoreCase(componentName) || "SET_PRIMARY_GROUP".equalsIgnoreCase(componentName)) {
					JSONObject selectedValueObject = new JSONObject(component.getValue());
					for (String selectedValueObjectKey : selectedValueObject.keySet()) {
						valueObject.put(selectedValueObjectKey, selectedValueObject.get(selectedValueObjectKey));
					}
				}
			}
			return valueObject;
		}
		return null;
	}

	@Override
	public HashMap<String, Object> getInputMap() {
		HashMap<String, Object> inputMap = new HashMap<String, Object>();
		JSONObject templateComponentsInput = getTemplateComponentsInput();
		if (templateComponentsInput != null && !templateComponentsInput.isEmpty()) {			
			boolean clearAllGroupMembership = templateComponentsInput.optBoolean("clearAllGroupMembership", false);			
			JSONObject setPrimaryGroup = templateComponentsInput.optJSONObject("setPrimaryGroup");
			if (setPrimaryGroup != null && !setPrimaryGroup.isEmpty()) {
				inputMap.put("setPrimaryGroupDN", setPrimaryGroup.keys().next()); 
			}
			JSONObject addToGroup = templateComponentsInput.optJSONObject("addToGroups");
			if (addToGroup != null && !addToGroup.isEmpty()) {
				Set<String> addToGroupDNSet =  new HashSet<>(addToGroup.keySet());
				inputMap.put("addToGroupDNSet", addToGroupDNSet);
			}
			if(!clearAllGroupMembership){
				JSONObject removeFromGroup = templateComponentsInput.optJSONObject("removeFromGroups");
				if (removeFromGroup != null && !removeFromGroup.isEmpty()) {
					Set<String> removeFromGroupDNList = removeFromGroup.keySet();
					inputMap.put("removeFromGroupDNList", removeFromGroupDNList);
				}
			}else{
				inputMap.put("clearAllGroupMembership", clearAllGroupMembership);
			}
			return inputMap;
		}
		return inputMap;
	}

	@Override
	public String getNativeErrorMessage(Properties prop, Properties adAttributeDetails) {
		// A missing IS_GROUP_ATTRIB_AUDIT flag defaults to false and uses the inherited handling;
		// group-attribute audits go to the helper, which must already exist.
		if(!(Boolean)prop.getOrDefault("IS_GROUP_ATTRIB_AUDIT", false)){
			return super.getNativeErrorMessage(prop, adAttributeDetails);
		}
		else {
			return modifyObjectGroupAttributes.getNativeErrorMessage(prop, adAttributeDetails);
		}
	}

	@Override
	public void setNativeProps() {
		initModifyObjectGroupAttributesObject();
		modifyObjectGroupAttributes.setNativeProps();
	}

	@Override
	public void postAuditAction(Properties properties, Properties adAttributeDetails, Hashtable audit_info) {
		modifyObjectGroupAttributes.postAuditAction(properties, adAttributeDetails, audit_info);
	}

	@Override
	public void postADActions(Properties prop) {
		modifyObjectGroupAttributes.postADActions(prop);
	}
}
