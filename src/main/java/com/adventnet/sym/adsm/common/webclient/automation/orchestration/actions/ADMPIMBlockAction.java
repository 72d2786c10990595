package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.manageengine.ads.fw.incident.imworkflow.IMBlockAction;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the orchestration block handlers. init reads the block's inputs (the object the template
 * runs on, the technician, the macro parser and the run's shared properties); the handler then
 * does its action and sets executionStatus (2 success, 3 failure, 5 partial, 7 waiting) and
 * executionStatusMsg; windUp hands the result to the workflow engine in the status properties
 * ("executionStatus", "executionStatusMsg", "status", "auditProps"), shares the block's values with
 * the blocks after it and writes the technician audit of the action (reportID) when
 * delegationAuditEnabled.
 */
public abstract class ADMPIMBlockAction extends IMBlockAction {

	protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger");

	protected AdventNetResourceBundle rb;
	protected String className;
	protected Long executionId;
	protected String dBlockId;
	protected String dBlockName;
	protected String domainName;
	protected Integer objectType = Integer.valueOf(1);
	protected String objectGUID;
	protected String dn;
	protected String sAMAccountName;
	protected String sid;
	protected Long executedBy;
	protected Long loginId;
	protected Integer reportID;
	protected boolean delegationAuditEnabled = true;

	protected int executionStatus = 3;
	protected String executionStatusMsg = "";

	/** The block's own inputs, as the template stores them. */
	protected HashMap actionProps = new HashMap();
	/** Shared by the blocks of one run: the values each block left (keyed by block id) and "traversedBlockIds". */
	protected HashMap sharedProps = new HashMap();
	/** This block's values for the blocks after it. */
	protected HashMap dBlockSharedProps = new HashMap();
	/** Shown in the run's audit of this block: resource key or text, value. */
	protected JSONObject blockAuditProps = new JSONObject();
	/** Attributes of the technician audit: each with ATTRIB_LDAP_NAME and ATTRIB_VALUE. */
	protected ArrayList<Properties> auditAttributesList = new ArrayList<Properties>();
	protected Properties executionTimes = new Properties();
	protected ADMPMacroParser macroParser;
	protected DataObject auditDataObj;
	protected Properties blockResultObject;

	protected void init(HashMap input, Properties status, String className) throws Exception {
		this.className = className;
		this.blockResultObject = status;
		this.actionProps = input;
		this.rb = input.get("rb") instanceof AdventNetResourceBundle ? (AdventNetResourceBundle) input.get("rb") : ResourceBundleMgr.getInstance().getBundle();
		this.executionId = (Long) input.get("executionId");
		this.dBlockId = (String) input.get("dBlockId");
		this.dBlockName = (String) input.get("dBlockName");
		this.domainName = (String) input.get("domainName");
		if (input.get("objectType") != null) {
			this.objectType = Integer.valueOf(input.get("objectType").toString());
		}
		this.objectGUID = (String) input.get("objectGuid");
		this.executedBy = (Long) input.get("executedBy");
		this.loginId = (Long) input.get("loginId");
		this.macroParser = (ADMPMacroParser) input.get("macroParser");
		this.auditDataObj = (DataObject) input.get("auditDataObj");
		if (input.get("sharedProps") instanceof HashMap) {
			this.sharedProps = (HashMap) input.get("sharedProps");
		}
		if (input.get("executionTimes") instanceof Properties) {
			this.executionTimes = (Properties) input.get("executionTimes");
		}
		if (this.macroParser != null) {
			this.macroParser.setSharedProps(this.sharedProps);
			if (input.get("totalOrchMacroValueMap") instanceof HashMap) {
				this.macroParser.setOrchMacroValues((HashMap) input.get("totalOrchMacroValueMap"));
			}
		}
		this.executionTimes.put(this.dBlockId == null ? className : this.dBlockId, String.valueOf(System.currentTimeMillis()));
		HashMap userProps = input.get("userProps") instanceof HashMap ? (HashMap) input.get("userProps") : new HashMap();
		this.sAMAccountName = (String) userProps.get("SAM_ACCOUNT_NAME");
		this.sid = (String) userProps.get("SID_STRING");
		// A block before this one may have moved or renamed the object.
		this.dn = sharedProps.get("dn") != null ? (String) sharedProps.get("dn") : (String) userProps.get("DISTINGUISHED_NAME");
		if (this.objectGUID != null && userProps.isEmpty()) {
			throw new LocalizedException(rb.getString("admp.workflow.robo_requester.history.object_not_exist"));
		}
		if (this instanceof IMM365BlockAction && input.get("tenantId") == null && input.get("M365_ERR") == null) {
			setM365Details(input);
		}
	}

	/**
	 * The Microsoft 365 side of the object, for the blocks that act on it there: the tenant linked
	 * to the object's domain (tenantId, tenantPass) and the object's account in it
	 * (o365UserObjectId: the synced user whose immutable id is the object's GUID). When one is
	 * missing, M365_ERR names the error and the block fails with it.
	 */
	private void setM365Details(HashMap input) {
		Long waadDomainId = O365MgmtHandlerUtil.getWaadIdFromADDomain(domainName);
		if (waadDomainId == null || waadDomainId.longValue() == 0L) {
			input.put("M365_ERR", "admp.orchestration.m365.error.no_linked_tenant");
			return;
		}
		String tenantName = O365MgmtHandler.getWaadTenantId(waadDomainId);
		Properties config = O365MgmtHandler.getO365ConfigDataWithTenantId(tenantName, executedBy != null ? executedBy : loginId);
		if (config == null) {
			input.put("M365_ERR", "admp.orchestration.m365.error.tenant_not_authorized");
			return;
		}
		input.put("tenantId", tenantName);
		input.put("tenantPass", config.getProperty("password", ""));
		input.put("moduleName", "M365");
		try {
			Criteria criteria = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), immutableId(objectGUID), 0);
			if (config.get("O365_ACCOUNT_ID") != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), config.get("O365_ACCOUNT_ID"), 0));
			}
			DataObject users = CommonUtil.getPersistence().get("O365Users", criteria);
			if (!users.isEmpty()) {
				input.put("o365UserObjectId", users.getFirstValue("O365Users", "OBJECT_ID"));
				return;
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.WARNING, "The Microsoft 365 account of " + objectGUID + " could not be read", e);
		}
		input.put("M365_ERR", "admp.orchestration.m365.error.no_m365_account");
	}

	/** The immutable id of a directory object: its GUID's bytes (as the directory stores them), Base64. */
	static String immutableId(String guid) {
		UUID uuid = UUID.fromString(guid.replace("{", "").replace("}", ""));
		ByteBuffer buffer = ByteBuffer.allocate(16);
		buffer.putLong(uuid.getMostSignificantBits());
		buffer.putLong(uuid.getLeastSignificantBits());
		byte[] b = buffer.array();
		byte[] stored = { b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15] };
		return Base64.getEncoder().encodeToString(stored);
	}

	protected String parseMacro(String input) {
		return parseMacro(input, false);
	}

	protected String parseMacro(String input, boolean isSecured) {
		return macroParser == null || input == null ? input : macroParser.parseMacro(input, isSecured);
	}

	protected String parseMacro(String input, Boolean isSecured) {
		return parseMacro(input, isSecured.booleanValue());
	}

	/** Replaces the macros; with fetchMacros the macros the text names are fetched first. */
	protected String parseMacro(String input, boolean isSecured, boolean fetchMacros) {
		if (macroParser != null && input != null && fetchMacros) {
			macroParser.syncMacros(new ArrayList(com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook.getAllMacroNames(
					com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook.getMacros(input))));
			macroParser.init();
		}
		return parseMacro(input, isSecured);
	}

	/** A JSON text (or a JSON value already parsed) as a JSONArray or JSONObject. */
	protected Object parseJson(Object value) {
		if (value instanceof JSONArray || value instanceof JSONObject) {
			return value;
		}
		String text = String.valueOf(value).trim();
		return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
	}

	/** The object's value of an attribute: from the object as the run read it, else read again from the report table. */
	protected String getADValue(String attribute, String reportType) throws Exception {
		if ("dn".equalsIgnoreCase(attribute) || "distinguishedName".equalsIgnoreCase(attribute)) {
			return dn;
		}
		HashMap objectData = macroParser != null ? macroParser.getObjData() : null;
		if (objectData != null) {
			for (Object key : objectData.keySet()) {
				if (String.valueOf(key).equalsIgnoreCase(attribute)) {
					return objectData.get(key) == null ? null : String.valueOf(objectData.get(key));
				}
			}
		}
		HashMap props = OrchestrationUtil.getObjectAttribute(domainName, objectGUID, attribute, reportType);
		return props.get(attribute) == null ? null : String.valueOf(props.get(attribute));
	}

	/** Gives the audit that the handler's action wrote itself (delegationAuditId) the technician of this run. */
	protected void updateDelegationAuditTechnicianDetails(Long delegationAuditId) {
		try {
			DataObject auditDetails = CommonUtil.getPersistence().get("ADSMAuditDetails", new Criteria(Column.getColumn("ADSMAuditDetails", "AUDIT_ID"), delegationAuditId, 0));
			if (!auditDetails.isEmpty()) {
				Row row = auditDetails.getFirstRow("ADSMAuditDetails");
				row.set("LOGIN_ID", executedBy);
				auditDetails.updateRow(row);
				CommonUtil.getPersistence().update(auditDetails);
			}
		} catch (Exception e) {
			sIMFLogger.log(Level.SEVERE, "The technician of audit " + delegationAuditId + " could not be set", e);
		}
	}

	/** Copies the block's audit properties into the attributes of the technician audit. */
	protected void setDelegationAuditPropsFromBlockAuditProps() {
		for (String name : blockAuditProps.keySet()) {
			Properties auditProp = new Properties();
			auditProp.put("ATTRIB_LDAP_NAME", rb.getString(name));
			auditProp.put("ATTRIB_VALUE", String.valueOf(blockAuditProps.get(name)));
			auditAttributesList.add(auditProp);
		}
	}

	/** Records the values this block shares (and their orchestration macros) in the run's shared properties. */
	protected void setSharedProps() {
		if (dBlockId == null) {
			return;
		}
		HashMap blockOrchMacroValueMap = new HashMap();
		for (Object key : dBlockSharedProps.keySet()) {
			if (!"blockOrchMacroValueMap".equals(key)) {
				blockOrchMacroValueMap.put(OrchestrationUtil.getOrchMacroName(dBlockName, String.valueOf(key)), String.valueOf(dBlockSharedProps.get(key)));
			}
		}
		dBlockSharedProps.put("blockOrchMacroValueMap", blockOrchMacroValueMap);
		sharedProps.put(dBlockId, dBlockSharedProps);
		JSONArray traversedBlockIds = sharedProps.get("traversedBlockIds") instanceof JSONArray ? (JSONArray) sharedProps.get("traversedBlockIds") : new JSONArray();
		if (!traversedBlockIds.toList().contains(dBlockId)) {
			traversedBlockIds.put(dBlockId);
		}
		sharedProps.put("traversedBlockIds", traversedBlockIds);
	}

	/** Ends the block early with the given status and message (used where the handler returns before windUp). */
	protected void addExecutionAudit(int status, String message, JSONObject auditProps) {
		this.executionStatus = status;
		this.executionStatusMsg = message;
		if (auditProps != blockAuditProps) {
			for (String name : auditProps.keySet()) {
				blockAuditProps.put(name, auditProps.get(name));
			}
		}
		windUp(blockResultObject);
	}

	protected void windUp(Properties status) {
		if (status == null) {
			return;
		}
		setSharedProps();
		status.put("executionStatus", String.valueOf(executionStatus));
		status.put("executionStatusMsg", rb == null ? String.valueOf(executionStatusMsg) : rb.getString(String.valueOf(executionStatusMsg)));
		if (!status.containsKey("status")) {
			status.put("status", executionStatus == 2 || executionStatus == 5 ? "true" : "false");
		}
		Properties auditProps = new Properties();
		for (String key : blockAuditProps.keySet()) {
			auditProps.put(rb == null ? key : rb.getString(key), String.valueOf(blockAuditProps.get(key)));
		}
		for (Properties attribute : auditAttributesList) {
			if (attribute.get("ATTRIB_LDAP_NAME") != null && attribute.get("ATTRIB_VALUE") != null) {
				auditProps.put(rb == null ? attribute.get("ATTRIB_LDAP_NAME") : rb.getString(String.valueOf(attribute.get("ATTRIB_LDAP_NAME"))), attribute.get("ATTRIB_VALUE"));
			}
		}
		status.put("auditProps", auditProps);
		if (delegationAuditEnabled && reportID != null && executionStatus != 7) {
			try {
				DataObject delegationAudit = CommonUtil.getPersistence().constructDataObject();
				Long auditId = HDTAuditUtil.fillAuditDetails(executedBy, System.getProperty("user.name"), reportID, delegationAudit, rb);
				Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, sAMAccountName, domainName, delegationAudit);
				for (Properties attribute : auditAttributesList) {
					Row prop = new Row("ADSMAuditObjProps");
					prop.set("OBJECT_ID", objectId);
					prop.set("PROP_LDAP_NAME", String.valueOf(attribute.get("ATTRIB_LDAP_NAME")));
					prop.set("PROP_VALUE", String.valueOf(attribute.get("ATTRIB_VALUE")));
					delegationAudit.addRow(prop);
				}
				Hashtable auditInfo = new Hashtable();
				auditInfo.put("object_id", objectId);
				auditInfo.put("error_msg", status.get("executionStatusMsg"));
				auditInfo.put("status_code", executionStatus == 2 ? HDTAuditUtil.SUCCESS : HDTAuditUtil.FAILURE);
				HDTAuditUtil.fillAuditObjectStatus(auditInfo, delegationAudit, rb);
				CommonUtil.getPersistence().add(delegationAudit);
			} catch (Exception e) {
				sIMFLogger.log(Level.SEVERE, "The technician audit of block " + dBlockName + " could not be written", e);
			}
		}
	}
}
