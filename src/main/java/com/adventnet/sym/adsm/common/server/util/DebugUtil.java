package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Extra logging for troubleshooting, on while the product's log level (the LOG_LEVEL setting) is
 * DEBUG.
 */
public class DebugUtil {

	private static Logger logger = Logger.getLogger("DebugLogger");

	public static boolean isDebugModeEnabled() {
		return "DEBUG".equalsIgnoreCase(ADSMPersUtil.getLoggLevel());
	}

	/** Logs the value with the texts before it. */
	public static void printMsg(Object value, Object[] messages) {
		if (isDebugModeEnabled()) {
			logger.log(Level.INFO, Arrays.toString(messages) + " : " + value);
		}
	}

	/** Logs the request's URI and parameters; the values of parameters that name a password or token are masked. */
	public static void printRequestParams(HttpServletRequest request) {
		if (!isDebugModeEnabled()) {
			return;
		}
		StringBuilder params = new StringBuilder(String.valueOf(request.getRequestURI()));
		for (Enumeration names = request.getParameterNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String lower = name.toLowerCase();
			String value = lower.contains("password") || lower.contains("token") || lower.contains("secret") ? "********" : request.getParameter(name);
			params.append(' ').append(name).append('=').append(value);
		}
		logger.log(Level.INFO, "Request: " + params);
	}

	/** Logs which workflow action (ADSMWorkFlowActions) an automation is about to run. */
	public static void printAutomationTaskName(Long actionId) {
		String name = null;
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWorkFlowActions", new Criteria(Column.getColumn("ADSMWorkFlowActions", "WF_ACTION_ID"), actionId, 0));
			if (!dataObject.isEmpty()) {
				name = (String) dataObject.getFirstRow("ADSMWorkFlowActions").get("WF_ACTION_NAME");
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Cannot read the action " + actionId, e);
		}
		logger.log(Level.INFO, "Automation action " + actionId + " : " + name);
	}
}
