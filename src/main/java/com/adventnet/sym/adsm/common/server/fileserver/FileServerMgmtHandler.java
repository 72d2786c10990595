/*
 * Backs the file-server management screens and the bulk NTFS permission import through a lazily
 * created singleton built on AddUserHandler. Folder, share and DFS-target browsing is kept per
 * session. Each listing inserts a row into FolderGen_<session> to get a generation id, has
 * ADHandler write the native listing to a temp file tagged with that id, and bulk-loads the file
 * into a FolderResult_, ShareResult_ or DFSTargetResult_ table; later calls page and count the
 * rows by that id. Access-mask and inherit-type lists are read from DomainInfoCache and can be
 * narrowed to what the session's ADMPAuthObject allows, while the ...ForCache methods build the
 * same shapes straight from the database. Share-delegation tables decide whether a share path is
 * allowed, and addUserDetailsList runs these checks to attach a JSON error list to each imported
 * row before storing every row in one add.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.computermanagement.ComputerMgmtHandler;
import com.adventnet.sym.adsm.common.server.cvc.FileServerDataUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;
import com.adventnet.sym.adsm.common.server.util.FileManager;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses the unqualified ATTRIB_TABLE, USER_ATTRIBUTE_TABLE, USER_CREATION_ID, attributeDetailsMap
 * and getAttributeTableMap from its superclass chain. It overrides the attribute selection and the
 * row building so the inherited bulk-import flow stores NTFS permission rows instead of user rows.
 */
public class FileServerMgmtHandler extends AddUserHandler
{
    /**
     * Lock object that is only handed out through getFsmPreviewSyncObj. Nothing in this class
     * synchronizes on it; it is static, so every caller of the getter shares the same monitor.
     */
    private static Object fsmPreviewSyncObj = new Object();
    /**
     * Permission names accepted in a BULK_PERMISSION column of the bulk import, compared
     * case-insensitively. A name not in this array fails validation before any authorization check
     * runs.
     */
    private static String[] accessMaskName = {"FULL_CONTROL","MODIFY_PERMISSIONS","GENERIC_EXECUTE","GENERIC_READ","GENERIC_WRITE","LIST_FOLDER_CONTENTS","FILE_EXECUTE","FILE_READ_DATA","FILE_READ_ATTRIBUTES","FILE_READ_EA","FILE_WRITE_DATA","FILE_APPEND_DATA","FILE_WRITE_ATTRIBUTES","FILE_WRITE_EA","FILE_DELETE_CHILD","DELETE","READ_CONTROL","WRITE_DAC","WRITE_OWNER"};
    /**
     * Accepted APPLIES_TO values for the bulk import, compared case-insensitively, so
     * "applies_to_folder" passes as well.
     */
    private static String[] appliesToValues = {"APPLIES_TO_FOLDER","APPLIES_TO_FOLDER_FILES","APPLIES_TO_FOLDER_SUBFOLDER","APPLIES_TO_FOLDER_SUBFOLDER_FILES","APPLIES_TO_FILES","APPLIES_TO_SUBFOLDERS","APPLIES_TO_SUBFOLDERS_FILES"};
    /**
     * Declared volatile so the double-checked locking in getInstance cannot publish a reference to
     * a half-built instance to another thread.
     */
    private static volatile FileServerMgmtHandler fileServerMgmtHandler = null;
    
    public static FileServerMgmtHandler getInstance()
    {
        if (fileServerMgmtHandler == null)
        {
            // The second null check inside the class lock stops two threads that both passed the
            // first check from each running the constructor and its database read.
            synchronized (FileServerMgmtHandler.class)
            {
                if (fileServerMgmtHandler == null)
                {
                    fileServerMgmtHandler = new FileServerMgmtHandler();
                }
            }
        }
        return fileServerMgmtHandler;
    }

    /**
     * Private, so getInstance is the only way in. attributeDetailsMap is filled once, when the
     * singleton is first built, and nothing in this class reloads it afterwards.
     */
    private FileServerMgmtHandler()
    {
        attributeDetailsMap=getAttributeDetailsFromDB();
    }

    @Override
    public ArrayList<Hashtable> getAttributeDetailsFromDB()
    {
        ArrayList<Hashtable> arrayList = new ArrayList();

        try
        {

            Criteria criteria = new Criteria(new Column(ATTRIB_TABLE, "ATTRIB_ID"), new Integer[] {74000,75000}, 14);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(ATTRIB_TABLE, criteria);

            Iterator iterator = dataObject.getRows(ATTRIB_TABLE);

            while (iterator.hasNext())
            {
                Row row = null;
                Hashtable attributesdetailsTable = new Hashtable();
                row = (Row) iterator.next();

                for (String string : UserMgmtUtil.attributeProp)
                {
                    Object object = row.get(string);
                    // The null check is required because Hashtable throws on null values. A
                    // missing column is therefore simply absent from the map instead of stored as
                    // null.
                    if (object != null)
                    {
                        attributesdetailsTable.put(string, object);
                    }

                }

                arrayList.add(attributesdetailsTable);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return arrayList;
    }
   
    /**
     * Resolves object GUIDs to users and groups in one round trip. Two selects with the same
     * seven-column layout, on the user table and the group table, are joined by
     * QueryGenerator.getUnionQuery, and CommonUtil.getList copies five named columns into each
     * result entry. A null domainName drops the domain filter. Any failure leaves the result null
     * rather than empty.
     */
    public static ArrayList getUserDetailsFromGUID(ArrayList<String> guidList,String domainName)
    {
        ArrayList objectList=null;
        try
        {
            ArrayList queryList = new ArrayList();
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            // Both selects alias SAM_ACCOUNT_NAME as NAME because the union is built with NAME as
            // its column argument. The two queries must keep that alias and their column order
            // identical for the union to line up.
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME","NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_CLASS"));	
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));

            Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"),guidList.toArray(new String[guidList.size()]),8);
            if(domainName != null)
            {
                cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName,0));
            }
            // Only rows whose IS_DELETED column equals 1 are kept, in both the user and the group
            // query.
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1,0));
            usersQuery.setCriteria(cri);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(usersQuery));

            SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME","NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_CLASS"));	
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            
            Criteria cri1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"),guidList.toArray(new String[guidList.size()]),8);
            if(domainName != null)
            {
                cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),domainName,0));
            }
            cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"),1,0));
            groupQuery.setCriteria(cri1);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));

            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // getSelectSQL turned each SelectQuery into SQL text above. The union is assembled
            // from those strings, so CommonUtil.getList runs raw SQL here instead of a
            // SelectQuery.
            String queryString = queryGen.getUnionQuery(0, 0, "NAME", true, queryList);
            String[] columnArray = { "OBJECT_GUID","SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "SID_STRING","OBJECT_CLASS"};
            objectList = CommonUtil.getList(queryString, columnArray);            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return objectList;
    }
    
    /**
     * Instance-level lookup of users only, with no group union. Each value in namingAttributeArray
     * may match either SAM_ACCOUNT_NAME or DISTINGUISHED_NAME. The name alternatives are combined
     * first, and the domain and IS_DELETED conditions are then added to the result. Unlike the
     * GUID variant, domainName is always applied here. Returns null if the query or list building
     * throws.
     */
    public ArrayList getUserDetailsFromName(String[] namingAttributeArray,String domainName)
    {
        ArrayList objectList=null;
        try
        {
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME","NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_CLASS"));	
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));

            Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"),namingAttributeArray,8);
             cri = cri.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),namingAttributeArray,8));
             cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName,0));
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1,0));
            usersQuery.setCriteria(cri);
    
            DataObject dataObject = CommonUtil.getPersistence().get(usersQuery);
            String[] columnArray = { "OBJECT_GUID","SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "SID_STRING","OBJECT_CLASS"};
            objectList = CommonUtil.getList(dataObject, columnArray, "ADSMUserGeneralDetails");                
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return objectList;        
    }
        /**
         * Returns the generation id whose rows hold the listing of folderPath for this session.
         * Example: sessionId "s1" with resultType "SHARE" reads ShareResult_s1; any other type
         * reads FolderResult_s1; both use FolderGen_s1. resultType and refresh must be non-null,
         * because equals and unboxing are called on them directly.
         */
        public static Long getFolderGenerationId(String domainName , Long loginId, String folderPath,
                        String resultType , String sessionId, Boolean refresh)
        {
            String resultTableName = "FolderResult_"+sessionId;
            if(resultType.equals("SHARE"))
            {
                resultTableName = "ShareResult_"+sessionId;
            }

            String genTableName = "FolderGen_"+sessionId;
            Long genID = getGenID(folderPath,genTableName);

            // A stored id is reused unless refresh is set. getGenID returns 0 when the generation
            // table had to be created, when no row exists for the path, or when the lookup failed;
            // each of these triggers a new native listing.
            if(refresh || genID == 0)
            {
                genID = getNativeSubDirectoryList(domainName , loginId , folderPath , resultType , genTableName , resultTableName);
            }
            return genID;
        }

        /**
         * Runs the same table naming, lookup and refresh steps as the six-argument overload above
         * and returns the same kind of id.
         */
        public static Long getFolderGenerationId(String domainName , Long loginId, String folderPath,
                        String resultType , String sessionId, Boolean refresh , Boolean refresh1)
        {
            String resultTableName = "FolderResult_"+sessionId;
            if(resultType.equals("SHARE"))
            {
                resultTableName = "ShareResult_"+sessionId;
            }

            String genTableName = "FolderGen_"+sessionId;
            Long genID = getGenID(folderPath,genTableName);

            if(refresh || genID == 0)
            {
                genID = getNativeSubDirectoryList(domainName , loginId , folderPath , resultType , genTableName , resultTableName);
            }
            return genID;
        }
        
        /**
         * Finds the newest generation recorded for folderPath. On the first call for a session it
         * creates the generation table and returns 0 without querying, since the new table cannot
         * hold any rows yet.
         */
        private static Long getGenID(String folderPath, String genTableName)
        {
            Long genID = 0l;
            try
            {
                if(!DynamicTableUtil.isTableExists(genTableName))
                {
                    DynamicTableUtil.createFolderGenerationTable(genTableName);
                }
                else
                {
                    SelectQuery query = new SelectQueryImpl(Table.getTable(genTableName));
                    Criteria criteria= new Criteria(Column.getColumn(genTableName,"FOLDER_PATH"),folderPath,0);
                    query.setCriteria(criteria);
                    query.addSelectColumn(Column.getColumn(genTableName,"FOLDER_GENID"));
                    // The sort on GENERATED_TIME uses false for its order flag, so getFirstRow
                    // below yields the generation added most recently for the path when the same
                    // path was listed more than once.
                    query.addSortColumn(new SortColumn(Column.getColumn(genTableName,"GENERATED_TIME"), false));

                    DataObject dataObject = CommonUtil.getPersistence().get(query);
                    if( !dataObject.isEmpty() )
                    {
                        Row r = dataObject.getFirstRow(genTableName);
                        genID = (Long)r.get("FOLDER_GENID");   
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return genID;
        }

        /**
         * Produces a fresh generation. It records a generation row to get the id, lets ADHandler
         * write the listing for that id into a temp file, and then bulk-loads the file into
         * tableName. If anything after the generation row throws, the error is printed and the id
         * is still returned, so the generation can exist with no result rows.
         */
        private static Long getNativeSubDirectoryList(String domainName, Long loginId, String folderPath,
                        String resultType, String genTableName, String tableName)
        {
            Long genID = 0L;
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String uniqueID = queryGen.getUniqueId();
            // The unique id and the field delimiter come from the same QueryGenerator that
            // dumpToDB uses for the load. This keeps the file ADHandler writes and the load
            // statement agreeing on the field separator.
            String delimiter = queryGen.getFieldDelimiter();
            FileManager.createDirectoryIfNotPresent(System.getProperty("server.home")+File.separator+"temp"+File.separator+"result_data");
            // Example: with server.home set to /srv/app and tableName FolderResult_s1, the file is
            // /srv/app/temp/result_data/FolderResult_s1_ followed by the current milliseconds. The
            // timestamp keeps repeated listings from writing to the same file.
            String outputFileName = System.getProperty("server.home")+File.separator+"temp"+File.separator+"result_data"+File.separator+tableName+"_"+System.currentTimeMillis();
            try 
            {
                // The generation row is inserted before the listing because its generated
                // FOLDER_GENID is passed to ADHandler as a string to tag every listed entry.
                genID = addGenerationDetails(genTableName, folderPath, resultType);
                if(resultType.equals("SHARE"))
                {
                   String serverName = FileServerMgmtUtil.getServerForFolder(folderPath);
                   // Share listings need a bare server name. A dotted, non-IP name is first mapped
                   // to the domain's computer name. If that lookup yields null or an empty string,
                   // the text before the first dot is kept, so srv1.corp becomes srv1. IP
                   // addresses and undotted names pass through unchanged.
                   if(!FileServerMgmtUtil.isIPAddress(serverName) && serverName.indexOf(".") != -1) {
                	   String computerName = ComputerMgmtHandler.getComputerName(domainName, serverName);
                	   if(computerName !=null && !computerName.equalsIgnoreCase("")) {
                		   serverName = computerName;
                	   } else {
                		   serverName = serverName.substring(0, serverName.indexOf("."));
                	   }
                   }
                    // SHARE mode enumerates the shares on the server. Every other mode lists the
                    // subdirectories of folderPath itself. Both modes take the domain details
                    // adjusted by SmbjUtil for this login.
                    ADHandler.getShares(SmbjUtil.getModifiedDomainDetails(domainName, loginId), genID.toString(), serverName, outputFileName, uniqueID, delimiter);
                }
                else
                {
                    ADHandler.getSubDirectoryList(SmbjUtil.getModifiedDomainDetails(domainName, loginId), genID.toString(), folderPath, outputFileName, uniqueID, delimiter);
                }
                dumpResultTable(tableName,outputFileName,resultType);
            } catch (Exception e) 
            {
                e.printStackTrace();
            }
            return genID;
        }

        /**
         * Inserts one generation row holding the path and the current time and returns its
         * FOLDER_GENID. The id is not set here; it is read back from the same Row object after the
         * add. On failure the result is null, and a caller that then calls toString on it throws
         * inside its own try.
         */
        private static Long addGenerationDetails(String genTableName, String folderPath, String type)
        {
            Long ret = null;
            try
            {
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                Row r = new Row(genTableName);
                r.set("FOLDER_PATH",folderPath);
                r.set("GENERATED_TIME",System.currentTimeMillis());
                dataObj.addRow(r);
                CommonUtil.getPersistence().add(dataObj);
                ret = (Long)r.get("FOLDER_GENID");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Creates the session's result table on first use, in the share or the folder shape, and
         * loads the listing file into it. The two column lists differ only in the fifth column:
         * LOCAL_PATH for shares, MODIFIED_TIME for folders.
         */
        private static void dumpResultTable(String tableName, String fileName,String resultType)
        {
            if(!DynamicTableUtil.isTableExists(tableName))
            {
                if(resultType.equals("SHARE"))
                {
                    DynamicTableUtil.createShareResultTable(tableName);
                }
                else
                {
                    DynamicTableUtil.createFolderResultTable(tableName);
                }
            }
            // This order is the column list handed to the load statement. If the listing file's
            // field order changes, this string has to change with it.
            String columnOrder = "FOLDER_GENID,FOLDER_NAME,FOLDER_PATH,FOLDER_TYPE,MODIFIED_TIME,OWNER_SID,OWNER_DOMAIN";
            if(resultType.equals("SHARE"))
            {
                columnOrder = "FOLDER_GENID,FOLDER_NAME,FOLDER_PATH,FOLDER_TYPE,LOCAL_PATH,OWNER_SID,OWNER_DOMAIN";
            }
            dumpToDB(tableName,fileName,columnOrder);            
        }

        /**
         * Drops each per-session table that exists. The four names must stay in step with those
         * built in getFolderGenerationId and getDFSFolderGenerationId, or a renamed table would be
         * left behind after the session ends.
         */
        public static void dropSessionTables(String sessionId)
        {
            ArrayList<String> tableNames = new ArrayList();
            
            tableNames.add("FolderResult_"+sessionId);
            tableNames.add("ShareResult_"+sessionId);
            tableNames.add("FolderGen_"+sessionId);
            tableNames.add("DFSTargetResult_"+sessionId);
            
            Iterator<String> ite = tableNames.iterator();
            while(ite.hasNext())
            {
                String tableName = ite.next();
                if(DynamicTableUtil.isTableExists(tableName))
                {
                    DynamicTableUtil.dropDynamicTable(tableName);
                }
            }
        }

	/**
	 * Returns the single shared table name ADSMFolderModificationResult for every generation id.
	 */
	public static String getModifyFolderResultTableName(Long generationID) {
		return "ADSMFolderModificationResult";
	}

	/**
	 * Public entry to the same bulk load, for callers that supply their own target table and
	 * column order, such as the modification result table above.
	 */
	public static void dumpModifyResultTable(String tableName, String fileName, String columnOrder) {
		dumpToDB(tableName, fileName, columnOrder);
	}

	/**
	 * Bulk-loads a delimited file through QueryGenerator.loadDataQuery, with CRLF line ends and a
	 * double-quote enclosure. A null name or a missing file does nothing. The file is deleted only
	 * after the load returns normally; if the load throws, the file stays in the temp folder.
	 */
	private static void dumpToDB(String targetTableName, String fileName, String columnOrder) {
		if (fileName != null) {
			try {
				File file = new File(fileName);
				if (file.exists()) {
					String filePath = file.getCanonicalPath();
					// Turns a path such as C:\srv\temp\f into C:/srv/temp/f so no backslash
					// reaches the generated load statement, where it could be read as an escape
					// character.
					filePath = filePath.replace('\\', '/');
					QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
					queryGen.loadDataQuery(targetTableName, columnOrder, filePath, queryGen.getFieldDelimiter(),
							"\r\n", "\"", "?");
					file.delete();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
    /**
     * Counts the rows of one generation, narrowed further by crit when it is given. The method
     * opens its own connection and releases it, with the data set, in finally. It returns 0 when
     * no row comes back or the query fails, so callers cannot tell an error apart from an empty
     * folder.
     */
    public static int getSubDirectoryCount(Long genID, Criteria crit, String tableName)
    {
        Connection connection = null;
        Integer ret = null;
        DataSet dataSet = null;
        try
        {
            Criteria criteria= new Criteria(Column.getColumn(tableName,"FOLDER_GENID"),genID,0);
            if(crit != null)
            {
                criteria = criteria.and(crit);
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

            if(criteria != null)
            {
                sq.setCriteria(criteria);
            }
            Column countColumn=Column.getColumn(null,"*");
            sq.addSelectColumn(countColumn.count());
            
            RelationalAPI relationalAPI =RelationalAPI.getInstance();
            connection =relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(sq, connection);
            
            // A count(*) query yields one row. The loop simply keeps the last value read.
            while(dataSet.next())
            {
                ret = ((Number)dataSet.getValue(1)).intValue();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return ret == null ? 0 : ret;
    }
    
    /**
     * Returns one page of a generation's rows, ordered by FOLDER_NAME ascending and filtered by
     * crit when it is present. Passing -1 as startIndex skips the Range and returns every matching
     * row. Returns null if the query throws.
     */
    public static DataObject getSubDirectoryList(Long genID, int startIndex, int numOfObjects,Criteria crit,String tableName)
    {
        DataObject dataObj = null;
        try
        {
            Criteria criteria= new Criteria(Column.getColumn(tableName,"FOLDER_GENID"),genID,0);
            if(crit != null)
            {
                criteria = criteria.and(crit);
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

            if(criteria != null)
            {
                sq.setCriteria(criteria);
            }
            sq.addSortColumn(new SortColumn(tableName, "FOLDER_NAME", true));
            if(startIndex != -1)
            {
                sq.setRange(new Range(startIndex, numOfObjects));
            }
            sq.addSelectColumn(Column.getColumn(null, "*"));
            dataObj = CommonUtil.getPersistence().get(sq);                
        }
        catch(Exception e)
        {
            e.printStackTrace();        
        }
        return dataObj;
    }
    
    public static ArrayList getAccessMaskList(String permObjectType)
    {
        return getAccessMaskList(permObjectType,false);
    }
    
    public static ArrayList getAccessMaskList(String permObjectType,Boolean getAdvanced)
    {
        return getAccessMaskList(permObjectType,getAdvanced,false);
    }
    
    /**
     * Copies the cached mask entries into a list in the iteration order of the map DomainInfoCache
     * returns. When skipAllPermission is true, the entry keyed -1 is left out.
     */
    public static ArrayList getAccessMaskList(String permObjectType,Boolean getAdvanced,Boolean skipAllPermission)
    {
        HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType,getAdvanced);
        ArrayList maskList = new ArrayList();
        
        for(Long mask:maskHash.keySet())
        {
            // The literal has to be -1l: Long.equals is false for an Integer argument, so
            // comparing against a plain -1 would never match.
            if(!skipAllPermission || !mask.equals(-1l))
            {
                maskList.add(maskHash.get(mask));
            }
        }
        return maskList;
    }
    
    public static JSONArray getAccessMaskJsonArray(String permObjectType)
    {
        return getAccessMaskJsonArray(permObjectType,false);
    }
    
    public static JSONArray getAccessMaskJsonArray(String permObjectType,Boolean getAdvanced)
    {
        return getAccessMaskJsonArray(permObjectType,getAdvanced,false);
    }
    
    /**
     * Same selection as getAccessMaskList, but each entry map becomes a JSONObject whose keys are
     * the map keys' toString, with values put as they are. If any put throws, the masks converted
     * so far are returned.
     */
    public static JSONArray getAccessMaskJsonArray(String permObjectType,Boolean getAdvanced,Boolean skipAllPermission)
    {
        HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType,getAdvanced);
        JSONArray maskArray = new JSONArray();
        
        try
        {
            for(Long mask:maskHash.keySet())
            {
                if(!skipAllPermission || !mask.equals(-1l))
                {
                    HashMap temp = maskHash.get(mask);
                    JSONObject tempObj = new JSONObject();
                    for(Object key : temp.keySet())
                    {
                        tempObj.put(key.toString(), temp.get(key));
                    }
                    maskArray.put(tempObj);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return maskArray;
    }
    
    /**
     * Lists the cached inherit-type entries for the object type in the iteration order of the
     * cached map, with no filtering.
     */
    public static ArrayList getInheritTypeList(String permObjectType)
    {
        HashMap<Long, HashMap> inheritTypeHash = DomainInfoCache.getInstance().getInheritTypeListFromCache(permObjectType);
        ArrayList inheritTypeList = new ArrayList();

        for(Long inheritType:inheritTypeHash.keySet())
        {
            inheritTypeList.add(inheritTypeHash.get(inheritType));
        }
        return inheritTypeList;
    }
    
    /**
     * Builds the data for the mask cache: a list of two LinkedHashMaps, index 0 for rows whose
     * IS_ADVANCED_PERMISSION is false and index 1 for true. Each map is keyed by ACCESS_MASK and
     * ordered by PRIORITY. One joined query loads everything, and the per-mask lookups below
     * filter that DataObject in memory without further database calls.
     */
    public static ArrayList getAccessMaskListForCache(String permObjectType)
    {
        ArrayList accessMaskList = new ArrayList();
        try
        {
            boolean getAdvanced=false;
            Criteria criteria = new Criteria(Column.getColumn("ADSMAccessMasks", "OBJECT_TYPE"),permObjectType,0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAccessMasks"));
            // The left joins keep masks that have no mapping, inherit-flag or action rows in the
            // loaded DataObject; the in-memory lookups below then find no matching rows for them.
            query.addJoin(new Join("ADSMAccessMasks", "ADSMAccessMaskMapping", new String[] {"ACCESS_MASK_ID"}, new String[] {"ACCESS_MASK_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMAccessMasks", "ADSMAccessMaskToInheritFlag", new String[] {"ACCESS_MASK_ID"}, new String[] {"ACCESS_MASK_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMAccessMaskToInheritFlag", "ADSMInheritFlags", new String[] {"INHERIT_FLAGS_ID"}, new String[] {"INHERIT_FLAGS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("ADSMAccessMasks", "ADSMAccessMaskActionMapping", new String[] {"ACCESS_MASK_ID"}, new String[] {"ACCESS_MASK_ID"}, Join.LEFT_JOIN));
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn("ADSMAccessMasks", "PRIORITY",true));
            query.addSelectColumn(Column.getColumn("ADSMAccessMasks", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAccessMaskMapping", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAccessMaskToInheritFlag", "*"));
            query.addSelectColumn(Column.getColumn("ADSMInheritFlags", "*"));
            query.addSelectColumn(Column.getColumn("ADSMAccessMaskActionMapping", "*"));
            
            DataObject accessMaskDO = CommonUtil.getPersistence().get(query);
            // The do-while runs exactly twice. The first pass filters with false and flips the
            // flag to true, so the loop repeats. The second pass filters with true and flips it
            // back to false, which ends the loop.
            do {
                Criteria advCriteria = new Criteria(Column.getColumn("ADSMAccessMasks", "IS_ADVANCED_PERMISSION"),getAdvanced,0);
                getAdvanced = !getAdvanced;
                Iterator iterator = accessMaskDO.getRows("ADSMAccessMasks",advCriteria);
                LinkedHashMap<Long, HashMap> accessMaskList1 = new LinkedHashMap();
                while(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();

                    HashMap hash = new HashMap();
                    hash.put("ACCESS_MASK", row.get("ACCESS_MASK"));
                    hash.put("ACCESS_MASK_STRING", row.get("ACCESS_MASK_STRING"));

                    Criteria c1 = new Criteria(Column.getColumn("ADSMAccessMaskMapping", "ACCESS_MASK_ID"),row.get("ACCESS_MASK_ID"),0);
                    Iterator it1 = accessMaskDO.getRows("ADSMAccessMaskMapping",c1);
                    ArrayList<Long> selectArray = new ArrayList();
                    ArrayList<Long> unSelectArray = new ArrayList();
                    Row r;
                    Long mapType,parentMask,childMask;
                    while(it1.hasNext())
                    {
                        r = (Row) it1.next();
                        mapType = (Long)r.get("MAPPING_TYPE");
                        parentMask = (Long)r.get("PARENT_ACCESS_MASK");
                        childMask = (Long)r.get("CHILD_ACCESS_MASK");
                        // MAPPING_TYPE 1 adds the child mask only to the select list, 2 only to
                        // the unselect list, and 3 to both; any other value adds it to neither.
                        if(mapType==1 || mapType==3)
                        {
                            selectArray.add(childMask);
                        }
                        if(mapType==2 || mapType==3)
                        {
                            unSelectArray.add(childMask);
                        }
                    }
                    hash.put("ON_SELECT_ACCESS_MASK", selectArray);
                    hash.put("ON_UNSELECT_ACCESS_MASK", unSelectArray);

                    // Each link row names an ADSMInheritFlags row by INHERIT_FLAGS_ID. The flag
                    // value is taken from the first matching row in the loaded data.
                    ArrayList<Long> inheritFlags = new ArrayList<Long>();
                    Criteria c2 = new Criteria(Column.getColumn("ADSMAccessMaskToInheritFlag", "ACCESS_MASK_ID"),row.get("ACCESS_MASK_ID"),0);
                    Iterator it2 = accessMaskDO.getRows("ADSMAccessMaskToInheritFlag",c2);
                    while(it2.hasNext())
                    {
                        Row r2 = (Row) it2.next();
                        Long inheritFlag;
                        Criteria c2InheritFlag = new Criteria(Column.getColumn("ADSMInheritFlags", "INHERIT_FLAGS_ID"),r2.get("INHERIT_FLAGS_ID"),0);
                        Row rInheritFlag = (Row) accessMaskDO.getRow("ADSMInheritFlags",c2InheritFlag);
                        inheritFlag = (Long)rInheritFlag.get("INHERIT_TYPE_FLAG");
                        inheritFlags.add(inheritFlag);
                    }
                    hash.put("RELATED_INHERITED_FLAG", inheritFlags);

                    //Adding Related Action Ids for the respective Access Mask
                    Criteria c3 = new Criteria(Column.getColumn("ADSMAccessMaskActionMapping", "ACCESS_MASK_ID"),row.get("ACCESS_MASK_ID"),0);
                    // Only the first action-mapping row for the mask is read. A mask with several
                    // action rows contributes one ACTION_ID.
                    Row actionRow = (Row) accessMaskDO.getRow("ADSMAccessMaskActionMapping",c3);
                    hash.put("ACTION_ID", actionRow.get("ACTION_ID"));
                    // Keyed by ACCESS_MASK, so a second row with the same mask value replaces the
                    // first one's entry while keeping its place in the PRIORITY order.
                    accessMaskList1.put((Long)row.get("ACCESS_MASK"), hash);
                }
                accessMaskList.add(accessMaskList1);               
            }
            while(getAdvanced == true);
        }
        catch(IllegalArgumentException e)
        {
           e.printStackTrace();
        }
        catch(DataAccessException e)
        {
            e.printStackTrace();
        }
        return accessMaskList;
    }
    
    /**
     * Reads the inherit flags for one object type into a LinkedHashMap keyed by INHERIT_TYPE_FLAG
     * in INHERIT_FLAGS_ID order. Each value holds the flag and its APPLIES_TO_STRING key. A
     * repeated flag overwrites the earlier entry's values.
     */
    public static HashMap<Long,HashMap> getInheritTypeListForCache(String permObjectType)
    {
        HashMap<Long,HashMap> inheritTypeList = new LinkedHashMap();
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("ADSMInheritFlags", "OBJECT_TYPE"),permObjectType,0);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMInheritFlags"));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn("ADSMInheritFlags", "*"));
            query.addSortColumn(new SortColumn("ADSMInheritFlags", "INHERIT_FLAGS_ID", true));
            DataObject accessMaskDO = CommonUtil.getPersistence().get(query);
            Iterator iterator = accessMaskDO.getRows("ADSMInheritFlags");
            while(iterator.hasNext())
            {
                Row row = (Row) iterator.next();
                HashMap hash = new HashMap();
                hash.put("INHERIT_TYPE_FLAG", row.get("INHERIT_TYPE_FLAG"));
                hash.put("APPLIES_TO_STRING", row.get("APPLIES_TO_STRING"));
                inheritTypeList.put((Long)row.get("INHERIT_TYPE_FLAG"), hash);
            }
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(DataAccessException e)
        {
            e.printStackTrace();
        }
        return inheritTypeList;
    }
    
    public static Object getFsmPreviewSyncObj()
    {
        return fsmPreviewSyncObj;
    }
    
    public static ArrayList getAuthorizedAccessMaskList(HttpServletRequest request,String permObjectType,Boolean showAllPermOption)
    {
        return getAuthorizedAccessMaskList(request,permObjectType,showAllPermOption,false);
    }
    
    public static ArrayList getAuthorizedAdvancedAccessMaskList(HttpServletRequest request,String permObjectType,Boolean showAllPermOption)
    {
        return getAuthorizedAccessMaskList(request,permObjectType,showAllPermOption,true);
    }
    
    /**
     * Keeps only the cached masks that FileServerMgmtUtil reports as authorized for the session's
     * ADMPAuthObject. The -1 entry is always excluded from that pass. The session is expected to
     * hold ADMP_AUTH_OBJECT, since its action list is read without a null check whenever
     * showAllPermOption is set.
     */
    private static ArrayList getAuthorizedAccessMaskList(HttpServletRequest request,String permObjectType,Boolean showAllPermOption,Boolean getAdvanced)
    {
        ArrayList maskList = new ArrayList();
        HashMap<Long, HashMap> maskHash = DomainInfoCache.getInstance().getAccessMaskListFromCache(permObjectType,getAdvanced);
        HttpSession session = request.getSession();
        ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
        ArrayList<Long> authorizedMasks = FileServerMgmtUtil.getAuthorizedAccessMasks(authObject,permObjectType);
       
        for(Long mask:maskHash.keySet())
        {
            if(authorizedMasks.contains(mask) && !mask.equals(-1l))
            {
                maskList.add(maskHash.get(mask));
            }
        }
        // The extra entry from getAllPermissionsProps goes last. The advanced list adds it only
        // when action 65133 is present; the basic list adds it when either 65106 or 65153 is
        // present.
        if(showAllPermOption)
        {
            if(getAdvanced && authObject.getActionList().contains(65133L))
            {
                maskList.add(FileServerMgmtUtil.getAllPermissionsProps());
            }
            else if(!getAdvanced && (authObject.getActionList().contains(65106L) || authObject.getActionList().contains(65153L)))
            {
                maskList.add(FileServerMgmtUtil.getAllPermissionsProps());
            }
        }
        return maskList;
    }
    
    public static String getObjectGuidForFileServer(String serverName)
    {
        return getObjectGuidForFileServer(serverName,null);
    }
    
    /**
     * Finds the file system's OBJECT_GUID by ACCESS_PATH, compared with dnsName when one is given
     * and with serverName otherwise, or by DISPLAY_NAME equal to serverName. If several rows
     * match, the first is used. Returns null when nothing matches or the query fails.
     */
    public static String getObjectGuidForFileServer(String serverName, String dnsName)
    {
        String objectGuid=null;
        try
        {
            String tableName=FileSystemConstant.ADSM_FILE_SYSTEMS;
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            Criteria criteria;
            if(dnsName != null) {
		criteria = new Criteria(Column.getColumn(tableName, FileSystemConstant.ACCESS_PATH), dnsName, 0);
            } else {
		criteria = new Criteria(Column.getColumn(tableName, FileSystemConstant.ACCESS_PATH), serverName, 0);
            }
            criteria = criteria.or(new Criteria(Column.getColumn(tableName, FileSystemConstant.DISPLAY_NAME), serverName,0));
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(tableName, FileSystemConstant.UNIQUE_ID));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if (!dataObject.isEmpty()) 
            {
                Row row = dataObject.getFirstRow(tableName);
                objectGuid=(String)row.get("OBJECT_GUID");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return objectGuid;
    }

    public static String[] getDelegatedSharesForTech(Long loginId, String folderPath)
    {
        return getDelegatedSharesForTech(loginId,folderPath,Boolean.FALSE,Boolean.FALSE);
    }
            
    /**
     * Returns the SHARE_PATH values delegated for the server named in folderPath, or null when the
     * server is unknown, nothing is delegated, or an error occurs. Table choice: ADMPUsersShareMap
     * outside workflow, ADMPRequestersPolicyShareMap for a workflow self request,
     * ADMPRequestersShareMap for any other workflow request. isValidSharePath reads a null result
     * as "no restriction".
     */
    public static String[] getDelegatedSharesForTech(Long loginId, String folderPath,boolean isWorkFlowMode,boolean isSelfRequest)
    {
        String shareTableName=isWorkFlowMode?(isSelfRequest?"ADMPRequestersPolicyShareMap":"ADMPRequestersShareMap"):"ADMPUsersShareMap";
        // The regex matches one backslash, so every backslash is removed: \\srv1 becomes srv1
        // before the GUID lookup.
        folderPath=folderPath.replaceAll("\\\\","");        
        String objectGuid=getObjectGuidForFileServer(folderPath);
        ArrayList<String> sharesListArray=new ArrayList<String>();
        try
        {
            if(objectGuid==null){
                return null;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(shareTableName));
            Criteria criteria = new Criteria(Column.getColumn(shareTableName,"OBJECT_GUID"), objectGuid, 0);
            Criteria idCrit;
            // A workflow self request matches POLICY_ID -2 instead of the login. Every other case
            // matches LOGIN_ID and also requires TYPE_OF_DATA to equal DelegationUtil.RESULT_DATA.
            if(isWorkFlowMode && isSelfRequest)
            {
                idCrit = new Criteria(Column.getColumn(shareTableName, "POLICY_ID"), -2l, 0);
            }
            else
            {
                idCrit = new Criteria(Column.getColumn(shareTableName, "LOGIN_ID"), loginId, 0);
            }
            criteria=criteria.and(idCrit);
            if(!isWorkFlowMode || !isSelfRequest)
            {
                criteria = criteria.and(new Criteria(Column.getColumn(shareTableName, "TYPE_OF_DATA"), DelegationUtil.RESULT_DATA, 0));
            }
            query.setCriteria(criteria);
            query.addSelectColumn(Column.getColumn(shareTableName,"UNIQUE_SHARE_ID"));
            query.addSelectColumn(Column.getColumn(shareTableName,"SHARE_PATH"));
            DataObject dataObject = CommonUtil.getPersistence().get(query);

            if (!dataObject.isEmpty()) 
            {
                Iterator iterator = dataObject.getRows(shareTableName);
                while(iterator.hasNext())
                {
                    Row row = (Row) iterator.next();                    
                    sharesListArray.add((String)row.get("SHARE_PATH"));
                }
            }
            if(sharesListArray.size() <= 0) {
                return null;
            }
            return StrUtil.getStringArray(sharesListArray);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isValidSharePath(Long loginId, String folderPath)
    {
        return isValidSharePath(loginId,folderPath,Boolean.FALSE,Boolean.FALSE);
    }

    /**
     * Example: \\srv1.corp\Share\Dir loses its leading double backslash and splits into srv1.corp,
     * Share and Dir. The delegated shares for srv1.corp are fetched, and \\srv1.corp\Share (with
     * File.separator as the separator) is matched against them; if that fails, the short form
     * \\srv1\Share is tried. The result stays true when the path has no share part, when no
     * delegation list exists, or when an exception occurs before any comparison.
     */
    public static boolean isValidSharePath(Long loginId, String folderPath,boolean isWorkFlowMode,boolean isSelfRequest)
    {
        boolean isValidPath=true;
        String[] shareList=null;
        String shareName="";
        try
        {
            // The first pattern removes each pair of backslashes and the split then breaks on
            // single backslashes, so only the leading \\ of a UNC path disappears before
            // splitting.
            String[] path=folderPath.replaceAll("\\\\\\\\", "").split("\\\\");
            String computer = path[0];
            if (path.length > 1)
            {
                shareList=getDelegatedSharesForTech(loginId,path[0],isWorkFlowMode,isSelfRequest);
                if(computer.contains("\\"))
                {
                    computer = computer.substring(0,computer.indexOf("\\"));
                }
                shareName = File.separator+File.separator+computer+File.separator+path[1];
            }
            if(shareList !=null)
            {
                isValidPath=isValidSharePath(shareName, shareList);
                // The retry strips everything from the first dot of the computer name. This lets a
                // fully qualified path match a share stored under the short host name.
                if(!isValidPath)
                {
                    if(computer.contains("."))
                    {
                        computer = computer.substring(0,computer.indexOf("."));
                    }
                    shareName = File.separator+File.separator+computer+File.separator+path[1];
                    isValidPath=isValidSharePath(shareName, shareList);
                }
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return isValidPath;
    }
    
    /**
     * Case-insensitive linear scan of the share list. A null list makes the loop throw, which is
     * caught, and the result is false.
     */
    public static boolean isValidSharePath(String shareName, String[] shareList)
    {
        boolean isValidPath=false;
        try
        {
            for(String share:shareList)
            {
                if(shareName.equalsIgnoreCase(share))
                {
                    isValidPath=true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
        return isValidPath;
    }
    
    /**
     * Turns each imported row into one USER_ATTRIBUTE_TABLE row plus child rows, all linked by a
     * shared USER_INDEX, and validates the values on the way. Each row's VALIDATION_STATUS_MESSAGE
     * receives its own JSON array of errors. Every row for every imported entry is collected in
     * one DataObject and stored with a single add at the end.
     */
    @Override
    public void addUserDetailsList(Long userCreationID, ArrayList<Hashtable> userDetailsList, ArrayList<Hashtable> attributeList, ArrayList customAttributesList, boolean isO365Mgmt,HttpServletRequest request, String domainName)throws Exception
    {

        DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
        try 
        {
            String detailsTableColName=USER_CREATION_ID;

            JSONArray errorMsgArr = new JSONArray();
            Locale locale = request.getLocale();
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
            HttpSession session = request.getSession();
            ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            
            for (Hashtable userDetails : userDetailsList) 
            {
                
                UniqueValueHolder uniqueValueHolder = null;
                // Reset for each imported entry, so the count field in each error object numbers
                // that entry's errors from 1.
                errorMsgArr = new JSONArray();

                String[] attributesArray=new String[attributeList.size()];
                for (int j = 0; j < attributeList.size(); j++) 
                {

                    attributesArray[j] = (String) attributeList.get(j).get("ATTRIB_COLUMN_NAME");
                }

                //Get Datas to Map Attributes Values With Attribute Name
                ArrayList<Hashtable> attributeTableMap=getAttributeTableMap(attributesArray);

                Row row = new Row(USER_ATTRIBUTE_TABLE);		
                row.set(detailsTableColName, userCreationID);
                // USER_INDEX is not set by this code. The holder read here stands for the value
                // generated when the row is stored, and putting it on each child row links those
                // rows to this one.
                uniqueValueHolder = (UniqueValueHolder) row.get("USER_INDEX");

                for (Hashtable hashtable : attributeTableMap) 
                {
                    String tableName = (String)hashtable.get("AU_TABLE_NAME");
                    if(tableName.equalsIgnoreCase(USER_ATTRIBUTE_TABLE))
                    {
                        String attribName = (String)hashtable.get("ATTRIB_COLUMN_NAME");

                        Object attribValue = userDetails.get(attribName);
                        if(attribValue!=null)
                        {
                        	// Single-valued columns go through the string overload of the
                        	// validator, which only checks APPLIES_TO and TYPE and ignores the
                        	// others. The value is stored even when it fails the check.
                        	getBulkNTFSValidationErrorMessage(attribName,attribValue.toString(),errorMsgArr,rb);
                            row.set(attribName, attribValue.toString());
                        }
                    }
                }
                dataObject.addRow(row);
                ArrayList<String> namingAttributeList = new ArrayList<String>();
                boolean namingAttributeAdded = false;
                String namingAttribute = null;
                // Multi-valued columns arrive as lists. Each value has runs of double quotes
                // stripped from both ends, so ""x" becomes x. The duplicate check compares the raw
                // value with the stripped values already kept, so a raw A after a quoted "A" is
                // skipped.
                for (int i = 0; i < UserMgmtUtil.multiValuAttribs.length; i++) 
                {
                    ArrayList list = (ArrayList) userDetails.get(UserMgmtUtil.multiValuAttribs[i]);
                    if(list!=null && !list.isEmpty())
                    {
                        ArrayList<String> newList = new ArrayList<String>();
                        for (Object object : list) 
                        {
                            String string = (String) object;
                            if(!newList.contains(string))
                            {
                                string=string.replaceAll("(^\"+)|(\"+$)", "");
                                newList.add(string);
                            }
                        }
                        // The first of BULK_SAM_ACCOUNT_NAME or BULK_DISTINGUISHED_NAME found, in
                        // multiValuAttribs order, becomes the naming attribute. A clone is taken
                        // because names are removed from namingAttributeList as they resolve, and
                        // newList must still feed the child rows.
                        if((UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") || UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_DISTINGUISHED_NAME")) && !namingAttributeAdded)
                        {
                             namingAttributeList = (ArrayList<String>) newList.clone();
                             namingAttributeAdded=true;
                             namingAttribute=UserMgmtUtil.multiValuAttribs[i];
                        }

                        for (String string : newList) 
                        {
                            // multiValuAttribsTables is read by the same index as
                            // multiValuAttribs, so the two arrays must stay aligned. Each distinct
                            // value becomes its own child row.
                            Row row2 = new Row(UserMgmtUtil.multiValuAttribsTables[i]);
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX",uniqueValueHolder);                            
                            row2.set(UserMgmtUtil.multiValuAttribs[i], string);
                            dataObject.addRow(row2);
                        }
                        // Naming columns are skipped here because their check needs SIDs. They are
                        // validated after the directory lookup below.
                        if(!UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") && !UserMgmtUtil.multiValuAttribs[i].equalsIgnoreCase("BULK_DISTINGUISHED_NAME"))
                        {
                            getBulkNTFSValidationErrorMessage(UserMgmtUtil.multiValuAttribs[i],newList,errorMsgArr, authObject, loginId,rb);
                        }
                    }
                }
                // Resolves the names to directory objects in the import's domain and stores one
                // ADSMAUObjectSID row per object found. Each matched name is removed from the
                // pending list, and any names left over are reported together as one
                // invalidUsersArr error. If this block throws, the catch leaves this row's status
                // message unset.
                if(namingAttributeAdded)
                {
                    try
                    {
                        ArrayList sidList = new ArrayList();
                        ArrayList objectList = new ArrayList();
                        objectList = getBulkNTFSobjectListFromDB(namingAttributeList,domainName);
                        String namingColumn="";
                        JSONArray invalidUsersArr = new JSONArray();
                        for (int i = 0; i < objectList.size(); i++)
                        {
                            Properties prop = (Properties) objectList.get(i);
                            namingColumn=namingAttribute.equalsIgnoreCase("BULK_DISTINGUISHED_NAME")?"DISTINGUISHED_NAME":"SAM_ACCOUNT_NAME";
                            Row row2 = new Row("ADSMAUObjectSID");
                            row2.set(detailsTableColName, userCreationID);
                            row2.set("USER_INDEX",uniqueValueHolder);    
                            row2.set("BULK_OBJECT_SID", prop.getProperty("SID_STRING"));
                            String objectName = prop.getProperty(namingColumn);
                            // The match ignores case, so an object stored as Alice still clears an
                            // imported alice. Only one occurrence is removed per object found.
                            int indexVal = StrUtil.getEqualIgnoreCaseIndex(namingAttributeList, objectName);
                            if(indexVal != -1)
                            {
                                namingAttributeList.remove(indexVal);
                            }
                            row2.set("BULK_OBJECT_NAME",objectName);
                            row2.set("BULK_OBJECT_TYPE", prop.getProperty("OBJECT_CLASS"));
                            dataObject.addRow(row2);
                            sidList.add(prop.getProperty("SID_STRING"));
                        }
                        if(!namingAttributeList.isEmpty())
                        {
                            for(String obj:namingAttributeList)
                            {
                                invalidUsersArr.put(obj);
                            }
                        }
                        // The SID list, not the names, goes to the naming-attribute branch of the
                        // validator. That branch reports an error when authorization resolves
                        // fewer or more SIDs than it was given.
                        getBulkNTFSValidationErrorMessage(namingAttribute,sidList,errorMsgArr, authObject, loginId,rb);
                        if(invalidUsersArr.length() > 0) {
                            JSONObject errorMsgObj = new JSONObject();
                            errorMsgObj.put("invalidUsersArr", invalidUsersArr);
                            errorMsgArr.put(errorMsgObj);
                        }
                        row.set("VALIDATION_STATUS_MESSAGE", errorMsgArr.toString());
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    row.set("VALIDATION_STATUS_MESSAGE", errorMsgArr.toString());
                }
            }
            // The add runs only after every imported entry has been processed. An exception before
            // this point stores nothing from the batch.
            CommonUtil.getPersistence().add(dataObject);
        } 
        catch (DataAccessException sE) 
        {
            sE.printStackTrace();
            // The exception is rethrown as a new instance with the same message. The original
            // stack trace only reaches the printed log.
            throw new DataAccessException(sE.getMessage());
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }
    
    /**
     * Validates one string value and appends at most one error object of the form {count,
     * errorMsg, errorLdapName}. count is the array length plus one, so with two errors already
     * present the new one gets 3. Columns other than APPLIES_TO and TYPE are not checked.
     */
    public static void getBulkNTFSValidationErrorMessage(String attribColumnName,String attribValue,JSONArray errorMsgArr, AdventNetResourceBundle rb)
    {
        try
        {
            if(attribColumnName.equalsIgnoreCase("APPLIES_TO"))
            {
                for(int i=0;i<appliesToValues.length;i++)
                {
                    if(attribValue.equalsIgnoreCase(appliesToValues[i]))
                    {
                        return;
                    }
                }
                JSONObject errorMsgObj = new JSONObject();
                errorMsgObj.put("count", errorMsgArr.length()+1);
                String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidappliesto");
                errorMsgObj.put("errorMsg", errorMsg);
                errorMsgObj.put("errorLdapName", attribColumnName);
                errorMsgArr.put(errorMsgObj);
                return;
            }
            else if(attribColumnName.equalsIgnoreCase("TYPE"))
            {
                // TYPE accepts allow or deny in any letter case.
                if(attribValue.equalsIgnoreCase("allow") || attribValue.equalsIgnoreCase("deny"))
                {
                    return;
                }
                JSONObject errorMsgObj = new JSONObject();
                errorMsgObj.put("count", errorMsgArr.length()+1);
                String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidtype");
                errorMsgObj.put("errorMsg", errorMsg);
                errorMsgObj.put("errorLdapName", attribColumnName);
                errorMsgArr.put(errorMsgObj);
                return;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Validates a multi-valued column and appends at most one error, returning at the first
     * problem. BULK_PERMISSION needs every name to be in accessMaskName and then every converted
     * mask to be authorized for folder objects. The naming branch compares the count of SIDs with
     * the count of entries authorization resolves. BULK_FOLDER_PATH needs each path to pass both
     * the server-path and the share-delegation checks.
     */
    public static void getBulkNTFSValidationErrorMessage(String attribColumnName, ArrayList<String> attribValueList,JSONArray errorMsgArr, ADMPAuthObject authObject, Long loginId, AdventNetResourceBundle rb)
    {
        try
        {
            if(attribColumnName.equalsIgnoreCase("BULK_PERMISSION"))
            {
                ArrayList authorizedMasksList = FileServerMgmtUtil.getAuthorizedAccessMasks(authObject, "folder");
                for(String permission:attribValueList)
                {
                    boolean isValid = false;
                    for(int i=0;i<accessMaskName.length;i++)
                    {
                        if(permission.equalsIgnoreCase(accessMaskName[i]))
                        {
                            isValid = true;
                            break;
                        }
                    }
                    if(!isValid)
                    {
                        JSONObject errorMsgObj = new JSONObject();
                        errorMsgObj.put("count", errorMsgArr.length()+1);
                        String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidpermission");
                        errorMsgObj.put("errorMsg", errorMsg);
                        errorMsgObj.put("errorLdapName", attribColumnName);
                        errorMsgArr.put(errorMsgObj);
                        return;
                    }
                }
                // The name check above runs first so that only known names reach the conversion.
                // The unauthorized masks are then gathered together and converted back to names
                // for a single message.
                ArrayList accessMaskList = FileServerMgmtUtil.getLongValueForPermission(attribValueList);
                ArrayList unAuthorizedMasksList = new ArrayList();
                for(Long maskVal:(ArrayList<Long>)accessMaskList.clone())
                {
                    if(!authorizedMasksList.contains(maskVal))
                    {
                        unAuthorizedMasksList.add(maskVal);
                    }
                }
                if(!unAuthorizedMasksList.isEmpty())
                {
                    JSONObject errorMsgObj = new JSONObject();
                    errorMsgObj.put("count", errorMsgArr.length()+1);
                    ArrayList unAuthorizedMaskname = FileServerMgmtUtil.getStringValueForPermission(unAuthorizedMasksList);
                    String errorMsg = unAuthorizedMaskname+rb.getString("client.csv.CSVUserListener.is_not_authorized_for_this_user");
                    errorMsgObj.put("errorMsg", errorMsg);
                    errorMsgObj.put("errorLdapName", attribColumnName);
                    errorMsgArr.put(errorMsgObj);
                    return;
                }
            }
            else if(attribColumnName.equalsIgnoreCase("BULK_SAM_ACCOUNT_NAME") || attribColumnName.equalsIgnoreCase("BULK_DISTINGUISHED_NAME"))
            {
                Hashtable<String, ArrayList<String>> authOuHash = authObject.getDomainOUsMap();
                Integer reportId = 8006;
                // The clone keeps the caller's SID list out of getObjectPropsFromSIDList. Action
                // 1914 and the action id derived from report 8006 are passed along as given.
                Hashtable<String, Properties> sidVsDomainDetails = UserMgmtUtil.getObjectPropsFromSIDList(authObject, (ArrayList)attribValueList.clone(), authOuHash, (Boolean)authObject.getActionList().contains(1914L), FileServerDataUtil.getActionIdFromReportId(reportId));
                if(attribValueList.size() !=  sidVsDomainDetails.size())
                {
                    JSONObject errorMsgObj = new JSONObject();
                    errorMsgObj.put("count", errorMsgArr.length()+1);
                    String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_unauthorizedusers");
                    errorMsgObj.put("errorMsg", errorMsg);
                    errorMsgObj.put("errorLdapName", attribColumnName);
                    errorMsgArr.put(errorMsgObj);
                    return;
                }
            }
            else if(attribColumnName.equalsIgnoreCase("BULK_FOLDER_PATH"))
            {
                for(String path:attribValueList)
                {
                    Boolean isValidServerPath = FileServerMgmtUtil.isValidServerPath(path, loginId, authObject, true, false, null);
                    boolean isValidSharePath = isValidSharePath(loginId, path);
                    if(!isValidServerPath || !isValidSharePath)
                    {
                        JSONObject errorMsgObj = new JSONObject();
                        errorMsgObj.put("count", errorMsgArr.length()+1);
                        String errorMsg = rb.getString("admp.mgmt.fileserver.mgmtname.modify_bulk_ntfs_invalidpath");
                        errorMsgObj.put("errorMsg", errorMsg);
                        errorMsgObj.put("errorLdapName", attribColumnName);
                        errorMsgArr.put(errorMsgObj);
                        return;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Name-based counterpart of getUserDetailsFromGUID across users and groups. Each value may
     * match SAM_ACCOUNT_NAME or DISTINGUISHED_NAME, always within domainName and with IS_DELETED
     * equal to 1. On failure it returns an empty list rather than null, which is what
     * addUserDetailsList iterates over.
     */
    public static ArrayList getBulkNTFSobjectListFromDB(ArrayList namingAttributeValueList,String domainName)
    {
        ArrayList objectList=new ArrayList();
        ArrayList queryList = new ArrayList();
        try
        {
            SelectQuery usersQuery = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_GUID"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME","NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "SID_STRING"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "OBJECT_CLASS"));	
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"));
            usersQuery.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"));

            Criteria cri = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"),namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]),8);
            cri = cri.or(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"),namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]),8));
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"),domainName,0));
            cri = cri.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "IS_DELETED"),1,0));
            usersQuery.setCriteria(cri);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(usersQuery));

            SelectQuery groupQuery = new SelectQueryImpl(Table.getTable("ADSMGroupGeneralDetails"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME","NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_CLASS"));	
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"));
            groupQuery.addSelectColumn(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"));
            
            Criteria cri1 = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SAM_ACCOUNT_NAME"),namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]),8);
            cri1 = cri1.or(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"),namingAttributeValueList.toArray(new String[namingAttributeValueList.size()]),8));
             cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"),domainName,0));
            cri1 = cri1.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "IS_DELETED"),1,0));
            groupQuery.setCriteria(cri1);
            queryList.add(RelationalAPI.getInstance().getSelectSQL(groupQuery));

            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            String queryString = queryGen.getUnionQuery(0, 0, "NAME", true, queryList);
            String[] columnArray = { "OBJECT_GUID","SAM_ACCOUNT_NAME", "DISTINGUISHED_NAME", "SID_STRING","OBJECT_CLASS"};
            objectList = CommonUtil.getList(queryString, columnArray);            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return objectList;
    }

    /**
     * DFS targets are listed into DFSTargetResult_<session>, while generations go into the same
     * FolderGen_<session> table the folder and share listings use. getGenID matches on path alone,
     * so a generation recorded for the same path by either of those listings is returned here when
     * refresh is false.
     */
    public static Long getDFSFolderGenerationId(String domainName,Long loginId,String folderPath,String resultType,String sessionId,Boolean refresh)
    {
        String resultTableName = "DFSTargetResult_"+sessionId;
        
        String genTableName = "FolderGen_"+sessionId;
        Long genID = getGenID(folderPath,genTableName);

        if(refresh || genID == 0)
        {
            genID = getNativeDFSTargets(domainName , loginId , folderPath , resultType , genTableName , resultTableName);
        }
        return genID;            
    }
        
    /**
     * Follows the folder branch of getNativeSubDirectoryList: it records a generation, has
     * ADHandler list folderPath into a timestamped temp file, and loads that file into the DFS
     * result table. resultType is passed on to dumpResultTable, so "SHARE" would pick the share
     * table layout.
     */
    private static Long getNativeDFSTargets(String domainName, Long loginId, String folderPath, String resultType, String genTableName, String tableName)
    {
        Long genID = 0L;
        QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
        String uniqueID = queryGen.getUniqueId();
        String delimiter = queryGen.getFieldDelimiter();
        String outputFileName = System.getProperty("server.home")+File.separator+"temp"+File.separator+"result_data"+File.separator+tableName+"_"+System.currentTimeMillis();
        try 
        {
            genID = addGenerationDetails(genTableName, folderPath, resultType);
            ADHandler.getSubDirectoryList(SmbjUtil.getModifiedDomainDetails(domainName, loginId), genID.toString(), folderPath, outputFileName, uniqueID, delimiter);
            dumpResultTable(tableName,outputFileName,resultType);
        } catch (Exception e) 
        {
            e.printStackTrace();
        }
        return genID;
    }

    /**
     * Counts the computers in domainName whose IS_DELETED is "1" and that have a file-system row,
     * since the inner join drops computers without one. A storageType of -1 skips the storage
     * filter; a null storageType throws on unboxing, is caught, and 0 is returned.
     */
    public static Integer getFileSystemComputerObjsCount(String domainName,Criteria cri,Integer storageType)
    {
        Integer count=0;
        try
        {
            String tableName = "ADSMComputerGeneralDetails";
            Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0);
            criteria = criteria.and(Column.getColumn(tableName, "IS_DELETED"),"1",0);
            if(storageType != -1) {
		criteria = criteria.and(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.STORAGE_TYPE),storageType,0);
            }
            if(cri != null)
            {
                criteria = criteria.and(cri);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(new Join(tableName,FileSystemConstant.ADSM_FILE_SYSTEMS, new String[] {FileSystemConstant.OBJECT_GUID}, new String[] {FileSystemConstant.OBJECT_GUID}, Join.INNER_JOIN));
            query.setCriteria(criteria);
            Column countColumn=Column.getColumn(null,"*");
            query.addSelectColumn(countColumn.count());
            count=DBUtil.getCount(query);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Page counterpart of getFileSystemComputerObjsCount. It uses the same join and filters, so
     * page totals agree with the count, and the domain name is derived from the naming context.
     * Rows are sorted by COMPUTER_NAME with nine columns selected. A startIndex of -1 returns
     * every row, and null is returned on failure.
     */
    public static DataObject getFileSystemComputerListDO(String defaultNamingContext,int startIndex,int numOfObjects,Criteria criteria,Integer storageType)
    {
        String domainName = DomainUtil.getDomainName(defaultNamingContext);
        String[] searchColumns={"UNIQUE_ID", "COMPUTER_NAME","DNS_NAME","OBJECT_GUID","OPERATING_SYSTEM","DISTINGUISHED_NAME","DOMAIN_NAME","OU_NAME","SID_STRING"};
        String sortColumn="COMPUTER_NAME";
        DataObject dataObj = null;
        try
        {
            String tableName = "ADSMComputerGeneralDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addJoin(new Join(tableName,FileSystemConstant.ADSM_FILE_SYSTEMS, new String[] {FileSystemConstant.OBJECT_GUID}, new String[] {FileSystemConstant.OBJECT_GUID}, Join.INNER_JOIN));
            Criteria crit = new Criteria(Column.getColumn(tableName, "IS_DELETED"),"1",0);
            crit =crit.and(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0);
            if(storageType != -1) {
		crit = crit.and(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, FileSystemConstant.STORAGE_TYPE),storageType,0);
            }
            if(criteria != null)
            {
                crit = crit.and(criteria);
            }
            query.setCriteria(crit);
            query.addSortColumn(new SortColumn(tableName, sortColumn, true) );
            for(int i=0;i<searchColumns.length;i++)
            {
                query.addSelectColumn(Column.getColumn(tableName,searchColumns[i]));
            }
            if(startIndex != -1)
            {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            dataObj = CommonUtil.getPersistence().get(query);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return dataObj;
    }
    
    /**
     * Builds the applies-to choices as a JSON object keyed by the INHERIT_TYPE_FLAG string, each
     * entry holding the flag, its localized text and isDefault. Only flag 0 is marked default.
     * Entries with the same flag overwrite each other, and a failed bundle lookup returns the
     * entries built so far.
     */
    public static JSONObject getAppliesToObject(ArrayList<HashMap> inheritTypeList,AdventNetResourceBundle rb)
    {
        JSONObject appliesToObj = new JSONObject();
        try
        {
            for(HashMap inheritMap:inheritTypeList)
            {
                 JSONObject itrObj = new JSONObject();
                itrObj.put("accessString",inheritMap.get("INHERIT_TYPE_FLAG"));
                String stri = (String)inheritMap.get("APPLIES_TO_STRING");
                itrObj.put("text", rb.getString(stri));
                String key = inheritMap.get("INHERIT_TYPE_FLAG").toString();
                if(key.equalsIgnoreCase("0"))
                {
                    itrObj.put("isDefault",true);
                }
                else
                {
                     itrObj.put("isDefault",false);
                }
                appliesToObj.put(key,itrObj);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return appliesToObj;
    }
    
    /**
     * Returns two fixed ACE type choices: key "0" for allow, with access string A and marked
     * default, and key "1" for deny, with access string D. Their text comes from the resource
     * bundle.
     */
    public static JSONObject getAceTypesObject(AdventNetResourceBundle rb)
    {
        JSONObject aceTypeObj = new JSONObject();
        try
        {
            JSONObject aceType = new JSONObject();
            aceType.put("accessString","A");
            aceType.put("isDefault",true);
            aceType.put("text",rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow"));
            
            aceTypeObj.put("0",aceType);
            
            aceType = new JSONObject();
            aceType.put("accessString","D");
            aceType.put("isDefault",false);
            aceType.put("text",rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny"));
            aceTypeObj.put("1",aceType);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return aceTypeObj;
    }
    
}
