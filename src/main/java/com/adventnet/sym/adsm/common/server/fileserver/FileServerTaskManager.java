package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Runs the file-server permission changes asked for on the management screens: each change is a
 * FileServerMgmtTask of its own report generation, run on a thread of its own, whose status the
 * report status call reads through ReportController until the task ends and removes its mappings.
 */
public class FileServerTaskManager {

	private static final Logger LOGGER = Logger.getLogger(FileServerTaskManager.class.getName());
	private static FileServerTaskManager instance = null;

	/** The columns of ADSMFolderModificationResult that each status row of a run shows. */
	private static final ArrayList<String> RESULT_COLUMNS = new ArrayList<String>(Arrays.asList("FOLDER_NAME", "FOLDER_PATH", "TRUSTEE", "ERROR_CODE"));

	public static synchronized FileServerTaskManager getInstance() {
		if (instance == null) {
			instance = new FileServerTaskManager();
		}
		return instance;
	}

	private FileServerTaskManager() {
	}

	/**
	 * Starts the permission change of the management report (reportId) on the inputs of the form
	 * (cvcData: the folders, the folder level and the permissions with their access masks), adding
	 * (action add or modify) or removing (action remove) the permissions. Answers
	 * {"generationId": n}, whose progress the report status call gives.
	 */
	public void startPermissionChange(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		try {
			Long loginId = ClientUtil.getSessionLoginId(request);
			ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			String action = request.getParameter("action");
			DataObject cvcDO = CVCDataUtil.constructCVCDataDo(new JSONObject(request.getParameter("cvcData")));
			CommonUtil.getPersistence().add(cvcDO);
			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);
			StatusUpdater status = new StatusUpdater();
			FileServerMgmtTask task = new FileServerMgmtTask(status, generationId, loginId, cvcDO, action, RESULT_COLUMNS, reportId, request.getRemoteHost(), rb, authObject);
			ReportController.getInstance().addReportListener(generationId, task, status);
			Thread thread = new Thread(task, "FileServerMgmtTask-" + generationId);
			thread.start();
			result.put("generationId", generationId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The permission change could not be started", e);
			result.put("error", String.valueOf(e.getMessage()));
		}
		ClientUtil.writeJSONResponse(response, result);
	}

	/** Forgets the run of the generation (its task and status) once the task has ended. */
	public void removeMappings(Long generationId) {
		ReportController.getInstance().removeReportListener(generationId);
	}
}
