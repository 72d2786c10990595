/*
 * The notification macro of an action that an automation ran (a scheduled automation, a time-based
 * automation or a workflow request raised by one). It fills the macros as the management macro does,
 * and adds those of the automation: its name (%automationName%), the id of the raised request
 * (%autoRaisedId%), the request id (%requestId%) and the result message (%errorMessage%, which starts
 * as the success text and is replaced by the error when the action fails).
 *
 * init receives, besides the keys of MgmtNotificationMacro: automationId, autoRaisedId, requestId and
 * errorMessage.
 */
package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutomationNotificationMacro extends MgmtNotificationMacro {

	private static Logger logger = Logger.getLogger(AutomationNotificationMacro.class.getName());

	public static final String AUTOMATION_NAME_MACRO = "automationName";
	public static final String AUTO_RAISED_ID_MACRO = "autoRaisedId";
	public static final String REQUEST_ID_MACRO = "requestId";
	public static final String MESSAGE_MACRO = "errorMessage";

	@Override
	public void init(Hashtable hashtable) {
		super.init(hashtable);
		HashMap details = new HashMap();
		Object automationId = hashtable.get("automationId");
		if (automationId != null) {
			details.put(AUTOMATION_NAME_MACRO, getAutomationName(Long.valueOf(automationId.toString())));
		}
		putIfSet(details, AUTO_RAISED_ID_MACRO, hashtable.get("autoRaisedId"));
		putIfSet(details, REQUEST_ID_MACRO, hashtable.get("requestId"));
		putIfSet(details, MESSAGE_MACRO, hashtable.get("errorMessage"));
		setAdditionalDetails(details);
	}

	/** The automation id given to init, or null. */
	public Long getAutomationId() {
		Object automationId = getIds().get("automationId");
		return automationId == null ? null : Long.valueOf(automationId.toString());
	}

	/** Replaces the result message (the %errorMessage% macro), e.g. with the error of a failed action. */
	public void setMessage(String message) {
		if (message != null) {
			getIds().put("errorMessage", message);
			HashMap details = new HashMap();
			details.put(MESSAGE_MACRO, message);
			setAdditionalDetails(details);
		}
	}

	private static void putIfSet(HashMap details, String key, Object value) {
		if (value != null) {
			details.put(key, value.toString());
		}
	}

	/** The name stored in ADSMAutomation, or "" when the automation is not found. */
	static String getAutomationName(Long automationId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMAutomation",
					new Criteria(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"), automationId, 0));
			if (!dataObject.isEmpty()) {
				Object name = dataObject.getFirstValue("ADSMAutomation", "AUTOMATION_NAME");
				return name == null ? "" : name.toString();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the name of automation " + automationId, e);
		}
		return "";
	}
}
