/*
 * Serves the webhook history screen as JSON through three dispatch methods: one returns the table
 * layout, one returns a page of rows with its total count, and one returns the detail of a single
 * audit entry. Each method first checks the session against the same webhook template action id.
 * If that check fails, it answers {"isAuthorized":false} with no data. Row and detail requests
 * carry their filters in a JSON string request parameter named "params", which is handed to
 * WebhookHistoryHandler. Any exception is printed and turned into a status 500 reply through
 * writeError.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration;

import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHistoryHandler;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportInputUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebhookHistoryAction extends DispatchAction {
    /**
     * Shared instance created lazily by getInstance; volatile so a thread that skips the lock
     * still sees a fully constructed object.
     */
    private static volatile WebhookHistoryAction instance = null;

    /**
     * Double-checked locking: the unlocked null test avoids synchronizing once the instance
     * exists, and the second test inside the lock stops two racing threads from each creating one.
     */
    public static WebhookHistoryAction getInstance() {
        if (instance == null) {
            synchronized (WebhookHistoryAction.class) {
                if (instance == null) {
                    instance = new WebhookHistoryAction();
                }
            }
        }
        return instance;
    }

    public void getWebhookHistoryLayout(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject resJson = new JSONObject();
            if (ClientUtil.checkAuthorization(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                // The login id taken from the session selects per-user column and paging settings;
                // it is cast directly, so a non-Long attribute throws and ends in the 500 reply.
                Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                resJson.put("sortCol", "START_TIME");
                resJson.put("sortingOrder", Boolean.FALSE);
                resJson.put("columnList", WebhookHistoryHandler.getColumnList(loginId, rb));
                resJson.put("pageNavigateData", NavigateRangeUtil.getDefaultNavigationConfig(loginId, "WebhookHistory"));
                // The date selector config is fetched and given a title resource key in the same
                // expression, since put returns the same JSONObject.
                resJson.put("dateDetails", ReportInputUtil.getComponentSpecificData(16001, ReportInputUtil.DATE_SELECTOR, 1).put("TITLE", "admp.date_picker.reportinput.select_date_range"));
            }
            else {
                resJson.put("isAuthorized", false);
            }
            ClientUtil.writeJSONResponse(response, resJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            writeError(response);
        }
    }

    public void getWebhookHistoryRows(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject resJson = new JSONObject();
            if (ClientUtil.checkAuthorization(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
                // A missing or malformed "params" value makes this constructor throw, which yields
                // the 500 reply rather than an empty table.
                JSONObject params = new JSONObject(request.getParameter("params"));

                // The count is taken before any paging adjustment so it reflects the whole
                // filtered set.
                resJson.put("totalCount", WebhookHistoryHandler.getWebhookHistoryCount(params));
                // A start index past the end is reset to the first row, so the client gets data
                // instead of an empty page; e.g. totalCount 40 with startIndex 51 fetches from row
                // 1 onward.
                if (resJson.getLong("totalCount") < params.getInt("startIndex")) {
                    params.put("startIndex", 1);
                }
                JSONArray tableData = WebhookHistoryHandler.getWebhookHistoryRows(params, loginId, rb);
                resJson.put("tableData", tableData);
            }
            else {
                resJson.put("isAuthorized", false);
            }
            ClientUtil.writeJSONResponse(response, resJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            writeError(response);
        }
    }

    public void getWebhookHistoryDetails(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject resJson = new JSONObject();
            if (ClientUtil.checkAuthorization(request, OrchestrationConstants.WEBHOOK_TEMPLATE_ACTION_ID)) {
                AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                JSONObject params = new JSONObject(request.getParameter("params"));
                // AUDIT_ID must be present and numeric; otherwise getLong throws and the request
                // ends in the 500 reply.
                Long webhookAuditId = params.getLong("AUDIT_ID");

                resJson.put("Detail", WebhookHistoryHandler.getWebhookHistoryDetails(webhookAuditId, rb));
            }
            else {
                resJson.put("isAuthorized", false);
            }
            ClientUtil.writeJSONResponse(response, resJson);
        }
        catch (Exception e) {
            e.printStackTrace();
            writeError(response);
        }
    }

    /** The error answer of the handlers above: status 500 with {"error":true}. */
    private void writeError(HttpServletResponse response) {
        // The status is set before the body is written; a failure while writing the error body is
        // only printed, so nothing escapes the handlers.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        try {
            ClientUtil.writeJSONResponse(response, new JSONObject().put("error", true));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
