/*
 * Builds and runs a PowerShell command for each enabled custom action and each handled object, one
 * after another. run gets the report's action id from MgmtNotificationListener and reads the
 * matching action rows. fill puts a single-quoted value, made by quote, in place of each known
 * %key% macro. A CustomScript then runs the command with the row's timeout. The constructor sets
 * all state once, and run only reads it.
 */
package com.adventnet.sym.adsm.common.server.admin.customactions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.usermanagement.CustomScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runs, on a thread of its own, the custom actions that follow a management action: the enabled
 * rows of ADSMCustomActions for the action of the report (ACTION_ID), each a PowerShell command
 * (COMMAND: a script and its arguments, with %key% macros) run once per object that the action
 * handled, the macros filled with the object's details (nameVsDetails: object name to its details;
 * %name% is the object's name, %domainName% the domain), within TIMEOUT seconds.
 */
public class CustomActionTrigger extends Thread {

	private static Logger logger = Logger.getLogger(CustomActionTrigger.class.getName());

	private final ArrayList auditObjectIdList;
	private final Object objectId;
	private final Hashtable nameVsDetails;
	private final Long loginId;
	private final Integer reportId;
	private final String domainName;
	private final AdventNetResourceBundle rb;
	private final ArrayList objectOUList;

	public CustomActionTrigger(ArrayList auditObjectIdList, Object objectId, Hashtable nameVsDetails, Long loginId, Integer reportId, String domainName, AdventNetResourceBundle rb,
			ArrayList objectOUList) {
		this.auditObjectIdList = auditObjectIdList;
		this.objectId = objectId;
		this.nameVsDetails = nameVsDetails;
		this.loginId = loginId;
		this.reportId = reportId;
		this.domainName = domainName;
		this.rb = rb;
		this.objectOUList = objectOUList;
	}

	@Override
	public void run() {
		// With no object details there is nothing to run for, so the database is not read at all.
		if (nameVsDetails == null || nameVsDetails.isEmpty()) {
			return;
		}
		try {
			// A report without an action gives 0, so the query then matches only rows whose
			// ACTION_ID is 0.
			Long actionId = MgmtNotificationListener.getActionIdFromReportId(reportId);
			Criteria criteria = new Criteria(Column.getColumn("ADSMCustomActions", "ACTION_ID"), actionId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMCustomActions", "IS_ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			// Only rows of this action that are also enabled are read; when there are none, the
			// loop does nothing.
			Iterator it = DataAccess.get("ADSMCustomActions", criteria).getRows("ADSMCustomActions");
			while (it.hasNext()) {
				Row action = (Row) it.next();
				// Every action row runs for every object, with actions in the outer loop: two
				// actions and three objects give six scripts, run in turn on this thread.
				for (Object name : nameVsDetails.keySet()) {
					String command = fill((String) action.get("COMMAND"), name.toString(), nameVsDetails.get(name));
					JSONObject auditProps = new JSONObject().put("OBJECT_NAME", name.toString()).put("CUSTOM_ACTION_ID", action.get("CUSTOM_ACTION_ID"));
					// TIMEOUT is read as an Integer and widened to the Long the script takes.
					CustomScript script = new CustomScript(rb, Long.valueOf(((Integer) action.get("TIMEOUT")).longValue()), command, Boolean.TRUE, null, "admp.admin.custom_actions", auditProps);
					String output = script.runThread();
					// A null execution status is logged as done, next to the script's output.
					logger.log(Level.INFO, "Custom action {0} on {1}: {2} {3}", new Object[] { action.get("CUSTOM_ACTION_ID"), name, script.getScriptExecutionStatus() == null ? "done" : script.getScriptExecutionStatus(), output });
				}
			}
		} catch (Exception e) {
			// Any exception, from the query or from a script, ends all remaining runs for this
			// report and is only logged.
			logger.log(Level.WARNING, "Cannot run the custom actions of report " + reportId, e);
		}
	}

	/**
	 * Details that are not a Map add no keys, so only %name% and %domainName% are filled. These
	 * two are put last, so they override detail keys of the same name.
	 */
	private String fill(String command, String name, Object details) {
		Map values = new HashMap();
		if (details instanceof Map) {
			for (Object key : ((Map) details).keySet()) {
				Object value = ((Map) details).get(key);
				values.put(String.valueOf(key), value);
			}
		}
		values.put("name", name);
		values.put("domainName", domainName == null ? "" : domainName);
		StringBuilder keys = new StringBuilder();
		for (Object key : values.keySet()) {
			// Pattern.quote makes each key literal before the keys are joined as alternatives.
			// values always holds name and domainName, so the group is never empty.
			keys.append(keys.length() == 0 ? "" : "|").append(Pattern.quote(key.toString()));
		}
		// Only %key% for a known key matches, so unknown macros such as %title% stay as written.
		// Example: Set.ps1 %name% %mail%, with name jdoe and mail j@x, gives Set.ps1 'jdoe' 'j@x'.
		Matcher m = Pattern.compile("%(" + keys + ")%").matcher(command);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = values.get(m.group(1));
			// quoteReplacement keeps a $ or \ in a value from being read as a group reference by
			// appendReplacement.
			m.appendReplacement(sb, Matcher.quoteReplacement(quote(value == null ? "" : value.toString())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Wraps the value in single quotes and doubles each straight or typographic single quote
	 * inside it, so O'Neil becomes 'O''Neil'.
	 */
	private static String quote(String value) {
		return "'" + value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0") + "'";
	}
}
