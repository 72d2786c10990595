package com.adventnet.sym.adsm.common.server.automation.orchestration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditConstants;
import com.adventnet.sym.adsm.common.server.audit.AdminAuditUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The admin audit of the orchestration settings: who created or changed which profile, and the
 * names of the webhooks the audit and the forms show.
 */
public class OrchestrationAdminAuditHandler {

	private static final Logger LOGGER = Logger.getLogger(OrchestrationAdminAuditHandler.class.getName());

	/** Records that the technician created or changed (action) the profile; newProfile holds its saved state. */
	public static void fillOrchestrationProfileAuditDetails(Long loginId, Integer action, JSONObject oldProfile, JSONObject newProfile, AdventNetResourceBundle rb) {
		try {
			Long profileId = newProfile.optLong(OrchestrationConstants.ORCHESTRATION_PROFILE_ID, oldProfile.optLong(OrchestrationConstants.ORCHESTRATION_PROFILE_ID));
			String profileName = newProfile.optString(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME, oldProfile.optString(OrchestrationConstants.ORCHESTRATION_PROFILE_NAME));
			AdminAuditUtil.saveAuditDetails(WorkFlowUtil.getFullName(loginId), AdminAuditConstants.ORCHESTRATION_PROFILE_CATEGORY_ID, profileName, action, loginId, profileId, new HashMap());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The audit of the profile could not be written", e);
		}
	}

	/** The name of the webhook with that id, or the id when there is none. */
	public static String getWebhookName(String webhookId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(OrchestrationUtil.WEBHOOK_TABLE,
					new Criteria(Column.getColumn(OrchestrationUtil.WEBHOOK_TABLE, "WEBHOOK_ID"), Long.valueOf(webhookId), 0));
			return dataObject.isEmpty() ? webhookId : (String) dataObject.getFirstValue(OrchestrationUtil.WEBHOOK_TABLE, "WEBHOOK_NAME");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The webhook " + webhookId + " could not be read", e);
			return webhookId;
		}
	}
}
