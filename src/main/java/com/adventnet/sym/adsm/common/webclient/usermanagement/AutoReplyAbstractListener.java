/*
 * Runs bulk modifications of user mailboxes or computers on a background thread. Objects come
 * either from a list of selected object GUIDs (ModifyAction) or from imported CSV rows
 * (ModifyCSVAction). Subclasses supply the per-object work through modifyUser and, optionally,
 * modifyComputer. Each thread resolves every object from the database, calls that hook, records an
 * audit entry and a status line, and stops early if the status updater reports a stop. When the
 * loop ends, the thread posts queued data, saves the audit and starts orchestration, notification
 * and custom-action triggers. The outer fields queueRegID, attributeListHash, objClass, isCsvMgmt
 * and isCompleted are shared between the outer object and whichever action thread runs.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.customactions.CustomActionTrigger;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationListener;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationTrigger;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.ComputerUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.MgmtController;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the Bulk Modify Action Listener for Exchange Management.
 */
public abstract class AutoReplyAbstractListener implements NativeListener
{
	/**
	 * Set to true by either action thread once its loop has finished and the audit has been saved.
	 * An exception before that point leaves it false.
	 */
	protected boolean isCompleted;
	protected String objectClass;
	protected ObjectClass objClass;
	/**
	 * One property set per ADSMAttributeDetails row, filled by initAttributeList. addRow uses
	 * these to turn a raw record into table strings.
	 */
	protected ArrayList attributeProps;
	protected AdventNetResourceBundle rb;
	/**
	 * Holds the registration id returned by QueueHandler.registerForUpdate at the start of a run.
	 * addRow, postNativeData and deRegister all use it. endQueue resets it to null, so it is only
	 * meaningful while a run is active.
	 */
	protected Long queueRegID = null;
	/**
	 * Supplies the TABLE_NAME that addUserDNProps reports for the distinguished-name attribute.
	 */
	protected String baseTableName;
	protected Integer reportId;
	protected String tableKey;
	protected Long loginId;
	protected String tenantId;
	protected String tenantPwd;
	/**
	 * LDAP attribute names collected by initAttributeList, each listed once in first-seen order.
	 */
	protected ArrayList attributeList;
	/**
	 * Maps a table name to the list of column names read from it. registerForUpdate receives this
	 * map, and only initAttributeList fills it.
	 */
	protected Hashtable attributeListHash;
	/**
	 * The ModifyCSVAction constructor sets this to true and the ModifyAction constructor sets it
	 * to false. It therefore reflects the most recently constructed action, not necessarily the
	 * one running.
	 */
	protected boolean isCsvMgmt;
	/**
	 * Message keys placed here still appear as the object's status, but they do not clear
	 * isAllObjectsSucceeded. They also do not put the object into the success list that drives
	 * notifications.
	 */
	protected ArrayList<String> informationStrings = new ArrayList<String>();
	/**
	 * Raw license value: a number, "unlimited" (any case), or "100" when the license has no such
	 * property.
	 */
	protected String noOfObjects =null;
	/**
	 * Parsed from noOfObjects. It stays 0 when the license says "unlimited", because parsing is
	 * skipped in that case.
	 */
	protected int licensedCount;
	/**
	 * Shared logger; the action threads use it to record that orchestration was started for a
	 * report id.
	 */
	public static Logger sIMFLogger = Logger.getLogger("SIMFLogger");
	
	/**
	 * Child-OU exclusion is fixed off: this always returns false, and setIsExcludeChildOU ignores
	 * its argument.
	 */
	public boolean isExcludeChildOU()
	{
		return false;
	}
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
	}

	/**
	 * Both native-error callbacks do nothing here. Per-object failures reach the status updater
	 * and audit through the message keys returned by modifyUser and modifyComputer.
	 */
	public void setNativeError(String domainName, Hashtable errorHash) {
	}
	
	public void setNativeError(String domainName, String dCName,
	        Hashtable errorHash) {
	}
	
	/**
	 * Reads the object-count limit from the license. For example, "250" gives licensedCount 250, a
	 * missing property gives "100" and so 100, and "Unlimited" leaves licensedCount at 0.
	 */
	public AutoReplyAbstractListener() {
	    this.noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
        if(this.noOfObjects == null) {
            this.noOfObjects = "100";
        }
        
        // Any value other than a number or "unlimited" makes Integer.parseInt throw, so
        // construction fails.
        if(!this.noOfObjects.equalsIgnoreCase("unlimited")) {
            this.licensedCount = Integer.parseInt(this.noOfObjects);
        }
    }
	
	/**
	 * Formats one record with attributeProps and the resource bundle, using an empty prefix and
	 * empty property sets. It then pushes the result into the queue for objClass under queueRegID.
	 * objClass is only set by getObjIdList, so this relies on a run having registered first.
	 */
	public void addRow (Properties prop) {
		Properties uiProps = new Properties();
		Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop,this.attributeProps,"",uiProps, new Properties(), rb);
		QueueHandler.getInstance().getQueue(objClass.getId()).updateData(this.queueRegID, tableStringMap);
	}

	/**
	 * Side effect: stores the ADSMUserGeneralDetails object class in objClass, which addRow later
	 * uses. Returns a one-element id list for queue registration; both run methods use it,
	 * including the computer path.
	 */
	protected ArrayList getObjIdList() {
		objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMUserGeneralDetails");
		ArrayList objectIds = new ArrayList();
		objectIds.add(objClass.getId());
		return objectIds;
	}
	
	/**
	 * Finishing an action simply means closing the queue registration.
	 */
	public void completedAction () {
		this.endQueue();
	}

	/**
	 * Order matters: data is posted while queueRegID is still registered, then the registration is
	 * removed, and only then is the id cleared. Clearing it first would hand null to both queue
	 * calls.
	 */
	public void endQueue() {
		this.postNativeData();
		this.deRegister();
		this.queueRegID = null;
	}
	
	private void postNativeData () {
		QueueHandler.getInstance().postNativeData(queueRegID);
	}
	
	private void deRegister () {
		QueueHandler.getInstance().deRegister(queueRegID);
	}

	public boolean isCompleted() {
		return this.isCompleted;
	}

	public void setIsCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	public String getObjectClass() {
		return this.objectClass;
	}

	public void setObjectClass(String objectClass) {
		this.objectClass = objectClass;
	}

	public ArrayList getAttributeProps() {
		return this.attributeProps;
	}

	public void setAttributeProps(ArrayList attributeProps) {
		this.attributeProps = attributeProps;
	}
	
	public void setResourceBundle (AdventNetResourceBundle rb) {
		this.rb = rb;
	}
	
	/**
	 * Builds the attribute metadata for a report. It walks every table the report uses and keeps
	 * each LDAP name once, together with its first ATTRIB_ID. It then loads those ids from
	 * ADSMAttributeDetails into attributeProps and groups their columns by table in
	 * attributeListHash.
	 */
	protected void initAttributeList (int reportId) {
		this.reportId = reportId;
		ArrayList attribIdList = new ArrayList();
		this.attributeList = new ArrayList();
		try {
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
			for(int i=0;i<tableNames.size();i++){
				ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String)tableNames.get(i),reportId);
				for(int j=0;j<l.size();j++){
					Properties p = (Properties)l.get(j);
					// De-duplicates by LDAP name, not by id. If two tables both list "mail", only
					// the first table's ATTRIB_ID is kept.
					if(!this.attributeList.contains(p.get("ATTRIB_LDAP_NAME"))){
						attribIdList.add(p.get("ATTRIB_ID"));
						this.attributeList.add(p.get("ATTRIB_LDAP_NAME"));
					}
				}
			}
			// Fetches, in one query, the ADSMAttributeDetails rows whose ATTRIB_ID appears in the
			// collected id list.
			DataObject attributeDO = CommonUtil.getPersistence(new boolean[0]).get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), (Object)attribIdList.toArray(), 8));
			Iterator it = attributeDO.getRows("ADSMAttributeDetails");
			this.attributeProps = new ArrayList();
			this.attributeListHash = new Hashtable();
			while(it.hasNext()){
				Row r = (Row)it.next();
				this.attributeProps.add(MultiDCUtil.getProps(r));
				final String tableName = (String) r.get("TABLE_NAME");
				final String columnName = (String) r.get("ATTRIB_COLUMN_NAME");
				// Groups columns by table. For example, rows (T1,A), (T2,B), (T1,C) give T1 → [A,
				// C] and T2 → [B].
				ArrayList columns = (ArrayList)this.attributeListHash.get(tableName);
				if(columns == null){
					columns = new ArrayList();
					this.attributeListHash.put(tableName, columns);
				}
				columns.add(columnName);
			}
		} catch (Exception e) {
			// Failures are only printed. The fields may be left partly built, for example
			// attributeList filled while attributeProps still holds an earlier value.
			e.printStackTrace();
		}
	}

	/**
	 * Fixed description of the SID_STRING column of ADSMUserGeneralDetails. The run methods append
	 * it to the attribute list passed to DBObjectUtil.getObjects, so each fetched object includes
	 * its SID.
	 */
	public Properties getSIDProps() {
		Properties sidProps = new Properties();
		sidProps.put("ATTRIB_ID",new Integer(1144));
		sidProps.put("ATTRIB_COLUMN_NAME", "SID_STRING");
		sidProps.put("TABLE_NAME", "ADSMUserGeneralDetails");
		sidProps.put("RELATIONAL_TYPE", new Integer(0));//no_i18n
		return sidProps;
	}
	
	/**
	 * Fixed description of the DISTINGUISHED_NAME column, registered under ATTRIB_ID 1004. The
	 * user branches read the DN back with get(1004) to work out the object's OU.
	 */
	public Properties addUserDNProps() {
		Properties sidProps = new Properties();
		sidProps.put("ATTRIB_ID",new Integer(1004));
		sidProps.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
		sidProps.put("TABLE_NAME", this.baseTableName);
		sidProps.put("RELATIONAL_TYPE", new Integer(0));//no_i18n
		return sidProps;
	}
	
	/**
	 * Looks up the report's HELP_LINK. It returns an empty string when the link is null or empty,
	 * or when any exception occurs, so callers never receive null.
	 */
	public static String getHelpLink(Integer reportId) {
		String helpLink = "";
		try {
			DataObject reportObj = CommonUtil.getPersistence(new boolean[0]).get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), (Object)reportId, 0));  //No I18N
			Row reportRow = reportObj.getFirstRow("ADSMReports");
			String hlpLink = (String) reportRow.get("HELP_LINK");
			if (hlpLink != null && hlpLink.length() > 0) {
				helpLink = hlpLink;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
		return helpLink;
	}
	
	/**
	 * 
	 * @param prop
	 * parameter properties containing object attributes and values.
	 * @param statusMessage
	 * status description.
	 * @param statusUpdater
	 * receives the displayed attribute values together with the status message.
	 */
	public void updateStatus (Properties prop, String statusMessage, StatusUpdater statusUpdater) {
		// Copies into resProp only those display columns (ATTRIB_COLUMN_NAME) that have a value in
		// prop, then adds STATUS_MESSAGE. For example, display columns NAME and MAIL with prop
		// holding only NAME give {NAME, STATUS_MESSAGE}. If there are no display attributes, only
		// the message is sent.
		try {
			JSONArray columnList = statusUpdater.getDisplayAttributes();
			Properties resProp = new Properties();
			if(columnList != null){
				for(int i=0;i<columnList.length();i++){
					JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					if(prop.getProperty(columnName) != null){
						resProp.put(columnName, prop.getProperty(columnName));
					}
				}
			}
			resProp.put("STATUS_MESSAGE", statusMessage);
			statusUpdater.updateStatus(resProp, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Modifies a single user.
	 * 
	 * @return errorMessage
	 * message key to be displayed if an error occurs (null or empty for success)
	 */
	public abstract String modifyUser(String uniqueValue, String nativeParamName,Hashtable audit_info, DataObject auditDataObj,Object userProps,Properties exchangeServerDetails,ArrayList setAttributeList,Hashtable userRow);
	
	/**
	 * Modifies a single computer.
	 * 
	 * @return errorMessage
	 * message key to be displayed if an error occurs (null or empty for success)
	 */
	public String modifyComputer(String uniqueValue, Properties prop,Hashtable audit_info, DataObject auditDataObj,ArrayList setAttributeList,Hashtable userRow){
		return "";
	}
	
	/**
	 * 
	 * @param prop
	 * @param statusMessage
	 * @return status properties
	 */
	public abstract Properties updateStatus(Properties prop, String statusMessage);
	
	/**
	 * Hook with an empty default body.
	 */
	public void postADActions(Properties prop)
	{

	}
	
	/**
	 * This class modifies the users or computers listed in a CSV import.
	 */
	protected class ModifyCSVAction extends Thread {
		
		long generationId;
		JSONArray selectedUsersList;
		JSONArray headerJsonArray;
		boolean connectToOffice365 = false;
		Long userCreationID;
		String hostId;
		Integer reportId;
		Long loginId;
		AdventNetResourceBundle rb;
		String domainName;
		String[] mandatoryLdapAttrNames;
		String[] nativeParamNames;
		
		/**
		 * Besides storing its arguments, the constructor marks the outer listener as being in CSV
		 * mode and names the thread.
		 */
		public ModifyCSVAction (long generationId,
				JSONArray selectedUsersList,
				JSONArray headerJsonArray,
				Long userCreationID,
				Long loginId,
				Integer reportId,
				String domainName,
				String hostId,
				AdventNetResourceBundle rb,
				String[] mandatoryLdapAttrNames,
				String[] nativeParamNames,
				String threadName) {

			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.headerJsonArray = headerJsonArray;
			this.connectToOffice365 = connectToOffice365;
			this.userCreationID = userCreationID;
			this.hostId = hostId;
			this.loginId = loginId;
			this.reportId = reportId;
			isCsvMgmt = true;
			this.rb = rb;
			this.domainName = domainName;
			this.mandatoryLdapAttrNames = mandatoryLdapAttrNames;
			this.nativeParamNames = nativeParamNames;
			super.setName(threadName);//No I18N


		}
		
		/**
		 * Finds the mailbox matching a user whose column colName equals uname, by joining
		 * ADSMMailBoxObjects to ADSMUserGeneralDetails on DISTINGUISHED_NAME. Returns {mailbox
		 * server, HOME_MDB}. When nothing matches, both entries stay null.
		 */
		public String[] getMailDetails(String colName,String uname) {
			
			DataSet dataSet =null;
			Connection connection= null;
			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				String[] value = new String[2];
				SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
				Criteria c = new Criteria(new Column("ADSMUserGeneralDetails", colName),uname,0);
				Join join = new Join("ADSMMailBoxObjects", "ADSMUserGeneralDetails",new String[] {"DISTINGUISHED_NAME"}, new String[] {"DISTINGUISHED_NAME"},2);
				sq.addJoin(join);
				sq.addSelectColumn(Column.getColumn(null, "*"));
				sq.setCriteria(c);
				dataSet =relationalAPI.executeQuery(sq, connection);
				long countVal = 0L;
				if(dataSet.next()){
					String home_mdb = (String) dataSet.getValue("HOME_MDB");
					String domainname = (String) dataSet.getValue("DOMAIN_NAME");
					value[0] = ExchangeUtil.getMailboxServer(home_mdb,domainname);
					value[1] = home_mdb;
					
				}
				return value;
			}
			catch(Exception e) {
				return new String[2];
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
		}
		/**
		 * Flow: map the CSV headers to attribute details, load the selected CSV rows, register the
		 * queue and start an audit. For each row, pick an identifying value, find the object,
		 * modify it and record the result. Finally close the queue, save the audit and fire the
		 * triggers.
		 */
		public void run() {
			try {
				
				StatusUpdater statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
				((AutoReplyMgmtStatusUpdator)statusUpdater).setCsvMgmt(true);
				// The selection here holds CSV row indexes, matched against USER_INDEX in
				// ADSMAUNamingAttributes, not object GUIDs.
				String userIndexes[] = StrUtil.getStringArray(this.selectedUsersList);
				Criteria crit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), userIndexes, 8);
				ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
				// Builds one attribute description per header, in header order. UserPrincipalName
				// and ObjectId headers use fixed attribute ids. Any other header is looked up by
				// LDAP name, in the computer handler when reportId is 6058 and in the user handler
				// otherwise.
				for(int i=0;i<headerJsonArray.length();i++){
					String attr = headerJsonArray.getString(i);
					Hashtable attributesdetails = null;
					if(attr.equalsIgnoreCase("UserPrincipalName")){//No I18N
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[] {"1005"}, "ATTRIB_ID", null);//No I18N
						attributesdetails = l.get(0);
					}else if(attr.equalsIgnoreCase("ObjectId")){//No I18N
						ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[] {"4011"}, "ATTRIB_ID", null);//No I18N
						attributesdetails = l.get(0);
					}else{
						if(reportId == 6058){
							attributesdetails = ComputerUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",attr);//No I18N
						}else{
							attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",attr);//No I18N
						}
					}
					attributeList.add(attributesdetails);
				}
				ArrayList userDetails = AddUserHandler
						.getInstance().getUserDetailsList(this.userCreationID,
								attributeList, -1, 0,null,
								crit, false,this.reportId);
				// Registration happens after the CSV rows are loaded. getObjIdList also sets
				// objClass here.
				queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(),attributeListHash);
				final DataObject auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				// One audit header per run. Each processed row adds an audit object under
				// audit_id, and the whole DataObject is saved only after the loop.
				Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId,this.hostId,this.reportId,auditDataObj,this.rb);
				String message = null;
				boolean isAllObjectsSucceeded = true;
				// The report's modified columns plus the SID and DN descriptions decide what
				// getObjects returns for each object.
				final ArrayList attributeListnaming = ReportAttributeHandler.getInstance().getModifiedColumns(this.reportId);
				attributeListnaming.add(AutoReplyAbstractListener.this.getSIDProps());
				attributeListnaming.add(addUserDNProps());
				ArrayList<Long> auditObjectIdList=new ArrayList<Long>();
				ArrayList<Long> orchAuditObjectIdList=new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
                LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
				// The stop flag is checked before every row. Rows left after a stop get no status,
				// audit entry or result.
				for(int i=0; !((AutoReplyMgmtStatusUpdator) statusUpdater).isStopped() && i < userDetails.size(); i++)
				{
					Hashtable hashtable = (Hashtable)userDetails.get(i);
					Long userIndex = (Long)hashtable.get("USER_INDEX");
					ArrayList<Hashtable> valuesList = (ArrayList<Hashtable>)hashtable.get("USER_VALUES");
					String mandatoryAttrVal = "";
					String nativeParamName = "";
					boolean foundReqVal = false;
					// Takes the first mandatory attribute, in mandatoryLdapAttrNames order, that
					// has a non-empty value in the row. nativeParamNames is read at the same index
					// to give the lookup column. For example, with names [A, B], an empty A and a
					// non-empty B, the row uses B's value and nativeParamNames[1]. If nothing
					// matches, both values stay "".
					for(int m=0; m<this.mandatoryLdapAttrNames.length && !foundReqVal; m++) {
						final String reqLdapName = this.mandatoryLdapAttrNames[m];
						for(Hashtable hashtable1 : valuesList) {
							final String ldapName = (String)hashtable1.get("ATTRIB_LDAP_NAME");
							final String ldapVal = (String)hashtable1.get("ATTRIB_VALUE");
							if(reqLdapName.equalsIgnoreCase(ldapName) && ldapVal != null && ldapVal.length() > 0) {
								mandatoryAttrVal = ldapVal;
								nativeParamName = this.nativeParamNames[m];
								foundReqVal = true;
								break;
							}
						}
					}
					
					Hashtable audit_info = new Hashtable();
					// The audit object is created before the lookup and uses the chosen value,
					// which may be empty.
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,mandatoryAttrVal,domainName,auditDataObj);
					audit_info.put("object_id",object_id);
					orchAuditObjectIdList.add(object_id);
					ArrayList setAttributeList = new ArrayList();
					message = "";
					// GUID values are stored braced, so "abc" becomes "{abc}". A value already
					// starting with "{" is left unchanged.
					if(nativeParamName.equalsIgnoreCase("OBJECT_GUID") && !mandatoryAttrVal.startsWith("{")) {
						mandatoryAttrVal = "{"+mandatoryAttrVal+"}";
					}
					if(this.reportId!= 6058){
						final String[] details = getMailDetails(nativeParamName, mandatoryAttrVal);
						final String mailBoxServer = details[0];
						final String mailbox =  details[1];
						Properties exchangeServerDetails = null;
						// Mail-server properties are fetched only when both the server and the
						// home database were found. Otherwise modifyUser receives null for them.
						if (details[0]!=null && details[1]!=null ) {  
							exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailBoxServer);
						}
						// Looks the user up by the chosen column and value, and uses only the
						// first match.
						final Criteria crit1 = new Criteria(new Column("ADSMUserGeneralDetails", nativeParamName), mandatoryAttrVal, 0);
						final ArrayList list = DBObjectUtil.getObjects("ADSMUserGeneralDetails", "OBJECT_GUID", attributeListnaming, crit1);
						if(list != null && list.size() > 0) {
							final Hashtable r = (Hashtable)list.get(0);
							final String dnValue = (String)r.get(1004);
							final String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
							// Keyed by the object's GUID; OrchestrationTrigger later receives this
							// map.
							guidOUName.put(r.get("OBJECT_GUID").toString(), ouName);
							if (!objectOUList.contains(ouName)) {
								objectOUList.add(ouName);
							}
							// A one-second pause comes before every modification that is actually
							// attempted.
							Thread.sleep(1000L);
							message = modifyUser((String)r.get("OBJECT_GUID"), nativeParamName,audit_info, auditDataObj,null,exchangeServerDetails, setAttributeList,r);
						} 
						else {
							// Without a matching object, the row records this key and the modify
							// hook is not called.
							message = "admp.mgmt.o365.errors.upn_or_objectid_is_must";
						}
					}else{
						// groups of ten computers share a delay, cycling through 1 to 5 minutes
						final int len = i+1;
						// Worked example: i=0 gives len 1, 0+1=1, then 1%5=1, so 1. i=10 gives len
						// 11, 1+1=2, so 2. i=49 gives len 50, 5+0=5, then 5%5=0 so 0+5=5. i=50
						// gives len 51, 5+1=6, then 6%5=1, so 1.
						int randomDelay = len /10 + ((len % 10 != 0) ? 1 : 0);
						randomDelay = randomDelay % 5 + ( ( randomDelay % 5 == 0) ? 5 : 0);
						final Criteria crit1 = new Criteria(new Column("ADSMComputerGeneralDetails", nativeParamName),mandatoryAttrVal,0);
						final ArrayList list = DBObjectUtil.getObjects("ADSMComputerGeneralDetails", "COMPUTER_NAME", attributeListnaming, crit1);
						if(list != null && list.size() > 0) {
							final Hashtable r = (Hashtable)list.get(0);
							final String dnValue = (String)r.get(3020);
							final String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
							if (!objectOUList.contains(ouName)) {
								objectOUList.add(ouName);
							}
							final Properties pr = new Properties();
							pr.setProperty("RandomDelayInMinutes",String.valueOf(randomDelay));//No I18N
							pr.setProperty("Computer", (String) r.get(3001));//No I18N
							Thread.sleep(1000L);
							// The computer is identified by its OBJECT_GUID, while the delay and
							// the value from get(3001) travel in pr.
							message = modifyComputer(((String)r.get("OBJECT_GUID")),pr,audit_info, auditDataObj, setAttributeList,r);
						}
						else {
							message = "admp.mgmt.gpo_mgmt.error_object_not_found";
						}
					}
					// A non-empty message counts as a failure unless it is in informationStrings.
					// A null or blank message becomes a success key and adds the object to
					// auditObjectIdList. Informational messages do neither.
					if(message != null && message.trim().length() != 0){
						if(!informationStrings.contains(message)){
							isAllObjectsSucceeded = false;
						}
					}else{
						message = "admp.mgmt.common.statmsg.successfully_modified";
						auditObjectIdList.add(object_id);
						if(reportId == 6058)
						{
							message = "admp.mgmt.common.statmsg.triggered_successfully";//No I18N
						}
					}
					
					// Every CSV row's creation status is written as WARNING with the message key,
					// whatever the outcome.
					Properties prop = new Properties();
					prop.setProperty("CREATION_STATUS", "WARNING");//No I18N
					prop.setProperty("CREATION_MESSAGE", message);//No I18N
					prop.put("USER_INDEX", userIndex);//No I18N
					AddUserHandler.getInstance().updateCreationStatus(rb, prop);
					// The audit stores the localized text, whereas the CSV creation status above
					// stores the raw key.
					audit_info.put("error_msg", rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					((AutoReplyMgmtStatusUpdator) statusUpdater).updateCsvStatus(valuesList, rb.getString(message));
					// A three-second pause follows every row, so a found object takes at least
					// four seconds in sleeps alone.
					Thread.sleep(3000);
				}
				// The queue is closed before the audit is saved. If saving fails, the exception
				// skips isCompleted and the triggers.
				completedAction();
				CommonUtil.getPersistence(new boolean[0]).update(auditDataObj);
				isCompleted = true;
				((AutoReplyMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if (!isAllObjectsSucceeded) {
					((AutoReplyMgmtStatusUpdator) statusUpdater).setHelpLink(AutoReplyAbstractListener.getHelpLink(this.reportId));
				}
				Integer objectId = 1;
				ArrayList<Long> auditIdList=new ArrayList<Long>();
				auditIdList.add(audit_id);
				// Orchestration receives every processed object, failed ones included.
				// Notifications and custom actions below receive only the successful ones.
				if(orchAuditObjectIdList.size()>0)
				{	
					sIMFLogger.log( Level.INFO, "Orchestration triggered with report Id :: "+this.reportId+" :: 1016" );//NO I18N
					OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,orchAuditObjectIdList,guidOUName,objectId,new Hashtable(), this.loginId, reportId, domainName, rb);
					orchestrationTrigger.start();
				}
				if(auditObjectIdList.size()>0)
				{
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					notifyListener.triggerNotification(auditIdList,auditObjectIdList,objectId,new Hashtable(),this.loginId, this.reportId, domainName, rb,new ArrayList(),objectOUList);
					CustomActionTrigger actionTrigger=new CustomActionTrigger(auditObjectIdList,objectId,null,this.loginId, this.reportId, domainName, rb,objectOUList);
					actionTrigger.start();
				}
				// Called only after the triggers have been started. Any exception earlier in run
				// is handled in the catch below, which also marks the updater complete.
				statusUpdater.setIsCompleted(true);
			} 
			catch (Exception e) {
				e.printStackTrace();
				if(queueRegID != null) {
					completedAction();
				}
				MgmtController.getInstance().getStatusUpdator(generationId).setIsCompleted(true);
			}
		}
	}
	
	/**
	 * This class modifies the selected users or computers.
	 */
	protected class ModifyAction extends Thread {
		
		long generationId;
		JSONArray selectedUsersList;
		boolean connectToOffice365 = false;
		String hostId;
		Integer reportId;
		Long loginId;
		String domainName;
		AdventNetResourceBundle rb;
		
		/**
		 * Besides storing its arguments, the constructor switches the outer listener out of CSV
		 * mode and names the thread.
		 */
		public ModifyAction (long generationId,
				JSONArray selectedUsersList,
				Long loginId,
				Integer reportId,
				String hostId,
				AdventNetResourceBundle rb,
				String domainName,
				String threadName) {

			this.generationId = generationId;
			this.selectedUsersList = selectedUsersList;
			this.hostId = hostId;
			this.loginId = loginId;
			this.reportId = reportId;
			this.rb = rb;
			this.domainName = domainName;
			isCsvMgmt = false;
			super.setName(threadName);//No I18N
		}
		/**
		 * Loads mailbox and user data for the given GUIDs in one query, joining ADSMMailBoxObjects
		 * to ADSMUserGeneralDetails on OBJECT_GUID. Each result holds the display columns plus
		 * DOMAIN_NAME, HOME_MDB and OBJECT_GUID, keyed by GUID. GUIDs without a mailbox row are
		 * absent from the map.
		 */
		public Hashtable<String, Properties> getExchangeUserDetails(JSONArray columnList,String sortColumn,String[] objectIdArr) {
			final Hashtable<String, Properties> userDetails = new Hashtable<String, Properties>();
			DataSet dataSet =null;
			Connection connection= null;
			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				String baseTableName= "ADSMMailBoxObjects"; //No I18N
				String joinTableName = "ADSMUserGeneralDetails";
				SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
				Join join = new Join(baseTableName,joinTableName,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2);
				query.addJoin(join);
				final ArrayList<Column> selectColumnList = new ArrayList<Column>();
				final ArrayList<String> selectColumnNames = new ArrayList<String>();
				// OBJECT_GUID is selected first, then again at the end together with the mailbox
				// columns. The value is read by name, so the duplicate only affects the query
				// text.
				selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
				for(int i=0;i<columnList.length();i++){
					JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					String tableName = column.getString("TABLE_NAME");
					selectColumnList.add(Column.getColumn(tableName, columnName));
					selectColumnNames.add(columnName);
				}
				selectColumnList.add(Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME"));
				selectColumnList.add(Column.getColumn("ADSMMailBoxObjects", "HOME_MDB"));
				selectColumnList.add(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"));
				selectColumnNames.add("DOMAIN_NAME");
				selectColumnNames.add("HOME_MDB");
				selectColumnNames.add("OBJECT_GUID");
				query.addSelectColumns(selectColumnList);
				// Only the selected GUIDs are loaded; no rows are fetched for other objects.
				query.setCriteria(new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectIdArr, 8));
				dataSet =relationalAPI.executeQuery(query, connection);
				while(dataSet.next()){
					Properties userData = new Properties();
					String objectId = (String) dataSet.getValue("OBJECT_GUID");
					for (final String columnName : selectColumnNames) {
						userData.put(columnName, dataSet.getValue(columnName));
					}
					userDetails.put(objectId, userData);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			return userDetails;
		}
		
		/**
		 * Same approach as getExchangeUserDetails, but it reads the computer table alone with no
		 * join. Null column values are skipped, so a key missing from a Properties entry means a
		 * null value in the database.
		 */
		public Hashtable<String, Properties> getComputerDetails(JSONArray columnList,String sortColumn,String[] objectIdArr) {
			final Hashtable<String, Properties> computerDetails = new Hashtable<String, Properties>();
			DataSet dataSet =null;
			Connection connection= null;
			try{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				final String baseTableName = "ADSMComputerGeneralDetails";
				final SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
				final ArrayList<Column> selectColumnList = new ArrayList<Column>();
				final ArrayList<String> selectColumnNames = new ArrayList<String>();
				selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
				for(int i=0;i<columnList.length();i++){
					JSONObject column = columnList.getJSONObject(i);
					String columnName = column.getString("ATTRIB_COLUMN_NAME");
					String tableName = column.getString("TABLE_NAME");
					selectColumnList.add(Column.getColumn(tableName, columnName));
					selectColumnNames.add(columnName);
				}
				selectColumnList.add(Column.getColumn(baseTableName, "DOMAIN_NAME"));
				selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
				selectColumnNames.add("DOMAIN_NAME");
				selectColumnNames.add("OBJECT_GUID");
				query.addSelectColumns(selectColumnList);
				query.setCriteria(new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), objectIdArr, 8));
				dataSet =relationalAPI.executeQuery(query, connection);
				while(dataSet.next()){
					Properties computerData = new Properties();
					String objectId = (String) dataSet.getValue("OBJECT_GUID");
					for (final String columnName : selectColumnNames) {
						if(dataSet.getValue(columnName)!=null){
							computerData.put(columnName, dataSet.getValue(columnName));
						}
					}
					computerDetails.put(objectId, computerData);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			return computerDetails;
		}
		
		/**
		 * Flow: load display data for the selected GUIDs, register the queue and start an audit.
		 * For each GUID, resolve the object, call the modify hook, then record audit, status and a
		 * result row. Finally close the queue, save the audit and fire the triggers.
		 */
		public void run() {
			try {

				StatusUpdater statusUpdater = MgmtController.getInstance().getStatusUpdator(generationId);
				final String objectIdArr[] = StrUtil.getStringArray(this.selectedUsersList);
				Hashtable<String, Properties> objDetails;
				// A reportId of 6058 selects the computer tables and modifyComputer. Every other
				// report id goes through the mailbox and modifyUser path.
				if(reportId == 6058){
					objDetails = getComputerDetails(statusUpdater.getDisplayAttributes(),null,objectIdArr);
				}else{
					objDetails = getExchangeUserDetails(statusUpdater.getDisplayAttributes(),null ,objectIdArr);
				}
				queueRegID = QueueHandler.getInstance().registerForUpdate(getObjIdList(),attributeListHash);
				final DataObject auditDataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
				Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId,this.hostId,this.reportId,auditDataObj,this.rb);
				String message = null;
				boolean isAllObjectsSucceeded = true;
				final ArrayList attributeList = ReportAttributeHandler.getInstance().getModifiedColumns(this.reportId);
				attributeList.add(AutoReplyAbstractListener.this.getSIDProps());
				attributeList.add(addUserDNProps());
				final ArrayList<Long> auditObjectIdList=new ArrayList<Long>();
				final ArrayList<Long> orchAuditObjectIdList=new ArrayList<Long>();
				ArrayList<String> objectOUList = new ArrayList<String>();
				String guid = null;
				final LinkedHashMap<String, String> guidOUName = new LinkedHashMap<String, String>();
				// GUIDs are processed in selection order, and the stop flag is checked before each
				// one.
				for(int i=0; !((AutoReplyMgmtStatusUpdator) statusUpdater).isStopped() && i < selectedUsersList.length(); i++)
				{
					guid =selectedUsersList.getString(i);
					final Properties prop = objDetails.get(guid);
					final String objName = prop.getProperty(reportId == 6058 ? "COMPUTER_NAME" : "NAME");
					final String domainname = prop.getProperty("DOMAIN_NAME");
					Hashtable audit_info = new Hashtable();
					// Unlike the CSV path, the audit object carries the display name, the GUID and
					// the outer object class.
					Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id,objName,guid,domainname,auditDataObj, AutoReplyAbstractListener.this.objectClass);
					audit_info.put("object_id",object_id);
					orchAuditObjectIdList.add(object_id);
					message = null;
					final ArrayList setAttributeList = new ArrayList();
					String resultTable = null;
					if(reportId != 6058){
						String mailbox =  prop.getProperty("HOME_MDB");
						String mailBoxServer = ExchangeUtil.getMailboxServer(mailbox,domainname);
						Properties exchangeServerDetails = null;
						// Server properties are fetched only when the resolved server name is
						// longer than five characters. Otherwise modifyUser receives null for
						// them.
						if (mailBoxServer.length()>5 ) {
							exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainname,mailBoxServer);
						}
						final Hashtable r = new Hashtable();
						final Criteria crit = new Criteria(new Column("ADSMUserGeneralDetails", "OBJECT_GUID"), guid, 0);
						// The user's DN is read back through ATTRIB_ID 1004 to find its OU, and
						// the OU is recorded per GUID for orchestration.
						final ArrayList list =  DBObjectUtil.getObjects("ADSMUserGeneralDetails", "OBJECT_GUID", attributeList, crit);
						if(list == null || list.size() == 0) {
							message = "admp.mgmt.gpo_mgmt.error_object_not_found";//No I18N
						} else {
						final Hashtable hashtable = (Hashtable) list.get(0);
						final String dnValue = (String)hashtable.get(1004);
						final String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
						guidOUName.put(guid, ouName);
						if (!objectOUList.contains(ouName)) {
							objectOUList.add(ouName);
						}
						// Here the loaded display and mailbox properties are passed as userProps,
						// and the object name is passed in the slot the CSV path fills with its
						// lookup column name.
						message = modifyUser(guid, objName,audit_info,auditDataObj,prop,exchangeServerDetails,setAttributeList,hashtable);
						}
						resultTable = "ADSMModifyUserResult";//No I18N
					}else{
						// groups of ten computers share a delay, cycling through 1 to 5 minutes
						final int len = i+1;
						int randomDelay = len /10 + ((len % 10 != 0) ? 1 : 0);
						randomDelay = randomDelay % 5 + ( ( randomDelay % 5 == 0) ? 5 : 0);
						Criteria crit1 = new Criteria(new Column("ADSMComputerGeneralDetails", "OBJECT_GUID"),guid,0);
						Criteria criteria = new Criteria(new Column("ADSMComputerGeneralDetails", "COMPUTER_NAME"),null,1);
						// The GUID match is combined with a second condition on COMPUTER_NAME
						// before the computer row is fetched.
						crit1 = crit1.and(criteria);
						final ArrayList list = DBObjectUtil.getObjects("ADSMComputerGeneralDetails", "COMPUTER_NAME", attributeList, crit1);
						if(list == null || list.size() == 0) {
							message = "admp.mgmt.gpo_mgmt.error_object_not_found";//No I18N
						} else {
						final Hashtable hashtable = (Hashtable) list.get(0);
						final String dnValue = (String)hashtable.get(3020);
						final String ouName = DirectoryObjectUtil.getOUNameFromDN(dnValue);
						if (!objectOUList.contains(ouName)) {
							objectOUList.add(ouName);
						}
						final Properties pr = new Properties();
						pr.setProperty("RandomDelayInMinutes",String.valueOf(randomDelay));//No I18N
						pr.setProperty("Computer", (String) hashtable.get(3001));//No I18N
						// Unlike the CSV path, there is no one-second pause before the
						// modification.
						message = modifyComputer(guid,pr,audit_info,auditDataObj, setAttributeList, hashtable);
						}
						resultTable = "ADSMModifyComputerResult";//No I18N
					}
					// Outcomes are classified exactly as in the CSV action. A null or blank
					// message is a success, and an informational key is neither a success nor a
					// failure.
					if(message != null && message.trim().length() != 0){
						if(!informationStrings.contains(message)){
							isAllObjectsSucceeded = false;
						}
					}else{
						message = "admp.mgmt.common.statmsg.successfully_modified";
						auditObjectIdList.add(object_id);
						if(reportId == 6058)
						{
							message = "admp.mgmt.common.statmsg.triggered_successfully";//No I18N
						}
					}
					audit_info.put("error_msg", rb.getString(message));
					HDTAuditUtil.fillAuditObjectStatus(audit_info,auditDataObj,rb);
					// The status line carries the display values loaded at the start, together
					// with the localized message.
					updateStatus(prop, rb.getString(message), statusUpdater);
					// One result row per object, stored with the unlocalized message key. Each row
					// is added in its own persistence call, so rows already written remain even if
					// a later object fails.
					final Row row = new Row(resultTable);
					row.set("OBJECT_GUID", guid);//No I18N
					row.set("REPORT_GENERATION_ID", generationId);//No I18N
					row.set("MESSAGE", message);//No I18N
					DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).constructDataObject();
					dataObj.addRow(row);
					CommonUtil.getPersistence(new boolean[0]).add(dataObj);
				}
				// The closing sequence matches the CSV action: close the queue, save the audit,
				// mark the run complete, then report success state and help link.
				completedAction();
				CommonUtil.getPersistence(new boolean[0]).update(auditDataObj);
				isCompleted = true;
				((AutoReplyMgmtStatusUpdator) statusUpdater).setIsAllObjectsSucceeded(isAllObjectsSucceeded);
				if(!isAllObjectsSucceeded)
				{
					((AutoReplyMgmtStatusUpdator) statusUpdater).setHelpLink(AutoReplyAbstractListener.getHelpLink(this.reportId));
				}
				ArrayList<Long> auditIdList=new ArrayList<Long>();
				auditIdList.add(audit_id);
				Integer objectId = 1;
				// Orchestration covers every processed object. Notifications and custom actions
				// run only when at least one object succeeded, and cover only those objects.
				if(orchAuditObjectIdList.size()>0)
				{
					sIMFLogger.log( Level.INFO, "Orchestration triggered with report Id :: "+this.reportId+ " :: 1016" );//NO I18N
					OrchestrationTrigger orchestrationTrigger = new OrchestrationTrigger(auditIdList,orchAuditObjectIdList,guidOUName,objectId,new Hashtable(), this.loginId, reportId, domainName, rb);
					orchestrationTrigger.start();
				}
				
				if(auditObjectIdList.size()>0)
				{
					MgmtNotificationListener notifyListener = new MgmtNotificationListener();
					notifyListener.triggerNotification(auditIdList,auditObjectIdList,objectId,new Hashtable(),this.loginId, this.reportId, domainName, this.rb,new ArrayList(),objectOUList);
					CustomActionTrigger actionTrigger=new CustomActionTrigger(auditObjectIdList,objectId,null,this.loginId, this.reportId, domainName, rb,objectOUList);
					actionTrigger.start();
				}
				statusUpdater.setIsCompleted(true);
			} 
			catch (Exception e) {
				e.printStackTrace();
				if(queueRegID != null) {
					completedAction();
				}
				MgmtController.getInstance().getStatusUpdator(generationId).setIsCompleted(true);
			}
		}
	}
}
