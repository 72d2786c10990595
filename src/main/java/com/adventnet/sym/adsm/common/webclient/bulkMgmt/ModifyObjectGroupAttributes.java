/*
 * The group-membership part of a management listener: from the listener's inputs (getInputMap:
 * addToGroupDNSet, removeFromGroupDNList, setPrimaryGroupDN, clearAllGroupMembership) it plans for
 * each object to change the member changes of the groups, which the listener writes first (one
 * entry per group and object in preModifyObjectsList), and the primary group of the object. The
 * object's own entry then gets the message built from its groups' results and its audit row.
 */
package com.adventnet.sym.adsm.common.webclient.bulkMgmt;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModifyObjectGroupAttributes {

	private static Logger logger = Logger.getLogger("ADMangLogger");

	/**
	 * Action ids are checked against the login's delegated OUs for each object and recorded in the
	 * listener when used. A set-primary id of 0 turns that step off.
	 */
	protected long addToGroupActionId;
	protected long removeFromGroupActionId;
	protected long setPrimaryGroupActionId;
	protected long clearAllGroupMembershipActionId;
	protected BulkMgmtListener bulkMgmtListenerObj = null;
	protected boolean isDelayedTaskExecution = false;
	/**
	 * Replaced by the listener's input map when setNativeProps runs.
	 */
	protected HashMap<String, Object> inputMap = new HashMap<String, Object>();
	/** The objects to change by DN (copies of the listener's entries). */
	private Map<String, Properties> userDNVsUserProps = new LinkedHashMap<String, Properties>();
	/** The failed group changes of each object, by its DN. */
	private Map<String, ArrayList> userDNVsErrors = new HashMap<String, ArrayList>();
	/**
	 * Filled by postAuditAction and read by getNativeErrorMessage to join an object's errors to
	 * its audit row. A later id for the same DN replaces the earlier one.
	 */
	private Map<String, Long> userDNVsAuditObjId = new HashMap<String, Long>();
	/**
	 * Errors gathered per audit object id, each tagged with the LDAP attribute name it concerns.
	 */
	private Map<Long, ArrayList> auditObjIdVsErrorList = new HashMap<Long, ArrayList>();

	public ModifyObjectGroupAttributes(long addToGroupActionId, long removeFromGroupActionId, long setPrimaryGroupActionId, long clearAllGroupMembershipActionId, BulkMgmtListener bulkMgmtListenerObj) {
		// Delegates with isDelayedTaskExecution set to false.
		this(addToGroupActionId, removeFromGroupActionId, setPrimaryGroupActionId, clearAllGroupMembershipActionId, bulkMgmtListenerObj, false);
	}

	public ModifyObjectGroupAttributes(long addToGroupActionId, long removeFromGroupActionId, long setPrimaryGroupActionId, long clearAllGroupMembershipActionId, BulkMgmtListener bulkMgmtListenerObj, boolean isDelayedTaskExecution) {
		this.addToGroupActionId = addToGroupActionId;
		this.removeFromGroupActionId = removeFromGroupActionId;
		this.setPrimaryGroupActionId = setPrimaryGroupActionId;
		this.clearAllGroupMembershipActionId = clearAllGroupMembershipActionId;
		this.bulkMgmtListenerObj = bulkMgmtListenerObj;
		this.isDelayedTaskExecution = isDelayedTaskExecution;
	}

	/**
	 * Plans the membership changes of each object to change. Each action counts only where the
	 * login holds it for the object (its delegated OUs); a group change is one entry of the group
	 * (member added or removed) tied to the object by userDn.
	 */
	public void setNativeProps() {
		inputMap = bulkMgmtListenerObj.getInputMap();
		Collection<String> addGroups = (Collection<String>) inputMap.get("addToGroupDNSet");
		Collection<String> removeGroups = (Collection<String>) inputMap.get("removeFromGroupDNList");
		String primaryGroupDN = (String) inputMap.get("setPrimaryGroupDN");
		boolean clearAll = Boolean.TRUE.equals(inputMap.get("clearAllGroupMembership"));
		// Entries without a DN are skipped: they get no plan and no copy, and keep their
		// adAttributeDetails.
		for (Properties prop : bulkMgmtListenerObj.modifyObjectsList) {
			String userDN = bulkMgmtListenerObj.getDN(prop);
			if (userDN == null) {
				continue;
			}
			// The copy is taken before adAttributeDetails is replaced below and drops that key, so
			// the map holds only the object's other properties.
			Properties copy = new Properties();
			copy.putAll(prop);
			copy.remove("adAttributeDetails");
			userDNVsUserProps.put(userDN, copy);
			ArrayList<String> changes = new ArrayList<String>();
			ArrayList<Properties> setAttributeList = new ArrayList<Properties>();
			// Every group of the add set becomes a group entry with code 3. The add action is
			// recorded for each object that passes the delegation check.
			if (addGroups != null && bulkMgmtListenerObj.isOUDelegated(userDN, Long.valueOf(addToGroupActionId))) {
				for (String groupDN : addGroups) {
					addGroupChange(prop, userDN, groupDN, 3L);
					changes.add(groupDN);
				}
				bulkMgmtListenerObj.addToActionIdList(Long.valueOf(addToGroupActionId));
			}
			ArrayList<String> toRemove = new ArrayList<String>();
			// Clearing all membership takes precedence, and when it applies the remove list is not
			// used for this object. The groups to clear are read from the directory at this point.
			if (clearAll && bulkMgmtListenerObj.isOUDelegated(userDN, Long.valueOf(clearAllGroupMembershipActionId))) {
				toRemove.addAll(getMemberOf(prop, userDN));
				bulkMgmtListenerObj.addToActionIdList(Long.valueOf(clearAllGroupMembershipActionId));
			} else if (removeGroups != null && bulkMgmtListenerObj.isOUDelegated(userDN, Long.valueOf(removeFromGroupActionId))) {
				toRemove.addAll(removeGroups);
				bulkMgmtListenerObj.addToActionIdList(Long.valueOf(removeFromGroupActionId));
			}
			for (String groupDN : toRemove) {
				// The group to make primary is never removed (compared ignoring case), so a
				// clear-all leaves it in place.
				if (primaryGroupDN == null || !primaryGroupDN.equalsIgnoreCase(groupDN)) {
					addGroupChange(prop, userDN, groupDN, 4L);
					changes.add(groupDN);
				}
			}
			// The primary group is looked up by its DN. Without a SID nothing is set and the
			// action is not recorded.
			if (primaryGroupDN != null && setPrimaryGroupActionId != 0 && bulkMgmtListenerObj.isOUDelegated(userDN, Long.valueOf(setPrimaryGroupActionId))) {
				Properties group = GroupHandler.getGroupDnVsProps(java.util.Collections.singletonList(primaryGroupDN)).get(primaryGroupDN);
				String sid = group == null ? null : group.getProperty("SID_STRING");
				if (sid != null) {
					// The object is also added as a member of the new primary group through its
					// own group entry.
					addGroupChange(prop, userDN, primaryGroupDN, 3L);
					Properties p = new Properties();
					p.put("ATTRIB_LDAP_NAME", "primaryGroupID");
					// primaryGroupID takes the part of the SID after its final dash, so
					// S-1-5-21-1-2-3-1105 gives 1105.
					p.put("ATTRIB_VALUE", sid.substring(sid.lastIndexOf('-') + 1));
					p.put("ATTRIB_VALUE_COUNT", 1L);
					p.put("DATA_HANDLER_TYPE", 3L);
					setAttributeList.add(p);
					changes.add(primaryGroupDN);
					bulkMgmtListenerObj.addToActionIdList(Long.valueOf(setPrimaryGroupActionId));
				}
			}
			Properties adAttributeDetails = new Properties();
			// changes lists the DN of each group touched, including a primary group, and may be
			// empty.
			adAttributeDetails.put("setMultipleAttributeList", changes);
			if (!setAttributeList.isEmpty()) {
				adAttributeDetails.put("setAttributeList", setAttributeList);
			}
			// Replaces any adAttributeDetails the listener's entry held before.
			prop.put("adAttributeDetails", adAttributeDetails);
		}
	}

	/** One member change of a group for the object (3 adds, 4 removes). */
	private void addGroupChange(Properties userProp, String userDN, String groupDN, long controlCode) {
		Properties groupProp = new Properties();
		groupProp.put("distinguishedName", groupDN);
		// relativeDistinguishedName holds the group DN because postADActions and
		// getNativeErrorMessage look errors up by that key. userDn marks the entry as a group
		// change.
		groupProp.put("relativeDistinguishedName", groupDN);
		groupProp.put("userDn", userDN);
		if (userProp.get("DOMAIN_NAME") != null) {
			groupProp.put("DOMAIN_NAME", userProp.get("DOMAIN_NAME"));
		}
		Properties member = new Properties();
		member.put("ATTRIB_LDAP_NAME", "member");
		member.put("ATTRIB_VALUE", userDN);
		member.put("ATTRIB_VALUE_COUNT", 1L);
		member.put("DATA_HANDLER_TYPE", 1L);
		// Callers pass 3 to add the member and 4 to remove it.
		member.put("DW_CONTROL_CODE", controlCode);
		ArrayList<Properties> list = new ArrayList<Properties>();
		list.add(member);
		Properties adAttributeDetails = new Properties();
		adAttributeDetails.put("setAttributeList", list);
		groupProp.put("adAttributeDetails", adAttributeDetails);
		// Appended to the listener's list of entries that are written before the objects.
		bulkMgmtListenerObj.preModifyObjectsList.add(groupProp);
	}

	/** The groups the object is a member of now, read from the directory. */
	private ArrayList<String> getMemberOf(Properties prop, String userDN) {
		ArrayList<String> groups = new ArrayList<String>();
		try {
			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add("memberOf");
			String domainName = prop.get("DOMAIN_NAME") != null ? prop.get("DOMAIN_NAME").toString() : null;
			// Reads memberOf with the login id of the listener's auth object, or with null when
			// there is none.
			Properties values = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, bulkMgmtListenerObj.getAuthObject() != null ? bulkMgmtListenerObj.getAuthObject().getLoginId() : null, userDN, attributes, true);
			Object memberOf = values == null ? null : values.get("memberOf");
			// Only an ArrayList value is read, and any other value gives no groups.
			if (memberOf instanceof ArrayList) {
				for (Object group : (ArrayList) memberOf) {
					groups.add(group.toString());
				}
			}
		} catch (LocalizedException e) {
			// A failed read is recorded as an error of the object itself and returns no groups.
			// Nothing is then cleared, and the object's message reports the failure.
			logger.log(Level.WARNING, "Cannot read the groups of " + userDN, e);
			Hashtable error = new Hashtable();
			error.put("OBJECT_NAME", userDN);
			error.put("NATIVE_ERROR_MESSAGE", String.valueOf(e.getMessage()));
			ArrayList userErrors = userDNVsErrors.get(userDN);
			if (userErrors == null) {
				userErrors = new ArrayList();
				userDNVsErrors.put(userDN, userErrors);
			}
			userErrors.add(error);
		}
		return groups;
	}

	/**
	 * A group entry records its failure for its object and has no result of its own (null); the
	 * object's entry gets its message and audit row and is returned.
	 */
	public Properties postADActions(Properties prop) {
		String userDN = prop.getProperty("userDn");
		// A userDn marks a group entry made by addGroupChange.
		if (userDN != null) {
			NativeError nativeError = (NativeError) prop.get("ErrorHandler");
			// Errors are looked up by the group DN held in relativeDistinguishedName. Each is
			// tagged with that group's DN so the object's message can name it.
			ArrayList errors = nativeError == null ? null : nativeError.getErrorList(prop.get("relativeDistinguishedName"));
			if (errors != null && !errors.isEmpty()) {
				ArrayList userErrors = userDNVsErrors.get(userDN);
				if (userErrors == null) {
					userErrors = new ArrayList();
					userDNVsErrors.put(userDN, userErrors);
				}
				for (Object error : errors) {
					((Hashtable) error).put("OBJECT_NAME", prop.get("distinguishedName"));
					userErrors.add(error);
				}
			}
			// Returning null means the group entry gives no result row of its own.
			return null;
		}
		// The object's entry is flagged as a group-attribute audit before the listener's post
		// actions run.
		prop.put("IS_GROUP_ATTRIB_AUDIT", true);
		bulkMgmtListenerObj.doPostActions(prop, (Properties) prop.get("adAttributeDetails"));
		return prop;
	}

	/**
	 * The object's message from its group changes: success, or the groups that failed with their
	 * reasons.
	 */
	public String getNativeErrorMessage(Properties prop, Properties adAttributeDetails) {
		String userDN = bulkMgmtListenerObj.getDN(prop);
		// These are errors gathered from group entries and directory reads. Because group entries
		// are written first, the list is complete by the time the object's message is built.
		ArrayList errors = userDNVsErrors.get(userDN);
		ArrayList own = null;
		NativeError nativeError = (NativeError) prop.get("ErrorHandler");
		if (nativeError != null) {
			own = nativeError.getErrorList(prop.get("relativeDistinguishedName"));
		}
		StringBuilder message = new StringBuilder();
		// The message reports success only when neither list holds an error.
		if ((errors == null || errors.isEmpty()) && (own == null || own.isEmpty())) {
			message.append(BulkMgmtListener.rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
		} else {
			ArrayList all = new ArrayList();
			if (errors != null) {
				all.addAll(errors);
			}
			if (own != null) {
				all.addAll(own);
			}
			StringBuilder reasons = new StringBuilder();
			for (Object error : all) {
				Hashtable details = (Hashtable) error;
				if (reasons.length() > 0) {
					reasons.append("; ");
				}
				// Reasons are joined as name: message pairs. Two failed groups give "CN=A: x;
				// CN=B: y" inside the formatted message.
				reasons.append(details.get("OBJECT_NAME")).append(": ").append(details.get("NATIVE_ERROR_MESSAGE"));
			}
			message.append(MessageFormat.format(BulkMgmtListener.rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), reasons.toString()));
			// The errors join the audit row only if postAuditAction stored an id for this DN
			// before the message is built. Otherwise they appear in the message alone.
			Long objId = userDNVsAuditObjId.get(userDN);
			if (objId != null) {
				addToAuditObjIdVsErrorList(objId, "member", all);
			}
		}
		Object specific = prop.get("actionSpecifErrorMessage");
		// A non-empty action-specific message is appended after a space, on success and on failure
		// alike.
		if (specific != null && specific.toString().length() > 0) {
			message.append(" ").append(specific);
		}
		return message.toString();
	}

	/** The object's audit row is kept by its DN, so that later errors can join it. */
	public void postAuditAction(Properties prop, Properties adAttributeDetails, Hashtable auditInfo) {
		String userDN = bulkMgmtListenerObj.getDN(prop);
		Object objId = auditInfo.get("object_id");
		// Only a Long object_id is kept. A null DN or an id of any other type leaves the map
		// unchanged.
		if (userDN != null && objId instanceof Long) {
			addToUserDNvsAuditObjId(userDN, (Long) objId);
		}
	}

	public Map<String, Properties> getUserDNVsUserProps() {
		// Returns the live map, in the order the objects were planned.
		return userDNVsUserProps;
	}

	public void addToUserDNvsAuditObjId(String userDN, long objId) {
		userDNVsAuditObjId.put(userDN, Long.valueOf(objId));
	}

	public void addToAuditObjIdVsErrorList(long objId, String ldapName, ArrayList errorList) {
		// A null or empty list adds nothing and creates no entry.
		if (errorList == null || errorList.isEmpty()) {
			return;
		}
		ArrayList list = auditObjIdVsErrorList.get(Long.valueOf(objId));
		if (list == null) {
			list = new ArrayList();
			auditObjIdVsErrorList.put(Long.valueOf(objId), list);
		}
		for (Object error : errorList) {
			// Each Hashtable error is tagged in place, so holders of the same objects see the
			// attribute name too. Lists for one id accumulate across calls.
			if (error instanceof Hashtable && ldapName != null) {
				((Hashtable) error).put("ATTRIB_LDAP_NAME", ldapName);
			}
			list.add(error);
		}
	}
}
