/*
 * Fetches users from the Google Admin Directory API page by page, turns each user into a
 * Properties row of single-element value lists, and hands the rows to the listener for queueing
 * and result storage. start runs it as a report driven by a CVC data object, while executeTask
 * runs it for one domain, loads its status updater by class name, and skips the result and
 * report-generation updates. Both entry points set the shared outer state (statusController,
 * continueAction, isCompleted, delegatedLinkedDomainNames) before starting a GAppsAction thread.
 * That thread's run method loads attributes, registers queues, fetches users, dumps the queue and
 * then calls completedAction.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.google.api.client.util.ArrayMap;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class GAppsUsersListener extends AdvReportsListener{

	/**
	 * Read from the ADSMWAADDomainConfiguration row in the report path, then used as the task
	 * object, as the error key and in the default description.
	 */
	protected String waadTenantId = null;
	/**
	 * In the report path, holds the domains linked to the tenant that also appear in the login's
	 * helpdesk domain list; in executeTask, holds just the given domain.
	 */
	protected ArrayList<String> delegatedLinkedDomainNames = null;
	protected String objectClassName = null;
	/**
	 * Page size passed to setMaxResults, so each Directory call returns at most 50 users.
	 */
	private int MAX_API_RESULT = 50;
	/**
	 * Stays empty unless the report id is 56 or 57.
	 */
	private String searchQuery = "";
	/**
	 * Set only by executeTask; it routes run to the single-domain branch and suppresses
	 * updateResult and the report-generation update.
	 */
	private boolean isFromADExplorer = false;
	
	public GAppsUsersListener(Integer reportId,Long loginId, AdventNetResourceBundle rb)
	{
		super(reportId, loginId, rb);
		objectClassName = "gappsuser";
		// Comparing the Integer reportId with an int literal unboxes it, so a null id throws here.
		if(reportId == 56) {
			searchQuery = "isSuspended=false";
		}else if(reportId == 57) {
			searchQuery = "isSuspended=true";
		}
	}
	
	public void start(DataObject cvcDO, StatusUpdater status)
	{
		try {
			// While a run is in progress isCompleted is false, so a second start returns at once;
			// the flag is cleared before the thread is launched.
			if(!isCompleted)
			{
				return;
			}
			statusController = status;
			continueAction = true;
			isCompleted = false;
			this.cvcDO = cvcDO;
			initialize();
			statusController.setIsCompleted(false);
			// The listener is passed both as NativeListener and as AbstractMultiDCTask; the work
			// happens on the new thread, so start returns immediately.
			Action googleAppThread = new GAppsAction(loginId, cvcDO, statusController, this, this);
			googleAppThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void executeTask(String domainName, Long loginId) {
		
		try {
			String dynamicHandlerClassName = "com.adventnet.sym.adsm.common.webclient.statusupdater.GAppsUsersStatusUpdater";
			// The updater class is loaded reflectively and needs a public no-arg constructor; any
			// failure is only printed and no thread starts.
			statusController = (StatusUpdater)Class.forName(dynamicHandlerClassName).newInstance();
			isFromADExplorer = true;
			continueAction = true;
			isCompleted = false;
			showOnlyFilters = new Hashtable();
			delegatedLinkedDomainNames = new ArrayList<String>();
			delegatedLinkedDomainNames.add(domainName);

			statusController.setIsCompleted(false);
			// cvcDO is passed as null because the isFromADExplorer branch of run never reads CVC
			// data.
			Action googleAppThread = new GAppsAction(loginId, null, statusController, this, this);
			googleAppThread.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Registers the GAppsUserReportResult table, writes one DB string per guid in resultData, then
	 * posts and deregisters; posting must come before deRegister so the registration is still
	 * valid.
	 */
	public void updateResult()
	{
		Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate("GAppsUserReportResult");
		for (Enumeration e = resultData.keys() ; e.hasMoreElements() ;)
		{
			String guid = (String) e.nextElement();
			Hashtable resultProps = (Hashtable)resultData.get(guid);
			Hashtable addlResultIps = new Hashtable();
			// Only the CRITERIA_FLAG value is carried over from each result entry.
			addlResultIps.put("CRITERIA_FLAG",resultProps.get("CRITERIA_FLAG"));
			ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString("GAppsUserReportResult", generationId, guid, addlResultIps)) ;
		}
		ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID, true);
		ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
	}
	
	/**
	 * Loads the ADSMAttributeDetails rows for the report's attribute ids and stores them as a
	 * Properties list; an exception is only printed, leaving attributeProps empty or partly built.
	 */
	protected void loadAttributeDetails(){
		try {
			attributeProps = new Hashtable();	
			ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);
			ArrayList attributeIds = ReportAttributeHandler.getInstance().getTotalAttributesList(this.reportId,objectClassName);
			DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attributeIds.toArray(),8));
			Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			ArrayList list = new ArrayList();
			while(it.hasNext()){
				list.add(MultiDCUtil.getProps((Row)it.next()));
			}
			// Stored under the first object id only; getTableColumnHash reads the same key.
			attributeProps.put(objectIds.get(0),list);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Thread body of the fetch; as an inner class it reads and writes the outer listener's fields
	 * directly.
	 */
	public class GAppsAction extends Action
	{

		public GAppsAction(Long loginId, DataObject cvcDO,
				StatusUpdater statusController, NativeListener listener,
				AbstractMultiDCTask task) {
			super(loginId, cvcDO, statusController, listener, task, false);
		}

		public void run()
		{
			try
			{
				String message = null;
				String resultTableName = null;
				String reportName = "";
				
				if(isFromADExplorer){
					
					try {
						
						ArrayList objectList = new ArrayList();
						objectList.add(objectClassName);
						// Attribute details are loaded inline because loadAttributeDetails reads
						// cvcDO, which is null on this branch.
						initializeQueues(objectList);
						attributeProps = new Hashtable();
						ArrayList attributeIds = ReportAttributeHandler.getInstance().getTotalAttributesList(reportId,objectClassName);
						DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),attributeIds.toArray(),8));
						Iterator it = attributeDO.getRows("ADSMAttributeDetails");
						ArrayList list = new ArrayList();
						while(it.hasNext()){
							list.add(MultiDCUtil.getProps((Row)it.next()));
						}
						attributeProps.put(objectIds.get(0),list);
						// getTableColumnHash reads attributeProps, so it must be filled before
						// this registration.
						queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, this.getTableColumnHash());
						
						GAppsUsersListener.this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GAPPS_USERS.getValue());
						// Configuration is looked up by domain names here, and the WAAD_DOMAIN_ID
						// it returns is tagged onto every row.
						Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(StrUtil.getStringArray(delegatedLinkedDomainNames),GAppsUsersListener.this.loginId);
						ArrayList attributeList = getAttributeList();
						message = getGAppsData(gAppsConfigProp,attributeList,(Long)gAppsConfigProp.get("WAAD_DOMAIN_ID"));
						
					} catch (Exception e) {
						// Any failure on this branch, including a missing configuration, is
						// reported through setTaskError and then falls through to dumpQueueData
						// and completedAction.
						GAppsUsersListener.this.statusController.setTaskError(e);
						e.printStackTrace();
					}
					
				}else {
					
					// The result table and report name are read now for the generation update at
					// the end.
					DataObject reportDO = ReportHandler.getReportDetails(reportId);
					Row reportRow = reportDO.getFirstRow("ADSMReports");
					resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
					reportName = (String) reportRow.get("REPORT_NAME");
					ArrayList objectsList = InputsUtil.getObjectsList(GAppsUsersListener.this.cvcDO);
					initializeQueues(objectsList);
					queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, this.getTableColumnHash());
					GAppsUsersListener.this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GAPPS_USERS.getValue());
					ArrayList attributeList = getAttributeList();
					
					// Only the first CVCGAPPSAccountSelectData row is used, and its
					// GAPPS_ACCOUNT_ID is looked up as a WAAD_DOMAIN_ID.
					Iterator it = GAppsUsersListener.this.cvcDO.getRows("CVCGAPPSAccountSelectData");
	                Row r = (Row)it.next();
	                long accId = (Long) r.get("GAPPS_ACCOUNT_ID");
	                DataObject waadDO = CommonUtil.getPersistence().get("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), accId, 0));
	                Row r2 = waadDO.getRow("ADSMWAADDomainConfiguration");
	                waadTenantId = (String) r2.get("WAAD_TENANT_ID");
	                Long waadDomainId = (Long) r2.get("WAAD_DOMAIN_ID");

	                ArrayList<String> gappsLinkedDomainNames = O365MgmtHandlerUtil.getLinkedDomainNames(waadTenantId, FcLayoutConstants.GOOGLE_APPS_APPID);
	                ArrayList<String> hdtDelegatedDomains = HDTDomainHandler.getDomainNamesList(GAppsUsersListener.this.loginId);
	                delegatedLinkedDomainNames = new ArrayList<String>();
	                // Keeps linked domains the login is also delegated: linked [a.com, b.com] with
	                // delegated [b.com, c.com] leaves [b.com].
	                for(int i=0; i<gappsLinkedDomainNames.size() ; i++) {
	                	String linkedDomainName = gappsLinkedDomainNames.get(i);
	                	if(hdtDelegatedDomains.contains(linkedDomainName)) {
	                		delegatedLinkedDomainNames.add(linkedDomainName);
	                	}
	                }

					// With no delegated domains nothing is fetched, but the queue dump, result
					// update and generation details below still run.
					if(!delegatedLinkedDomainNames.isEmpty()) {
						try {
							GAppsUsersListener.this.statusController.setTaskObject(waadTenantId);
							Properties gAppsConfigProp = GAppsAdminConfiguration.getGAppsConfigData(waadDomainId,GAppsUsersListener.this.loginId);
							message = getGAppsData(gAppsConfigProp,attributeList, waadDomainId);
							// A non-empty message (no matching users or no credentials) is wrapped
							// as a SEVERE error keyed by the tenant id and thrown, so the catch
							// below reports it through setTaskError.
							if(message != null && message.length() > 0){
								
				        		NativeError errHdlr = new NativeError();
				        		errHdlr.setErrorList(waadTenantId, "SEVERE", "", message, null);
				        		ArrayList errorListVsObject = new ArrayList();
				        		errorListVsObject.add(errHdlr.getErrorDetails(waadTenantId));
				                throw new LocalizedException(errorListVsObject);
							}
						}
						catch (LocalizedException e) {
							GAppsUsersListener.this.statusController.setTaskError(e);
							e.printStackTrace();
						}
						catch (Exception e) {
							// Other exceptions are also reported through setTaskError.
							GAppsUsersListener.this.statusController.setTaskError(e);
							e.printStackTrace();
						}
					}
				}
				// Runs on both branches and after caught failures, so rows gathered before an
				// error are still flushed.
				dumpQueueData();
				if(!isFromADExplorer){
					updateResult();
					String defaultDescription = getGappsDefaultDescription(waadTenantId, rb.getString(reportName));
				    ReportHandler.updateReportGenerationDetails(generationId,1,defaultDescription,resultTableName, GAppsUsersListener.this.loginId);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Reached when the steps above finish, or when their errors are caught by the
				// inner handlers or by the outer one.
				completedAction();
			}
		}
		
		private String getGappsDefaultDescription(String waadTenantId, String reportName) {
			// The tenant id fills placeholder {0} and the localized report name fills {1}.
			return MessageFormat.format(rb.getString("admp.reports.gapps.text.default_description"), waadTenantId, reportName);
		}
		
		/**
		 * Returns null when at least one user was produced, the localized no-data message when
		 * every page was empty, or the credentials error when gAppsConfigProp is null.
		 */
		public String getGAppsData(Properties gAppsConfigProp,ArrayList attributeList,Long waadDomainId) throws Exception
		{
			 String message = null;
			 if(gAppsConfigProp != null)
	            {
	            	Directory  directory = GAppsAdminConfiguration.getDirectoryService(gAppsConfigProp);
	            
	            	List<User> users = new ArrayList<User>();
	            	Users curPage;
					// "my_customer" is the Directory API alias for the customer of the
					// authenticated account.
					Directory.Users.List userList = directory.users().list()
							.setCustomer("my_customer")
							.setMaxResults(MAX_API_RESULT)
							.setQuery(searchQuery);
					
					boolean isUserAvailable = false;
					// Report 68 also requests deleted users, and those rows are collected for
					// removal from the mapping table.
					if(reportId.equals(68)) {userList.setShowDeleted("true");}
					
					ArrayList<Properties> deletedUsers = new ArrayList<Properties>();
					// Pages until the next-page token is null or empty, or until continueAction is
					// cleared; 120 users at 50 per page take three calls returning 50, 50 and 20.
					do {
						curPage = userList.execute();
						// The list is rebuilt for each page, so every user is turned into a row
						// exactly once.
						users = new ArrayList<User>();
						List currentPageUsers = curPage.getUsers();
						if(currentPageUsers != null && !currentPageUsers.isEmpty()) {
							users.addAll(currentPageUsers);
						}
						
						Properties prop = null;
						ArrayList list = null;
						for (User user : users) {

							isUserAvailable = true;
							prop = new Properties();
							// Read once per user; Title and Department cast it to a list of
							// ArrayMap and use only the first organization.
							Object orgAttributeMap = user.getOrganizations();
							for (int index = 0; index < attributeList.size(); index++) {
								String attribLdapName = (String) attributeList.get(index);

								Object attribValue = null;
								// Each value is wrapped in a one-element list; an attribute name
								// matching no branch yields a list holding null.
								list = new ArrayList();
								if (attribLdapName.equalsIgnoreCase("givenName")) {
									// "-" stands in when the user has no name object.
									attribValue = user.getName() != null ? user.getName().getGivenName() : "-";
								} else if (attribLdapName.equalsIgnoreCase("Full Name")) {
									attribValue = user.getName() != null ? user.getName().getFullName() : "-";
								} else if (attribLdapName.equalsIgnoreCase("sn")) {
									attribValue = user.getName() != null ? user.getName().getFamilyName() : "-";
								} else if (attribLdapName.equalsIgnoreCase("mail")) {
									attribValue = user.getPrimaryEmail();
								} else if (attribLdapName.equalsIgnoreCase("gappsOrgUnitPath")) {
									attribValue = user.getOrgUnitPath();
								} else if (attribLdapName.equalsIgnoreCase("CreationTime")) {
									attribValue = user.getCreationTime();
								} else if (attribLdapName.equalsIgnoreCase("isSuspended")) {
									attribValue = user.getSuspended();
								} else if (attribLdapName.equalsIgnoreCase("Title")) {
									ArrayList orgAttributeArrayList = (ArrayList) orgAttributeMap;
									attribValue = "-";
									if (orgAttributeArrayList != null && !orgAttributeArrayList.isEmpty()) {
										ArrayMap orgAttributeArrayMap = (ArrayMap) orgAttributeArrayList.get(0);
										Object title = orgAttributeArrayMap.get("title");
										if (title != null) {
											attribValue = title.toString();
										}
									}
								} else if (attribLdapName.equalsIgnoreCase("Department")) {
									ArrayList orgAttributeArrayList = (ArrayList) orgAttributeMap;
									attribValue = "-";
									if (orgAttributeArrayList != null && !orgAttributeArrayList.isEmpty()) {
										ArrayMap orgAttributeArrayMap = (ArrayMap) orgAttributeArrayList.get(0);
										Object department = orgAttributeArrayMap.get("department");
										if (department != null) {
											attribValue = department.toString();
										}
									}
								} else if (attribLdapName.equalsIgnoreCase("changePasswordAtNextLogin")) {
									attribValue = user.getChangePasswordAtNextLogin();
								} else if (attribLdapName.equalsIgnoreCase("ObjectId")) {
									attribValue = user.getId();
								} else if (attribLdapName.equalsIgnoreCase("LastLogonTime")) {
									attribValue = user.getLastLoginTime();
								} else if (attribLdapName.equalsIgnoreCase("DeletionTime")) {
									attribValue = user.getDeletionTime();
								} else if (attribLdapName.equalsIgnoreCase("isDeleted")) {
									// isDeleted is derived as "1" when a deletion time is present,
									// else "0".
									if (user.getDeletionTime() != null) {
										attribValue = "1";
									} else {
										attribValue = "0";
									}
								} else if (attribLdapName.equalsIgnoreCase("employeeID")) {
									// Takes the value of the first external id whose type equals
									// "organization", ignoring case, or "-" when there is none.
									attribValue = "-";
									ArrayList<ArrayMap> userExternalIds = (ArrayList<ArrayMap>) user.getExternalIds();
									if (userExternalIds != null) {
										for (ArrayMap userExternalId : userExternalIds) {
											if (userExternalId.get("type").toString().equalsIgnoreCase("organization")) {
												attribValue = userExternalId.get("value");
												break;
											}
										}
									}
								}

								list.add(attribValue);
								prop.put(attribLdapName, list);
							}
							// Fixed fields added to every row: objectClass gappsuser, empty
							// CRITERIAS, MEETS_CVC_FILTER TRUE and the waadDomainId list.
							list = new ArrayList();
							list.add("gappsuser");
							prop.put("objectClass", list);
							prop.put("CRITERIAS", new ArrayList());
							prop.put("MEETS_CVC_FILTER", "TRUE");

							list = new ArrayList();
							list.add(waadDomainId);
							prop.put("waadDomainId", list);

							listener.addRow(prop);
							if(reportId.equals(68)) {
								// deletedUsers accumulates across pages, so each removal call
								// covers every deleted row collected so far.
								deletedUsers.add(prop);
							}
						}
						// The last page returns no token, which ends the loop.
						userList.setPageToken(curPage.getNextPageToken());
						if(reportId.equals(68)) {
							removeFromMappingtable(deletedUsers);
						}
					} while (userList.getPageToken() != null && userList.getPageToken().length()>0 && continueAction);
					
					// isUserAvailable is set only when some page produced a user row.
					if(!isUserAvailable){
						message=rb.getString("admp.reports.common.stat_msg.no_matching_data_for_input");
					}
	            	
	            	
	            }else
	            {
	            	message=rb.getString("admp.mgmt.gapps.error_when_fetching_credentials");
	            }
			
			
			return message;
		}
		
		/**
		 * Groups ATTRIB_COLUMN_NAME values by TABLE_NAME; two attributes in table T with columns
		 * c1 and c2 give T -> [c1, c2]. attributeProps must already hold a list under the first
		 * object id.
		 */
		public Hashtable getTableColumnHash()
		{
			Hashtable hash = new Hashtable();
			ArrayList attributeList = (ArrayList)attributeProps.get(objectIds.get(0));
			for(int j=0;j<attributeList.size();j++)
			{
				Properties p = (Properties)attributeList.get(j);
				String tableName = p.getProperty("TABLE_NAME");
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				ArrayList columns = (ArrayList) hash.get(tableName);
				if(columns == null)
				{
					columns = new ArrayList();
					hash.put(tableName,columns);
				}
				columns.add(columnName);
			}
			return hash;
		}
		
		/**
		 * ORs one equality criterion on IAMObjectIds.GAPPS_OBJECT_ID per row, using the first
		 * value of each row's objectId list, and deletes all matches in one call; an empty list
		 * deletes nothing, and errors are only printed.
		 */
		public void removeFromMappingtable(ArrayList<Properties> deletedUsersProps){
			try { 
				Criteria crit = null;
				for(Properties prop: deletedUsersProps) {
					
					if(crit == null) {
						crit = new Criteria(Column.getColumn("IAMObjectIds", "GAPPS_OBJECT_ID"), ((ArrayList) prop.get("objectId")).get(0), 0);
					}else {
						crit = crit.or(new Criteria(Column.getColumn("IAMObjectIds", "GAPPS_OBJECT_ID"), ((ArrayList) prop.get("objectId")).get(0), 0));
					}
				}
				if(crit != null) {
					CommonUtil.getPersistence().delete(crit);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Collects ATTRIB_LDAP_NAME across the report's tables, dropping duplicates and keeping
		 * first-seen order; these names select the branches in getGAppsData.
		 */
		public ArrayList getAttributeList(){
			ArrayList attributeList = new ArrayList();
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId,objectClassName);
			for(int i=0;i<tableNames.size();i++)
			{
				ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i),reportId);
				for(int j=0;j<l.size();j++)
				{
					Properties p = (Properties)l.get(j);
					if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME")))
					{
						attributeList.add(p.get("ATTRIB_LDAP_NAME"));
					}
				}
			}
			return attributeList;
		}
	}
}
