package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportController;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A report that runs against the directory while the user waits: it is created by the class name
 * in ADSMReports.CLASS_NAME, given the report's row (init), given the inputs the user chose
 * (fillInputDetails) and started (start); the directory search hands each object to addRow, and
 * the run ends in completedAction. Its progress is in the status controller, its rows in the
 * report's tables under its generation id, which ReportTask reads back.
 */
public abstract class AbstractListener extends ReportTask implements NativeListener {

	/**
	 * The bundle of the last request that initialized a listener.
	 */
	public static AdventNetResourceBundle rb = null;

	/**
	 * The bundle of the request that initialized this listener.
	 */
	private AdventNetResourceBundle requestBundle = null;

	protected Long loginId = null;
	protected String domainName = null;
	protected String desc = "";
	protected String attrKey = "objectGUID";
	protected volatile boolean isCompleted = true;
	protected volatile boolean continueAction = true;
	protected boolean updateResult = true;
	protected boolean isSyncEnabled = false;
	protected boolean isExcludeChildOU = false;
	protected StatusUpdater statusController = null;
	protected Long queueRegID = null;
	protected Long resultRegID = null;
	protected ObjectClass objClass = null;
	protected ArrayList tableNames = new ArrayList();
	/**
	 * The LDAP names of the attributes this run fetches; null fetches every attribute.
	 */
	protected ArrayList toBeExecutedAttributeList = null;
	/**
	 * The attribute ids shown on the screen, in column order.
	 */
	protected ArrayList viewAttributeList = new ArrayList();
	protected ArrayList guidList = new ArrayList();
	protected int totalCount = 0;
	protected int updatedCount = 0;
	protected String errorMessage = null;
	/**
	 * The errors of the inputs that failed, by input id.
	 */
	protected Hashtable errorList = new Hashtable();
	/**
	 * The licensed number of objects a report may list: a number, or "unlimited".
	 */
	protected String noOfObjects = null;
	protected Hashtable delegatedDomainOUMap = null;
	protected Hashtable tabSelectionDetails = new Hashtable();
	protected String mgmtResultTableName = null;
	protected Long mgmtGenerationId = null;
	/**
	 * The domain sync started for this run, which waitForSyncCompletion waits on.
	 */
	private Hashtable syncKey = new Hashtable();

	public AbstractListener() {
		noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
	}

	/**
	 * Lets a report drop the attributes it cannot fetch before the run starts.
	 */
	protected abstract void checkAttributeList(ArrayList attributeList);

	/**
	 * Fetches the objects of one container, handing each to the listener.
	 */
	protected abstract void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception;

	/**
	 * Takes the report's row, the request's bundle and login, and starts a generation.
	 */
	public void init(HttpServletRequest request, Row r) {
		requestBundle = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
		rb = requestBundle;
		loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		init(r);
		setGenerationId(request);
	}

	/**
	 * Starts a generation of the report for the request's login, and registers this run under it
	 * so that the status can be polled.
	 */
	public void setGenerationId(HttpServletRequest request) {
		loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
		generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId);
		if (statusController == null) {
			statusController = new StatusUpdater();
		}
		ReportController.getInstance().addReportListener(generationId, this, statusController);
	}

	/**
	 * Stores the inputs the user chose for the run (those under key in params) in the report's
	 * input table, and leaves them in the request under key for start.
	 */
	public void fillInputDetails(String inputTable, JSONObject params, String key, HttpServletRequest request) {
		ArrayList valuesList = new ArrayList();
		try {
			JSONObject selectedObjects = params.getJSONObject(key);
			for (String id : selectedObjects.keySet()) {
				Hashtable inputs = new Hashtable();
				inputs.put("INPUT_NAME", selectedObjects.getString(id));
				inputs.put("INPUT_OBJECT_ID", id);
				inputs.put("REPORT_GENERATION_ID", generationId);
				ListenerUtil.fillValues(inputTable, reportId, inputs, generationId);
				valuesList.add(inputs);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not store the inputs of report " + reportId, e);
		}
		request.setAttribute(key, valuesList);
	}

	/**
	 * Runs the report over the containers of the chosen domain: each container is searched on a
	 * thread of its own run, with this listener taking the objects.
	 */
	public void start(ArrayList attributeList, HttpServletRequest request, HttpServletResponse response) {
		try {
			checkAttributeList(attributeList);
			JSONObject params = new JSONObject(request.getParameter("params"));
			domainName = params.getString("selectedDomain");
			getDescription(new Object[]{domainName});
			final ArrayList containers = ReportHandler.getContainerList(domainName, loginId, delegatedDomainOUMap == null ? null : (HashMap) delegatedDomainOUMap.get(domainName));
			final ArrayList attributes = attributeList;
			isCompleted = false;
			continueAction = true;
			Thread action = new Thread("ReportListenerThread") {
				@Override
				public void run() {
					for (int i = 0; continueAction && i < containers.size(); i++) {
						try {
							doAction(domainName, loginId, (String) containers.get(i), attributes, AbstractListener.this);
						} catch (Exception e) {
							reportLogger.log(Level.SEVERE, "The search of " + containers.get(i) + " failed", e);
							setErrorMessage(e.getMessage());
						}
					}
					completedAction();
				}
			};
			action.start();
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not start report " + reportId, e);
			completedAction();
		}
	}

	/**
	 * Writes the page's progress while the run goes on; the status controller holds it for
	 * screens that poll instead.
	 */
	public void setWriter(PrintWriter writer) {
	}

	/**
	 * Holds the request until the run has completed.
	 */
	public void controlUI(PrintWriter writer, String nonce) {
		while (!isCompleted) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * The object is queued as rows of its class's tables and shown on the screen.
	 */
	@Override
	public void addRow(Properties prop) {
		try {
			if (objClass == null) {
				getObjIdList();
			}
			Properties dbProp = new Properties();
			Hashtable tableRows = DBStringTransformerUtil.getReportRows(prop, getAttributesOfBaseTables(), domainName, dbProp, new Hashtable(), getBundle());
			if (queueRegID != null) {
				QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRows);
			}
			totalCount++;
			updateUI(dbProp, null, String.valueOf(prop.get(attrKey)), null);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not add a row to report " + reportId, e);
		}
	}

	private AdventNetResourceBundle getBundle() {
		return requestBundle != null ? requestBundle : rb;
	}

	private ArrayList getAttributesOfBaseTables() {
		ArrayList attributes = new ArrayList();
		for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId, null)) {
			attributes.addAll(ReportAttributeHandler.getInstance().getAttributes((String) table, reportId));
		}
		return attributes;
	}

	@Override
	public void postADActions(Properties prop) {
	}

	/**
	 * For the search: true once the run has been asked to stop.
	 */
	@Override
	public boolean isCompleted() {
		return !continueAction;
	}

	public boolean getIsCompleted() {
		return isCompleted;
	}

	@Override
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	@Override
	public boolean isExcludeChildOU() {
		return isExcludeChildOU;
	}

	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
		this.isExcludeChildOU = isExcludeChildOU;
	}

	@Override
	public boolean isReturnData() {
		return false;
	}

	@Override
	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}

	@Override
	public void setNativeError(String domainName, Hashtable errorHash) {
		updateErrorStatus(errorHash);
	}

	@Override
	public void setNativeError(String domainName, String dcName, Hashtable errorHash) {
		updateErrorStatus(errorHash);
	}

	/**
	 * The run is over: the flags are set and the status says so.
	 */
	protected void completedAction() {
		isCompleted = true;
		continueAction = false;
		if (statusController != null) {
			statusController.setIsCompleted(true);
		}
	}

	protected void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	protected void updateErrorStatus(Hashtable errors) {
		if (statusController != null) {
			statusController.updateErrorStatus(errors);
		}
	}

	/**
	 * Shows one object's values (by attribute id) on the screen under its key.
	 */
	protected void updateUI(Properties uiValues, PrintWriter writer, String key, String rowText) {
		updatedCount++;
		if (statusController != null) {
			Properties row = new Properties();
			for (Object attributeId : uiValues.keySet()) {
				Object value = uiValues.get(attributeId);
				row.put(String.valueOf(attributeId), value instanceof ArrayList ? value.toString() : String.valueOf(value));
			}
			statusController.updateStatus(row, null, key);
		}
	}

	/**
	 * Counts an object that is not shown on the screen any more (the screen shows the first rows
	 * only).
	 */
	protected void updateUICount(Properties uiValues, PrintWriter writer, String key) {
		updatedCount++;
	}

	/**
	 * The report's description for this run: the report's DESCRIPTION text with the arguments
	 * filled in.
	 */
	protected String getDescription(Object[] args) {
		try {
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			String key = reportRow != null ? (String) reportRow.get("DESCRIPTION") : null;
			AdventNetResourceBundle bundle = getBundle();
			String pattern = key == null ? "{0}" : (bundle != null ? bundle.getString(key) : key);
			desc = MessageFormat.format(pattern, args);
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not build the description of report " + reportId, e);
		}
		return desc;
	}

	/**
	 * The LDAP names of the report's attributes, which the search fetches.
	 */
	protected ArrayList getAttributeList() {
		ArrayList ldapNames = new ArrayList();
		for (Object attribute : getAttributesOfBaseTables()) {
			String ldapName = ((Properties) attribute).getProperty("ATTRIB_LDAP_NAME");
			if (!ldapNames.contains(ldapName)) {
				ldapNames.add(ldapName);
			}
		}
		return ldapNames;
	}

	/**
	 * The columns of each of the report's tables, as the table queue registers them.
	 */
	protected Hashtable getTableColumns() {
		Hashtable tableColumns = new Hashtable();
		for (Object table : ReportAttributeHandler.getInstance().getTableNames(reportId, null)) {
			ArrayList columns = new ArrayList();
			for (Object attribute : ReportAttributeHandler.getInstance().getAttributes((String) table, reportId)) {
				columns.add(((Properties) attribute).getProperty("ATTRIB_COLUMN_NAME"));
			}
			tableColumns.put(table, columns);
		}
		return tableColumns;
	}

	/**
	 * How the queued rows are written: the tables and generation of this run.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("tableKey", tableKey);
		return tableProps;
	}

	/**
	 * The object class of the report's base table, and its id as the list the queue registers
	 * for.
	 */
	protected ArrayList getObjIdList() {
		objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
		ArrayList objectIds = new ArrayList();
		objectIds.add(objClass.getId());
		return objectIds;
	}

	/**
	 * Starts a sync of the domain's objects, so that the synced rows the report shows are fresh
	 * when the run ends.
	 */
	protected void triggerSync(String domainName) {
		String key = DomainHandler.doReportSync(domainName, 1L, new String[]{"user", "group", "computer", "contact"});
		if (key != null) {
			syncKey.put(key, domainName);
		}
	}

	/**
	 * Waits while the sync started by triggerSync is running.
	 */
	protected void waitForSyncCompletion() {
		while (!syncKey.isEmpty() && "false".equalsIgnoreCase(DomainProcess.getInstance().getProcessStatus(syncKey))) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
		}
		syncKey.clear();
	}

	/**
	 * The search criteria whose matches the directory search flags on each object.
	 */
	protected ArrayList getCriteriaFilters() {
		return statusController != null ? statusController.getCriterias() : new ArrayList();
	}

	public ArrayList<?> getRows(ArrayList attributeList, Properties sortProp, boolean isAscending, int startIndex, int range, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, Criteria dbFilterCriteria, ArrayList screenColumnNames, ArrayList reportFilterTableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String theme) {
		Criteria criteria = columnSearchCriteria;
		if (dbFilterCriteria != null) {
			criteria = criteria == null ? dbFilterCriteria : criteria.and(dbFilterCriteria);
		}
		return getRows(attributeList, sortProp, isAscending, startIndex, range, multipleValuesSids, reportFilterCriteria, criteria, reportFilterTableNames, (ReportFilterConfig) null);
	}

	public ArrayList<?> getRows(ArrayList attributeList, Properties sortProp, boolean isAscending, int startIndex, int range, Hashtable multipleValuesSids, Criteria reportFilterCriteria, Criteria columnSearchCriteria, ArrayList reportFilterTableNames, String theme) {
		return getRows(attributeList, sortProp, isAscending, startIndex, range, multipleValuesSids, reportFilterCriteria, columnSearchCriteria, reportFilterTableNames, (ReportFilterConfig) null);
	}

	/**
	 * The criteria the result screen's filter adds: by default none.
	 */
	public Criteria getReportResultFilterCriteria(Criteria criteria, JSONObject reqParams, ArrayList tableNames) {
		return criteria;
	}

	public Criteria getReportResultFilterCriteria(HttpServletRequest request, DynaValidatorForm bean, Criteria criteria, String inputId) {
		return criteria;
	}

	public boolean isResultViewOutputFilterAvailable() {
		return false;
	}

	public String getOutputFilterLabelText() {
		return "";
	}

	public boolean isViewAceColumnIncluded() {
		return false;
	}

	public boolean isPermissionColumnIncluded() {
		return false;
	}

	public Long getCategoryId() {
		return null;
	}

	/**
	 * The inputs the result screen filters on: by default none.
	 */
	public ArrayList getReportInputParam(ArrayList<Hashtable<String, ArrayList<Hashtable<String, Object>>>> cvcInputList) {
		return new ArrayList();
	}

	public JSONArray getReportInputParam(JSONArray cvcInputList) {
		return new JSONArray();
	}

	public String getTitle() {
		return title;
	}

	public String getBaseTableName() {
		return baseTableName;
	}

	public void setBaseTableName(String baseTableName) {
		this.baseTableName = baseTableName;
	}

	public StatusUpdater getStatusController() {
		return statusController;
	}

	public Long getGenerationId() {
		return generationId;
	}
}
