/*
 * The user-management listener of the form path: search finds the objects of the chosen
 * containers on an Action thread (each object comes back through addRow into the report's
 * tables), and each selected row is then changed through modifyUser. initForBGTask readies a
 * listener for a delayed task that re-reads one object after its change.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ModifyUserListener extends BulkMgmtListener {

	public ModifyUserListener() {
		super();
	}

	/**
	 * Readies the listener to take one object re-read after a delayed change: the report row, the
	 * domain, the login and an update-queue registration; returns the object class and the
	 * attributes to read.
	 */
	public HashMap initForBGTask(Row reportRow, String domainName, Long loginId, AdventNetResourceBundle rb) {
		HashMap props = new HashMap();
		init(reportRow);
		this.domainName = domainName;
		this.loginId = loginId;
		if (rb != null) {
			BulkMgmtListener.rb = rb;
		}
		authObject = new ADMPAuthObject(loginId);
		objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		registerQueue();
		props.put("objectClass", objClass.getObjectClass());
		props.put("attrList", getAttributeList());
		return props;
	}

	/** The object read after a change is written to the synced tables at once. */
	@Override
	public void addRow(Properties prop) {
		super.addRow(prop);
		updateQueue();
	}

	/** The filter of the search: the objects of the report's class matching the search text. */
	public String getSearchQuery(String searchString, ReportBean bean) {
		StringBuffer filter = new StringBuffer();
		filter.append("(&(objectCategory=person)(objectClass=user)");
		if (searchString != null && !searchString.equals("")) {
			getSearchString(searchString, filter);
		}
		filter.append(")");
		return filter.toString();
	}

	/**
	 * Starts the search of the first chosen domain's containers; a call while a search runs does
	 * nothing.
	 */
	public void search(HttpServletRequest request, ReportBean bean) {
		try {
			HttpSession session = request.getSession();
			loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
			authObject = (ADMPAuthObject) session.getAttribute("ADMP_AUTH_OBJECT");
			if (!isCompleted) {
				return;
			}
			isCompleted = false;
			continueAction = true;
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId);
			ArrayList attributeList = getReportAttributeList();
			String[] domains = (String[]) bean.get("domains");
			domainName = DomainUtil.getDomainNamefromDN(domains[0]);
			ArrayList domainList = new ArrayList();
			domainList.add(domainName);
			ArrayList containerList = getContainerList(request, bean);
			useTempTable = ReportHandler.useTableName(resultTableName);
			isBulkModification = Boolean.TRUE;
			attributeList = initiateSync(domainList, attributeList, Boolean.FALSE);
			nonce = ClientUtil.getNonce(request);
			Action action = new Action(loginId, containerList, attributeList, getSearchQuery(CommonUtil.escapeSpecialCharacters(request.getParameter("searchString")), bean), this, out, "ModifyUserActionThread", nonce);
			action.start();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Search of report " + reportId + " failed", e);
			completedAction();
		}
	}

	/**
	 * The search thread: the filter over each container of the listener's domain, each object
	 * handed to the listener; the listener's run is completed at the end.
	 */
	public static class Action extends Thread {

		private Long loginId = null;
		private ArrayList containerList = null;
		private ArrayList attributeList = null;
		private String filter = null;
		private BulkMgmtListener listener = null;
		private PrintWriter writer = null;
		private String nonce = "";

		public Action(Long loginId, ArrayList containerList, ArrayList attributeList, String filter, BulkMgmtListener listener, PrintWriter writer, String threadName, String nonce) {
			this.loginId = loginId;
			this.containerList = containerList;
			this.attributeList = attributeList;
			this.filter = filter;
			this.listener = listener;
			this.writer = writer;
			this.nonce = nonce;
			super.setName(threadName);
		}

		@Override
		public void run() {
			listener.registerQueue();
			try {
				for (int i = 0; containerList != null && i < containerList.size() && !listener.isCompleted(); i++) {
					try {
						ADHandler.getObjects(listener.getDomainName(), loginId, (String) containerList.get(i), attributeList, filter, listener);
					} catch (Exception e) {
						listener.setErrorMessage(e.getMessage());
						logger.log(Level.WARNING, "Search of " + containerList.get(i) + " failed", e);
					}
				}
				listener.updateQueue();
			} finally {
				listener.endQueue();
				listener.completedAction();
			}
		}
	}
}
