/*
 * Applies a bulk "modify organization attributes" task to groups, including adding or removing
 * their group memberships. setTaskCommonValues runs first for the task: it resolves the selected
 * add and remove groups from their SIDs and sorts them into same-domain DN lists and per-domain
 * maps of cross-domain groups. It also records which action ids are involved. modifyUser then runs
 * once per target group, reading those four shared collections. It checks delegation scope,
 * computes "remove from all groups" when requested and applies removals together with the
 * attribute changes in one native call. It then applies additions, builds audit entries and
 * returns a deduplicated status message. Because init() recreates the shared collections,
 * setTaskCommonValues must be called before any modifyUser call of the task.
 */
package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.ModifyObjectOrganizationalAttributes;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyGroupAttributeListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.MgmtUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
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

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Modifies the organization attributes and group memberships of groups.
 *
 */
public class ModifyOrganizationGroupListener extends ModifyGroupAttributeListener {

	/**
	 * Same-domain group DNs the target group is added to; filled by setTaskCommonValues and read
	 * by every later modifyUser call of the task.
	 */
	private ArrayList<String> addToGroupList = new ArrayList<String>();
	/**
	 * Same-domain group DNs to remove the target from; modifyUser replaces it with a fresh list on
	 * each row when "remove from all groups" is on.
	 */
	private ArrayList<String> removeFromGroupList = new ArrayList<String>();
	/**
	 * Cross-domain removals keyed by the group's domain name, each holding group DNs.
	 */
	private Hashtable<String, ArrayList<String>> removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
	/**
	 * Cross-domain additions keyed by domain name; each entry keeps the full group Properties
	 * because the cross-domain add call and the audit text both read DISTINGUISHED_NAME from them.
	 */
	private Hashtable<String, ArrayList<Properties>> addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
	
	/**
	 * Gives each task fresh collections so that groups chosen for a previous task on this listener
	 * are not carried over.
	 */
	private void init(){
		addToGroupList = new ArrayList<String>();
		removeFromGroupList = new ArrayList<String>();
		removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
		addToOtherDomainGroups = new Hashtable<String, ArrayList<Properties>>();
	}
	
	public ModifyOrganizationGroupListener() {
		// reportId is later turned into an action id by ClientUtil.getActionId when OU-based
		// delegation scopes are resolved.
		reportId = 4004;

		this.addToGroupActionId = MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID;
		this.removeFromGroupActionId = MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID;
		this.clearAllGroupMembershipActionId = MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID;
	}

	@Override
	public String getObjectName(Hashtable h) {
		// Prefers the value under key 2047 and falls back to key 2001 when it is missing or empty.
		String objName = getValue(h, new Integer(2047));
		if (objName == null || objName.isEmpty())
			objName = getValue(h, 2001);
		return objName;
	}

	
	@Override
	public void populateIncludedAndExcludedGroup(String domainName, Long loginId) {
		// With OU based delegation the included and excluded OUs depend on the action
		Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil
				.getSyMParameter("OU_BASED_DELEGATION"));
		// The map always supplies INCLUDED_GROUPOU and EXCLUDED_GROUPOU lists, which modifyUser
		// passes to HelpdeskUtil.isAuthorizedGroup.
		Hashtable includeExcludeGroupOUMap = null;
		if (isOUDelegation) {
			// With OU delegation on, the scope is narrowed to the action derived from reportId and
			// to the current authObject; otherwise only login and domain decide it.
			includeExcludeGroupOUMap = HelpdeskUtil
					.getIncludeExcludeGroupOUMap(loginId, domainName,
							ClientUtil.getActionId(reportId), Boolean.valueOf(true),authObject);
		} else {
			includeExcludeGroupOUMap = HelpdeskUtil
					.getIncludeExcludeGroupOUMap(loginId, domainName);
		}
		groupIncludeList = (ArrayList) includeExcludeGroupOUMap
				.get("INCLUDED_GROUPOU");
		groupExcludeList = (ArrayList) includeExcludeGroupOUMap
				.get("EXCLUDED_GROUPOU");
	}

	@Override
	public void setTaskCommonValues(ReportBean bean) {
		init();
		// Action ids are rebuilt per task from the chosen operations; 1053 is added in every
		// branch that runs, so it can appear more than once.
		actionIdList = new ArrayList<String>();
		ArrayList<String> addToGroupSidList = new ArrayList<String>();
		ArrayList<String> removeFromGroupSidList = new ArrayList<String>();
		BeanMap props  = (BeanMap) bean.get("props");
		Hashtable addToGroupSidVsNameMap = (Hashtable) props.get("addToGroupSidVsNameMap");
		Hashtable removeFromGroupSidVsNameMap = (Hashtable) props.get("removeFromGroupSidVsNameMap");
		String isRemoveFromAllGroup = (String) props.get("isRemoveAllGroup");
		// Only the keys (group SIDs) of the SID-to-name maps are used; the names are ignored here.
		if(addToGroupSidVsNameMap != null && addToGroupSidVsNameMap.size() > 0){
			Enumeration groupMapKeys = addToGroupSidVsNameMap.keys();
			while(groupMapKeys.hasMoreElements()){
				String groupSid = (String) groupMapKeys.nextElement();
				addToGroupSidList.add(groupSid);
			}
		}
		if(removeFromGroupSidVsNameMap != null && removeFromGroupSidVsNameMap.size() > 0){
			Enumeration groupMapKeys = removeFromGroupSidVsNameMap.keys();
			while(groupMapKeys.hasMoreElements()){
				String groupSid = (String) groupMapKeys.nextElement();
				removeFromGroupSidList.add(groupSid);
			}
		}
		// When "remove from all groups" is checked, the explicit remove selection is ignored,
		// because modifyUser reads current memberships per row instead.
		if(isRemoveFromAllGroup != null && isRemoveFromAllGroup.equals("on")){
			removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
			actionIdList.add("1101"); 
			actionIdList.add("1053"); 
		}else{
			if(!removeFromGroupSidList.isEmpty()) {
				Hashtable<String, Properties> removeFromGroupProps = GroupHandler.getGroupPropsFromSid(removeFromGroupSidList);
				if(!removeFromGroupProps.isEmpty()){
					for(String key : removeFromGroupProps.keySet()) {
						Properties grpProps = removeFromGroupProps.get(key);
						String groupDomain = grpProps.getProperty("DOMAIN_NAME");
						String groupDN =  grpProps.getProperty("DISTINGUISHED_NAME");
						// GROUPTYPE must be a numeric string; a missing or non-numeric value
						// throws NumberFormatException out of this method.
						int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
						// Groups in the task's domain go into the plain DN list; groups of other
						// domains are grouped per domain, except that those with bit 0x1 of
						// GROUPTYPE set are dropped. For example, GROUPTYPE 4 gives 4&1=0 and is
						// queued, while 5 gives 1 and is skipped.
						if(!groupDomain.equalsIgnoreCase(domainName)){
							if((groupType&0X1) != 1){
								ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomain);
								if(tempList == null){
									tempList = new ArrayList<String>();
									removeOtherDomainGroups.put(groupDomain, tempList);
								}
								tempList.add(groupDN);
							}
						}else{
							removeFromGroupList.add(groupDN);
						}
					}
				}
				// These ids are added whenever a remove selection existed, even if no SID resolved
				// to group properties.
				actionIdList.add("1099"); 
				actionIdList.add("1053");
					
			}
		}
		if(!addToGroupSidList.isEmpty()){
			Hashtable<String, Properties> addToGroupProps = GroupHandler.getGroupPropsFromSid(addToGroupSidList);
			if(!addToGroupProps.isEmpty()){
				// Unlike the remove branch, the map key itself is stored as the same-domain DN,
				// while cross-domain entries keep the whole Properties object.
				for(String groupDN : addToGroupProps.keySet()) {
					Properties grpProps = addToGroupProps.get(groupDN);
					String groupDomain = grpProps.getProperty("DOMAIN_NAME");
					int groupType = Integer.parseInt(grpProps.getProperty("GROUPTYPE"));
					if(!groupDomain.equalsIgnoreCase(domainName)){
						if((groupType&0X1) != 1){
							ArrayList<Properties> tempList = addToOtherDomainGroups.get(groupDomain);
							if(tempList == null){
								tempList = new ArrayList<Properties>();
								addToOtherDomainGroups.put(groupDomain, tempList);
							}
							tempList.add(grpProps);
						}
					}else{
						addToGroupList.add(groupDN);
					}
				}
			}
			actionIdList.add("1097"); 
			actionIdList.add("1053");
		}
	}    

	@Override
	public String modifyUser(Hashtable result, ArrayList attributeList,ReportBean actionForm, String domainName, Long loginId, Hashtable auditInfo,DataObject auditDataObj) {
		// Denies the whole row unless the login may modify group organization attributes in this
		// domain; nothing is changed or audited in that case.
		if (!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] { MgmtActionIdConstants.MODIFY_GROUP_ORG_ATTRIBUTES.longValue() }))
		{
			return rb.getString("admp.mgmt.common.statmsg.access_denied");
		}
		StringBuffer message = new StringBuffer();
		StringBuffer authErrorMsg = new StringBuffer();
		String retMessage = "";
		// Collects the DNs actually removed (same-domain and successful cross-domain ones) for the
		// audit memberOf entry.
		ArrayList removeFromGrp = new ArrayList();
		// Per-row copy of the shared add list, so changes made for this row do not affect later rows.
		ArrayList<String> addToGroupList = new ArrayList<String>(this.addToGroupList);
		try {
			logger.log( Level.INFO,"Calling Modify User in the ModifyOrganizationGroupListener" );
			ArrayList list = new ArrayList();
			// OU paths of removed groups, shown in the "remove from group" audit entry.
			ArrayList<String> fullRemoveGroupList = new ArrayList<String>();

			boolean hasError = false;
			// Passed to ADHandlerForMgmt as the membership change set; the keys read later are
			// removeFromGroup and isAllGrpsAuth.
			Properties remAddGrps = new Properties();
			try {
				String sid = getValue(result, 2023);

				String dn = getValue(result, 2003);
				BeanMap props  = (BeanMap) actionForm.get("props");
				String isRemoveAllGrps = (String) props.get("isRemoveAllGroup");
				HashMap ouAndExcludeMapForBulkMgmtAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,MgmtActionIdConstants.MODIFY_GROUP_ORG_ATTRIBUTES,authObject); 
				// The scope check uses the raw DN; escaping happens only after it passes and
				// before the DN is used for LDAP work.
				if(!HelpdeskUtil.isAuthorizedGroup(groupIncludeList,groupExcludeList,ouAndExcludeMapForBulkMgmtAction,loginId,dn)){
					message.append(rb.getString("groupmanagement.messages.not_authorized_group"));
				}else{
					dn = CommonUtil.escapeDN(dn);
					// Builds the native attribute changes; unauthorized attributes are reported
					// through authErrorMsg rather than as failures.
					list = GroupMgmtUtil.getOrganizationNativeProps(actionForm, result, domainName,domainVsIds, dn, authErrorMsg, authObject, rb,actionIdList);
					logger.log( Level.INFO,"Starts Modifying the Group,Sid: " + sid + "dn: " + dn);		        		
					logger.log( Level.FINE,"bean list: " + actionForm);		        		
					
					if("on".equalsIgnoreCase(isRemoveAllGrps)){
						// Per-row reset under remove-all, so memberships computed for a previous
						// group never apply to this one.
						removeFromGroupList = new ArrayList<String>();
						removeOtherDomainGroups = new Hashtable<String, ArrayList<String>>();
						
						HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID,authObject);	
						// Clearing all memberships needs both the action permission and the target
						// DN inside the delegated OU scope; otherwise the action label is added to
						// authErrorMsg.
						if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
							ArrayList ldapNamesArray = new ArrayList();
							ldapNamesArray.add("memberOf");
							ArrayList<Properties> domainList = DomainUtil.getTrustedDomainList(domainName, loginId, 2); 
							Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName,loginId,dn,ldapNamesArray,true,domainList);
		
							if(!valuesProp.isEmpty() && valuesProp.containsKey("memberOf")) {	
								ArrayList authorizedGrouplistProps = new ArrayList();
								// The HashSet removes duplicate memberOf DNs before lookup.
								ArrayList groupDNList = new ArrayList(new HashSet((ArrayList)valuesProp.get("memberOf")));
								if(groupDNList != null){
									// Only groups the login may act on are returned, so any DN
									// left in groupDNList after this loop is treated as
									// unauthorized.
									Hashtable groupProps = GroupHandler.getGroupsPropFromDN(domainName, loginId, groupDNList, MgmtActionIdConstants.GROUP_REMOVEFROMALLGROUP_ACTIONID, authObject, "cross-forest");
									if(!groupProps.isEmpty()){
										for (Object o: groupProps.keySet()) {
											String key = (String) o;
											Properties prop = ( Properties) groupProps.get(key);
											String groupDN = (String) prop.get("DISTINGUISHED_NAME");
											String groupDomainName = (String) prop.get("DOMAIN_NAME");
											// For example, with three memberships of which two are
											// returned, one DN remains, and the "few groups not
											// authorized" message is chosen.
											groupDNList.remove(groupDN);
											if(!groupDomainName.equalsIgnoreCase(domainName)){
												ArrayList<String> tempList = removeOtherDomainGroups.get(groupDomainName);
												if(tempList == null){
													tempList = new ArrayList<String>();
									 				removeOtherDomainGroups.put(groupDomainName, tempList);
												}
												tempList.add(groupDN);
											}else{
												authorizedGrouplistProps.add(groupDN);
											}
										}
									}
								}
								remAddGrps.put("removeFromGroup", authorizedGrouplistProps);
								removeFromGroupList.addAll(authorizedGrouplistProps);
								// When nothing is removable at all, the "not authorized" message
								// is added only if some memberships existed but were filtered out.
								if(authorizedGrouplistProps.isEmpty() && removeOtherDomainGroups.isEmpty()){
									if(message.length() != 0){
										message.append(". ");
									}
									if(!groupDNList.isEmpty()){
										remAddGrps.put("isAllGrpsAuth", Boolean.FALSE);
										message.append(rb.getString("groupmanagement.messages.not_authorized_remove_group"));
									}
								}
								else if(!groupDNList.isEmpty()){
									remAddGrps.put("isAllGrpsAuth", Boolean.FALSE);
									message.append(rb.getString("groupmanagement.messages.not_authorized_few_remove_group"));
									logger.log(Level.INFO,rb.getString("groupmanagement.messages.not_authorized_remove_group")+" : "+groupDNList.toString());
								}
							} 
							else{
								// An empty removeFromGroup list is still stored so that the audit
								// and status logic see the key.
								message.append(rb.getString("admp.workflow.view_request.stat_msg.group_not_part_of_any_group"));
								remAddGrps.put("removeFromGroup", new ArrayList());
							}
						}else{
							if(!authErrorMsg.toString().isEmpty()){
				                 authErrorMsg.append(", ");
				            }
							authErrorMsg.append(rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.clear_existing_groups"));
						}
					}
					// Evaluated before any membership change; when it returns true, the immediate
					// removal and addition blocks below are skipped for this row.
					boolean isDelayedTask = processDelayedTasks(addToGroupList, removeFromGroupList, addToOtherDomainGroups, removeOtherDomainGroups, dn, sid, loginId);
					if(!removeFromGroupList.isEmpty() || !removeOtherDomainGroups.isEmpty()){
						if(!isDelayedTask){
							HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID,authObject);	
							if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GROUP_REMOVEFROMGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
								if(!removeFromGroupList.isEmpty()){
									// Overrides any remove-all list with removeFromGroupList,
									// which under remove-all already holds the same authorized
									// DNs.
									remAddGrps.put("removeFromGroup", removeFromGroupList);
								}
								String grpDefNC = DomainUtil.getDefaultNamingContext(domainName);
								if(remAddGrps.containsKey("removeFromGroup")){
									for(Object grpDN : (ArrayList) remAddGrps.get("removeFromGroup")){
										String ouPath = OUUtil.getOULocationProp(domainName,(String)grpDN,grpDefNC).getProperty("OU_PATH");
										fullRemoveGroupList.add(ouPath);
										removeFromGrp.add(grpDN);
									}
								}
								// Cross-domain removals run immediately only when no delayed task
								// data has been collected.
								if(!removeOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()){
									String objSid = UserMgmtUtil.getSIDFromDN(domainName, dn);
									Long forestId = ForestHandler.getForestId(domainName);
									Enumeration e = removeOtherDomainGroups.keys();
									while(e.hasMoreElements()){
										String groupDomain = (String) e.nextElement();
										ArrayList<String> crossDomainList = removeOtherDomainGroups.get(groupDomain);
										String defNC = DomainUtil.getDefaultNamingContext(groupDomain);
										ArrayList otherDomainGroupList = UserMgmtUtil.getGroupList(loginId, defNC);

										Long tempForestId = ForestHandler.getForestId(groupDomain);
										boolean isCrossForest = true;
										// The forest ids decide whether
										// removeCrossDomainMemberShip treats the group as
										// cross-forest: equal ids mean same forest.
										if(forestId.equals(tempForestId)){
											isCrossForest = false;
										}
										for(String groupDN : crossDomainList){
											try{
												// Only a true result records the group for audit; a
												// LocalizedException adds its text to the message
												// and marks an error; other exceptions are logged,
												// add their text and mark an error too.
												boolean removeStatus = FcExecuteFormFlow.removeCrossDomainMemberShip(loginId, objSid, groupDomain, otherDomainGroupList, groupDN,dn,isCrossForest);
												if(removeStatus){
													String ouPath = OUUtil.getOULocationProp(groupDomain,groupDN,defNC).getProperty("OU_PATH");
													fullRemoveGroupList.add(ouPath);
													removeFromGrp.add(groupDN);
												}
											}catch(LocalizedException le){
												message.append(le.getMessage());
												hasError = true;
											}catch(Exception ex){
												logger.log(Level.SEVERE,"Exception while removing group: "+groupDN+"  error: "+ex.getMessage());
												message.append(ex.getMessage());
												hasError = true;
											}
										}
									}
								}
							}else{
								if(!authErrorMsg.toString().isEmpty()){
					                 authErrorMsg.append(", ");
					            }
								authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.rem_frm_grp"));
							}
						}
					}

					// One native call applies both the attribute list and the same-domain removals
					// in remAddGrps; additions are kept out of it and sent separately below.
					NativeError err = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, list, new ArrayList(), remAddGrps, false);
					Hashtable errors = err.getErrors();
					if (errors != null && !errors.isEmpty()) {
						Set keys = errors.keySet();
						Iterator iterator = keys.iterator();

						while( iterator.hasNext() )
						{
							Object key = iterator.next();
							// Only the first error with a non-empty message is reported, because
							// the loop breaks on it.
							String errorMessage = err.getErrorMessage(key , rb);

							if(errorMessage != null && !errorMessage.isEmpty() ) {
								message.append(errorMessage);
								hasError = true;
								break;
							}
						}        						
					}
					// Drops the target's own escaped DN so the group is not added as a member of
					// itself; the removal affects only this row's copy of the list.
					addToGroupList.remove(dn);
					if(!addToGroupList.isEmpty() || !addToOtherDomainGroups.isEmpty()){
						if(!isDelayedTask){
							HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID,authObject);
							if(ClientUtil.checkAuthorization(domainVsIds, domainName, MgmtActionIdConstants.GROUP_ADDTOGROUP_ACTIONID.longValue()) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction)){
								if(!addToGroupList.isEmpty()){
									Properties addGrpsProp = new Properties();
									addGrpsProp.put("addToGroup", addToGroupList);
									// Same-domain additions go through a second native call with
									// empty attribute lists, so attribute errors are not reported
									// twice.
									err = ADHandlerForMgmt.modifyOrganizationGroup(domainName, loginId, sid, dn, new ArrayList(), new ArrayList(), addGrpsProp, false);

									errors = err.getErrors();
									if (errors != null && !errors.isEmpty()) {
										Set keys = errors.keySet();
										Iterator iterator = keys.iterator();
				
										while( iterator.hasNext() )
										{
											Object key = iterator.next();
											String errorMessage = err.getErrorMessage(key , rb);
											
											if( errorMessage != null && !errorMessage.isEmpty() ) {
												message.append(errorMessage);
												hasError = true;
												break;
											}
										}        						
									}
								}
								if(!addToOtherDomainGroups.isEmpty() && delayedTaskDO.isEmpty()){
									// The returned map holds one error table per group DN;
									// errorMessage keeps the NATIVE_ERROR_MESSAGE of the last
									// failing group only.
									Hashtable<String,Hashtable> errList = FcExecuteFormFlow.addToCrossDomainGroups(addToOtherDomainGroups, domainName, loginId, dn, new StringBuilder(), rb, new ArrayList());
									Enumeration<String> enumeration = errList.keys();
									String errorMessage = "";
									while(enumeration.hasMoreElements()){
										String grpDN = enumeration.nextElement();
										Hashtable errMsg = errList.get(grpDN);
										if(errMsg != null && !errMsg.isEmpty()){
											hasError = true;
											errorMessage = (String) errMsg.get("NATIVE_ERROR_MESSAGE");
										}
									}
									if(hasError){
										message.append(errorMessage);
									}
								}
							}else{
								if(!authErrorMsg.toString().isEmpty()){
					                 authErrorMsg.append(", ");
					            }
								authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.add_to_group"));
								addToGroupList.clear();
							}
						}
					}
					// A partial-authorization outcome without errors reports "unable to modify"
					// only when there were no attribute changes and no group could be removed;
					// otherwise it reports "partially modified".
					if(remAddGrps.containsKey("isAllGrpsAuth") && !((Boolean)remAddGrps.get("isAllGrpsAuth")).booleanValue() && !hasError)
					{
						if(list.isEmpty() && remAddGrps.containsKey("removeFromGroup") ) {	
							if(((ArrayList)remAddGrps.get("removeFromGroup")).isEmpty()){
								message.append(rb.getString("groupmanagement.messages.unable_to_modify"));
							}
							else{
								message.append(rb.getString("admp.mgmt.common.statmsg.partially_modified"));
							}
						}
						else {
							message.append(rb.getString("admp.mgmt.common.statmsg.partially_modified"));
						}
					}
					else if(!hasError){
						message.append(rb.getString("groupmanagement.messages.successfully_modified"));
					}
				}

			} catch (LocalizedException le) {
				le.printStackTrace();
				// Any failure inside the row replaces the accumulated message rather than
				// appending to it.
				message = new StringBuffer(rb.getString("groupmanagement.messages.unable_to_modify") + le.getMessage(rb));
			} catch (Exception e) {
				message = new StringBuffer(rb.getString("groupmanagement.messages.unable_to_modify") + e.getMessage());
			}

			ArrayList modifiedMemberOfValues = new ArrayList();
			if(addToGroupList != null && !addToGroupList.isEmpty()) {
				// Builds the memberOf audit value as HTML: a bold heading for each section
				// followed by HTML-escaped group DNs.
				modifiedMemberOfValues.add("<B>"+rb.getString("admp.audit.display_text.added") +"</B>");
				for(String addedGroup : addToGroupList)
					modifiedMemberOfValues.add(ClientUtil.htmlEscape(addedGroup));
			}

			if(removeFromGrp != null && !removeFromGrp.isEmpty()) {
				// A line break separates the removed section only when an added section precedes
				// it.
				String removedHeading = (modifiedMemberOfValues.isEmpty() ? "": "<BR/>" ) + "<B>"+rb.getString("admp.audit.display_text.removed") +"</B>"; 
				modifiedMemberOfValues.add(removedHeading);
				for(String removedGroup : (ArrayList<String>)removeFromGrp)
					modifiedMemberOfValues.add(ClientUtil.htmlEscape(removedGroup));
			}

			if(!addToGroupList.isEmpty() || !removeFromGrp.isEmpty()) {
				Properties grpList = new Properties();
				grpList.put("ATTRIB_LDAP_NAME", "memberOf");
				grpList.put("ATTRIB_VALUE_COUNT", new Long(2));
				grpList.put("ATTRIB_VALUE", modifiedMemberOfValues);	
				list.add(grpList);
			}

			// The add-to-group audit entry is built only when same-domain additions remain, and
			// then it also lists every cross-domain target by OU path.
			if(!addToGroupList.isEmpty()) {
				Properties addProps = new Properties();	                       
		        addProps.put("ATTRIB_LDAP_NAME" , rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.add_to_group"));
				addProps.put("ATTRIB_VALUE_COUNT" , new Long (2)  );
				ArrayList<String> fullGroupList = new ArrayList<String>();
				String defNC = DomainUtil.getDefaultNamingContext(domainName);
				for(Object dn : addToGroupList){
					String ouPath = OUUtil.getOULocationProp(domainName,(String)dn,defNC).getProperty("OU_PATH");
					fullGroupList.add(ouPath);
				}
		        Enumeration e = addToOtherDomainGroups.keys();
		        while(e.hasMoreElements()){
		        	String groupDomain = (String) e.nextElement();
		        	defNC = DomainUtil.getDefaultNamingContext(groupDomain);
		        	ArrayList<Properties> otherDomainGroups = addToOtherDomainGroups.get(groupDomain);
		        	for(Properties otherDomainGroupProps : otherDomainGroups){
		        		String groupDN = otherDomainGroupProps.getProperty("DISTINGUISHED_NAME");
		        		String ouPath = OUUtil.getOULocationProp(groupDomain,groupDN,defNC).getProperty("OU_PATH");
		        		fullGroupList.add(ouPath);
		        	}
		        }
		        addProps.put("ATTRIB_VALUE", fullGroupList );	
		        list.add(addProps);
			}

			// remAddGrps is non-empty whenever a removal, remove-all or isAllGrpsAuth flag was
			// recorded, but the entry is added only with the removeFromGroup key.
			if(!remAddGrps.isEmpty())
			{
				Properties remProps = new Properties();
				if(remAddGrps.containsKey("removeFromGroup"))
				{
					remProps.put("ATTRIB_LDAP_NAME" , rb.getString("admp.mgmt.user_mgmt.grp_attribs.mgmtname.remove_from_group"));
					remProps.put("ATTRIB_VALUE_COUNT" , new Long(2) );
					remProps.put("ATTRIB_VALUE", fullRemoveGroupList );	
					list.add(remProps);
				}
			}
			retMessage=message.toString();
			
			//**************Remove Repeated error messages in the response***************************//
			if (!retMessage.equalsIgnoreCase(rb.getString("admp.mgmt.common.text.successfully_modified")))
			{   
				String toFind1 = rb.getString("admp.mgmt.user_mgmt.group_mem.error.already_exist");
				String toFind2 = rb.getString("admp.mgmt.user_mgmt.group_mem.error.unwilling_to_process");
				int ind = 0;
				int messageLen = retMessage.length();
				int toFindStrLen1 = toFind1.length();
				int toFindStrLen2 = toFind2.length();
				int occurence1=0,occurence2=0;
				
				if(retMessage.contains(toFind1))
				{
					// Counts matches while scanning; from the second match on, one copy is removed
					// with replaceFirst and the scan bound shrinks to the new length, so repeated
					// copies are collapsed.
					for(ind=0; ind <= messageLen-toFindStrLen1; ++ind)
					{
						if(toFind1.compareTo(retMessage.substring(ind, ind+toFindStrLen1)) == 0){
							occurence1++;
							if(occurence1 > 1){
								retMessage=retMessage.replaceFirst(toFind1,"");
								messageLen = retMessage.length();
								ind -= toFindStrLen1;
							}
						}
					}
				}

				if(retMessage.contains(toFind2))
				{
					for(ind=0; ind <= messageLen-toFindStrLen2; ++ind)
					{
						if(toFind2.compareTo(retMessage.substring(ind, ind+toFindStrLen2)) == 0){
							occurence2++;
							if(occurence2 > 1){
								retMessage=retMessage.replaceFirst(toFind2,"");
								messageLen = retMessage.length();
								ind -= toFindStrLen2;
							}
						}
					}
				}
			}

			// Operations denied by permission are appended as one formatted message; if no
			// attribute or membership change was recorded at all, the other text is discarded
			// first.
			if(!authErrorMsg.toString().isEmpty()){
				if(list.isEmpty()){
					retMessage = "";
				}
				retMessage += MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"),authErrorMsg.toString());
			}

			// When delayed task data exists, the delayed-task notice replaces every other status
			// text.
			if(delayedTaskDO != null && !delayedTaskDO.isEmpty()){
				message = new StringBuffer();
				message.append(rb.getString("admp.mgmt.delayed_task.audit_msg"));
				retMessage = message.toString();
			}


			// The audit entry receives the attribute list, the membership entries built above and
			// the final status message.
			TechAuditAPI.getInstance().auditGroupModification(loginId,rb.getString("admp.mgmt.common.mgmtcategory.modify_add_org_attribs"), getValue(result, 2001), domainName,list, retMessage, (Long) auditInfo.get("object_id") ,auditDataObj, rb);
			// Records the delayed task against the audited object id from auditInfo.
			addDelayedTask((Long) auditInfo.get("object_id"));
		} catch (Exception e) {
			// Failures here are only printed; the caller receives retMessage as it stood, which is
			// empty if the failure came before it was set.
			e.printStackTrace();
		}
		logger.log(Level.INFO,"Returned Message is "+retMessage);
		return retMessage;
	}

	@Override
	public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
		// Parallel arrays: each attribute name pairs with the label key at the same index.
		String[] actionValues = {"description", "mail", "info", "MANAGER" };
		String[] actionLabelsStr = {"admp.mgmt.grp_mgmt.org_attribs.input.desc", "admp.mgmt.grp_mgmt.org_attribs.input.email", "admp.mgmt.grp_mgmt.org_attribs.input.notes", "admp.mgmt.user_mgmt.addrs_attribs.input.manager" };
		MgmtUtil.setEmptyFieldsMessage(request, bean, actionValues, actionLabelsStr);
	}

	/**
	 * Returns the notes, mail, description and manager values of the enabled components as input values.
	 *
	 */
	@Override
	public HashMap<String, Object> getInputMap() {
		// Starts from the parent's inputs and adds one entry per enabled, recognised component;
		// unrecognised components are skipped by the default branch.
		HashMap<String, Object> inputValues = super.getInputMap();
		String componentName = "";
		String componentValue = "";
		for(TemplateComponent component : componentContainer.values()) {
			componentName = component.getComponentName();
			componentValue = "";
			if(component.isEnabled() == false) {
				continue;
			}
			switch (componentName) {
			case "AD_NOTES":
			case "AD_EMAIL_TEXT_BOX":
			case "AD_DESCRIPTION":
				String value = (String) component.getValue();
				// Null or empty text values are stored as "", so the key is still present.
				if((value != null) && ! value.isEmpty()) {
					componentValue = value;
				}
				break;

			case "SET_MANAGER_ADMP":
				JSONObject compValueObj = new JSONObject(component.getValue());
				if(compValueObj != null && !compValueObj.isEmpty()) {
					// The manager value is the first key of the nested object under the first key
					// of the component's JSON; empty objects leave the value as "".
					JSONObject setManager = compValueObj.optJSONObject(compValueObj.keys().next());
					if(setManager != null && !setManager.isEmpty()) {
						componentValue = setManager.keys().next();
					}
				}
				break;

			default:
				continue;
			}
			inputValues.put(componentName, componentValue);
		}
		return inputValues;
	}
	
	@Override 
	public void setNativeProps(){
		try{
	        // Hands the three action ids set in the constructor and this listener to the bulk
	        // attribute handler; construction failures are printed and leave the field unchanged.
	        modifyObjectGroupAttributes = new ModifyObjectOrganizationalAttributes(addToGroupActionId, removeFromGroupActionId, clearAllGroupMembershipActionId, this);
			modifyObjectGroupAttributes.setNativeProps();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
