/*
 * Keeps the file-server table (FileSystemConstant.ADSM_FILE_SYSTEMS) in step with directory
 * computers: it registers, counts, pages, lists and removes entries, and maps server names to
 * domains or GUIDs. The count and list queries join to ADSMComputerGeneralDetails on OBJECT_GUID
 * and filter its IS_DELETED column the same way, so totals and pages agree. Adding and removing
 * read computer details for the given GUIDs and build one audit record per computer through
 * HDTAuditUtil, saved in a single update at the end. Which storage types a login may see or change
 * comes from getAuthorizedFileSystems. Most methods catch every exception, print it and return an
 * empty or partial result.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageFileServerList {
	
	public static void addFileServers(String domainName, Long loginId, boolean deleteAndUpdate) {
		try {
			// Discovery for the whole domain is done by FileServerListener; any exception is only
			// printed, so the caller gets no sign of failure.
			FileServerListener listener = new FileServerListener(domainName);
			listener.addFileServers(deleteAndUpdate, loginId);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Counts rows of tableName using the same join and IS_DELETED filter as getFileServerList, so
	 * a page count matches the pages it returns.
	 */
	public static int getFileServerCount(Criteria crit, String tableName) {
        Integer count = 0; 
        DataObject dataObj = null;
        try {
            String joinTableName = "ADSMComputerGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Join join = new Join(tableName,joinTableName,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2);
            query.addJoin(join);
            // The IS_DELETED condition is always applied; a caller's criteria is ANDed with it and
            // never replaces it.
            Criteria c = new Criteria(Column.getColumn(joinTableName, "IS_DELETED"),Integer.valueOf(1),0);
            if(crit!=null){
      		query.setCriteria(crit.and(c));
            }
      else{
      	query.setCriteria(c);
      }          
            // Only a count of OBJECT_GUID is selected, which is the single value DBUtil.getCount
            // reads back.
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID").count());
            count = DBUtil.getCount(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    
   /**
    * Returns all columns of tableName for the matching, non-deleted computers, or null if the
    * query throws.
    */
   public static DataObject getFileServerList(int startIndex,int numOfObjects,Criteria crit, String tableName)
    {
            DataObject dataObj = null;
            try {
                String joinTableName = "ADSMComputerGeneralDetails";
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                Join join = new Join(tableName,joinTableName,new String[]{"OBJECT_GUID"},new String[]{"OBJECT_GUID"},2);
                query.addJoin(join);
                Criteria c = new Criteria(Column.getColumn(joinTableName, "IS_DELETED"),Integer.valueOf(1),0);
                if(crit!=null){
                                query.setCriteria(crit.and(c));
                }
                else{
                query.setCriteria(c);
                }          
                query.addSelectColumn(Column.getColumn(tableName, "*"));
                // Sorting by display name gives a fixed order, so consecutive ranges form
                // consistent pages.
                query.addSortColumn(new SortColumn(tableName,FileSystemConstant.DISPLAY_NAME,true));
                // A startIndex of -1 turns paging off and numOfObjects is ignored;
                // getFileServerList(String) uses this with -1 and 0 to fetch every server of a
                // domain.
                if(startIndex != -1) {
                                query.setRange(new Range(startIndex,numOfObjects));
                }
                dataObj = CommonUtil.getPersistence().get(query);
            } catch (Exception e) {
                 e.printStackTrace();
            }
            return dataObj;
                
    }
    
  /**
   * Returns each server of the domain as a record of the five listed columns, in that order, as
   * built by CommonUtil.getList; the list is empty when nothing matches.
   */
  public static ArrayList getFileServerList(String domainName)
    {
             ArrayList list = new ArrayList();
             try {
                   String tableName = FileSystemConstant.ADSM_FILE_SYSTEMS;
                   Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0);
                   DataObject dataObj = getFileServerList(-1, 0, crit, tableName);
                   // If the inner query failed it returns null; the exception raised here is
                   // caught below and the empty list is returned.
                   if(!dataObj.isEmpty()) {
                                list = CommonUtil.getList(dataObj,new String[]{FileSystemConstant.DISPLAY_NAME,FileSystemConstant.ACCESS_PATH,FileSystemConstant.DOMAIN_NAME,FileSystemConstant.STORAGE_TYPE,FileSystemConstant.OBJECT_GUID},tableName);
                   }
             } catch (Exception e) {
                 e.printStackTrace();   
             }
             return list;
                
    }
   
   /**
    * Finds the domain of a server given by display name or access path. A caller that already
    * holds a DataObject of file-system rows can pass it so no query is run. Returns an empty
    * string when nothing matches.
    */
   public static String getDomainForFileServer(String serverName, DataObject dataObj)
   {
           String domainName = "";
           try {
                 Criteria crit = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DISPLAY_NAME),serverName,0);
                 // Matching either column lets a caller pass the short name or the access path.
                 crit = crit.or(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.ACCESS_PATH),serverName,0));
                 // With no DataObject given, the table is queried and the first matching row's
                 // domain is taken.
                 if(dataObj==null)
                 {
                                SelectQuery sq = new SelectQueryImpl(Table.getTable(FileSystemConstant.ADSM_FILE_SYSTEMS));
                                sq.setCriteria(crit);
                                sq.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.UNIQUE_ID));
                                sq.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.OBJECT_GUID));
                                sq.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DOMAIN_NAME));
                                dataObj = CommonUtil.getPersistence().get(sq);
                                if(!dataObj.isEmpty())
                                {
                                	Row r = dataObj.getFirstRow(FileSystemConstant.ADSM_FILE_SYSTEMS);
                                	domainName = (String)r.get(FileSystemConstant.DOMAIN_NAME);
                                }
                 }
                 else
                 {
                                // The caller's DataObject must hold ADSM_FILE_SYSTEMS rows with
                                // DOMAIN_NAME loaded; only the first match is used.
                                Iterator rows = dataObj.getRows(FileSystemConstant.ADSM_FILE_SYSTEMS,crit);
                                if(rows.hasNext())
                                {
                                	Row r = (Row)rows.next();
                                	domainName = (String)r.get(FileSystemConstant.DOMAIN_NAME);
                                }
                 }
           } catch (Exception e) {
                     e.printStackTrace();
           }
           return domainName;
   }
   
   /**
    * Batch form of getDomainForFileServer: one query fetches rows for all names, then each name is
    * matched in memory. Names with no row get no key in the returned map.
    */
   public static Hashtable getDomainNameForFileServers(ArrayList<String>servers){
	   Hashtable serverVsDomain = new Hashtable();
	   try{
		   String serverList[] = servers.toArray(new String[servers.size()]);
		   SelectQuery sq = new SelectQueryImpl(Table.getTable(FileSystemConstant.ADSM_FILE_SYSTEMS));
		   // The database query is narrowed to rows whose display name or access path is one of
		   // the given names.
		   Criteria crit = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DISPLAY_NAME),serverList,8);
		   crit = crit.or(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.ACCESS_PATH),serverList,8));
		   sq.setCriteria(crit);
		   sq.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,"*")); 
		   DataObject dataObj = CommonUtil.getPersistence().get(sq);
		   for(int i=0;i<servers.size();i++){
			   String serverName = servers.get(i);
			   Criteria c = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DISPLAY_NAME),serverName,0);
	           c = c.or(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.ACCESS_PATH),serverName,0));
	           // getRow returns a single row, so a name matching several servers yields only one
	           // domain.
	           Row r = dataObj.getRow(FileSystemConstant.ADSM_FILE_SYSTEMS,c);
	           if(r!=null){
	        	String domainName = (String)r.get("DOMAIN_NAME");
	        	serverVsDomain.put(serverName, domainName);
	           }
		   }
	   }catch(Exception e){
		   e.printStackTrace();
	   }
	   
	   return serverVsDomain;
   }
   
   /**
    * Maps server names to OBJECT_GUID, keyed by lowercase name. The whole table is loaded once
    * with no criteria and each name is matched in memory, with extra rules linking short and
    * dotted names.
    */
   public static Hashtable getGUIDForFileServers(ArrayList<String>servers){
	   Hashtable<String, String> serverVsDomain = new Hashtable<>();
	   try{
		   SelectQuery sq = new SelectQueryImpl(Table.getTable(FileSystemConstant.ADSM_FILE_SYSTEMS));
		   sq.setCriteria(null);
		   sq.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,"*")); 
		   DataObject dataObj = CommonUtil.getPersistence().get(sq);
		   for(int i=0;i<servers.size();i++){
			   String serverName = servers.get(i);
			   Criteria c = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DISPLAY_NAME),serverName,0);
	           c = c.or(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.ACCESS_PATH),serverName,0));
	           // For a dotted name such as "fs1.corp.local" the part before the first dot, "fs1",
	           // is also tried against the display name.
	           if(serverName.contains(".")){
	        	   String trimedString = serverName.substring(0, serverName.indexOf("."));
	        	   c = c.or(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DISPLAY_NAME),trimedString,0));
	           }else{
	        	   // For an undotted name such as "fs1" the access path is also tested against the
	        	   // name with a trailing dot, "fs1.", so a short name can meet a qualified path.
	        	   c = c.or(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.ACCESS_PATH),serverName+".",10));
	           }
	           
	           Row r = dataObj.getRow(FileSystemConstant.ADSM_FILE_SYSTEMS,c);
	           if(r!=null){
	        	String guid = (String)r.get("OBJECT_GUID");
	        	// A dotted name stores the GUID under both keys: "FS1.corp" gives "fs1" and
	        	// "fs1.corp". Callers must look up with lowercased names.
	        	if(serverName.contains(".")){
	        		String computer = serverName.substring(0, serverName.indexOf("."));
	        		serverVsDomain.put(computer.toLowerCase(), guid);
	        	}
	        	serverVsDomain.put(serverName.toLowerCase(), guid);
	           }
		   }
	   }catch(Exception e){
		   e.printStackTrace();
	   }
	   
	   return serverVsDomain;
   }
   
   /**
    * Adds the given computers as file servers of one storage type. GUIDs already stored with that
    * type are returned under "removedServers" and audited as failures; the rest get a new row
    * built from their computer details and are audited as successes.
    */
   public static JSONObject addFileServer(ArrayList<String> fileServerGUIDList, Long loginId, String hostId, AdventNetResourceBundle rb,Integer fileSystemType)
   {
	   JSONObject removedFileServers = new JSONObject();
	   try{
		   JSONArray fileServer = new JSONArray();
		   HashSet<String> removedList = new HashSet<>();
       // Selects the rows that already exist for these GUIDs with exactly this storage type.
       Criteria criteria = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.OBJECT_GUID),fileServerGUIDList.toArray(),8);
      	criteria = criteria.and(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.STORAGE_TYPE), fileSystemType, 0));
       DataObject dataObj = CommonUtil.getPersistence().get(FileSystemConstant.ADSM_FILE_SYSTEMS,criteria);
       Iterator it = dataObj.getRows(FileSystemConstant.ADSM_FILE_SYSTEMS);
       while(it.hasNext())
       {
    	 Row r = (Row)it.next();
    	 fileServer.put(r.get(FileSystemConstant.OBJECT_GUID));
    	 // removedList is checked in the loop below to skip GUIDs already present; a GUID stored
    	 // under another storage type is not in it and gets a second row.
    	 removedList.add((String)r.get(FileSystemConstant.OBJECT_GUID));
       }
      	removedFileServers.put("removedServers", fileServer);
       // Only GUIDs whose computer details pass the operating-system filter for this type are
       // processed; the others get neither a row nor an audit entry.
       DataObject detailsDO = getComputerDetailsDO("ADSMComputerGeneralDetails", fileServerGUIDList.toArray(), fileSystemType);
       DataObject newDO = CommonUtil.getPersistence().constructDataObject();
       DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
       if(detailsDO!=null && !detailsDO.isEmpty())
       {
    	   	 // One audit header covers the whole batch, with the same action code that
    	   	 // removeFileServers uses.
    	   	 Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(8005), auditDataObj, rb);
    	   	 Iterator it1 = detailsDO.getRows("ADSMComputerGeneralDetails");
    	   	 while(it1.hasNext())
    	   	 {
    	   		 Row r = (Row)it1.next();
    	   		 String computerName =  (String)r.get("COMPUTER_NAME");
    	   		 String domainName =  (String)r.get("DOMAIN_NAME");
    	   		 String objectGuid =  (String)r.get("OBJECT_GUID");
    	   		 // Each computer is recorded as an audit object under the batch header, named by
    	   		 // computer and domain.
    	   		 Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, computerName, domainName, auditDataObj);
    	   		 Hashtable audit_info = new Hashtable();
    	   		audit_info.put("object_id",object_id);
    	   		if(removedList.contains(objectGuid))
    			 {
    				   audit_info.put("error_msg", rb.getString("admp.mgmt.file_server_mgmt.manage_file_server.failed_to_add"));
    			   	   
    			 }else{
    				   audit_info.put("error_msg", rb.getString("client.admin.CustomAction.successfully_added"));
    			   	   Row newRow = new Row(FileSystemConstant.ADSM_FILE_SYSTEMS);
    			   	   newRow.set(FileSystemConstant.DISPLAY_NAME, computerName);
    			   	   newRow.set(FileSystemConstant.OBJECT_GUID, objectGuid);
    			   	   newRow.set(FileSystemConstant.DOMAIN_NAME, domainName);
    			   	   // The access path of a new server is the computer's DNS name.
    			   	   newRow.set(FileSystemConstant.ACCESS_PATH, r.get("DNS_NAME"));
    			   	   newRow.set(FileSystemConstant.STORAGE_TYPE, fileSystemType);
    			   	   newDO.addRow(newRow);
    			 }
    	   		HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
    	   	 }
       }
       // New rows are added in one call before the audit is saved; if the add throws, no audit is
       // written. newDO may be empty when every GUID already existed or none qualified.
       CommonUtil.getPersistence().add(newDO);
       CommonUtil.getPersistence().update(auditDataObj);
	   } catch (Exception e) {
        e.printStackTrace();   
		}
		return removedFileServers;
	}
	   
   
   /**
    * Reads five detail columns for the GUIDs, narrowed by OPERATING_SYSTEM as the comments below
    * describe. Those conditions always name ADSMComputerGeneralDetails, so tableName must be that
    * table, as every caller passes. Any other type value, such as the -1 from removeFileServers,
    * adds no OS filter. Returns null if the query throws.
    */
   private static DataObject getComputerDetailsDO(String tableName,Object[] GUIDList,Integer fileSystemType) {
    String[] columns = new String[]{"UNIQUE_ID","COMPUTER_NAME","OBJECT_GUID","DOMAIN_NAME","DNS_NAME"};
    Criteria criteria = new Criteria(Column.getColumn(tableName,"OBJECT_GUID"),GUIDList,8);
    // Integer.equals compares values, so a boxed -1 matches neither branch.
    if(fileSystemType.equals(FileSystemConstant.NAS_FILE_SYSTEM)){

      // NAS: operating system known and not Windows
      Criteria computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "*Windows*", 3,false);
      computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "-", 1));
      computerCriteria = computerCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), null, 1));
      criteria = criteria.and(computerCriteria);
    }
    else if(fileSystemType.equals(FileSystemConstant.NTFS_FILE_SYSTEM)){

      // NTFS: Windows or unknown operating system
      Criteria computerCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "*Windows*", 2,false);
      computerCriteria = computerCriteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), "-", 0));
      computerCriteria = computerCriteria.or(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "OPERATING_SYSTEM"), null, 0));
      criteria = criteria.and(computerCriteria);
    }
    DataObject dataObj = null;
    try {
      SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
      sq.setCriteria(criteria);
      for(String column : columns) {
        sq.addSelectColumn(Column.getColumn(tableName,column));  
      }
      dataObj = CommonUtil.getPersistence().get(sq);
    } catch(Exception e) {
      e.printStackTrace();
    }
    return dataObj;
   }
   
   /**
    * Lists the storage types the login holds the matching delegation action for, always in the
    * order NTFS, DFS, NAS; an empty list means none.
    */
   public static ArrayList<Integer> getAuthorizedFileSystems(Long loginId)
    {
                ArrayList<Integer> authorizedFSMTypeList = new ArrayList<Integer>();
                if(HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.MANAGE_FILE_SERVER_ACTION_ID))
                {
                               authorizedFSMTypeList.add(FileSystemConstant.NTFS_FILE_SYSTEM);
                }
                if(HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.MANAGE_DFS_SERVER_ACTION_ID))
                {
                               authorizedFSMTypeList.add(FileSystemConstant.DFS_FILE_SYSTEM);
                }
                if(HelpdeskUtil.isAuthorizedAction(loginId, DelegationUtil.MANAGE_NAS_FILE_SYSTEM_ACTION_ID))
                {
                               authorizedFSMTypeList.add(FileSystemConstant.NAS_FILE_SYSTEM);
                }
                return authorizedFSMTypeList;
        }
   
   /**
    * Builds a single filter descriptor whose optionList starts with an "All" option of value 0,
    * followed by the caller's entries as given. Value 0 is what getCriteriaForFSM reads as all
    * authorized types.
    */
   public static JSONArray getFilterList(ArrayList fsmTypesList)
    {
                JSONArray filtersList = new JSONArray();
                try
                {

                               JSONObject filtersDetails = new JSONObject();
                               JSONArray childList = new JSONArray();
                               JSONObject details = new JSONObject();
                               details.put("value", 0);
                               details.put("label", "All");
                               childList.put(details);
                               childList.putAll(fsmTypesList);
                               filtersDetails.put("optionList", childList);
                               filtersList.put(filtersDetails);
                }
                catch (Exception e)
                {
                               e.printStackTrace();
                }
                return filtersList;
    }
   /**
    * Deletes the listed servers whose storage type the login may manage, then audits. Audit
    * entries come from computer details and DFS namespaces for the listed GUIDs, not from the
    * deleted rows. Unlike most methods here, exceptions reach the caller.
    */
   public static void removeFileServers(ArrayList<String> fileServerGUIDList, Long loginId, String hostId, AdventNetResourceBundle rb) throws Exception
   {
       ArrayList<Integer> authorizedFSMTypeList  = getAuthorizedFileSystems(loginId);
       Criteria criteria = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, "OBJECT_GUID"), StrUtil.getStringArray(fileServerGUIDList) , 8);
       // Limits the delete to storage types returned by getAuthorizedFileSystems for this login.
       criteria = criteria.and(new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.STORAGE_TYPE), authorizedFSMTypeList.toArray(), 8));
       CommonUtil.getPersistence().delete(criteria);  
	   DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
	   // The -1 type selects no operating-system filter, so details come back for every listed
	   // computer.
	   DataObject detailsDO = getComputerDetailsDO("ADSMComputerGeneralDetails", fileServerGUIDList.toArray(),-1);
	   criteria = new Criteria(Column.getColumn(FileSystemConstant.ADSMDFSNamespaces, "OBJECT_GUID"), StrUtil.getStringArray(fileServerGUIDList) , 8);
	   // DFS namespaces with the listed GUIDs are audited too, with the entry path as the object
	   // name.
	   DataObject dfsNamespaceDO = ManageDFSNamespaceList.getDFSServersDataObject(criteria ,false);
       if(detailsDO!=null && !detailsDO.isEmpty()){
            Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(8005), auditDataObj, rb);
            Iterator it = detailsDO.getRows("ADSMComputerGeneralDetails");
            while(it.hasNext()){
                Row r = (Row)it.next();
                String computerName =  (String)r.get("COMPUTER_NAME");
                String domainName =  (String)r.get("DOMAIN_NAME");
                String objectGuid =  (String)r.get("OBJECT_GUID");
                Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, computerName, domainName, auditDataObj);
                Hashtable audit_info = new Hashtable();
                audit_info.put("object_id",object_id);
                audit_info.put("error_msg", rb.getString("client.admin.CustomTitles.successfully_removed"));
                HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
            }
			}
        if(dfsNamespaceDO!=null && !dfsNamespaceDO.isEmpty())
        {
					// Each block adds its own audit header, but both go into the same auditDataObj
					// and are saved together.
					Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, Integer.valueOf(8005), auditDataObj, rb);
					Iterator it = dfsNamespaceDO.getRows(FileSystemConstant.ADSMDFSNamespaces);
					while(it.hasNext())
					{
						Row r = (Row)it.next();
						String computerName =  (String)r.get(FileSystemConstant.ENTRY_PATH);
						String domainName =  (String)r.get(FileSystemConstant.DOMAIN_NAME);
						Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, computerName, domainName, auditDataObj);
						Hashtable audit_info = new Hashtable();
						audit_info.put("object_id",object_id);
						audit_info.put("error_msg", rb.getString("client.admin.CustomTitles.successfully_removed"));
						HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
					}
        }
       // The audit update runs only when at least one entry was recorded.
       if(!auditDataObj.isEmpty())
       {
           CommonUtil.getPersistence().update(auditDataObj);
       }

   }
   
   /**
    * Deletes every file-server row of the domain, whatever its storage type, with no authorization
    * check.
    */
   public static void removeFileServers(String domainName)
   {
         try {
                  Criteria criteria = new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, "DOMAIN_NAME"), domainName , 0);
                  CommonUtil.getPersistence().delete(criteria);
         } catch (Exception e) {
                 e.printStackTrace();
         }
   }
   
   /**
    * Returns every non-deleted file server sorted by display name, with no paging; the joined
    * OBJECT_GUID is selected as well. Query errors reach the caller.
    */
   public static DataObject getFileServersDataObject() throws Exception {
    String joinTableName = "ADSMComputerGeneralDetails";
    SelectQuery query = new SelectQueryImpl(Table.getTable(FileSystemConstant.ADSM_FILE_SYSTEMS));
    Join join = new Join(FileSystemConstant.ADSM_FILE_SYSTEMS,joinTableName,new String[]{FileSystemConstant.OBJECT_GUID},new String[]{FileSystemConstant.OBJECT_GUID},2);
    query.addJoin(join);
    query.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, "*"));
    query.addSelectColumn(Column.getColumn(joinTableName, FileSystemConstant.OBJECT_GUID));
    query.addSortColumn(new SortColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,FileSystemConstant.DISPLAY_NAME,true));
    Criteria c = new Criteria(Column.getColumn(joinTableName, "IS_DELETED"),Integer.valueOf(1),0);
    query.setCriteria(c);
    return CommonUtil.getPersistence().get(query);
   }

   /**
    * Serves one page of the file-server grid. It counts the rows matching getCriteriaForFSM and,
    * only when there are some, fetches the page with the columns set up for the view plus
    * UNIQUE_ID. Returns tableData, count, and pageNavigateData with totalCount added.
    */
   public static JSONObject getFileSystemRows(JSONObject reqParams, Long loginId, AdventNetResourceBundle rb) {

        JSONObject resultObj = new JSONObject();
       JSONArray list = new JSONArray();
        try {
            JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
       boolean isNavigate = (Boolean) pageNavigateData.get("isNavigate");
       if(isNavigate)
       {
       // When navigating, the page size is saved as this login's default for "FileServerView".
       NavigateRangeUtil.setDefaultRange("FileServerView", pageNavigateData.getInt("range"), loginId);
       }
       Boolean ascendingval=reqParams.has("sortingOrder") ? ((Boolean) reqParams.get("sortingOrder")).booleanValue():true;
       Integer startIndex = pageNavigateData.getInt("startIndex");
       Integer endRange = pageNavigateData.getInt("range");
       String sortColumn = reqParams.has("sortCol") ? (String) reqParams.get("sortCol") : "DISPLAY_NAME";
       // The column layout is read from the custom view owned by the admin login, not the current
       // login.
       Long cvId = ColumnConfiguration.getCVId("FileServerList", DelegationUtil.ADMIN_LOGIN_ID);
       ArrayList viewColumnList = ColumnConfiguration.getTotalColumnList(cvId.longValue());
       	Criteria criteria = getCriteriaForFSM(reqParams, loginId);
                SelectQuery query = new SelectQueryImpl(Table.getTable(FileSystemConstant.ADSM_FILE_SYSTEMS));
      		Column uniqueCol = Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.UNIQUE_ID);
      		query.addSelectColumn(uniqueCol.count());
      		query.setCriteria(criteria);
      		Integer count = DBUtil.getCount(query);
      		// With a zero count the second query is skipped and tableData is an empty array.
      		if(count.intValue()!=0){
      			// Removing the count column lets the same query and criteria be reused for the
      			// page fetch.
      			query.removeSelectColumn(0);
      			ArrayList selectColumnList = new ArrayList();
            		for(int colList=0; colList<viewColumnList.size(); colList++) {

               HashMap colDetails = (HashMap) viewColumnList.get(colList);
               String columnName = (String) colDetails.get("COLUMN_NAME");
               selectColumnList.add(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, columnName));		

        	}
        	selectColumnList.add(uniqueCol);
        	query.addSelectColumns(selectColumnList);
        	// sortCol is taken from the request as a column name of the file-system table,
        	// defaulting to DISPLAY_NAME; the order defaults to ascending.
        	query.addSortColumn(new SortColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, sortColumn, ascendingval.booleanValue()));
        	// The second Range value is the page size taken from "range", so each call returns at
        	// most that many rows.
        	Range range = new Range(startIndex, endRange);
        	query.setRange(range);

        	DataObject dataObj = CommonUtil.getPersistence().get(query);
       		if(!dataObj.isEmpty()) 
       		{
         	Iterator iter = dataObj.getRows(FileSystemConstant.ADSM_FILE_SYSTEMS);
         	while(iter.hasNext()) {
             		Row row = (Row)iter.next();
             		resultObj = new JSONObject();
             	for(int colList=0; colList<viewColumnList.size(); colList++) {

                   		HashMap colDetails = (HashMap) viewColumnList.get(colList);
                   		String columnName = (String) colDetails.get("COLUMN_NAME");

                   		resultObj.put(columnName, row.get(columnName));
                 	} 
			resultObj.put(FileSystemConstant.UNIQUE_ID, row.get(FileSystemConstant.UNIQUE_ID));
			// Both keys take OBJECT_GUID, which is selected only when the view's column list
			// includes it.
			resultObj.put("chkBoxId", row.get(FileSystemConstant.OBJECT_GUID));
			resultObj.put("uniqueId", row.get(FileSystemConstant.OBJECT_GUID));
			list.put(resultObj);	 
         	}
       		}
      		}
      		// The response envelope replaces the last row object; if an exception occurs earlier,
      		// resultObj may hold a single row or nothing.
      		resultObj = new JSONObject();
		pageNavigateData.put("totalCount",count);
		resultObj.put("tableData",list);
		resultObj.put("pageNavigateData",pageNavigateData);
      		resultObj.put("count",count);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObj;
    }

/**
 * Builds the grid filter. A filterValue of 0, or none, means all authorized types; an authorized
 * type means just that one; an unauthorized type leaves the type list empty. Each searchText key
 * then adds a condition on the column of that name, ANDed together. Returns null only if the first
 * step throws.
 */
public static Criteria getCriteriaForFSM(JSONObject reqParams,Long loginId) {
        Criteria criteria=null;
        try
        {
            Integer fsmTypeId=reqParams.has("filterValue")?((Integer) reqParams.get("filterValue")).intValue():0;
            ArrayList<Integer> fsmTypeIds=new ArrayList<>();
            ArrayList<Integer> authorizedFsmTypeIds = getAuthorizedFileSystems(loginId);
            if(fsmTypeId.equals(0))
            {
                // The authorized list itself is used, not a copy.
                fsmTypeIds=authorizedFsmTypeIds;
            }
            else if(authorizedFsmTypeIds.contains(fsmTypeId))
            {
                fsmTypeIds.add(fsmTypeId);  
            }
            criteria=new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.STORAGE_TYPE), fsmTypeIds.toArray(), 8);
            
                               
                               // If searchText is absent, org.json's get throws; the catch then
                               // leaves the storage-type criteria as the result, so a search is
                               // optional.
                               JSONObject searchJsonObj=(JSONObject)reqParams.get("searchText");
                               Criteria searchCrit=null;
                               if(searchJsonObj!=null)
                               {
                                               Iterator keys=searchJsonObj.keys();
                                               while(keys.hasNext())
                                               {
                                                  String key=(String)keys.next();
                                                  String value=searchJsonObj.getString(key);
                                                  // Each searchText key is used directly as a column
                                                  // name of the file-system table, with its string
                                                  // value.
                                                  Criteria crit= new Criteria(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,key),value,12) ;
                                                  if(searchCrit==null){
                                                    searchCrit=crit;
                                                  }
                                                  else
                                                  {
                                                                searchCrit=searchCrit.and(crit);
                                                  }
                                               }
                               }
                               if(searchCrit!=null)
                               {
                                               criteria= criteria.and(searchCrit);
                               }   
                               
                               
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return criteria;
    }
   
}
