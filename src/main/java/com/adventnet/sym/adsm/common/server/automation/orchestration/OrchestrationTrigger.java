/*
 * Runs on its own thread after a management action and works from the audited object ids and the
 * state given to the constructor. run reads the enabled profiles and all attribute details once
 * and shares them across all objects. When the profiles need sync attributes, it runs a sync
 * before reading any object's properties. A template run is polled until it stops running, which
 * keeps a profile's templates sequential. Errors are logged per profile and per object so that the
 * remaining cases still run.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.incident.imworkflow.IMUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs after a management action: for each audited object of the action, every enabled
 * orchestration profile whose rules the action and the object satisfy runs its templates on the
 * object, one after the other in the order the profile names them, and then calls its webhooks.
 */
public class OrchestrationTrigger extends Thread {

	private static final Logger LOGGER = Logger.getLogger("SIMFLogger");
	/** How long a template run may take before the next template of the profile starts anyway. */
	private static final long RUN_WAIT_MILLIS = 10L * 60L * 1000L;

	private final List<Long> auditIdList;
	/**
	 * Set only by the DataObject constructors, which pass a null auditIdList; run checks whether
	 * this field is null to decide whether to pass the audit id list.
	 */
	private DataObject auditDataObj;
	private final List<Long> auditObjectIdList;
	private final Map guidOUName;
	private final Integer objectType;
	private final Hashtable nameVsDetails;
	private final Long loginId;
	private final Integer reportId;
	private final List actionIdList;
	private final String domainName;
	private final AdventNetResourceBundle rb;

	public OrchestrationTrigger(List<Long> auditIdList, List<Long> auditObjectIdList, Map guidOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId,
			List actionIdList, String domainName, AdventNetResourceBundle rb) {
		super("OrchestrationTrigger");
		this.auditIdList = auditIdList;
		this.auditObjectIdList = auditObjectIdList;
		// Null maps are replaced by empty ones, so the lookups in run need no null check.
		this.guidOUName = guidOUName == null ? new HashMap() : guidOUName;
		this.objectType = objectType;
		this.nameVsDetails = nameVsDetails == null ? new Hashtable() : nameVsDetails;
		this.loginId = loginId;
		this.reportId = reportId;
		// Without the action ids, the action is the report that audited it.
		this.actionIdList = actionIdList != null ? actionIdList : new ArrayList(Collections.singletonList(String.valueOf(reportId)));
		this.domainName = domainName;
		this.rb = rb;
	}

	public OrchestrationTrigger(List<Long> auditIdList, List<Long> auditObjectIdList, Map guidOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId,
			String domainName, AdventNetResourceBundle rb) {
		this(auditIdList, auditObjectIdList, guidOUName, objectType, nameVsDetails, loginId, reportId, null, domainName, rb);
	}

	public OrchestrationTrigger(DataObject auditDataObj, List<Long> auditObjectIdList, Map guidOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId,
			List actionIdList, String domainName, AdventNetResourceBundle rb) {
		// Delegates with a null id list and then stores the audit DataObject, which the chained
		// constructor leaves unset.
		this((List<Long>) null, auditObjectIdList, guidOUName, objectType, nameVsDetails, loginId, reportId, actionIdList, domainName, rb);
		this.auditDataObj = auditDataObj;
	}

	public OrchestrationTrigger(DataObject auditDataObj, List<Long> auditObjectIdList, Map guidOUName, Integer objectType, Hashtable nameVsDetails, Long loginId, Integer reportId,
			String domainName, AdventNetResourceBundle rb) {
		this(auditDataObj, auditObjectIdList, guidOUName, objectType, nameVsDetails, loginId, reportId, null, domainName, rb);
	}

	@Override
	public void run() {
		// Nothing runs without audited object ids, and nothing more is read once no profile is
		// enabled.
		if (auditObjectIdList == null || auditObjectIdList.isEmpty()) {
			return;
		}
		try {
			ArrayList<OrchestrationProfile> profiles = OrchestrationProfileHandler.getEnabledProfiles(rb);
			if (profiles.isEmpty()) {
				return;
			}
			// All attribute details are read once, with no criteria, and shared by the rule checks
			// of every object and profile.
			DataObject attributeDataObject = CommonUtil.getPersistence().get("ADSMAttributeDetails", (Criteria) null);
			ArrayList<String> syncAttributes = OrchestrationUtil.getProfileSyncAttributes();
			if (!syncAttributes.isEmpty()) {
				// A group object type syncs with GROUP_REPORTS, while any other or a null object
				// type uses USER_REPORTS.
				String reportType = objectType != null && objectType.intValue() == OrchestrationConstants.OBJECT_TYPE_GROUP ? "GROUP_REPORTS" : "USER_REPORTS";
				ADSyncUtil.runSyncAndWaitForCompletion(domainName, reportType, syncAttributes);
			}
			for (Long auditObjectId : auditObjectIdList) {
				try {
				// Each object's audit is read on its own. A copy of the audit id list is passed
				// only when the trigger was not built from an audit DataObject.
				DataObject objectAudit = OrchestrationUtil.getAuditDataObject(auditDataObj == null ? (ArrayList<Long>) toList(auditIdList) : null,
						new ArrayList<Long>(Collections.singletonList(auditObjectId)));
				// Objects with no audit rows are skipped.
				if (objectAudit.isEmpty()) {
					continue;
				}
				Row objectRow = objectAudit.getFirstRow("ADSMAuditObjs");
				String objectGUID = (String) objectRow.get("OBJECT_GUID");
				// guidOUName is never null, so an unknown GUID just gives a null OU name.
				String ouName = (String) guidOUName.get(objectGUID);
				HashMap userProps = OrchestrationUtil.getUserProperties(null, objectGUID, objectType, domainName, loginId);
				for (OrchestrationProfile profile : profiles) {
					try {
					// A null action id means the profile's rules do not match this object;
					// otherwise that action id is passed to every template run.
					String actionId = profile.isRuleConditionsSatisfied(actionIdList, loginId, domainName, ouName, objectGUID, null, objectAudit, attributeDataObject, userProps, rb);
					if (actionId == null) {
						continue;
					}
					LOGGER.log(Level.INFO, "Orchestration profile {0} runs on {1}", new Object[] { profile.profileId, objectGUID });
					for (Long templateId : profile.templateIds) {
						// Templates whose status check fails are skipped. The others run one at a
						// time, because each run is waited on before the next starts.
						if (!OrchestrationUtil.getTemplateStatus(templateId, objectType)) {
							continue;
						}
						Long executionId = OrchestrationUtil.executeTemplate(nameVsDetails, actionId, templateId, objectGUID, loginId, objectType.intValue(), domainName,
								(String) userProps.get("DISTINGUISHED_NAME"), rb, objectAudit, auditObjectId, OrchestrationConstants.EXECUTION_AUDIT_EDA, null, null);
						waitForRun(executionId);
					}
					// Webhooks are called only after the profile's templates, whether or not their
					// runs finished within the wait.
					for (Long webhookId : profile.webhookTemplateIds) {
						WebhookHandler.callWebhook(webhookId, objectAudit, auditObjectId, objectGUID, objectType, nameVsDetails, loginId, domainName, profile.name, rb);
					}
					} catch (InterruptedException ie) {
						// An interrupt is rethrown past the per-profile and per-object handlers,
						// reaches the outer catch, is logged there and ends run.
						throw ie;
					} catch (Exception e) {
						LOGGER.log(Level.WARNING, "Orchestration profile " + profile.profileId + " could not be run on " + objectGUID, e);
					}
				}
				} catch (InterruptedException ie) {
					throw ie;
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "The orchestration profiles could not be run on audited object " + auditObjectId, e);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The orchestration profiles could not be run", e);
		}
	}

	private static List<Long> toList(List<Long> list) {
		// Copies the list so the callee gets its own list, while a null list stays null.
		return list == null ? null : new ArrayList<Long>(list);
	}

	/** Waits until the run is no longer running (done, failed or waiting for a time delay). */
	private static void waitForRun(Long executionId) throws Exception {
		// Polls the execution row every 200 ms until the row is gone or its status is not
		// STATUS_RUNNING. After RUN_WAIT_MILLIS, which is 600000 ms or about 3000 polls, it
		// returns without an error.
		long deadline = System.currentTimeMillis() + RUN_WAIT_MILLIS;
		while (System.currentTimeMillis() < deadline) {
			DataObject execution = CommonUtil.getPersistence().get("ADSIMExecution", new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"), executionId, 0));
			if (execution.isEmpty() || !Integer.valueOf(IMUtil.STATUS_RUNNING).equals(execution.getFirstValue("ADSIMExecution", "STATUS"))) {
				return;
			}
			Thread.sleep(200L);
		}
	}
}
