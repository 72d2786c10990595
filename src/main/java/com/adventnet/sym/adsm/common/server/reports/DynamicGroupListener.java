/*
 * Computes and applies the membership of a dynamic group. run() turns a stored custom report into
 * a search filter and searches each permitted container, passing this object as the listener, and
 * addRow() filters each returned object and collects its DN and GUID. The collected DNs are
 * compared with the group's current member values, and both additions and removals go to the
 * directory in one modify call; removals outside the delegated scope are held back and reported.
 * The outcome is then written to the audit tables. init() must run in each constructor because
 * addRow() and getRemovedMembers() read the delegation lists and maps it loads.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Runs as a thread so membership is recomputed off the caller's thread, and acts as the
 * NativeListener that receives each search result row through addRow().
 */
public class DynamicGroupListener extends Thread implements NativeListener {

	/**
	 * DNs of current members that would be removed but fall outside the delegated OUs; filled by
	 * getRemovedMembers() and appended to the status message, which turns the audit status to
	 * FAILURE.
	 */
	public HashSet<String> unAuthorizedMembers;
	/**
	 * Filled in step with newMemberDnSet by addMember(); the comparison in run() uses only the DN
	 * set.
	 */
	public HashSet<String> newMemberGuidSet;

	/**
	 * These resource keys label the audit entries, and actionName is also resolved through rb for
	 * the group-modification audit.
	 */
	private String actionName = "admp.mgmt.group_mgmt.modify_dynamic_group.dynamic_members_update";
	private String moduleUsed = "admp.deleg.hdt_deleg.cre_role.text.ad_management";
	private String actionCategory = "admp.mgmt.group_mgmt.mgmtname.dynamic_membership";
	private String objectType = "group";
	private final String hostId = "";

	/**
	 * Desired membership built from the search results; being a set, an object returned by two
	 * containers is stored once.
	 */
	private HashSet<String> newMemberDnSet;

	private boolean isExcludeChildOU = false;
	private boolean isCreation = false;
	private boolean isWorkFlow = false;
	/**
	 * Set when any container search throws; run() then stops before modifying the group, so
	 * members found only in a failed container are not removed.
	 */
	private boolean isSearchFailed = false;

	private Long loginId;
	private final String domainName;
	private Integer reportId;
	private String groupDN;
	private String groupGuid;
	private String groupName;
	private final Long groupType;
	private final ADMPAuthObject authObject;
	private ArrayList groupIncludeList;
	private ArrayList groupExcludeList;
	private HashMap ouAndExcludeMapForAction;
	private boolean isAppendGroups;
	private boolean isOuBasedDelegation;

	AdventNetResourceBundle rb;

	/**
	 * Reads group details from fixed keys; a missing key leaves the field null, and a value of the
	 * wrong type fails the cast with ClassCastException.
	 */
	public DynamicGroupListener(Properties groupProps, ADMPAuthObject authObject, boolean isCreation) {
		this.domainName = (String) groupProps.get("DOMAIN_NAME");
		this.reportId = (Integer) groupProps.get("REPORT_ID");
		this.groupDN = (String) groupProps.get("DISTINGUISHED_NAME");
		this.groupGuid = (String) groupProps.get("OBJECT_GUID");
		this.groupName = (String) groupProps.get("FULL_NAME");
		this.groupType = (Long) groupProps.get("GROUP_TYPE");
		this.authObject = authObject;
		this.isCreation = isCreation;
		init();
	}

	/**
	 * Leaves reportId, groupDN, groupGuid and groupName unset; run() and doAudit() read all four.
	 */
	public DynamicGroupListener(final Long groupType, final String domainName, final ADMPAuthObject authObject,
			boolean isCreation) {
		this.groupType = groupType;
		this.domainName = domainName;
		this.authObject = authObject;
		this.isCreation = isCreation;
		init();
	}

	/**
	 * Loads the user's resource bundle, the OU-based delegation flag and the delegation rules for
	 * the create or modify action chosen by getActionId().
	 */
	private void init() {
		this.newMemberDnSet = new HashSet<String>();
		this.newMemberGuidSet = new HashSet<String>();
		this.unAuthorizedMembers = new HashSet<String>();
		this.rb = ResourceBundleMgr.getInstance().getBundle(authObject.getLoginId());
		this.loginId = authObject.getLoginId();
		// parseBoolean gives false for null or any text other than "true", which turns off the
		// group check in addRow().
		this.isOuBasedDelegation = Boolean
				.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		Long actionId = this.getActionId();
		this.ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, actionId,
				this.authObject);
		Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(this.loginId, this.domainName,
				this.getActionId(), this.isOuBasedDelegation, this.authObject);
		this.groupIncludeList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
		this.groupExcludeList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
		// Unboxing throws NullPointerException if the map lacks IS_APPEND_GROUPS.
		this.isAppendGroups = (Boolean) includeExcludeGroupOUMap.get("IS_APPEND_GROUPS");
	}

	/**
	 * Called for each search result row; a row is kept only if it passes every check below.
	 */
	@Override
	public void addRow(Properties prop) {
		String memberDN = StrUtil.getString(prop, "distinguishedName");
		String memberGUID = StrUtil.getString(prop, "objectGUID");

		// Objects whose GUID has no unique id in the cache are skipped entirely.
		Long uniqueId = ObjectUVHCache.getInstance().getUniqueId(memberGUID);

		if (uniqueId == null) {
			return;
		}

		// Only group rows carry a groupType value (the directory layer gives every asked attribute,
		// empty when the object has none). For them the type check, the OU delegation check and
		// the self-membership check apply, while other objects are added without these checks.
		if (!StrUtil.getString(prop, "groupType").isEmpty()) {
			// A non-numeric groupType throws NumberFormatException out of addRow().
			Long memberType = Long.parseLong(StrUtil.getString(prop, "groupType"));
			// Rejects a group whose type cannot be a member of this group's type, as decided by
			// GroupHandler.
			boolean isValidMember = GroupHandler.isValidGroupMember(this.groupType, memberType, false);

			if (!isValidMember) {
				return;
			}

			// Workflow requests and setups with OU-based delegation turned off skip the delegated
			// group check.
			if (!this.isWorkFlow && this.isOuBasedDelegation) {
				boolean isAuthorizedGroup = HelpdeskUtil.isAuthorizedGroup(this.groupIncludeList,
						this.groupExcludeList, this.ouAndExcludeMapForAction, this.isAppendGroups, memberDN);
				if (!isAuthorizedGroup) {
					return;
				}
			}

			// Keeps the group from becoming its own member; DNs are compared ignoring case.
			if (memberDN.equalsIgnoreCase(this.groupDN)) {
				return;
			}

		}

		this.addMember(memberGUID, memberDN);

	}

	@Override
	public void postADActions(Properties prop) {
	}

	private void addMember(String guid, String dn) {
		this.newMemberGuidSet.add(guid);
		this.newMemberDnSet.add(dn);
	}

	/**
	 * Creation and modification map to different delegation actions, so the same user may get
	 * different OU scopes for each.
	 */
	private long getActionId() {
		return isCreation ? DelegationUtil.CREATE_GROUP_DYNAMIC_MEMBERSHIP_ACTION_ID
				: DelegationUtil.MODIFY_GROUP_DYNAMIC_MEMBERSHIP_ACTION_ID;
	}

	@Override
	public void run() {
		try {
			// The search runs against this group's single domain only.
			Hashtable<String, Object> reportDetails = CustomReportUtil.getReportDetails(this.reportId);
			ArrayList<String> domainList = new ArrayList<String>(
					Collections.singletonList(this.domainName));
			String searchString = CustomReportUtil.getSearchString(reportDetails, domainList, this.loginId, this.rb);

			this.getMembersFromSearchString(searchString, this.loginId);
			// Stopping here means no modify call and no audit record for this run.
			if (this.isSearchFailed) {
				throw new Exception("Member search did not complete for every container");
			}

			HashSet<String> currentMembersSet = DynamicGroupListener.getCurrentMembers(this.domainName, this.groupDN,
					this.loginId);
			// Must run before the unauthorized check below, since it is what fills
			// unAuthorizedMembers.
			HashSet<String> removedMembers = this.getRemovedMembers(this.newMemberDnSet, currentMembersSet);

			// Example: new {A, B} and current {B, C} give added {A} and removed {C} if C lies in a
			// delegated OU; otherwise C goes to unAuthorizedMembers and stays in the group.
			HashSet<String> addedMembers = DynamicGroupListener.getAddedMembers(this.newMemberDnSet,
					currentMembersSet);
			ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
			// The added set is sent with control code 3 and the removed set with 4; empty sets are
			// left out so only real changes reach the directory.
			if (!addedMembers.isEmpty()) {
				propList.add(DynamicGroupListener.getMemberProps(addedMembers,
						Integer.valueOf(3)));
			}
			if (!removedMembers.isEmpty()) {
				propList.add(DynamicGroupListener.getMemberProps(removedMembers,
						Integer.valueOf(4)));
			}
			// Used as is when there is nothing to add or remove, and the status stays SUCCESS.
			String statusMessage = this.rb.getString("admp.mgmt.gpoedit.preference.no_changes");
			long statusCode = HDTAuditUtil.SUCCESS;
			if (!propList.isEmpty()) {

				// LDAP filter that matches this group by its escaped DN, searched within the
				// group's parent container.
				final String groupSearchString = "(&(objectClass=group)(distinguishedName="
						+ CommonUtil.escapeSpecialCharacters(this.groupDN) + "))";
				final String containerDN = DirectoryObjectUtil.getOUNameFromDN(this.groupDN);

				final NativeError nativeError = ADHandler.searchAndModifyGroup(this.domainName, this.loginId,
						containerDN, groupSearchString, null, propList, new ArrayList(), false);
				statusMessage = this.rb.getString("admp.mgmt.group_mgmt.modify_dynamic_group.members_updated");

				// handleErrorsWarning() reports problems by throwing LocalizedException; only the
				// first error entry is read, and an empty native message keeps the success status.
				try {
					ADHandler.handleErrorsWarning(nativeError, groupSearchString);
				} catch (LocalizedException ex) {
					Hashtable errDetails = (Hashtable) ex.getErrorMsgList().get(0);
					final String nativeErrStr = (String) errDetails.get("NATIVE_ERROR_MESSAGE");
					if (!nativeErrStr.isEmpty()) {
						statusMessage = this.rb.getString("admp.mgmt.common.text.error");
						statusMessage = statusMessage + " : " + nativeErrStr;
						statusCode = HDTAuditUtil.FAILURE;
					}
				}
			}
			// The set is appended through its toString, so the message ends with a bracketed,
			// comma-separated list of DNs.
			if (!this.unAuthorizedMembers.isEmpty()) {
				String unAuthorizedMessage = this.rb
						.getString("admp.deleg.hdt_deleg.mod_hdt.text_member_not_authorized");
				statusMessage = statusMessage + ". " + unAuthorizedMessage + this.unAuthorizedMembers;
				statusCode = HDTAuditUtil.FAILURE;
			}
			this.doAudit(addedMembers, removedMembers, statusMessage, statusCode);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes one audit entry whose member value list is HTML: a bold "added" heading with its DNs,
	 * then a bold "removed" heading with its DNs.
	 */
	private void doAudit(HashSet<String> addedMembers, HashSet<String> removedMembers, String statusMessage,
			long statusCode) throws Exception {
		DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
		final ArrayList<Hashtable> auditPropList = new ArrayList<Hashtable>();
		ArrayList<String> modifiedMemberValues = new ArrayList<String>();

		if (!addedMembers.isEmpty()) {
			modifiedMemberValues.add("<B>" + this.rb.getString("admp.audit.display_text.added") + "</B>");
			modifiedMemberValues.addAll(addedMembers);
		}

		if (!removedMembers.isEmpty()) {
			// The line break goes in only when an added section already precedes the removed
			// heading.
			final String removedHeading = (modifiedMemberValues.isEmpty() ? "" : "<BR/>") + "<B>"
					+ this.rb.getString("admp.audit.display_text.removed") + "</B>";
			modifiedMemberValues.add(removedHeading);
			modifiedMemberValues.addAll(removedMembers);
		}

		if (!modifiedMemberValues.isEmpty()) {
			final Properties grpList = new Properties();
			grpList.put("ATTRIB_LDAP_NAME", "member");
			grpList.put("ATTRIB_VALUE", modifiedMemberValues);
			auditPropList.add(grpList);
		}

		final Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId, "",
				ReportsUtil.DYNAMIC_GROUP_MODIFICATION_REPORT_ID, auditDataObj, this.rb, this.moduleUsed, 0L,
				this.actionName, this.actionCategory);
		final Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, this.groupName, this.groupGuid,
				this.domainName, auditDataObj, this.objectType);

		// The member change detail is recorded only when something changed, while the status below
		// is recorded on every call.
		if (!auditPropList.isEmpty()) {

			TechAuditAPI.getInstance().auditGroupModification(this.loginId, this.rb.getString(this.actionName),
					this.groupName, this.domainName, auditPropList, null, null, statusMessage, object_id, auditDataObj,
					this.rb);
		}

		final Hashtable audit_info = new Hashtable();
		audit_info.put("object_id", object_id);
		audit_info.put("error_msg", statusMessage);
		audit_info.put("status_code", statusCode);

		HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);

		// All rows built into auditDataObj are saved in this one update.
		CommonUtil.getPersistence().update(auditDataObj);

	}

	/**
	 * Searches each allowed container with the filter and lets addRow() gather the results; resets
	 * isSearchFailed so each call reports only its own failures.
	 */
	public void getMembersFromSearchString(String searchString, Long loginId) {
		ArrayList<String> attributeList = new ArrayList<String>();
		attributeList.add("distinguishedName");
		attributeList.add("objectGUID");
		attributeList.add("groupType");
		attributeList.add("groupScope");
		Long actionId = this.getActionId();
		HashMap delegatedOUMap = null;
		ArrayList<String> containerList;
		this.isSearchFailed = false;

		// In workflow mode the requester's OU list and child-OU setting apply; an empty list falls
		// back to the domain's default naming context, so the whole domain is searched.
		if (this.isWorkFlow) {
			boolean isWfExcludeChildOu = WFRequesterUtil.isExcludeChildOu(this.domainName, loginId);
			containerList = WFRequesterUtil.getOUListDN(this.domainName, loginId);
			this.setIsExcludeChildOU(isWfExcludeChildOu);
			if (containerList.isEmpty()) {
				final String defaultNamingContext = DomainUtil.getDefaultNamingContext(this.domainName);
				containerList.add(defaultNamingContext);
			}
		} else {
			delegatedOUMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(this.domainName, actionId,
					this.authObject);
			containerList = ReportHandler.getContainerList(this.domainName, loginId, delegatedOUMap);
		}

		// For non-workflow searches the child-OU flag is set before each getObjects() call, so
		// isExcludeChildOU() gives the flag of the container about to be searched; containers not
		// in the map use false.
		for (String container : containerList) {
			try {
				if (!this.isWorkFlow) {
					Boolean isExcludeChildOU = Boolean.FALSE;
					if (delegatedOUMap != null && delegatedOUMap.containsKey(container)) {
						isExcludeChildOU = (Boolean) delegatedOUMap.get(container);
					}
					this.setIsExcludeChildOU(isExcludeChildOU);
				}
				ADHandler.getObjects(this.domainName, loginId, container, attributeList, searchString, this);
			} catch (Exception ex) {
				this.isSearchFailed = true;
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean isCompleted() {
		return false;
	}

	@Override
	public boolean isExcludeChildOU() {
		return this.isExcludeChildOU;
	}

	@Override
	public boolean isReturnData() {
		return false;
	}

	/**
	 * Duplicates are not filtered here; the member sets absorb repeated rows.
	 */
	@Override
	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	/**
	 * Reads the group's member values by DN; a group with no members yields an empty set instead
	 * of null.
	 */
	private static HashSet<String> getCurrentMembers(String domainName, String groupDN, Long loginId) throws Exception {
		ArrayList<String> ldapNameArray = new ArrayList<String>();
		ldapNameArray.add("member");

		final Properties valuesProp = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, groupDN,
				ldapNameArray, true);

		final ArrayList<String> oldMembers = (ArrayList<String>) valuesProp.get("member");

		return (oldMembers == null) ? new HashSet<String>() : new HashSet<String>(oldMembers);

	}

	/**
	 * Returns current members missing from the new set that lie in the delegated OUs, and records
	 * the rest in unAuthorizedMembers.
	 */
	private HashSet<String> getRemovedMembers(HashSet<String> newMembers, HashSet<String> currentMembers) {
		HashSet<String> removedMembers = new HashSet<String>();

		for (String memberDN : currentMembers) {
			if (!newMembers.contains(memberDN)) {
				boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(memberDN, this.ouAndExcludeMapForAction);
				if (isAuthorized) {
					removedMembers.add(memberDN);
				} else
					this.unAuthorizedMembers.add(memberDN);
			}
		}

		return removedMembers;
	}

	/**
	 * Returns DNs in the new set that the group does not yet hold; no delegation check is made
	 * here, since addRow() already filtered them.
	 */
	private static HashSet<String> getAddedMembers(HashSet<String> newMembers, HashSet<String> currentMembers) {
		HashSet<String> addedMembers = new HashSet<String>();

		for (String memberDN : newMembers) {
			if (!currentMembers.contains(memberDN)) {
				addedMembers.add(memberDN);
			}
		}

		return addedMembers;
	}

	/**
	 * Builds the attribute descriptor for the member attribute used by the modify call; one DN is
	 * stored as a String and several as a list, with ATTRIB_VALUE_COUNT matching either way.
	 */
	private static Properties getMemberProps(final Set<String> memberDNList, final Integer dwControlCode) {
		final Properties memberProp = new Properties();

		memberProp.put("DW_CONTROL_CODE", dwControlCode);
		memberProp.put("RELATIONAL_TYPE", 1);
		memberProp.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.members");
		memberProp.put("ATTRIB_DATA_TYPE", 1);
		memberProp.put("ATTRIB_ID", 2011);
		memberProp.put("ATTRIB_COLUMN_NAME", "MEMBERS");
		memberProp.put("BULK_LAYOUT_TABLE_NAME", "FcBulkUserMemberVals");
		memberProp.put("SHOW_SEARCH", false);
		memberProp.put("DATA_HANDLER_TYPE", 1);
		memberProp.put("HELP_TEXT", "");
		memberProp.put("ATTRIB_LDAP_NAME", "member");

		if (memberDNList.size() == 1) {
			memberProp.put("ATTRIB_VALUE_COUNT", memberDNList.size());
			memberProp.put("ATTRIB_VALUE", memberDNList.iterator().next());
		} else {
			memberProp.put("ATTRIB_VALUE_COUNT", memberDNList.size());
			memberProp.put("ATTRIB_VALUE", new ArrayList<String>(memberDNList));
		}

		return memberProp;
	}

	/**
	 * Error callbacks are ignored, so search failures are seen only through exceptions from
	 * getObjects().
	 */
	@Override
	public void setNativeError(String domainName, Hashtable errorHash) {
	}

	@Override
	public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
	}

	@Override
	public void setDomainName(String domainName) {
	}

	/**
	 * Unboxing means a null argument throws NullPointerException.
	 */
	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
		this.isExcludeChildOU = isExcludeChildOU;
	}

	/**
	 * Must be set before run() to take effect; it changes where containers come from and skips the
	 * delegated group check in addRow().
	 */
	public void setIsWorkFlow(boolean isWorkFlow) {
		this.isWorkFlow = isWorkFlow;
	}

	public void setModuleUsed(String moduleUsed) {
		this.moduleUsed = moduleUsed;
	}
}
