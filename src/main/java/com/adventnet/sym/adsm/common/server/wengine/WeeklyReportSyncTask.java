/*
 * Runs a weekly maintenance pass over the directory report data. On a day that counts as an off
 * day, it first clears flagged computer rows and then starts the full synchronizations that are
 * due. After that, on every run, it resets and resyncs PSO attributes, re-adds a flagged
 * attribute, refreshes Google Workspace users and rebuilds the ML peer cache. Every call to
 * runSyncAndWaitForCompletion here turns waiting on, so those syncs run strictly one after
 * another. Several steps are one-shot migrations gated by entries in the temp-parameter store, and
 * each deletes its entry once done.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.iam.GAppsRefreshListener;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.peergroup.ClusterHandler;
import com.adventnet.sym.adsm.common.server.queue.Queue;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.adsync.ADSyncLoadBalancer;
import com.manageengine.ads.fw.adsync.ADSyncUtil;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;
import com.manageengine.ads.fw.util.BusinessHoursHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task class to run the weekly synchronization operations all reports
 */
public class WeeklyReportSyncTask implements Task{
	
    /**
     * Shared static logger, so the task instance and all the static helpers write their progress
     * to the same ReportLogger channel.
     */
    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    /**
     * Process-wide guard for checkAndRemoveDuplicateGUIDs; it is set on the first call and never
     * reset in this class, so the duplicate cleanup is tried at most once per loaded class, even
     * when that try finds no flag or fails.
     */
    private static boolean isDuplicatesRemoved = false;
    
	/* (non-Javadoc)
	 * @see com.adventnet.taskengine.Task#executeTask(com.adventnet.taskengine.TaskContext)
	 */
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Steps run in this fixed order; only the GMSA cleanup and the full sync depend on the day
        // check, and everything from the PSO update onward runs on each execution.
        reportLogger.log(Level.INFO,"Scheduling the Weekly Full Sync Scheduler Task.....");

        // The Boolean result is unboxed here; it cannot be null, because the method's local starts
        // as FALSE and is only ever set to TRUE.
        if(isNonBusinessHour()){
            // Runs before runFullSync, so the flagged computer rows are gone before any computer
            // full sync in the same pass.
            checkAndRemoveGMSAFromComputerBaseTable();
            runFullSync();
        }

        reportLogger.log(Level.INFO,"Weekly Full Sync Task Completed.....");

        reportLogger.log(Level.INFO,"Weekly PSO update starts...");
        doWeeklyPSOUpdate();
        reportLogger.log(Level.INFO,"Weekly PSO update Finished...");

        reportLogger.log(Level.INFO,"PSO dependent Attribute sync starts.....");
        runPSODepAttrSync();
        reportLogger.log(Level.INFO,"PSO dependent Attribute sync Finished.....");

        reportLogger.log(Level.INFO, "Moved attributes sync starts.....");
        syncForMovedAttributes();
        reportLogger.log(Level.INFO, "Moved attributes sync Finished.....");

        reportLogger.log(Level.INFO, "GApps deleted users sync starts.....");
		checkForDeletedGAppsUser();
        reportLogger.log(Level.INFO, "GApps deleted users sync Finished.....");

        reportLogger.log(Level.INFO, "ML Peer Model Update Starts.....");
        // Not wrapped in a try block, so an exception thrown here leaves executeTask and
        // PostPPMProcessor.doPostPPMChanges is not reached.
        ClusterHandler.getInstance().initializeMLPeerInfoCache("USER_GRP_MEMBERSHIP_SUGGESTION");
        reportLogger.log(Level.INFO, "ML Peer Model Update Finished.....");

        PostPPMProcessor.doPostPPMChanges();
	}

	/* (non-Javadoc)
	 * @see com.adventnet.taskengine.Task#stopTask()
	 */
	@Override
	public void stopTask() throws TaskExecutionException {
		// do nothing
	}

    /**
     * Resets PSO_RESULTANT once through the queue that owns the user base table, then adds
     * policies and runs a waited PSO attribute sync for each configured domain. The reset comes
     * before every domain sync, so the values those syncs write are not cleared afterwards. One
     * try block wraps the loop, so an exception in one domain skips all remaining domains.
     */
    public static void doWeeklyPSOUpdate()
    {
        try
        {
            String baseTableName = "ADSMUserGeneralDetails";
            // The object class looked up by base table gives the id of the queue responsible for
            // ADSMUserGeneralDetails.
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName(baseTableName);
            Queue baseQueue = QueueHandler.getInstance().getQueue(objectClass.getId());
            baseQueue.updateBaseTableColumnString(baseTableName,null,"PSO_RESULTANT","-");

            ArrayList domainList= DomainInfoCache.getInstance().getconfiguredDomainList();
            for (int i=0; i<domainList.size(); i++)

            {
                String domainName=(String)domainList.get(i);
                // The domain's policies are added under the admin login id before that domain's
                // PSO sync starts.
                PolicyHandler.addPolicies(domainName,CommonUtil.ADMIN_LOGIN_ID);
                runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.PSO_SYNC_ATTR, Boolean.TRUE, Boolean.TRUE,domainName);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called after doWeeklyPSOUpdate in executeTask; since every PSO sync there waited for
     * completion, these syncs start only after all of them ended. It uses the same per-domain
     * loop, where one failure skips the rest.
     */
    public static void runPSODepAttrSync()
    {
        try {
            ArrayList domainList= DomainInfoCache.getInstance().getconfiguredDomainList();
            for (int i=0; i<domainList.size(); i++)
            {
                String domainName=(String)domainList.get(i);
                runSyncAndWaitForCompletion("USER_REPORTS", ADSyncConstants.PSO_DEP_SYNC_ATTR, Boolean.TRUE, Boolean.TRUE,domainName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Check for is current time is non busiess hours.
     *
     * @return the boolean - returns true only in case time not belongs to business hours
     */
    public Boolean isNonBusinessHour() {
        // Starts as FALSE, so any exception yields FALSE and the full sync is skipped; one example
        // is stored business hours without a DAYS array, for which org.json's getJSONArray throws.
        Boolean isNonBusinessHour = Boolean.FALSE;
        try{
            Long userId = CommonUtil.ADMIN_LOGIN_ID;
            JSONObject businessHour = BusinessHoursHandler.getBusinessHours(userId);

            // Calendar.DAY_OF_WEEK numbers Sunday as 1 up to Saturday as 7, the same numbering the
            // DAYS entries are compared with.
            Date today = new Date(); 
            //Get the Current Date & Time    
            Calendar cal = Calendar.getInstance(); 
            //Get the day of week  
            int day = cal.get(Calendar.DAY_OF_WEEK);
            cal.setTime(today); 

            // TRUE when today's number appears in the stored DAYS array. For example, DAYS [1,7]
            // on a Saturday matches 7 at index 1 and ends the loop.
            if(businessHour != null){
                JSONArray days = businessHour.getJSONArray("DAYS");
                for(int i=0;i<days.length();i++) {
                    if(days.getInt(i) == day){
                        isNonBusinessHour = Boolean.TRUE;
                       break;
                    }
                }
            }else{ // by default set saturday as nonbsuiness day
                // With no stored business hours, only Saturday, value 7, qualifies.
                if(day==7){
                    isNonBusinessHour = Boolean.TRUE;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isNonBusinessHour;
    }
        

	/**
	 * Walks every domain's synchronization entries, keeping only DATA_SYNC_ID 2 and 3. For each
	 * report type of the entry's sync object, it starts a full sync when the entry's interval has
	 * passed or the one-time force flag is set. Id 3 entries use the multi-DC sync and id 2
	 * entries use runSyncAndWaitForCompletion. The whole walk sits in one try block, so an
	 * exception in any entry ends the pass for all entries still left.
	 */
	public static void runFullSync() {
		try {
			Boolean isForceFullSyncNeeded = false;
            // The force flag is read and then deleted, so it applies to this run only;
            // Boolean.valueOf treats any value other than a case-insensitive "true" as false.
            String paramValue = ADSMPersUtil.getTempParameter("IS_FROCE_FULL_SYNC_ENABLED");
            if(paramValue != null) {
                isForceFullSyncNeeded = Boolean.valueOf(paramValue);

                reportLogger.log(Level.INFO, "Delete IS_FROCE_FULL_SYNC_ENABLED entry from ADSMTempParams started");
                ADSMPersUtil.deleteTempParameter("IS_FROCE_FULL_SYNC_ENABLED");
                reportLogger.log(Level.INFO, "Delete entry from ADSMTempParams completed");
            }
            
            // Interval settings are fetched only for the two sync ids handled below; syncSettings
            // supplies fullSyncInterval for each entry.
            Integer[] arr= {2,3};
            HashMap<Integer,Long> syncSettings=ADSyncUtil.getSyncSettings( new ArrayList<Integer>(Arrays.asList(arr)));
		    HashMap<String,ArrayList> syncDetails=ADSyncUtil.getSynchronizationDetails();
            HashMap<Long,HashMap> syncObjectDetails=ADSyncUtil.getSyncObjectDetails();
            
            for (String domainName : syncDetails.keySet()) {
		        ArrayList<HashMap> list = syncDetails.get(domainName);
                for(HashMap h : list) {
                    
                    Integer dataSyncId=(Integer)h.get("DATA_SYNC_ID");
                    if(!dataSyncId.equals(2)&&!dataSyncId.equals(3)) {
                        continue;
                    }
                    
                    Boolean isMultiDCSync = Boolean.FALSE;
                    // Id 3 selects the multi-DC path; id 2 takes the single sync path.
                    if(dataSyncId.equals(3)) {
                        isMultiDCSync = Boolean.TRUE;
                    }

                    Long lastFullRefreshTime=(Long)h.get("FULL_REFRESHED_TIME");
                    Long objectId=(Long)h.get("OBJECT_ID");
                    // The entry's OBJECT_ID keys the sync object details, which give the report
                    // types and the attribute list used below.
                    HashMap syncObject=syncObjectDetails.get(objectId);
                    ArrayList<String> reportTypes =(ArrayList<String>)syncObject.get("REPORT_TYPE");
                    ArrayList objectAttrib =(ArrayList) syncObject.get("ATTRIB_LIST");
                    Long fullSyncInterval=syncSettings.get(dataSyncId);
                                
                    long currentTime = System.currentTimeMillis();      
                    // Time elapsed since the last full refresh is compared with the interval. For
                    // example, last refresh 1,000, now 9,000 and interval 5,000 give 8,000 >
                    // 5,000, so the entry is due; an exact tie is not due.
                    boolean isFullSyncDue = (currentTime - lastFullRefreshTime) > fullSyncInterval;
                    if(isFullSyncDue == false && isForceFullSyncNeeded == false){
                        continue;
                    }
                    for(String reportType : reportTypes)
                        {
                            // A forced run on an entry that is not yet due is limited to
                            // USER_REPORTS; due entries sync all their report types.
                            if(isForceFullSyncNeeded ==true && isFullSyncDue== false && !reportType.equals("USER_REPORTS")){
                                continue;
                            }

                            if(isMultiDCSync){
                                ArrayList<String> reportDomains = new ArrayList<String>();
                                reportDomains.add(domainName);
                                String baseTableName = "ADSMUserGeneralDetails";

                                // Only COMPUTER_REPORTS switches the multi-DC base table; every
                                // other report type uses the user base table.
                                if(reportType.equalsIgnoreCase("COMPUTER_REPORTS")){
                                    baseTableName = "ADSMComputerGeneralDetails";
                                }
                                // Called once per report type on both paths, but the static guard
                                // lets only the first call in the process do any work.
                                checkAndRemoveDuplicateGUIDs();
								com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.runMultiDCSyncAndWaitForCompletion(reportDomains, baseTableName, CommonUtil.ADMIN_LOGIN_ID, Boolean.TRUE,Boolean.TRUE,Boolean.FALSE);

                            }else{

                                // Runs before the sync, so a matching security ACE object has
                                // already left USN retrieval when its sync starts.
                                checkAndRemoveUSNFor8020Build(reportType,objectId);

                                checkAndRemoveDuplicateGUIDs();

                                // If the object's list already holds primaryGroupID, this report
                                // type is skipped outright rather than synced; continue moves on
                                // to the next report type.
                                if(objectAttrib.contains("primaryGroupID")){
                                    continue;
                                }
                                // new ArrayList copies the list, so the additions and removals
                                // below leave the syncObject's own attribute list unchanged.
                                ArrayList syncAttrib = new ArrayList(objectAttrib);
                                // For example, [member, cn, isDeleted] becomes [member, cn,
                                // primaryGroupID], which is then passed as a String array.
                                if(syncAttrib.contains("member")){
                                    syncAttrib.add("primaryGroupID");
                                }
                                syncAttrib.remove("isDeleted");
                                runSyncAndWaitForCompletion(reportType, (String[]) syncAttrib.toArray(new String[syncAttrib.size()]), Boolean.TRUE, Boolean.TRUE,domainName);
                            }
                        }
                    }
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Initiates the synchronization process and waits for the completion of the operation
	 */
	private static void runSyncAndWaitForCompletion(String reportType, String[] attrList, Boolean isFullSync, Boolean isWaitForCompletion,String domainName) {
		// Each call syncs one report type for one domain, passing the domain's configured
		// Properties from getDomainList and a fresh random Long to synchronizeData.
		try {
			ADSyncStatusObject adSyncStatusObject = null;
			Random generateRdm = new Random();
			ArrayList reportTypes = new ArrayList();
			reportTypes.add(reportType);
			// Ranged attributes for the list are registered before the sync is started.
			com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil.addRangedAttributes(StrUtil.getList(attrList), null);
			adSyncStatusObject = ADSyncLoadBalancer.getInstance().synchronizeData(StrUtil.getList(attrList), (ArrayList) null, getDomainList(domainName, CommonUtil.ADMIN_LOGIN_ID), reportTypes, CommonUtil.ADMIN_LOGIN_ID, Boolean.FALSE, new Hashtable(), Integer.valueOf(2), Long.valueOf(generateRdm.nextLong()), isFullSync);
			// With waiting on, the caller blocks until the returned status reports its view sync
			// complete; any exception from setup or the sync is printed and the method returns
			// normally.
			if (isWaitForCompletion) {
				waitForCompletion(adSyncStatusObject);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Wait for the completion of synchronization operation
	 */
	private static void waitForCompletion(ADSyncStatusObject syncStatusObject) {
		// Polls every 100 ms with no time limit; a null status object returns at once, and an
		// interrupt during sleep is printed and polling goes on.
		while (syncStatusObject != null && !syncStatusObject.isViewSyncCompleted) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
		}
			}
	}
	
    /**
     * Wraps the domain's configured Properties in a one-element list, the form passed to
     * synchronizeData as its domain argument.
     */
    private static ArrayList getDomainList(String domainName2, Long loginId) throws Exception {
        Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName2, loginId);
		
		ArrayList domainList = new ArrayList();
		domainList.add(domainDetails);
		
		return domainList;
	}

	/**
	 * One-shot step driven by the RE_ADD_NECESSARY_ATTR temp parameter. When it reads "true" and
	 * userAccountControl is listed under the builtin attribute object, a userAccountControl row is
	 * added for the general attribute object. Then accountExpires is synced for every configured
	 * domain.
	 */
	public static void syncForMovedAttributes()
  {
    try
    {
      String moveFlag = ADSMPersUtil.getTempParameter("RE_ADD_NECESSARY_ATTR");
      // Any other value, or no entry at all, skips the work, but the parameter is still deleted
      // further down.
      if ((moveFlag != null) && (moveFlag.equalsIgnoreCase("true")))
      {
        reportLogger.log(Level.INFO, "Getting destination ObjectID");
        Column column = Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE");
        Criteria destinationnCriteria = new Criteria(column, "user_report_general_attributes", 0);
        // The destination is the sync object whose OBJECT_TYPE is user_report_general_attributes;
        // only its first row is read.
        DataObject dataObject = CommonUtil.getPersistence().get("ADSADSyncObjects", destinationnCriteria);

        if ((dataObject != null) && (!(dataObject.isEmpty())))
        {
          Row destnRow = dataObject.getRow("ADSADSyncObjects");
          Long destnObjectID = (Long)destnRow.get("OBJECT_ID");

          SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSADSyncObjAttributes"));
          Column column1 = Column.getColumn("ADSADSyncObjects", "OBJECT_TYPE");
          Criteria crit = new Criteria(column1, "user_report_builtin_attributes", 0);
          Criteria crit2 = new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), "userAccountControl", 0);
          crit = crit.and(crit2);
          // The join to ADSADSyncObjects lets the criteria filter attribute rows by their owning
          // object's OBJECT_TYPE.
          Join join = new Join("ADSADSyncObjAttributes", "ADSADSyncObjects", new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 1);
          selectQuery.addJoin(join);
          selectQuery.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"));
          selectQuery.addSelectColumn(Column.getColumn("ADSADSyncObjAttributes", "OBJECT_ID"));

          selectQuery.setCriteria(crit);
          DataObject dataObj1 = CommonUtil.getPersistence().get(selectQuery);

          if ((dataObj1 != null) && (!(dataObj1.isEmpty())))
          {
            // The new row is added to the fetched DataObject, so the single update call writes it.
            Row newRow = new Row("ADSADSyncObjAttributes");
            newRow.set("OBJECT_ID", destnObjectID);
            newRow.set("ATTRIB_LDAP_NAME", "userAccountControl");
            dataObj1.addRow(newRow);
            CommonUtil.getPersistence().update(dataObj1);
            ArrayList domainList = DomainInfoCache.getInstance().getconfiguredDomainList();
            for (int i = 0; i < domainList.size(); ++i) {
                String domainName = (String)domainList.get(i);
              // Each domain's sync waits for completion before the next domain starts.
              runSyncAndWaitForCompletion("USER_REPORTS", new String[] { "accountExpires" }, Boolean.valueOf(true), Boolean.valueOf(true),domainName);
            }

          }

          // Logged whenever the destination object exists, even when no builtin userAccountControl
          // row was found.
          reportLogger.log(Level.INFO, "Successfully moved userAccountControl attributes");
        }

        
      }
      // Deleted whether or not the flag was true; an exception earlier jumps past this line and
      // leaves the parameter in place, so the next weekly run tries again.
      ADSMPersUtil.deleteTempParameter("RE_ADD_NECESSARY_ATTR");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

    
    /**
     * When the REMOVE_DUPLICATE_GUID temp parameter exists, deletes every row tied to an id from
     * getDuplicteGUIDList, then removes the parameter.
     */
    private static void checkAndRemoveDuplicateGUIDs() {
        try {
            if(isDuplicatesRemoved) {
                return;
            }
            // The guard is set before the parameter check, so a missing parameter or a later
            // exception still prevents another try in this process.
            isDuplicatesRemoved= true;
            String paramValue = ADSMPersUtil.getTempParameter("REMOVE_DUPLICATE_GUID");
            if(paramValue == null)
            {
                return ;
            }

            
            // An empty list only clears the parameter, in the else branch.
            ArrayList<Long> uniqueIdList = getDuplicteGUIDList();
            if(!uniqueIdList.isEmpty())
            {

                reportLogger.log(Level.INFO, "Total duplicate guids count  :: " +uniqueIdList.size());

                // The four base tables and the GUID mapping table each get one delete of rows
                // whose UNIQUE_ID is in the list.
                String[] tableNames = { "ADSMUserGeneralDetails", "ADSMComputerGeneralDetails", "ADSMContactGeneralDetails", "ADSMOUDetails", "ADSMADUVHVsGuidMapping" };
                for (int i = 0; i < tableNames.length; i++)
                {
                    reportLogger.log(Level.INFO, "delete duplicate guid starts for   ::: " +tableNames[i]);
                    DeleteQuery deleteQuery = new DeleteQueryImpl(tableNames[i]);
                    deleteQuery.setCriteria(new Criteria(Column.getColumn(tableNames[i], "UNIQUE_ID"), uniqueIdList.toArray(), 8));
                    CommonUtil.getPersistence().delete(deleteQuery);
                    reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " +tableNames[i]);

                }

                String tableName = "ADSMLinkedAttrMemberDetails";
                reportLogger.log(Level.INFO, "delete duplicate guid starts for   ::: " +tableName);

                
                 // In the linked member and manager tables, a row is deleted when either its front
                 // link or its back link id is in the list; the cross-domain table below is
                 // matched on FRONTLINK_OBJECT_ID only.
                 DeleteQuery delQuery = new DeleteQueryImpl(tableName);
                 Criteria crit = new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), uniqueIdList.toArray(), 8);
                 crit =crit.or(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"), uniqueIdList.toArray(), 8));
                 delQuery.setCriteria(crit);
                 CommonUtil.getPersistence().delete(delQuery);
                 reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " +tableName);

                 tableName = "ADSMLinkedAttrManagerDetails";
                 reportLogger.log(Level.INFO, "delete duplicate guid starts for   ::: " +tableName);
                 delQuery = new DeleteQueryImpl(tableName);
                 crit = new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), uniqueIdList.toArray(), 8);
                 crit =crit.or(new Criteria(Column.getColumn(tableName, "BACKLINK_OBJECT_ID"), uniqueIdList.toArray(), 8));
                 delQuery.setCriteria(crit);
                 CommonUtil.getPersistence().delete(delQuery);
                 reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " +tableName);

                 tableName = "ADSMCrossDomainMemberDetails";
                 reportLogger.log(Level.INFO, "delete duplicate guid starts for   ::: " +tableName);
                 delQuery = new DeleteQueryImpl(tableName);
                 crit = new Criteria(Column.getColumn(tableName, "FRONTLINK_OBJECT_ID"), uniqueIdList.toArray(), 8);
                 delQuery.setCriteria(crit);
                 CommonUtil.getPersistence().delete(delQuery);
                 reportLogger.log(Level.INFO, "delete duplicate guid completed for   ::: " +tableName);

                 reportLogger.log(Level.INFO, "Reinit Object UVH Cache");


                 reportLogger.log(Level.INFO, "Delete entry from ADSMTempParams started");
                 // Removed only after every delete above succeeded; a failing delete leaves the
                 // parameter set, but the static guard blocks a retry until the class is reloaded.
                 ADSMPersUtil.deleteTempParameter("REMOVE_DUPLICATE_GUID");
                 reportLogger.log(Level.INFO, "Delete entry from ADSMTempParams completed");

            }else {
                ADSMPersUtil.deleteTempParameter("REMOVE_DUPLICATE_GUID");
            }
       }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each base table, collects one unique id per OBJECT_GUID group that passes the count
     * criteria against countLimit, mapping the GUID through ObjectUVHCache with that table's name.
     * All four queries share one RelationalAPI connection, and exceptions are rethrown to the
     * caller.
     */
    private static ArrayList getDuplicteGUIDList() throws Exception
    {

        ArrayList<Long> uniqueIdList = new ArrayList<>();
        String[] baseTables = {"ADSMUserGeneralDetails","ADSMComputerGeneralDetails","ADSMContactGeneralDetails","ADSMOUDetails"};
        int countLimit=1;
        String guidColumnName = "OBJECT_GUID";
        Connection con = null;
        DataSet ds=null;

        //Fetching GUIDs that occur more than once in each base table
        try{
            RelationalAPI relapi = RelationalAPI.getInstance();
            con = relapi.getConnection();
            for(int i=0;i<baseTables.length;i++)
            {

                
                String tableName = baseTables[i];
                reportLogger.log(Level.INFO, "Going to fetch duplicate guid in  :: " +tableName);

                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

                Column guidColumn = Column.getColumn(tableName, guidColumnName);
                sq.addSelectColumn(guidColumn);
                // count(*) is given an alias so it can be used in the group criteria.
                Column col1 = Column.getColumn(null,"*").count();
                col1.setColumnAlias("DUPLICATE_GUID_COUNT");
                List groupList=new ArrayList();
                groupList.add(guidColumn);
                // The count criteria is given to GroupByClause, so it filters whole groups after
                // grouping, not single rows.
                GroupByClause gr=new GroupByClause(groupList, new Criteria(col1, countLimit, 5));
                sq.setGroupByClause(gr);

                ds = RelationalAPI.getInstance().executeQuery(sq, con);

                while(ds.next())
                {
                    String guid = (String)ds.getValue("OBJECT_GUID");
                    // Null or empty GUIDs are skipped, so rows without a GUID never reach the
                    // delete list.
                    if(guid!=null && !guid.isEmpty()){
                        uniqueIdList.add(ObjectUVHCache.getUniqueId(tableName,guid));
                    }
                }

                // Each table's DataSet is closed before the variable is reused for the next query;
                // the finally block closes the last one and the connection.
                if(ds!=null){
                  ds.close();
                }
                reportLogger.log(Level.INFO, "Fetch duplicate guid completed in   :: " +tableName);
            }

        }
        catch(Exception e){
            throw e;
        }finally
        {
           DBUtil.closeDataSetAndConnection(ds, con);
        }


        return uniqueIdList;
    }


    /**
     * When the DELETE_GMSA_FROM_BASETABLE parameter exists, removes the computer rows whose
     * OU_NAME is "Managed Service Accounts" along with their mapping entries, then clears the
     * parameter.
     */
    private static void checkAndRemoveGMSAFromComputerBaseTable(){
        try
        {
            String paramName = "DELETE_GMSA_FROM_BASETABLE";
            String paramValue = ADSMPersUtil.getTempParameter(paramName);
            if(paramValue != null){

                String baseTable = "ADSMComputerGeneralDetails";
                String ouName = "Managed Service Accounts";

                SelectQuery sq = new SelectQueryImpl(Table.getTable(baseTable));
                sq.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
                Criteria criteria = new Criteria(Column.getColumn(baseTable, "OU_NAME"), ouName, 0);
                sq.setCriteria(criteria);
                // The select is used as a subquery yielding UNIQUE_ID values, not run on its own.
                DerivedColumn derivedColumn = new DerivedColumn("UNIQUE_ID", sq);

                String uvhTable = "ADSMADUVHVsGuidMapping";
                DeleteQuery dquery = new DeleteQueryImpl(uvhTable);
                Criteria delCriteria = new Criteria(Column.getColumn(uvhTable, "UNIQUE_ID"),derivedColumn, 8);
                dquery.setCriteria(delCriteria);
                // Mapping rows are deleted first because their subquery reads the base table;
                // deleting the base rows first would leave the subquery empty and the mapping rows
                // in place.
                CommonUtil.getPersistence().delete(dquery);

                // The same OU criteria now deletes the base table rows themselves.
                CommonUtil.getPersistence().delete(criteria);

                // Reached only if both deletes succeeded, so a failure keeps the parameter for the
                // next qualifying run.
                ADSMPersUtil.deleteTempParameter(paramName);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

	//Refreshes the deleted Google Workspace users of each configured Google Apps domain
	private static void checkForDeletedGAppsUser()
	{
		try
		{
			// Selects the configuration rows whose IAMAPP_ID is the Google Apps app id. Each row's
			// WAAD_DOMAIN_ID is then passed to runGAppsReport, with the literal 68 as the first
			// argument, under the admin login.
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWAADDomainConfiguration"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"), FcLayoutConstants.GOOGLE_APPS_APPID, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_TENANT_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWAADDomainConfiguration", "IAMAPP_ID"));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			// An empty result does nothing; each non-empty result runs one refresh per row,
			// fetching the resource bundle anew every time.
			if (!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMWAADDomainConfiguration");
				while (it.hasNext())
				{
					Row r = (Row) it.next();
					Long waadDomainId = (Long) r.get("WAAD_DOMAIN_ID");
					AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
					GAppsRefreshListener.runGAppsReport(68,CommonUtil.ADMIN_LOGIN_ID, waadDomainId,rb, false);
					reportLogger.log(Level.INFO, "Google workspace deleted users are updated for WaadDomainId :: " + waadDomainId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Switches one security ACE sync object away from USN retrieval, but only for
     * SECURITY_ACES_REPORTS and only when the build upgrade table holds build 8020 with STATUS
     * true.
     */
    private static void checkAndRemoveUSNFor8020Build(String reportType,Long objectId){
        
        try{
            if(reportType.equals("SECURITY_ACES_REPORTS")){
                if(DBUtil.hasRow("ADSMBuildUpgradationDetails",new Criteria(Column.getColumn("ADSMBuildUpgradationDetails", "BUILD_NO"), "8020", 0 )
                    .and(Column.getColumn("ADSMBuildUpgradationDetails", "STATUS") ,true,0))){
                    String t1 = "ADSADSyncObjects";
                    String t2  = "ADSADSynchronization";
                    SelectQuery query = new SelectQueryImpl(Table.getTable(t1));
                    query.addJoin(new Join(Table.getTable(t1),Table.getTable(t2),new String[]{"OBJECT_ID"},new String[]{"OBJECT_ID"},1));
                    query.addSelectColumn(Column.getColumn(null,"*"));
                    // The criteria match the given object only while its SYNC_RETRIEVAL_METHOD is
                    // still USN, so after the update below later calls find nothing and change
                    // nothing.
                    Criteria criteria = new Criteria(Column.getColumn(t1, "OBJECT_ID"),objectId,0)
                                .and(Column.getColumn(t1, "SYNC_RETRIEVAL_METHOD"), "USN", 0)
                                .and(Column.getColumn(t1, "OBJECT_TYPE"), "securityACES", 0);
                                
                    query.setCriteria(criteria);
                    DataObject dataObj = CommonUtil.getPersistence().get(query);
                    // An empty result holds no ADSADSyncObjects table, which skips the change.
                    if(dataObj.containsTable(t1))
                    {
                        reportLogger.info("Going to migrate Security ACEs from USN to cookie based sync");
                        Row row = dataObj.getRow(t1);
                        // Clearing the method and deleting the joined ADSADSynchronization row are
                        // written in one DataObject update; only the first row of each table is
                        // touched.
                        row.set("SYNC_RETRIEVAL_METHOD", null);
                        dataObj.updateRow(row);
                        if(dataObj.containsTable(t2))
                        {
                            dataObj.deleteRow(dataObj.getRow(t2));
                        }
                        CommonUtil.getPersistence().update(dataObj);
                        reportLogger.info("Migration of Security ACEs from USN to cookie based sync is completed");
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
