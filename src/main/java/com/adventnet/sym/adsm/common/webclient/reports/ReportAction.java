package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.AdvancedReportsInterface;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs reports: the class named in the report's ADSMReports.CLASS_NAME is created and started
 * with the inputs of the request, under a new generation; the screen polls the run's status by
 * generation id.
 */
public class ReportAction extends DispatchAction {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");
	private static ReportAction instance = null;

	public static synchronized ReportAction getInstance() {
		if (instance == null) {
			instance = new ReportAction();
		}
		return instance;
	}

	/**
	 * Starts a run of the report (reportId). An advanced report takes its inputs as CVC data
	 * (the request's cvcData, components by label); a listener report takes the inputs named in
	 * params (inputKeys, each stored through the report's input table, or, with no table, kept as
	 * the request's INPUT_PROPERTY_VALUE) and the request itself.
	 * Answers {"generationId": n}.
	 */
	public void generateReport(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			Class listenerClass = Class.forName(((String) reportRow.get("CLASS_NAME")).trim());
			if (AdvancedReportsInterface.class.isAssignableFrom(listenerClass)) {
				AdvancedReportsInterface listener = (AdvancedReportsInterface) listenerClass.getConstructor(Integer.class, Long.class, AdventNetResourceBundle.class).newInstance(reportId, loginId, rb);
				DataObject cvcDO = CVCDataUtil.constructCVCDataDo(new JSONObject(request.getParameter("cvcData")));
				CommonUtil.getPersistence().add(cvcDO);
				Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);
				StatusUpdater status = new StatusUpdater();
				listener.setGenerationId(generationId);
				listener.setAuthObject(authObject);
				ReportController.getInstance().addReportListener(generationId, listener, status);
				listener.start(cvcDO, status);
				result.put("generationId", generationId);
			} else {
				AbstractListener listener = (AbstractListener) listenerClass.getConstructor().newInstance();
				listener.init(request, reportRow);
				JSONObject params = new JSONObject(request.getParameter("params"));
				JSONArray inputKeys = params.optJSONArray("inputKeys");
				if (inputKeys != null) {
					String[] keys = new String[inputKeys.length()];
					for (int i = 0; i < keys.length; i++) {
						keys[i] = inputKeys.getString(i);
					}
					java.util.Hashtable inputTables = ListenerUtil.getInputTable(reportId, keys);
					for (String key : keys) {
						if (inputTables.get(key) == null) {
							// an input with no table is one property of the run (such as a filter): its value as text
							java.util.Hashtable property = new java.util.Hashtable();
							property.put("INPUT_PROPERTY_VALUE", params.get(key).toString());
							request.setAttribute(key, new java.util.ArrayList(Arrays.asList(property)));
							continue;
						}
						listener.fillInputDetails((String) inputTables.get(key), params, key, request);
					}
				}
				listener.start(listener.getAttributeList(), request, response);
				result.put("generationId", listener.getGenerationId());
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not start the report", e);
			result.put("error", String.valueOf(e.getMessage()));
		}
		writeJSON(response, result);
	}

	/**
	 * The status of the run of the generation (generationId); {"isCompleted": true} once the
	 * run is no longer held.
	 */
	public void getReportStatus(HttpServletRequest request, HttpServletResponse response) {
		Long generationId = Long.valueOf(request.getParameter("generationId"));
		StatusUpdater status = ReportController.getInstance().getStatusUpdater(generationId);
		writeJSON(response, status != null ? status.toJSONObject() : new JSONObject().put("isCompleted", true));
	}

	private static void writeJSON(HttpServletResponse response, JSONObject json) {
		try {
			ClientUtil.writeJSONResponse(response, json);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not answer", e);
		}
	}

	/**
	 * The management actions the results of the report can be taken to: the management reports
	 * over the same base table whose action is among the login's (actionIds).
	 */
	public static JSONArray getReportToMgmtActions(Integer reportId, Long loginId, Long[] actionIds, HttpServletRequest request) {
		JSONArray actions = new JSONArray();
		try {
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			if (reportRow == null || actionIds == null) {
				return actions;
			}
			List<Long> allowed = Arrays.asList(actionIds);
			Criteria criteria = new Criteria(Column.getColumn("ADSMReports", "BASE_TABLE_NAME"), reportRow.get("BASE_TABLE_NAME"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId, QueryConstants.NOT_EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReports", criteria);
			Iterator it = dataObject.getRows("ADSMReports");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Long actionId = (Long) row.get("ACTION_ID");
				if (actionId != null && actionId != 0L && allowed.contains(actionId)) {
					JSONObject action = new JSONObject();
					action.put("reportId", row.get("REPORT_ID"));
					action.put("reportName", row.get("REPORT_NAME"));
					action.put("actionId", actionId);
					actions.put(action);
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not list the actions of report " + reportId, e);
		}
		return actions;
	}
}
