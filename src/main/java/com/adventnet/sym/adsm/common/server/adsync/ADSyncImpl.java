/*
 * Runs a directory sync for one domain into database tables through a queue-based pipeline. The
 * caller first calls initialize with the domain and its list of object types. That call registers
 * the affected object classes and their columns with QueueHandler, opens a temp table and file,
 * and starts the SidQueue. Then, for each object type, initialize with that type picks a base
 * table and a SyncImplInterface worker, rows arrive through addRow, and waitForCompletion(type)
 * flushes that type. handleDeletedObjects marks removed objects during full syncs, and the
 * no-argument waitForCompletion and postNativeUpdation end the run by deregistering, closing the
 * writer and updating dependent tables, while updateOtherObjects refreshes domain-wide data apart
 * from this pipeline.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.ForestHandler;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;
import com.adventnet.sym.adsm.common.server.LCSServerHandler;
import com.adventnet.sym.adsm.common.server.LyncServerHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.SidQueue;
import com.adventnet.sym.adsm.common.server.delegation.ADMPGroupDelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianDataHandler;
import com.adventnet.sym.adsm.common.server.delegation.workflow.RequesterHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTApi;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueProperties;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.OSUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowGroupHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.adsync.ADSyncInterface;
import com.manageengine.ads.fw.adsync.ADSyncListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the state of one domain sync in instance fields; only temp and obj are shared across
 * instances.
 */
public class ADSyncImpl implements ADSyncInterface, NativeListener
{
	private static Logger logger = Logger.getLogger("ADSyncLogger");
	/**
	 * Bundle from the default getBundle call, used for the workflow technician updates;
	 * updateOtherObjects fetches its own bundle for the technician data.
	 */
	public  AdventNetResourceBundle rb = null;
	private String domainName = null;
	/**
	 * Derived from the domain name and handed to the SidQueue through setProperties.
	 */
	protected String sidTableName = null;
	/**
	 * Base table of the type most recently passed to initialize; null for types getBaseTableName
	 * does not map, which makes waitForCompletion and handleDeletedObjects skip their queue work.
	 */
	private String baseTableName = null;
	private String objectType = null;
	/**
	 * Registration id from QueueHandler; stays null when initialize found no object ids to
	 * register.
	 */
	private Long queueRegID = null;
	private boolean isFullSync = false;
	/**
	 * When true, the plain user, group and computer types get no base table and add no object ids
	 * or columns of their own.
	 */
	private boolean updateBaseTable = false;
	/**
	 * Maps each table name passed to getTableColumns to its attribute property list; shared with
	 * the worker through setProperties.
	 */
	private Hashtable attributeProps = null;

	protected ObjectClass objClass = null;
	protected QueueProperties queueProp = null;
	/**
	 * Multi-value tables of the current base table's object class, handed to the worker.
	 */
	ArrayList multiValueTables = null;

	/**
	 * Created with the instance, and anew by updateOtherObjects; started in initialize, the public
	 * updateSecurityPrincipals or updateOtherObjects and shut down at the end of each.
	 */
	protected SidQueue queue = null;
	protected boolean isCompleted = false;
	
	/**
	 * Replaced on every initialize and by the security principal and service account updates, so
	 * addRow always feeds the worker set last.
	 */
	protected SyncImplInterface adsync = null ;
	
	 /**
	  * Set by initializeTempFilesForValsTable, and all three stay null if it fails;
	  * postNativeUpdation only closes and deletes when writer is set.
	  */
	 protected String tempTableName = null;
	 /**
	  * Holds the temp directory while the file is opened, then the file's canonical path with
	  * forward slashes.
	  */
	 protected String dirName = null;
	 protected PrintWriter writer = null;
	 /**
	  * Last temp table id handed out, shared by all instances and changed only while holding obj.
	  */
	 public static Long temp=null;
	 /**
	  * Overwritten with this instance's temp id before the temp table is created.
	  */
	 protected Long time = System.currentTimeMillis();
	 private static Object obj = new Object();
	 /**
	  * Passed to the worker and then to WFAssigneeMacroHandler.updateManager when the run
	  * finishes.
	  */
	 protected Hashtable managerHash=null;
	 /**
	  * Running total across waitForCompletion(type) calls, logged only when above zero.
	  */
	 private long deletedMemberCount=0;
	 
	/**
	 * Only builds empty state; the domain setup waits for initialize(domainName, objectList,
	 * updateBaseTable).
	 */
	public ADSyncImpl()
	{
		queue = new SidQueue();
		managerHash=new Hashtable();
		queueProp = new QueueProperties();
		rb = ResourceBundleMgr.getInstance().getBundle();
		attributeProps = new Hashtable();
	}
	
	/**
	 * NativeListener callback for each search result; adsync must already be set by initialize or
	 * a security principal update, or this throws NullPointerException.
	 */
	public void addRow(Properties prop)
	{
		adsync.addRow(prop);
	}
		
	public void postADActions(Properties prop)
	{
	}
	
	/**
	 * Creates a uniquely numbered temp table shaped like ADSMGroupGeneralDetails with three
	 * columns, plus a text file of the same name under server.home's temp folder, opened for
	 * overwrite in QueueUtil's encoding. Any failure is only printed, leaving the later fields
	 * null.
	 */
	public void initializeTempFilesForValsTable()
    {
        try{

            QueryGeneratorFactory.getInstance().getQueryGenerator();

			String[] columns=new String[]{"OBJECT_GUID","DISTINGUISHED_NAME","GROUP_NAME"};
			ArrayList<String> columnsList=new ArrayList<String>(Arrays.asList(columns));

            // each instance gets a distinct id for its temp table
            synchronized(obj){
			  // Example: the first call in the process seeds temp with the current millis, say
			  // 5000, and the next instance gets 5001, so two instances started in the same
			  // millisecond still differ.
			  if(temp == null){
			    temp = System.currentTimeMillis();
			  }
			  else{
			    temp = temp + 1;
			  }
			  time = temp;
			}
			tempTableName = QueueUtil.createTempTableWithUVHID( "ADSMGroupGeneralDetails",time, columnsList);
			dirName = System.getProperty("server.home") + File.separator + "temp"+ File.separator;
			
			FileOutputStream fStream = new FileOutputStream(dirName + "" + tempTableName+".txt", false);
			OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream, QueueUtil.getFileEncoding());
		    writer = new PrintWriter(oStreamWriter, false); 
		    
		    File file = new File(dirName + "" + tempTableName+".txt");
			// From here dirName names the file itself rather than the directory; backslashes
			// become forward slashes.
			dirName = file.getCanonicalPath();
			dirName = dirName.replace('\\','/'); 
	}
        catch (Exception e){e.printStackTrace();}
    }	
	/**
	 * Fixed answers to the ADSyncInterface queries: not completed by this flag, every error
	 * accepted, no child-OU exclusion, no returned data and no duplicate rows.
	 */
	public boolean isCompleted()
	{
		return false;
	}
	
	public boolean handleError(Properties properties)
	{ 
		return true ;
	}
	
	public void setIsExcludeChildOU(Boolean isExcludeChildOU){}
	
	/**
	 * Native errors are ignored in both overloads.
	 */
	public void setNativeError(String domainName, Hashtable errorHash)
	{}
	
	public void setNativeError(String domainName, String dCName, Hashtable errorHash)
	{}
	
	public boolean isExcludeChildOU()
	{ 
		return false ;
	}
	
	public boolean isReturnData()
	{
		return false;
	}
	
	public boolean isDuplicateResultRow(Properties prop)
	{ 
		return false ;
	}
	
	/**
	 * Also overwrites objClass as a side effect, so after the run-level initialize it refers to
	 * the last table looked up. Returns a one-element list with that class's id.
	 */
	protected ArrayList getObjIdList(String tableName)
	{
		objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(tableName);
		ArrayList objectIds = new ArrayList() ;
		objectIds.add(objClass.getId());
		return objectIds;
	}
	
	protected Hashtable getTableColumns(String tableName)
	{
		return getTableColumns(tableName, null);
	}
	
	/**
	 * Returns a one-entry table from tableName to its column names in ReportAttributeHandler's
	 * order, except for OBJECT_GUID. Example: attributes NAME, OBJECT_GUID, MAIL give OBJECT_GUID,
	 * NAME, MAIL, and without OBJECT_GUID it is still added in front. The attribute list is also
	 * cached in attributeProps under the same table name, replacing any earlier entry.
	 */
	protected Hashtable getTableColumns(String tableName, String objType)
	{
		Hashtable hash = new Hashtable();
		ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, objType);
		attributeProps.put(tableName, attributeList);
		ArrayList columns = new ArrayList();
		for(int i=0;i<attributeList.size();i++)
		{
			Properties p =(Properties) attributeList.get(i);
			String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
			columns.add(columnName);
		}
		// OBJECT_GUID always comes first
		columns.remove("OBJECT_GUID");
		columns.add(0, "OBJECT_GUID");
		hash.put(tableName, columns);
		return hash;
	}
	
	/**
	 * Maps a sync type to its base table, ignoring case; unmapped types yield null. groupMember
	 * and primaryGroup share the group table, and the report types share the user or group table.
	 */
	private String getBaseTableName(String type)
	{
		String baseTableName = null;
		// With updateBaseTable set, user, group and computer fall through to null.
		if(!updateBaseTable ) {
			if (type.equalsIgnoreCase("user")) {
				baseTableName = "ADSMUserGeneralDetails";
			} else if (type.equalsIgnoreCase("group")) {
				baseTableName = "ADSMGroupGeneralDetails";
			} else if (type.equalsIgnoreCase("computer")) {
				baseTableName = "ADSMComputerGeneralDetails";
			}

		}
		if(type.equalsIgnoreCase("organizationalUnit") )
		{
			baseTableName = "ADSMOUDetails";
		}
		else if(type.equalsIgnoreCase("groupPolicyContainer"))
		{
			baseTableName = "ADSMGPODetails";
		}
		else if(type.equalsIgnoreCase("contact"))
		{
			baseTableName = "ADSMContactGeneralDetails";
		}
		else if(type.equalsIgnoreCase("groupMember") || type.equalsIgnoreCase("primaryGroup"))
		{
			baseTableName = "ADSMGroupGeneralDetails";
		}
		else if(type.equalsIgnoreCase("userReport"))
		{
			baseTableName = "ADSMUserGeneralDetails";
		}
		else if(type.equalsIgnoreCase("groupReport"))
		{
			baseTableName = "ADSMGroupGeneralDetails";
		}
		return baseTableName;
	}
	/**
	 * Per-type setup that must follow the run-level initialize, whose sidTableName, queueRegID,
	 * writer, tempTableName and attribute cache are passed on here. Returns searchString
	 * unchanged.
	 */
	public String initialize (String type, boolean isFullSync, String searchString)
	{
		objectType = type;
		this.isFullSync = isFullSync;
		// Resets the SidQueue's table and full-sync flag for this type before any rows arrive.
		queue.setProperties(sidTableName,isFullSync);		
		baseTableName =  getBaseTableName(type);
		logger.log(Level.INFO,"IS full sync for object "+type+" of domain "+this.domainName+" : "+isFullSync+" baseTableName : "+baseTableName);
		// Without a base table no queue object is set, and objClass and multiValueTables keep
		// whatever earlier calls left.
		if(baseTableName != null)
		{
			objClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objClass.getId());
			queueProp.setSyncType(type);
			queueProp.setDomainName(domainName);
			queueProp.setFullSync(isFullSync);
			// Attaches the sync type, domain and full-sync flag to this registration on the
			// class's queue.
			baseQueue.setQueueObject(queueRegID, queueProp);
			multiValueTables = objClass.getMultiValueTables();
		}	
		// The worker is chosen by objectType even when baseTableName is null.
		adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
		adsync.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue, multiValueTables, attributeProps,writer,tempTableName,managerHash);
		return searchString;
	}
	
	public void setSyncType(String syncType){}
	
	/**
	 * The attribute list and base DN are ignored; this overload and the next behave as the
	 * three-argument initialize.
	 */
	public String initialize (String objectType, boolean isFullSync, String searchString , ArrayList objectAttrib, String baseDN)
	{
		initialize(objectType, isFullSync, searchString);
		return searchString;
	}
	
	public String initialize (String objectType, boolean isFullSync, String searchString , ArrayList objectAttrib)
	{
		initialize(objectType, isFullSync, searchString);
		return searchString;
	}
	 
	/**
	 * Run-level setup: resolves the SID table and opens the temp table and file. It then collects
	 * class ids and column lists for every requested type, registers them with QueueHandler in one
	 * call and starts the SidQueue.
	 */
	public void initialize(String domainName, ArrayList objectList, boolean updateBaseTable)
	{
		this.domainName = domainName;
		this.updateBaseTable = updateBaseTable;
		sidTableName = CommonUtil.getSIDTableName(domainName);
		String type = null;
		Hashtable columns = new Hashtable();
		ArrayList objectIds = new ArrayList();
		initializeTempFilesForValsTable();
		// Type checks ignore case, but the contains checks below match exact strings.
		for(int i=0;i<objectList.size();i++)
		{
			type = (String)objectList.get(i);
			if(!updateBaseTable) {
				if (type.equalsIgnoreCase("user")) {
					objectIds.addAll(getObjIdList("ADSMUserGeneralDetails"));
					columns.putAll(getTableColumns("ADSMUserGeneralDetails"));
				} else if (type.equalsIgnoreCase("group")) {
					objectIds.addAll(getObjIdList("ADSMGroupGeneralDetails"));
					columns.putAll(getTableColumns("ADSMGroupGeneralDetails"));
				} else if (type.equalsIgnoreCase("computer")) {
					objectIds.addAll(getObjIdList("ADSMComputerGeneralDetails"));
					columns.putAll(getTableColumns("ADSMComputerGeneralDetails"));
				}

			}
			if(type.equalsIgnoreCase("organizationalUnit") )
			{
				objectIds.addAll(getObjIdList("ADSMOUDetails"));
				columns.putAll(getTableColumns("ADSMOUDetails"));
			}
			else if(type.equalsIgnoreCase("GroupPolicyContainer"))
			{
				objectIds.addAll(getObjIdList("ADSMGPODetails"));
				columns.putAll(getTableColumns("ADSMGPODetails"));
			}
			else if(type.equalsIgnoreCase("contact"))
			{
				objectIds.addAll(getObjIdList("ADSMContactGeneralDetails"));
				columns.putAll(getTableColumns("ADSMContactGeneralDetails"));
			}
			else if(type.equalsIgnoreCase("userReport"))
			{
				// Skips the user id when plain user is also listed, so the list user, userReport
				// without updateBaseTable adds it once. The plain and report column lists share
				// the table name as key, so whichever type comes later in objectList wins.
				if(updateBaseTable || !objectList.contains("user"))
				{
					objectIds.addAll(getObjIdList("ADSMUserGeneralDetails"));
				}
				columns.putAll(getTableColumns("ADSMUserGeneralDetails", "userReport"));//No I18N
					columns.putAll(getTableColumns("ADSMUserAccountDetails"));
					// Custom-detail columns are added only when O365MgmtHandlerUtil reports a
					// custom source anchor for the linked id.
					Long waadDomainId = O365MgmtHandlerUtil.getWaadIdFromADDomain(domainName);
					if(O365MgmtHandlerUtil.isSourceAnchorCustomAttribute(waadDomainId ,"user")) {
						columns.putAll(getTableColumns("ADSMUserCustomDetails"));
					}
			}
			else if(type.equalsIgnoreCase("groupReport"))
			{
				if(updateBaseTable || !objectList.contains("group"))
				{
					objectIds.addAll(getObjIdList("ADSMGroupGeneralDetails"));
				}
				columns.putAll(getTableColumns("ADSMGroupGeneralDetails", "groupReport"));
			Long waadDomainId = O365MgmtHandlerUtil.getWaadIdFromADDomain(domainName);
			if(O365MgmtHandlerUtil.isSourceAnchorCustomAttribute(waadDomainId ,"group")) {
				columns.putAll(getTableColumns("ADSMGroupCustomDetails"));
			}
		}
	}

		// Member types register the group class only with updateBaseTable set; otherwise they add
		// no id here.
		if((objectList.contains("groupMember") || objectList.contains("primaryGroup")) && updateBaseTable)
		{
			objectIds.addAll(getObjIdList("ADSMGroupGeneralDetails"));
		}
		/*Group member columns are left out only when the sync covers OU objects alone*/
		if(!objectList.contains("organizationalUnit") || objectList.size() > 1 )
		{
			columns.putAll(getTableColumns("ADSMGroupMembers"));
		}
		// With no ids, registration is skipped and queueRegID stays null, though the queue is
		// still started.
		if(!objectIds.isEmpty()){
			queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds,columns);
		}
		logger.log(Level.INFO,"Queue registration was completed for the domain "+domainName+" and reqisterationId is --> "+queueRegID+" -- updateBaseTable --> "+updateBaseTable);
		queue.start();
	}
	private void updateGroupMembers()
	{
	}
	
	/**
	 * Ends one type's pass: it pushes queued data for this registration into the base table and
	 * waits for the SidQueue only for user, group and computer. It also runs member
	 * post-processing for groupMember and adds the worker's deleted-member count to the run total.
	 * Always returns true.
	 */
	public boolean waitForCompletion (String type )
	{
		/*Update Base Table*/
		String baseTable = getBaseTableName(type);
		if(baseTable != null)
		{
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTable);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
			baseQueue.updateData(queueRegID);
		}	
		if(type.equalsIgnoreCase("user") || type.equalsIgnoreCase("group") || type.equalsIgnoreCase("computer"))
		{
			queue.waitForCompletion();
		}
		
		
		if(type.equalsIgnoreCase("groupMember") && isFullSync)
		{
			updateGroupMembers();
		}
		if(type.equalsIgnoreCase("groupMember"))
		{
			// These two steps run on every groupMember pass, full sync or not.
			adsync.updateEmptyValuesGuidProp();
			adsync.updateMemberDetails();
		}
		deletedMemberCount+=adsync.getDeletedMemberCount();
		return true;
	}
	
	/**
	 * Ends the whole run and shuts the queue down, so it is called once after every type is done.
	 */
	public void waitForCompletion()
	{
		logger.log(Level.FINE,"Waiting for completion "+queueRegID);
		queue.waitForCompletion();
		
		// Posting and deregistration depend on the base table of the last initialized type, so a
		// run that ends on an unmapped type does not reach them.
		if(baseTableName != null)
		{
			QueueHandler.getInstance().postNativeData(queueRegID);
			QueueHandler.getInstance().deRegister(queueRegID);
		}
		queue.shutDown();
		WFAssigneeMacroHandler.updateManager(managerHash);
		if(deletedMemberCount>0)
        {
           logger.log(Level.INFO,"No of deleted group members in this sync : "+deletedMemberCount);
        }
		
	}
	
	/**
	 * The stage selects the arguments given to updateDeletedObjects; comparisons ignore case, and
	 * any stage other than initial or error takes the last branch.
	 */
	public void handleDeletedObjects(String stage) throws Exception
	{
		// At the initial stage the queue object is set again with method usn, for every type with
		// a base table, full sync or not.
		if(baseTableName != null && stage.equalsIgnoreCase("initial"))
		{	
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
			queueProp.setMethod("usn");
			baseQueue.setQueueObject(queueRegID, queueProp);
		} 
		// Runs only on full syncs of types with a base table; groupMember and primaryGroup map to
		// the group table but are excluded.
		if( isFullSync && baseTableName != null  && !objectType.equalsIgnoreCase("groupMember") && !objectType.equalsIgnoreCase("primaryGroup"))
		{	
			logger.log(Level.FINE,"Handling the deleted objects  of stage "+stage);
			ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
			Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
			if(stage.equalsIgnoreCase("initial"))
			{
				baseQueue.updateDeletedObjects(domainName,baseTableName, 1, 2);
			}
			else if(stage.equalsIgnoreCase("error"))
			{
				baseQueue.updateDeletedObjects(domainName,baseTableName, 2, 1);
			}
			else
			{
				baseQueue.updateDeletedObjects(domainName,baseTableName, 2, 0);
			}
		} 
	}
	
	/**
	 * updateDetails must hold a Boolean under IS_OTHERS_SYNC, or unboxing throws
	 * NullPointerException. The temp file is closed and deleted at the end whatever the flags.
	 */
	public void postNativeUpdation(Hashtable updateDetails) 
	{
		logger.log(Level.FINE,"postNativeUpdation of domain "+domainName);
		ArrayList objectList = (ArrayList)updateDetails.get("OBJECTS");
		boolean isOthersSync = (Boolean)updateDetails.get("IS_OTHERS_SYNC");
		if(isOthersSync) {
			logger.log(Level.FINE, "Updating auth object");
			HDTApi.getInstance().updateAuthObject();
			PostADSyncHandler.deleteFromLayoutValsTables(new String[]{"FcMemberOfVals","FcConfigMemberOfWithPGVals","FcConfigMemberOfVals"},"ADSMGroupGeneralDetails",domainName);
		}
		if(isOthersSync)
		{
			ADSyncUtil.updateOUObjectClass();
		}
		// On a full others-sync it rebuilds the SID table if SidTableUtil says it is not yet
		// updated, then drops this domain's ADSMADObjectsCount rows with REPORT_ID -1. A failed
		// delete is only printed; the template tables are refreshed either way.
		if(isOthersSync && isFullSync)
		{
			boolean isSIDUpdated = SidTableUtil.isSidTableUpdated(domainName,-1);
			if(!isSIDUpdated)
			{
				SidTableUtil.modifySIDTable(domainName);	
				try{
					Criteria c = new Criteria( Column.getColumn("ADSMADObjectsCount","DOMAIN_NAME"), domainName, 0);
					c = c.and(new Criteria( Column.getColumn("ADSMADObjectsCount","REPORT_ID"), Integer.valueOf(-1), 0));
					CommonUtil.getPersistence().delete(c);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			FcLayoutUtil.updateTemplateTables();
         
		}
		if(isOthersSync && isFullSync)
		{
			// When updateGUIDandDNForLayout returns false, the layout value tables are rebuilt and
			// any ADSMADObjectsCount rows with REPORT_ID 6001 are removed; delegated OU DNs are
			// updated in both cases.
			boolean isLayoutValsUpdated = ADSyncUtil.updateGUIDandDNForLayout();
			if(!isLayoutValsUpdated)
			{
				PostADSyncHandler.updateLayoutvalsTable();
				PostADSyncHandler.updateDNForMemberOfVals();
				PostADSyncHandler.updateObjectGUIDForManagerandContainerBulkVals();
				try{
                  Criteria criteria = new Criteria( Column.getColumn("ADSMADObjectsCount","REPORT_ID"), Integer.valueOf(6001), 0);
                  DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount",criteria);
                  if(!dataObject.isEmpty()){
                     CommonUtil.getPersistence().delete(criteria);}
                    
                   
                    }catch (Exception e) { e.printStackTrace(); }
			}
			PostADSyncHandler.updateDNForDelegatedOUs();
		}
		// dirName holds the temp file path by now, so this removes the file written through
		// writer.
		if(writer != null)
		{
			writer.close();
			FileManager.deleteFile(dirName);
		}
	}
	/**
	 * Standalone pass for one domain that starts the queue itself. It searches the WellKnown
	 * Security Principals container under the configuration naming context with this object as
	 * listener, so results reach the foreignSecurityPrincipal worker through addRow, then waits
	 * and shuts the queue down. baseTableName and queueRegID are passed as they stand, and errors
	 * are only printed.
	 */
	public void updateSecurityPrincipals(String domainName, Long loginId)
	{
           
		try
		{
			this.domainName = domainName;
			sidTableName = CommonUtil.getSIDTableName(domainName);
			objectType = "foreignSecurityPrincipal";
			this.isFullSync = true;
			queue.setProperties(sidTableName,true);
			queue.start();
			adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
			adsync.setProperties(domainName, baseTableName, objectType, queueRegID, isFullSync, queue);
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ADHandler.searchSIDs(domainName, loginId, "CN=WellKnown Security Principals,"+domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), "(objectClass="+objectType+")", this);
			queue.waitForCompletion();
			queue.shutDown();
		}catch(Exception e)
		{
			e.printStackTrace();
			queue.shutDown();
		}
	}
	
	/**
	 * Same search as the public version, but it uses login id 1L and the instance's current domain
	 * and SID table. It neither starts nor shuts down the queue, and it leaves objectType and
	 * adsync replaced for whatever follows.
	 */
	private void updateSecurityPrincipals()
	{
		try
		{
			objectType = "foreignSecurityPrincipal";
			this.isFullSync = true;
			queue.setProperties(sidTableName,true);
			adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
			adsync.setProperties(domainName, null, objectType, queueRegID, isFullSync, queue);
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, 1L);
                    
                        ADHandler.searchSIDs(domainName, 1L , "CN=WellKnown Security Principals,"+domainDetails.getProperty("CONFIGURATION_NAMING_CONTEXT"), "(objectClass="+objectType+")", this);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Searches the default naming context for managed and group managed service accounts through
	 * the serviceAccount worker, under the same queue rules as the private security principal
	 * update.
	 */
	private void updateServiceAccounts()
	{
		try
		{
			objectType = "serviceAccount";
			this.isFullSync = true;
			queue.setProperties(sidTableName,true);
			adsync = SyncImplFactory.getInstance().getSyncImpl(objectType);
			adsync.setProperties(domainName, null, objectType, queueRegID, isFullSync, queue);
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, 1L);
                        ADHandler.searchSIDs(domainName, 1L , domainDetails.getProperty("DEFAULT_NAMING_CONTEXT") , "(|(objectClass=msDS-ManagedServiceAccount)(objectClass=msDS-GroupManagedServiceAccount))", this);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void updateCrossDomainGroupMembers(String domainName){}
	
	private void updateForeignSecurityPrincipals(String domainName){}

	/**
	 * Updates group- and OU-based workflow technicians for every enabled login except the admin
	 * id, and returns the full list with the admin id included.
	 */
	public ArrayList<Long> syncGroupOUBasedWFTechnicians() {
		ArrayList<Long> wfTechIdList = RequesterHandler.getEnabledWftLoginIds();
		for(Long loginId : wfTechIdList){
			if(!loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
				WorkflowGroupHandler.getHandler().updateGroupBasedWFT(loginId,rb);
			}
		}
		return wfTechIdList;
	}

	/**
	 * Refreshes domain-wide data as login id 1L: forest and trusts, servers, policies, OS and UPN
	 * data, replication, organisation attribute values, cloud domain data and technician data.
	 * Returns at once when ADHandler reports the server is not running.
	 */
	public void updateOtherObjects(Properties prop) throws Exception
	{
		Long loginId = 1L;
		String domainName = (String)prop.get("DOMAIN_NAME");
		if (!ADHandler.checkServerStatus(domainName, loginId)){
			logger.log(Level.INFO, "Status update of scheduleUpdate : ADServer Not Running. Updates quits");
			return;
		}
		// The domain cache is cleared before the forest and trust updates below.
		DomainUtil.getDomainCacheMgr().removeCacheData(domainName);
		ForestHandler.updateForestDetails(domainName);
		DomainUtil.addLocalRootDomainNamingContext();
		ForestHandler.addGCs(domainName,true);
		ForestHandler.filltrustDetails(domainName);
		ForestHandler.updateTrustedDomainName(domainName);
		// Exchange server querying is skipped only when the setting equals true, ignoring case;
		// offline address lists and mailboxes are still added.
		String skipExchangeQuerying=ADSMPersUtil.getProductConfiguration("SKIP_EXCHANGE_SERVER_QUERYING");//NO I18N
		if(!"true".equalsIgnoreCase(skipExchangeQuerying))//NO I18N
		{
	      ExchangeHandler.addExchangeServers(domainName, loginId, true);
		}
		LCSServerHandler.addLCSServers(domainName, loginId, true);
		LyncServerHandler.updateServerDetails(domainName,loginId); 
		ExchangeHandler.addExchangeOfflineAddressList(domainName,loginId, true) ;
		// These two calls replace objectType and adsync and push rows into a queue of this
		// domain's SID table, started here and shut down once they are written.
		this.domainName = domainName;
		sidTableName = CommonUtil.getSIDTableName(domainName);
		queue = new SidQueue();
		queue.start();
		updateSecurityPrincipals();
		updateServiceAccounts();
		queue.waitForCompletion();
		queue.shutDown();
		ExchangeHandler.addMailBoxObjects(domainName, loginId, true);	
		PolicyHandler.addPolicies(domainName,loginId);
		OSUtil.updateOSTable(domainName);
		DomainUtil.updateUpnSuffixes(domainName, loginId);
		GPOMgmtHandler.updateWMIFilters(domainName,loginId);
		// Replication sync runs on its own thread, and this method goes on without waiting for it.
		ReplicationUtil.ReplSyncThread rsT = new ReplicationUtil.ReplSyncThread(domainName, Boolean.TRUE);
		rsT.start(); 

		Boolean titleIsSyncWithAD = InputsUtil.getRefValue("TITLE_IS_SYNC_WITH_AD");
		Boolean deptIsSyncWithAD = InputsUtil.getRefValue("DEPT_IS_SYNC_WITH_AD");
		Boolean officeIsSyncWithAD = InputsUtil.getRefValue("OFFICE_IS_SYNC_WITH_AD");
		Boolean compIsSyncWithAD = InputsUtil.getRefValue("COMP_IS_SYNC_WITH_AD");
		
		// One base table refresh for User and CONTACT comes before the per-attribute updates
		// whenever any of the four flags is set. Each set flag then copies its column into both
		// the user and contact tables.
		if(titleIsSyncWithAD || deptIsSyncWithAD || officeIsSyncWithAD || compIsSyncWithAD)
		{
			DomainHandler.checkForBaseTableRefresh(domainName,loginId,new String[]{"User","CONTACT"},true);
		}

		if(titleIsSyncWithAD)
		{
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMUserGeneralDetails","TITLE","TITLE");
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMContactGeneralDetails","TITLE","TITLE");
		}
		if( deptIsSyncWithAD )	
        {
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMUserGeneralDetails","DEPARTMENT","DEPT");
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMContactGeneralDetails","DEPARTMENT","DEPT");
		}
		if( officeIsSyncWithAD )
		{
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMUserGeneralDetails","OFFICE","OFFICE");
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMContactGeneralDetails","OFFICE","OFFICE");
		}
		if(compIsSyncWithAD )
		{
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMUserGeneralDetails","COMPANY","COMPANY");
			InputsUtil.updateOrgAttribValuesFromAD(domainName,"ADSMContactGeneralDetails","COMPANY","COMPANY");
		}
		O365MgmtHandler.updateDomainData(domainName);
		GoogleAppMgmtHandler.updateDomainData(domainName);
		HelpdeskUtil.updateAAAUserConfigurations(domainName);
		ADMPGroupDelegationUtil.updateADMPGroupConfigurations(domainName);
		updateCrossDomainGroupMembers(domainName);
		updateForeignSecurityPrincipals(domainName);
		ArrayList<Long> updatedLoginIdList = syncGroupOUBasedWFTechnicians();
		ArrayList<Long> loginIds = HelpdeskUtil.getAllHDTs(domainName);
		logger.log(Level.INFO, "Group data update started for loginIds:"+loginIds);
		// This local bundle, fetched for login id 1L, shadows the rb field for the technician
		// updates.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		for(Long id : loginIds){
			TechnicianDataHandler.getDataHandler().updateTechnicianData(id,rb);
		}
		logger.log(Level.INFO, "Group data update completed for wfTechLoginIds :"+updatedLoginIdList);
		logger.log(Level.INFO, "Group data update completed for loginIds:"+loginIds);
		HelpdeskUtil.forceOutDeletedorDisabledAcc(domainName);
	}	
	
	/**
	 * Base table of the last initialized type, or null if it was not mapped.
	 */
	public String getTableName()
	{
		return baseTableName;
	}
	
	public String createMultiDCTable(String dcName){
		return null;
	}

	/**
	 * Only sets the name; unlike initialize, the SID table name is not recomputed.
	 */
	public void setDomainName(String domainName){
		this.domainName = domainName;
	}

	public void setAttributeList(ArrayList arg0) {
		
	}

	public void setMultiDCTableName(String tableName) {
		
	}
	
	public void setOtherProperties(Hashtable otherPropertiesHash){}

	public boolean isSyncSuccess() {
		return false;
	}

	public void setADSyncListener(ADSyncListener adSyncListener) {
		
	}

}
