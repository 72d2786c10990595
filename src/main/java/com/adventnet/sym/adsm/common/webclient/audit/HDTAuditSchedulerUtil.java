/*
 * Builds audit report rows and per-object detail properties from the audit tables, reading either
 * the live ADSMAudit tables or archive copies whose names end in an underscore and the archive
 * time. The row methods join audit details to audit objects and filter them by time, login ids and
 * extra criteria. They turn each attribute column into a localized display string keyed by
 * attribute id, and they collect object ids along the way. getProperties takes such object ids and
 * sorts each audit object into a layout, user, file-server or management bucket. It then merges
 * the properties each bucket yields, from this class's helpers and other utilities, into one table
 * keyed by object id. The row and property entry points overwrite the shared static bundle that
 * the private formatting helpers read, while getComponentdetails separately builds option lists
 * for audit filter fields.
 */
package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutCommonUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.DynamicGroupHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.PageNavigation;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.zoho.mickey.ds.Records;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditSchedulerUtil {

    /**
     * Shared bundle read by fillDetailsHashTable, fillUserProperties and the record-stream report
     * method; the row and property entry points overwrite it with their caller's bundle, so it
     * holds whichever bundle was passed last.
     */
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    /**
     * REPORT_ID values compared as strings in fillHashValues; only rows whose report id is in this
     * list get USER_INDEX, AUDIT_ID and TEMPLATE_CATEGORY_ID copied, and that copy is what routes
     * them to the layout or user buckets.
     */
    static String[] creationIds = new String[]{"6001","6002","2006","3001","5004","10015"};

    /**
     * Returns a Hashtable whose "resultList" entry lists one Hashtable per audit row, mapping
     * attribute id to display text. Object ids seen under attribute 11150 are appended to
     * object_ids as rows are read. If any step throws, the trace is printed and the returned table
     * has no "resultList" key, so callers must handle its absence.
     */
    public static Hashtable getRowsForAuditReport(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range,boolean ascending, String sortColumn,Criteria criteria, Long loginId, ArrayList object_ids, AdventNetResourceBundle rb,boolean fetchArchiveData,Long archiveTime){
        // The private formatting helpers read the static field rather than a parameter, so it is
        // set before any row is processed.
        HDTAuditSchedulerUtil.rb = rb;
        Hashtable result = new Hashtable();
        ArrayList resultList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            // With fetchArchiveData the archive copy is queried, e.g. archiveTime 1700 gives
            // ADSMAuditDetails_1700; archiveTime is not used otherwise.
            String auditDetailsTable = fetchArchiveData ? "ADSMAuditDetails_"+archiveTime : "ADSMAuditDetails";
            String auditObjsTable = fetchArchiveData ? "ADSMAuditObjs_"+archiveTime : "ADSMAuditObjs";
            SelectQuery sq =  new SelectQueryImpl(Table.getTable(auditDetailsTable));
            // Both AUDIT_TIME conditions are joined with and, so a row must pass the fromTime and
            // the toTime comparison.
            Criteria crit = new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),fromTime,4);
            crit =  crit.and(new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),toTime,6)) ;
            // An empty selectedHDT adds no LOGIN_ID condition, so rows from every login pass; a
            // null array throws here and leaves the result without rows.
            int hdtLen = selectedHDT.length;
            if(hdtLen > 0)
            {
                crit =  crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),selectedHDT,8)) ;
            }
            // Caller criteria are combined with and, so they can only narrow the time and login
            // filters further.
            if(criteria != null){
               crit = crit.and(criteria);
            }
            // Detail rows are paired with their audit object rows through AUDIT_ID, so one audit
            // can yield several result rows.
            Join join = new Join(Table.getTable(auditDetailsTable),Table.getTable(auditObjsTable),new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"},2);
            sq.setCriteria(crit);
            sq.addJoin(join);
            ArrayList selectColumnList = new ArrayList();
            for(int i=0;i < attributeList.size();i++){
                Properties attributeProperties = (Properties)attributeList.get(i);
                // Attribute tables get the same archive suffix, so with fetchArchiveData every
                // attribute table must have an archive copy for that time.
                String table = fetchArchiveData ? attributeProperties.getProperty("TABLE_NAME")+"_"+archiveTime : attributeProperties.getProperty("TABLE_NAME");
                String columnName=attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column =  Column.getColumn(table,columnName);
                // The sort is applied only when sortColumn equals one of the selected attribute
                // column names; any other name falls through to the AUDIT_TIME default below.
                if((sortColumn != null) && sortColumn.equals(columnName)){
                    sq.addSortColumn(new SortColumn(Column.getColumn(table,sortColumn),ascending));
                }
                selectColumnList.add(column);
            }
            // AUDIT_TIME is the fallback order whenever no attribute matched sortColumn.
            if(sq.getSortColumns().isEmpty()){
                sq.addSortColumn(new SortColumn(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),ascending));
            }
            // LOGIN_ID is always selected because fillResultHashForAuditReport reads it to replace
            // blank 11151 values with the login's full name.
            selectColumnList.add(Column.getColumn(auditDetailsTable,"LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);
            // A startIndex of -1 turns paging off and returns every matching row; otherwise range
            // rows are fetched starting at startIndex.
            if(startIndex != -1){
                sq.setRange(new Range(startIndex,range));
            }
            RelationalAPI  relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(sq,connection);
            ArrayList columnList=null;
            // Each row becomes its own Hashtable, and attributes whose column is null are left out
            // of it.
            while(dataSet.next()){
                Hashtable resultHash=new Hashtable();
                fillResultHashForAuditReport(dataSet,resultHash,attributeList, loginId,object_ids, rb);
                resultList.add(resultHash);
            }
            // The key is stored only after all rows are read, so an exception mid-read leaves it
            // out even if some rows were built.
            result.put("resultList",resultList);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            // Runs on success and failure alike so the data set and connection are closed.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return result;
    }

    //fetches rows from the live and the archived audit tables through a union query
    public static Hashtable getAllRowsForAuditReport(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range,boolean ascending, String sortColumn,ArrayList<Criteria> criteriaList, Long loginId, ArrayList object_ids, AdventNetResourceBundle rb,Long archiveTime){
        // Same shared bundle update as in getRowsForAuditReport; the union rows are later read
        // with showArchivedData true.
        HDTAuditSchedulerUtil.rb = rb;
        Hashtable result = new Hashtable();
        ArrayList resultList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            ArrayList<String> queryList = new ArrayList<String>();
            SelectQuery sq = null;
            // Index 0 addresses the live tables and index 1 the archive copy, e.g. archiveTime
            // 1700 gives "" and "_1700". archiveTime must be non-null, and criteriaList must hold
            // at least two entries, the first for the live query and the second for the archive
            // query.
            String tableNames[] = {"","_"+archiveTime.toString()};
            for (int i = 0; i < tableNames.length; i++)
            {
                String auditDetailsTable = "ADSMAuditDetails"+tableNames[i];
                String auditObjsTable = "ADSMAuditObjs"+tableNames[i];
                // getSelectQuery applies the same time, login and extra-criteria filters as the
                // single-table report, so both halves of the union are filtered alike.
                sq = getSelectQuery(auditDetailsTable, auditObjsTable,selectedHDT, fromTime, toTime, criteriaList.get(i));

                ArrayList selectColumnList = new ArrayList();
                for (int j = 0; j < attributeList.size(); j++)
                {
                    Properties attributeProperties = (Properties)attributeList.get(j);
                    String table = attributeProperties.getProperty("TABLE_NAME")+tableNames[i];
                    String columnName=attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    // Each column gets a NAME_ALIAS alias so the live and archive selects expose
                    // identical column names to the union and to the reader, which looks values up
                    // by that alias.
                    Column column =  Column.getColumn(table,columnName,columnName+"_ALIAS");
                    selectColumnList.add(column);
                }
                // LOGIN_ID stays unaliased in both halves and is read by its plain name when blank
                // 11151 values are replaced.
                selectColumnList.add(Column.getColumn(auditDetailsTable,"LOGIN_ID"));
                sq.addSelectColumns(selectColumnList);
                // Each half is rendered to SQL text because the union is assembled as a string by
                // the query generator, not as a SelectQuery.
                queryList.add(RelationalAPI.getInstance().getSelectSQL(sq));
            }
            QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
            // Sorting happens on the union result, so it must name the alias, e.g. sortColumn
            // AUDIT_TIME becomes AUDIT_TIME_ALIAS; the default AUDIT_TIME_ALIAS exists only if
            // attributeList includes a column named AUDIT_TIME.
            sortColumn  = (sortColumn == null ? "AUDIT_TIME_ALIAS" : (sortColumn+"_ALIAS"));
            // Paging by startIndex and range is handed to the generated union query, so it counts
            // live and archived rows together.
            String queryString = queryGen.getUnionQuery(startIndex, range, sortColumn, ascending, queryList, true);
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(queryString,connection);
            while(dataSet.next()){
                Hashtable resultHash=new Hashtable();
                fillResultHashForAuditReport(dataSet,resultHash,attributeList, loginId,object_ids, rb, true);
                resultList.add(resultHash);
            }
            result.put("resultList",resultList);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return result;
    }

    /**
     * Builds the union query over the live tables and each loaded archive through HDTAuditUtil and
     * turns each record into a Hashtable keyed by attribute id. Values are read by the plain
     * attribute column name and translated through the static bundle, which this method does not
     * set. Object ids from attribute 11150 are appended to objectIdList, and a null query yields
     * an empty list.
     */
    public static ArrayList getAllRowsForAuditReport(final Collection<Long> loadedArchiveTimeList,final List<?> attributeList, PageNavigation pageNavigationData,final ArrayList objectIdList, Criteria auditCriteria){
        Query allRowsUnionQuery = HDTAuditUtil.getRowsFromAllTablesQuery(loadedArchiveTimeList, attributeList, pageNavigationData, auditCriteria);
        if(allRowsUnionQuery == null) {
            return new ArrayList();
        }
        // forAllMap passes the whole record stream to the lambda, and the list the lambda returns
        // becomes the method result.
        return (ArrayList) Records.query(allRowsUnionQuery).forAllMap( recordStream -> {
           final ArrayList resultList = new ArrayList();
           recordStream.forEach( record -> {
               final Hashtable resultHash = new Hashtable();
               Boolean isOrchestrationStatusToBeUpdated = false;
               for(Object o : attributeList) {
                   Properties attributeProperties = (Properties)o;
                   // ATTRIB_ID is cast straight to int, so each attribute's Properties must carry
                   // an Integer under that key.
                   int attributeId = (int) attributeProperties.get("ATTRIB_ID");
                   String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                   Object valueObj = record.getObject(columnName);
                   // Null columns add no entry, so missing attributes simply leave their keys
                   // absent from the row.
                   if (valueObj == null) {
                       continue;
                   }
                   String resultValue = null;
                   switch (attributeId){
                       case 11147: //Workstation attribute ID
                             // Unlike fillResultHashForAuditReport, the workstation value here is
                             // escaped whether or not it contains the backslash marker.
                             resultValue = ClientUtil.scriptEscape(valueObj.toString());
                             break;
                       case 11149:
                             String valueString = valueObj.toString();
                             // Only all-digit values are treated as status codes and translated; a
                             // translated text equal to the success message marks the row for the
                             // 11153 override below, and other values are kept as they are.
                             if(NumberUtils.isDigits(valueString)){
                                 valueString = OrchestrationUtil.getExecutionHistoryStatus(valueString,rb);
                                 isOrchestrationStatusToBeUpdated = rb.getString("ads.incident_workflow.success").equalsIgnoreCase(valueString);
                             }
                             // HTML tags are stripped and escaped newlines restored before the
                             // text is stored.
                             valueString = EscapeUtil.removeHTMLTags(valueString);
                             resultValue = EscapeUtil.deEscapeNewLineChars(valueString);
                             break;
                       case 11150: //ReportId or reporttypeid attribute id
                             objectIdList.add(valueObj);
                             resultValue = valueObj.toString();
                             break;
                       case 11151:
                             valueString = valueObj.toString();
                             // A blank value, either empty or a single space, is replaced by the
                             // full name of the record's LOGIN_ID.
                             if(valueString.isEmpty() || valueString.equalsIgnoreCase(" ")){
                                 resultValue = WorkFlowUtil.getFullName(record.getAsLong("LOGIN_ID"));
                             }
                             else{
                                 resultValue = valueString;
                             }
                             break;
                       case 11153:
                           // Only the HDTAuditUtil.SUCCESS code maps to the success key and every
                           // other value maps to failure; the cast needs the column value to be an
                           // Integer.
                           if((int) valueObj == HDTAuditUtil.SUCCESS){
                               resultValue = "admp.support.supportpage.success";
                           }
                           else{
                               resultValue = "admp.support.supportpage.failure";
                           }
                           break;
                       default:
                           resultValue = valueObj.toString();
                   }
                   if(resultValue != null){
                       // Every stored value, not only the message keys set above, is passed
                       // through rb.getString before it is stored.
                       resultHash.put(attributeId, rb.getString(resultValue));
                   }
               }
               // A successful orchestration execution overrides attribute 11153 with "1" after the
               // loop, whatever the status column held.
               if(isOrchestrationStatusToBeUpdated){
                   resultHash.put(11153, "1");
               }
               resultList.add(resultHash);
           });
           return resultList;
        });
    }

    /**
     * Live-table form: column names are read without the _ALIAS suffix.
     */
    private static void fillResultHashForAuditReport(DataSet dataSet,Hashtable resultHash,ArrayList attributeList,Long loginId,ArrayList objectIdList, AdventNetResourceBundle rb)
    {
        fillResultHashForAuditReport(dataSet,resultHash,attributeList,loginId,objectIdList,rb,false);
    }
    /**
     * Fills resultHash with one entry for each attribute that has a non-null column value, keyed
     * by the Integer attribute id. Each attribute is handled in its own try block, so a failure on
     * one prints its trace and the rest still fill. With showArchivedData, values are read under
     * NAME_ALIAS to match the union query built in getAllRowsForAuditReport.
     */
    private static void fillResultHashForAuditReport(DataSet dataSet,Hashtable resultHash,ArrayList attributeList,Long loginId,ArrayList objectIdList, AdventNetResourceBundle rb,boolean showArchivedData){
        Boolean isOrchestrationStatusToBeUpdated = false;
        // A null attributeList is accepted and leaves resultHash empty.
        for(int i=0;attributeList != null &&  i<attributeList.size();i++)
        {
            try{
                Properties attributeProperties = (Properties)attributeList.get(i);
                String columnName = showArchivedData ? attributeProperties.getProperty("ATTRIB_COLUMN_NAME")+"_ALIAS" : attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
                Object obj = null;
                if(dataSet.getValue(columnName) != null){
                    obj = dataSet.getValue(columnName);
                    // Empty or single-space 11151 values fall back to the full name of the row's
                    // LOGIN_ID, passed through the bundle.
                    if(attributeId.intValue() == 11151 && (obj.toString().equalsIgnoreCase(" ") || obj.toString().equalsIgnoreCase("") ) )
                    {
                        obj=rb.getString(WorkFlowUtil.getFullName((Long) dataSet.getValue("LOGIN_ID")));
                    }
                    else if(attributeId.intValue() == 11149) //orchestration execution status
                    {
                        String str = obj.toString();
                        // Numeric strings are treated as execution status codes and translated; a
                        // result equal to the success message flags the row so that attribute
                        // 11153 is forced to success after the loop.
                        if( NumberUtils.isNumber( str ) )
                        {
                            str = OrchestrationUtil.getExecutionHistoryStatus( str, rb );
                            if( str.equals( rb.getString("ads.incident_workflow.success") ) )
                            {
                                isOrchestrationStatusToBeUpdated = true;
                            }
                        }
                        // The non-greedy pattern removes each tag on its own, e.g. "<b>Done</b>"
                        // becomes "Done".
                        str = str.replaceAll("\\<.*?>",""); // no i18n
                        str = EscapeUtil.deEscapeNewLineChars(str);
                        obj = str;
                    }
                    else if(attributeId.intValue() == 11147){   // To escape the workstation which has backslash character AUDIT_ATTRIB_ID
                        // The value is escaped only when it carries the :BACKSLASH: marker; other
                        // workstation values pass through unchanged.
                        if(obj.toString().contains(":BACKSLASH:")){
                            obj = ClientUtil.scriptEscape(obj.toString());
                        }
                    }
                    else if(attributeId.intValue() == 11150){ //ReportId or reporttypeId
                        // The id is collected in objectIdList and is still stored in the row below
                        // like any other value.
                        objectIdList.add(obj);
                    }
                    else if(attributeId.equals(11153)){ // success or failure based on executeStatus
                          // Status codes map to message keys: 1 to success, 2 to the schedule
                          // status, 3 to executing, and any other value to failure, e.g. 0 shows
                          // failure.
                          if(obj.equals(1)){
                              obj = "admp.support.supportpage.success";
                          }
                          else if(obj.equals(2)){
                              obj = "admp.workflow.view_request.workflow_status.schedule";
                          }
                          else if(obj.equals(3)){
                              obj = "ads.incident_workflow.exec_status.executing";
                          }
                          else{
                              obj = "admp.support.supportpage.failure";
                          }
                    }
                    // Every value first goes through ListenerUtil.getUICustomizedValues and then
                    // through the bundle, so the status keys chosen above become localized text
                    // here.
                    resultHash.put(attributeId,rb.getString(ListenerUtil.getUICustomizedValues(attributeId, obj)));
                }

            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // Applied after all attributes, so a successful orchestration status wins over whatever
        // 11153 produced.
        if(isOrchestrationStatusToBeUpdated){
            resultHash.put(11153,rb.getString("admp.support.supportpage.success"));
        }
    }

        /**
         * Shorthand with no column filter and live tables only, so every property of every object
         * is returned.
         */
        public static Hashtable getProperties(ArrayList<Long> objectIds, Long loginId, AdventNetResourceBundle rb,Hashtable resultList){
                return getProperties(objectIds, loginId, rb,resultList, null,false,null);
            }
            /**
             * Resolves detail properties for the audited objects in objectIds. Each chunk of up to
             * 5000 ids runs one joined query, and fillHashValues routes its rows into layout,
             * user, file-server and management buckets. Each bucket is then expanded by its own
             * helper, and the outputs are merged into one Hashtable keyed by object id. The extra
             * keys "orchestrationProps", "reqIdVsObjIdMapping", "requestorDetails" and "wfDetails"
             * carry orchestration and request data, and viewColumnList, when given, limits which
             * columns are returned.
             */
            public static Hashtable getProperties(ArrayList<Long> objectIds, Long loginId, AdventNetResourceBundle rb,Hashtable resultList, ArrayList viewColumnList,boolean fetchArchiveData,Long archiveTime) {

        // Set before the helpers run because fillDetailsHashTable and fillUserProperties, reached
        // below, read the static field.
        HDTAuditSchedulerUtil.rb=rb;
        Long[] listObjectId1 = new Long[objectIds.size()];
        Long[] listObjectId = objectIds.toArray(listObjectId1);
        HashMap detailsHashTable = new HashMap();
        Long userIndex = null;
        Long auditId = null;
        Hashtable layoutDetailsHash = new Hashtable();
        Hashtable layoutWFDetailsHash = new Hashtable();
        ArrayList mgmtObjectsList = new ArrayList();
        Hashtable userDetailsHash = new Hashtable();
        ArrayList objectIdList = new ArrayList();
        Hashtable wfRequestvsObjectIdHash = new Hashtable();
        Hashtable<Long, Long> fsmDetailsHash = new Hashtable();
        Hashtable<Long, Long> fsmWFDetailsHash = new Hashtable();
        Hashtable<Long, String> objectIdVsName = new Hashtable<Long, String>();
        DataSet dataSet = null;
        RelationalAPI relAPI=RelationalAPI.getInstance();
        Connection connection = null;
        try
        {
            connection = relAPI.getConnection();
            TableDefinition tableDef = null;
            boolean hasRequestColumn = false;
            String detailsTable = fetchArchiveData ? "ADSMAuditDetails_"+archiveTime : "ADSMAuditDetails";
            tableDef = MetaDataUtil.getTableDefinitionByName(detailsTable);
            // REQUEST_ID is checked once per call so that fillHashValues reads that column only
            // where it exists; checkCreateAction selects it under the same test.
            if(tableDef.hasColumn("REQUEST_ID")){
                hasRequestColumn = true;
            }
            // Ids are queried in chunks of at most 5000, e.g. 12000 ids run three queries over
            // positions 0-4999, 5000-9999 and 10000-11999, all filling the same buckets.
            int chunkSize = 5000;
            if(listObjectId != null & listObjectId.length > chunkSize)
            {
                int objArraySize = listObjectId.length;
                for(int index = 0; index < objArraySize; index += chunkSize){
                    Long[] subObjArray = Arrays.copyOfRange(listObjectId, index, Math.min(index + chunkSize, objArraySize));
                    // The previous chunk's data set is closed before the next query replaces it,
                    // leaving only the last one for the finally block.
                    if(dataSet != null){
                        dataSet.close();
                    }
                    dataSet = checkCreateAction(subObjArray, connection,fetchArchiveData,archiveTime);
                    fillHashValues(dataSet,layoutDetailsHash,layoutWFDetailsHash,mgmtObjectsList,userDetailsHash,objectIdList,wfRequestvsObjectIdHash,fsmDetailsHash,fsmWFDetailsHash, objectIdVsName, hasRequestColumn);
                }
            } else{

                // 5000 ids or fewer run as a single query.
                dataSet = checkCreateAction(listObjectId, connection,fetchArchiveData,archiveTime);
                fillHashValues(dataSet,layoutDetailsHash,layoutWFDetailsHash,mgmtObjectsList,userDetailsHash,objectIdList,wfRequestvsObjectIdHash,fsmDetailsHash,fsmWFDetailsHash, objectIdVsName, hasRequestColumn);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
         ArrayList columnNameList = null;
         ArrayList displayNameList = null;
         ArrayList ldapNameList = null;
        // viewColumnList entries come in two shapes: HashMap entries use COL_NAME, LDAP_NAME and
        // COLUMN_NAME, and all other entries are cast to Hashtable and use the ATTRIB_ prefixed
        // keys. Each entry adds its column name, plus either its LDAP name or, when that is null,
        // its display name.
        if(viewColumnList != null){
            columnNameList = new ArrayList();
            displayNameList =  new ArrayList();
            ldapNameList = new ArrayList();
            for(Object obj : viewColumnList){
                if( obj instanceof HashMap ){
                    HashMap map =  (HashMap) obj;
                    columnNameList.add(map.get("COL_NAME").toString());
                    // An entry lands in only one of the two name lists, and fillDetailsHashTable
                    // tests each list separately.
                    if(map.get("LDAP_NAME") != null){
                     ldapNameList.add(map.get("LDAP_NAME").toString());
                    }else{
                     displayNameList.add(map.get("COLUMN_NAME").toString());
                    }
                }else{
                    Hashtable map =  (Hashtable) obj;
                    columnNameList.add(map.get("ATTRIB_COLUMN_NAME").toString());
                    if(map.get("ATTRIB_LDAP_NAME") != null){
                     ldapNameList.add(map.get("ATTRIB_LDAP_NAME").toString());
                    }else{
                     displayNameList.add(map.get("ATTRIB_DISP_NAME").toString());
                    }
                }
            }
        }

        // Layout details use the archive tables when requested, while layout workflow details are
        // always read from the live tables with a null archive time.
        Hashtable resultHashTable = FcExecuteFormFlow.getMultipleObjPropsForAudit(layoutDetailsHash,loginId,rb,columnNameList,fetchArchiveData,archiveTime,resultList);
        resultHashTable.putAll(FcExecuteFormFlow.getMultipleObjPropsForAudit(layoutWFDetailsHash,loginId,rb,columnNameList,false,null,resultList));
        // putAll lets a later source overwrite an earlier one for the same key, so the order of
        // these merges decides which result wins.
        resultHashTable.putAll(getMgmtProps(mgmtObjectsList,rb,loginId,resultList,objectIdVsName,displayNameList,ldapNameList,fetchArchiveData,archiveTime));
        resultHashTable.putAll(FileServerMgmtUtil.getModificationResultForAuditExport(fsmDetailsHash,rb,fetchArchiveData,archiveTime));
        resultHashTable.putAll(FileServerMgmtUtil.getWFModificationResultForAuditExport(fsmWFDetailsHash,rb));
        resultHashTable.putAll(getUserProps(userDetailsHash,rb,loginId,resultList,columnNameList,fetchArchiveData,archiveTime));
        // Orchestration properties are looked up for every audited object id, not only for one
        // bucket.
        resultHashTable.put("orchestrationProps",OrchestrationUtil.getOrchestrationPropsForReport(objectIdList,fetchArchiveData,archiveTime,loginId));
        resultHashTable.put("reqIdVsObjIdMapping", wfRequestvsObjectIdHash);
        // Several objects can share a request, so the request ids are deduplicated before the
        // workflow lookups, e.g. values 7, 7, 9 give the list 7, 9 in set order.
        HashSet<Long> reqIdSet = new HashSet<Long>(wfRequestvsObjectIdHash.values());
        ArrayList<Long> reqIdList = new ArrayList<Long>(reqIdSet);
        reqIdSet.clear();
        // Requestor and workflow details are keyed by the deduplicated request ids, and
        // reqIdVsObjIdMapping links each object to its request.
        resultHashTable.put("requestorDetails", WorkFlowUtil.getRequestsDetails(reqIdList, loginId, rb));
        resultHashTable.put("wfDetails", WorkFlowUtil.getRequestWorkFlowDetails(reqIdList, loginId, rb));
        return resultHashTable;
    }

    /**
     * Builds, for each management object id, a list of {AttrName, AttrValue} rows from the audit
     * object properties table, and adds an auth token row when the details table has that column.
     * Every id gets an empty list up front, so ids without properties still appear with an empty
     * list.
     */
    private static Hashtable getMgmtProps(ArrayList objectIdList, AdventNetResourceBundle rb,Long loginId,Hashtable resultList,Hashtable<Long, String> objectIdVsName, ArrayList displayNameList, ArrayList ldapNameList,boolean fetchArchiveData,Long archiveTime){

        Connection connection = null;
        DataSet dataSet =  null;
        Long objids[] = new Long[objectIdList.size()];
        objids = (Long[])objectIdList.toArray(objids);

        Hashtable detailsHashTable = new Hashtable();

        for(int i=0;i<objids.length;i++){
            // Pre-seeding is needed because fillDetailsHashTable appends to the list it fetches by
            // object id without creating one.
            detailsHashTable.put(objids[i], new ArrayList());
        }

        try{
            String objsTable = fetchArchiveData ? "ADSMAuditObjs_"+archiveTime : "ADSMAuditObjs";
            String propsTable = fetchArchiveData ? "ADSMAuditObjProps_"+archiveTime : "ADSMAuditObjProps";
            String detailsTable = fetchArchiveData ? "ADSMAuditDetails_"+archiveTime : "ADSMAuditDetails";

        // The query starts at the audit objects table and selects the LDAP name, object id, value
        // and display name, the four fields that fillDetailsHashTable reads.
        SelectQuery  sq = new SelectQueryImpl(Table.getTable(objsTable));
        sq.addSelectColumn(Column.getColumn(propsTable,"PROP_LDAP_NAME"));
        sq.addSelectColumn(Column.getColumn(objsTable,"OBJECT_ID"));
        sq.addSelectColumn(Column.getColumn(propsTable,"PROP_VALUE"));
        sq.addSelectColumn(Column.getColumn(propsTable,"PROP_DISP_NAME"));

        // Each object is paired with its property rows through OBJECT_ID.
        Join join = new Join(Table.getTable(objsTable),Table.getTable(propsTable),new String[]{"OBJECT_ID"}, new String[]{"OBJECT_ID"},2);
        sq.addJoin(join);
        RelationalAPI relAPI = RelationalAPI.getInstance();
        connection = relAPI.getConnection();
        Criteria crit = null;
        int chunkSize = 5000;
            if(objids != null)
            {
                int objArraySize = objids.length;
                // Same 5000-id chunking as getProperties; one SelectQuery is reused and only its
                // criteria change for each chunk.
                for(int index = 0; index < objArraySize; index += chunkSize){
                    Long[] subObjArray = Arrays.copyOfRange(objids, index, Math.min(index + chunkSize, objArraySize));
                    crit = new Criteria(Column.getColumn(objsTable,"OBJECT_ID"),subObjArray,8);
                    sq.setCriteria(crit);
                    if(dataSet != null){
                        dataSet.close();
                    }
                    dataSet = relAPI.executeQuery(sq,connection);
                    fillDetailsHashTable(dataSet,detailsHashTable,displayNameList,resultList,ldapNameList,loginId);
                }
            } else {
                dataSet = relAPI.executeQuery(sq,connection);
                fillDetailsHashTable(dataSet,detailsHashTable,displayNameList,resultList,ldapNameList,loginId);
            }

            // The token query runs only when the details table defines AUTHTOKEN_USED.
            TableDefinition tableDef = MetaTableHandler
                    .getTableDefinitionByName(detailsTable);
            if (tableDef.hasColumn("AUTHTOKEN_USED")) {

                SelectQuery query = new SelectQueryImpl(
                        new Table(detailsTable));

                Criteria criteria = null;
                // The id array is matched against AUDIT_ID and combined with a condition comparing
                // AUTHTOKEN_USED to null.
                if (objids != null) {
                    criteria = new Criteria(
                            Column.getColumn(detailsTable, "AUDIT_ID"),
                            objids, 8);
                }

                if (criteria == null) {
                    criteria = new Criteria(Column.getColumn(detailsTable,
                            "AUTHTOKEN_USED"), null, 1);
                } else {
                    criteria = criteria.and(new Criteria(Column.getColumn(
                            detailsTable, "AUTHTOKEN_USED"), null,
                            1));
                }

                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn(detailsTable,
                        "AUTHTOKEN_USED"));
                query.addSelectColumn(Column.getColumn(detailsTable, "AUDIT_ID"));

                if (dataSet != null) {
                    dataSet.close();
                }
                dataSet = relAPI.executeQuery(query, connection);
                // Each token row is appended to the list stored under its AUDIT_ID, labelled with
                // the auth token message text.
                while (dataSet.next()) {
                    String authToken = (String) dataSet.getValue("AUTHTOKEN_USED");
                    Long auditId = (Long) dataSet.getValue("AUDIT_ID");

                    ArrayList<Hashtable> arr = (ArrayList<Hashtable>) detailsHashTable
                            .get(auditId);
                    Hashtable row = new Hashtable();
                    row.put("AttrName", rb.getString("admp.auth_token_audit"));
                    row.put("AttrValue", authToken);
                    arr.add(row);
                    detailsHashTable.put(auditId, arr);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return detailsHashTable;

    }

    /**
     * Turns property rows into {AttrName, AttrValue} rows appended to each object's list. A
     * property is kept when no filter list is given, when its display name is in displayNameList,
     * or when its localized LDAP name is in ldapnames. Several attributes get their own
     * formatting, and values over 1000 characters are split across rows. Any exception stops the
     * remaining rows and only prints its trace.
     */
    private static void fillDetailsHashTable(DataSet dataSet,Hashtable detailsHashTable, ArrayList displayNameList, Hashtable resultList, ArrayList ldapnames,Long loginId)
    {
        try{
            String ldapName;
            String dispName;
            Long objid;
            String propValue;
            ArrayList<Hashtable> objHashMap;
            while(dataSet.next()){
                String rawLdapName = (String)dataSet.getValue("PROP_LDAP_NAME");
                // The LDAP name is localized through the static bundle; rawLdapName keeps the
                // stored key for the dynamic-rule test below.
                ldapName = rb.getString((String)dataSet.getValue("PROP_LDAP_NAME"));
                dispName = (String)dataSet.getValue("PROP_DISP_NAME");
                objid = (Long)dataSet.getValue("OBJECT_ID");
                propValue = (String)dataSet.getValue("PROP_VALUE");
                objHashMap = (ArrayList)detailsHashTable.get(objid);
                // With both lists null every property passes; with only one list given, only that
                // list is checked.
                if((displayNameList == null  && ldapnames == null ) || (displayNameList != null && displayNameList.contains(dispName)) ||  (ldapnames != null && ldapnames.contains(ldapName))){
                       if (ldapName.equalsIgnoreCase("accountExpires")) {
                        // 0 and -1 mean the account never expires; other all-digit values are
                        // converted from a file time to a date for loginId, and any other text is
                        // kept before localization.
                        if (propValue.equals("0") || propValue.equals("-1")) {
                               propValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
                        } else if (propValue.matches("\\d+")) {
                               propValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(propValue), rb , loginId );
                               }
                        propValue = ClientUtil.getLocalizedString(rb, propValue);
                       }
                       else  if (ldapName.equalsIgnoreCase("pwdLastSet"))  {
                               propValue = DateTimeUtil.getDaysSincePasswordSetForAudi(propValue);
                               propValue = ClientUtil.getLocalizedString(rb, propValue);
                       }
                       else  if (ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("members"))  {

                                           int flag = 0;
                               for(int i=0;i<objHashMap.size();i++){
                                   // The stored AttrName equals the localized ldapName, so only
                                   // rows of this same attribute are merged.
                                   if( objHashMap.get(i).get("AttrName").equals(ldapName) ){
                                       Hashtable tmp = objHashMap.get(i);
                                       tmp.put("AttrValue", tmp.get("AttrValue") + ", ["+propValue+"]" );
                                       flag = 1;
                                       break;
                                   }
                               }
                               if(flag == 1){
                                   continue;
                               }
                               propValue = "[" + propValue + "]";
                       }
                       else if (ldapName.equalsIgnoreCase("userWorkstations")){
                        // An empty or null workstation list is shown as the allow-all-computers
                        // message.
                        if ((propValue == null) || (propValue.equalsIgnoreCase(""))){
                               propValue = rb.getString("admp.mgmt.user_mgmt.user_workstats.input.allow_all_computers");
                        }
                       }
                       else if(ldapName.equalsIgnoreCase("password")){
                        // The stored password is decrypted first, then masked when hiding is on
                        // and either there is no resultList or sharing after workflow task
                        // execution is turned off.
                        propValue = CommonUtil.decrypt(propValue);
                        if (PasswordUtil.getHidePasswordValue() && (resultList == null || (resultList != null && !Boolean.valueOf(ADSMPersUtil.getSyMParameter("SHARE_PASSWORD_AFTER_WFTASK_EXECUTION")))) ){
                                // Each character becomes an asterisk, e.g. "abc" gives "***", and
                                // an empty result becomes "*****".
                                propValue = propValue.replaceAll(".","*");
                                if ( propValue.length() == 0 ){
                                   propValue = "*****";
                                }
                        }
                       }
                       else if (ldapName.equalsIgnoreCase("logonHours")){
                         propValue = FcLayoutCommonUtil.convertLogonHoursText(loginId, propValue,rb);
                       }
                       else if (ldapName.equalsIgnoreCase("gPLink")){
                         // The statusIcon arrow entries are removed from the stored gPLink JSON
                         // text before display.
                         propValue = propValue.replaceAll(",\"statusIcon\":\"icn-line-arrow-(up|down)\"","");
                       }
                       else if (ldapName.startsWith("merge_gpo_setting_details")){
                          // Backslashes and newlines are escaped so the stored text parses as
                          // JSON, and the row is then labelled with its regSettingName instead of
                          // the attribute name.
                          String escapedString =propValue.toString().replace("\\","\\\\").replace("\n","\\n");
                          JSONObject jsonProps = new JSONObject(escapedString);
                          ldapName = jsonProps.getString("regSettingName");
                       }
                       else if (rawLdapName.equalsIgnoreCase("admp.mgmt.group_mgmt.modify_dynamic_group.dynamic_rule")) {
                        JSONObject dynamicRuleDetails = new JSONObject(propValue);
                        if(dynamicRuleDetails.has("objDetailsList")){
                            propValue = DynamicGroupHandler.getDisplayValueForDynamicRule(dynamicRuleDetails, rb , true);
                        }else{
                            propValue = DynamicGroupHandler.getDisplayValueForDynamicMembership(dynamicRuleDetails, rb , true);
                        }
                       }
                       else{
                           // Default path: the value goes through ClientUtil.getLocalizedString
                           // and then has its escaped newlines restored.
                           propValue = ClientUtil.getLocalizedString( rb , propValue );
                           propValue = EscapeUtil.deEscapeNewLineChars(propValue);
                       }
                        Integer index;
                    int i = 0;
                    // long values are split into rows of about 1000 characters at a space
                    if (propValue.length() > 1000) {
                        while (i + 1000 < propValue.length()) {
                            index = propValue.indexOf(' ', i + 1000);
                            if (index.equals(-1) || index + 500 > propValue.length()) {
                                index = propValue.length();
                            }
                            String value = propValue.substring(i, index);
                            Hashtable row = new Hashtable();
                            row.put("AttrName", ldapName);
                            row.put("AttrValue", value);
                             objHashMap.add(row);
                            i=index;
                         }
                    }
                    // Adds the remainder, or one empty row when the value is empty, so empty
                    // properties are still listed.
                    if(i<propValue.length() || propValue.length()==0){
                        Hashtable row = new Hashtable();
                    row.put("AttrName", ldapName);
                    row.put("AttrValue", propValue.substring(i, propValue.length()));
                    objHashMap.add(row);
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }
    /**
     * Runs the joined details-and-objects query whose rows feed fillHashValues. REQUEST_ID and
     * AUTHTOKEN_USED are selected only when the details table defines them. A null id array adds
     * no criteria and selects every audit object, and on failure the trace is printed and null is
     * returned.
     */
    private static DataSet checkCreateAction(Long[] listObjectId,Connection connection,boolean fetchArchiveData,Long archiveTime){

        DataSet dataSet = null;
        try{
            String detailsTable = fetchArchiveData ? "ADSMAuditDetails_"+archiveTime : "ADSMAuditDetails";
            String objsTable = fetchArchiveData ? "ADSMAuditObjs_"+archiveTime : "ADSMAuditObjs";
            TableDefinition tableDef  = MetaDataUtil.getTableDefinitionByName(detailsTable);

            SelectQuery sq = new SelectQueryImpl(Table.getTable(detailsTable));
            sq.addSelectColumn(Column.getColumn(objsTable,"OBJECT_ID"));
            sq.addSelectColumn(Column.getColumn(objsTable,"OBJECT_NAME"));
            sq.addSelectColumn(Column.getColumn(detailsTable,"REPORT_ID"));
            sq.addSelectColumn(Column.getColumn(detailsTable,"AUDIT_ID"));

            if(tableDef.hasColumn("REQUEST_ID")){
                sq.addSelectColumn(Column.getColumn(detailsTable,"REQUEST_ID"));
            }
            if(tableDef.hasColumn("AUTHTOKEN_USED")){
                sq.addSelectColumn(Column.getColumn(detailsTable,"AUTHTOKEN_USED"));
            }
            sq.addSelectColumn(Column.getColumn(detailsTable,"MODULE_NAME"));
            sq.addSelectColumn(Column.getColumn(objsTable,"USER_INDEX"));
            sq.addSelectColumn(Column.getColumn(objsTable,"FOLDER_INDEX"));
            sq.addSelectColumn(Column.getColumn(objsTable,"IS_WORKFLOW_MODE"));
            sq.addSelectColumn(Column.getColumn(objsTable,"OBJECT_DOMAIN"));
            sq.addSelectColumn(Column.getColumn(objsTable,"TEMPLATE_CATEGORY_ID"));

            Criteria crit = null;
            // Details and objects are joined on AUDIT_ID so that each object row carries its
            // audit's report id, module name and request id.
            Join join = new Join(Table.getTable(detailsTable),Table.getTable(objsTable),new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"},2);


            if(listObjectId != null){
                 crit = new Criteria(Column.getColumn(objsTable,"OBJECT_ID"),listObjectId,8);
            }
            sq.addJoin(join);

            sq.setCriteria(crit);
            RelationalAPI relAPI =RelationalAPI.getInstance();
            dataSet =relAPI.executeQuery(sq,connection);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return dataSet;
    }
    /**
     * Sorts each returned audit object into one bucket. Objects with a user index go to the layout
     * maps when they have a template category, split by the WORKFLOW module, and otherwise to
     * userDetailsHash. Objects with only a folder index go to the file-server maps, split by
     * IS_WORKFLOW_MODE, and all others go to mgmtObjectsList. Every object id is also added to
     * objectIdList, and objectIdVsName records each object's name.
     */
    private static void fillHashValues(DataSet dataSet,Hashtable layoutDetailsHash,Hashtable layoutWFDetailsHash,ArrayList mgmtObjectsList,Hashtable userDetailsHash,ArrayList objectIdList,Hashtable wfRequestvsObjectIdHash,Hashtable<Long,Long> fsmDetailsHash,Hashtable<Long, Long> fsmWFDetailsHash,Hashtable<Long, String> objectIdVsName,Boolean hasRequestColumn)
    {
        try
        {
            Long userIndex = null;
             while(dataSet.next())
            {
                Hashtable details = new Hashtable();

                // Only non-zero request ids are recorded, from object id to request id, and the
                // column is read only when hasRequestColumn says it exists.
                if(hasRequestColumn && dataSet.getValue("REQUEST_ID") != null && (Long)dataSet.getValue("REQUEST_ID") != 0l){
                    wfRequestvsObjectIdHash.put((Long)dataSet.getValue("OBJECT_ID"), (Long)dataSet.getValue("REQUEST_ID"));
                }
                details.put("OBJECT_ID",(Long)dataSet.getValue("OBJECT_ID"));
                // OBJECT_NAME is read with toString, so each object row needs a name.
                objectIdVsName.put((Long)dataSet.getValue("OBJECT_ID"), dataSet.getValue("OBJECT_NAME").toString());
                // REPORT_ID is turned into text for the creationIds comparison and parsed back
                // into an Integer for the details map.
                String reportId = dataSet.getValue("REPORT_ID").toString();
                if(reportId != null){
                    details.put("REPORT_ID",new Integer(reportId));
                }
                String domainName = dataSet.getValue("OBJECT_DOMAIN").toString();
                if(reportId != null){
                    details.put("OBJECT_DOMAIN",domainName);
                }
                Long folderIndex = (Long)dataSet.getValue("FOLDER_INDEX");
                if(folderIndex != null){
                    details.put("FOLDER_INDEX",folderIndex);
                }
                Boolean isWorkFlowMode = (Boolean)dataSet.getValue("IS_WORKFLOW_MODE");
                String module = (String)dataSet.getValue("MODULE_NAME");
                // A user index, audit id and template category are copied only for report ids in
                // creationIds, so objects of other reports never reach the user or layout buckets
                // even when USER_INDEX is set.
                for(int i =0;i<creationIds.length;i++)
                {
                    if(creationIds[i].equals(reportId))
                    {
                        if( dataSet.getValue("USER_INDEX") != null){
                            details.put("USER_INDEX",(Long)dataSet.getValue("USER_INDEX"));
                        }
                        details.put("AUDIT_ID",(Long)dataSet.getValue("AUDIT_ID"));

                        if(dataSet.getValue("TEMPLATE_CATEGORY_ID") != null){
                            details.put("TEMPLATE_CATEGORY_ID",(Long)dataSet.getValue("TEMPLATE_CATEGORY_ID"));
                        }
                    }
                }

                if(details != null){
                      // userIndex is read again for every row and is null whenever the row did not
                      // copy USER_INDEX, so no value carries over from the previous row.
                      userIndex = (Long)details.get("USER_INDEX");
                }

                  if(userIndex != null){
                      if(details.get("TEMPLATE_CATEGORY_ID") != null){
                            // The module name is compared ignoring case, and this branch needs
                            // MODULE_NAME to be non-null.
                            if(module.equalsIgnoreCase("WORKFLOW")){
                                  layoutWFDetailsHash.put((Long)details.get("OBJECT_ID"),details);
                            }else{
                                  layoutDetailsHash.put((Long)details.get("OBJECT_ID"),details);
                            }
                      }else{
                            userDetailsHash.put((Long)details.get("OBJECT_ID"),details);
                      }
                  }else if(folderIndex != null){
                         // IS_WORKFLOW_MODE is unboxed here, so it must be non-null for folder
                         // rows.
                         if(isWorkFlowMode){
                              fsmWFDetailsHash.put((Long)details.get("OBJECT_ID"),folderIndex );
                         }else{
                              fsmDetailsHash.put((Long)details.get("OBJECT_ID"),folderIndex );
                         }
                  }else{
                         mgmtObjectsList.add((Long)details.get("OBJECT_ID"));
                  }

                 objectIdList.add((Long)details.get("OBJECT_ID"));

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
  }
    /**
     * Collects user attribute rows for each user-bucket object and returns a map from object id to
     * a list of {AttrName, AttrValue}. It finds the attributes recorded for those audits and
     * selects the plain ones from their tables, joined to the naming attributes table on
     * USER_CREATION_ID. Multi-valued attributes are fetched separately through getMultValues, and
     * fillUserProperties turns each row into display rows.
     */
    private static Hashtable getUserProps(Hashtable detailsTable,AdventNetResourceBundle rb, Long auditId, Hashtable resultList,ArrayList columnNameList,boolean fetchArchiveData,Long archiveTime){

        ArrayList userProperties = null;
        Connection connection = null;
        DataSet dataSet = null;
        SelectQuery sq =  null;
        ArrayList<Long> userIndexVals = new ArrayList<Long>();
        ArrayList<Long> auditIdVals = new  ArrayList<Long>();
        ArrayList<Long> objectIdVals = new ArrayList<Long>();
        Hashtable objToUserindex = new Hashtable();
        Hashtable objToResult = new Hashtable();

        for(Object ent : detailsTable.entrySet()){
            Map.Entry<Long,Hashtable> entry = (Map.Entry) ent;
            Long key = entry.getKey();
            Hashtable value = entry.getValue();
            if(value.get("USER_INDEX") != null){
                userIndexVals.add((Long)value.get("USER_INDEX"));
                auditIdVals.add((Long)value.get("AUDIT_ID"));
                // Maps user index to object id; when two objects share a user index, the later
                // entry wins and only that object receives the user's rows.
                objToUserindex.put((Long)value.get("USER_INDEX"),(Long)value.get("OBJECT_ID"));
                objectIdVals.add((Long)value.get("OBJECT_ID"));
            }
        }
        Long[] userIndexArr = new Long[userIndexVals.size()];
        userIndexArr = userIndexVals.toArray(userIndexArr);

        Long[] objectIdArr = new Long[objectIdVals.size()];
        objectIdArr = objectIdVals.toArray(objectIdArr);

        // Every object starts with an empty list, which is what comes back when no attributes are
        // found or a query fails.
        for(int i=0;i<objectIdArr.length;i++){
            objToResult.put(objectIdArr[i], new ArrayList());
        }

        try{
            // Attributes are chosen by the audits of these objects, through the audit ids
            // collected above.
            ArrayList attributeList=getAttributeDetails(auditIdVals,fetchArchiveData,archiveTime);
            if(attributeList.isEmpty())
                return objToResult;
            Column column;
            ArrayList selectColumnList = new ArrayList();
            ArrayList tableNameList = new ArrayList();
            String tableName;
            String columnName;
            String baseTableName;
            HashMap multipleTableNameList = new HashMap();
            // USER_INDEX from the naming attributes table is always the first select column and is
            // the key fillUserProperties uses to find the object.
            baseTableName = fetchArchiveData ? "ADSMAUNamingAttributes_"+archiveTime : "ADSMAUNamingAttributes";
           Column columnTmp =  Column.getColumn(baseTableName,"USER_INDEX");
           selectColumnList.add(columnTmp);
            for(int i=0;i<attributeList.size();i++)
            {
                Properties attributeProps = (Properties)attributeList.get(i);
                tableName = fetchArchiveData ? attributeProps.getProperty("AU_TABLE_NAME")+"_"+archiveTime : attributeProps.getProperty("AU_TABLE_NAME");
                columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
                // A null columnNameList means all attributes; otherwise only listed columns are
                // used.
                if((columnNameList == null) ||  (columnNameList.contains(columnName))){
                    Integer relationalType = (Integer)attributeProps.get("RELATIONAL_TYPE");
                    // RELATIONAL_TYPE 1 marks attributes read through getMultValues, keeping the
                    // first column seen for each table; every other attribute becomes a select
                    // column, and the query is rebuilt over that attribute's table, so the last
                    // such table becomes its base table.
                    if(relationalType.equals(new Integer(1))){
                        if(!multipleTableNameList.containsKey(tableName))
                            multipleTableNameList.put(tableName,columnName);
                    }else{
                        sq = new SelectQueryImpl(Table.getTable(tableName));
                        column =  Column.getColumn(tableName,columnName);
                        selectColumnList.add(column);
                        if(!tableNameList.contains(tableName))
                            tableNameList.add(tableName);
                    }
               }
            }
            sq.addSelectColumns(selectColumnList);
            // Joins are added only when more than one table is involved, and each table other than
            // the naming attributes table is joined to it on USER_CREATION_ID.
            for(int j=0;tableNameList!=null && tableNameList.size()>1 && j<tableNameList.size();j++)
            {
                String joinTable1 = (String)tableNameList.get(j);
                if(tableNameList.contains(baseTableName) && (baseTableName.equals(joinTable1))){
                    // the base table is not joined to itself
                }else{
                    Join join = new Join(baseTableName,joinTable1,new String[]{"USER_CREATION_ID"}, new String[]{"USER_CREATION_ID"},2);
                      sq.addJoin(join);
                }
            }
            RelationalAPI relAPI =RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet=relAPI.executeQuery(sq,connection);
            // Multi-valued attributes are fetched once for all user indexes rather than per chunk.
            Hashtable multValues = getMultValues(multipleTableNameList,userIndexArr);
            Criteria crit = null;

            int chunkSize = 5000;

            // User indexes are queried in chunks of 5000 on the naming attributes table, and each
            // chunk's rows are appended into objToResult.
            if(userIndexArr != null){
                int objArraySize = userIndexArr.length;
                for(int index = 0; index < objArraySize; index += chunkSize)
                {
                    Long[] subObjArray = Arrays.copyOfRange(userIndexArr, index, Math.min(index + chunkSize, objArraySize));
                    crit = new Criteria(Column.getColumn(baseTableName,"USER_INDEX"),subObjArray,8);
                    sq.setCriteria(crit);
                    if(dataSet != null){
                        dataSet.close();
                    }
                    dataSet=relAPI.executeQuery(sq,connection);
                    fillUserProperties(dataSet,archiveTime,userProperties,objToResult,attributeList,objToUserindex,multValues,columnNameList,fetchArchiveData);
                }
            }
            else{
                if(dataSet != null){
                    dataSet.close();
                }
                dataSet=relAPI.executeQuery(sq,connection);
                fillUserProperties(dataSet,archiveTime,userProperties,objToResult,attributeList,objToUserindex,multValues, columnNameList,fetchArchiveData);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return objToResult;
    }
    /**
     * For each row, finds the object's list through its USER_INDEX and appends a display row for
     * each selected attribute with a non-empty value. Display names are localized through the
     * static bundle. The userProperties parameter is only a working variable, reassigned for each
     * row.
     */
    private static void fillUserProperties(DataSet dataSet,Long archiveTime,ArrayList userProperties,Hashtable objToResult,ArrayList attributeList, Hashtable objToUserindex,Hashtable multValues,ArrayList columnNameList,Boolean fetchArchiveData)
    {
        //process the result and set it to userProperties
        try
        {
            while(dataSet.next()){
                // USER_INDEX maps to an object id through objToUserindex, and the object id maps
                // to the list pre-seeded in getUserProps.
                userProperties = (ArrayList)objToResult.get((Long)objToUserindex.get(dataSet.getValue("USER_INDEX")));
                String samAccountName="";
                String fullName="";
                for(int i=0;i<attributeList.size();i++)
                {
                    Properties props = (Properties)attributeList.get(i);
                    String displayName = props.getProperty("ATTRIB_DISP_NAME");
                    String columnName = props.getProperty("ATTRIB_COLUMN_NAME");
                    if((columnNameList == null) ||  (columnNameList.contains(columnName))){
                      String mulTable = fetchArchiveData ? props.getProperty("AU_TABLE_NAME")+"_"+archiveTime : props.getProperty("AU_TABLE_NAME");
                      displayName = rb.getString(displayName);
                      Integer relType = (Integer)props.get("RELATIONAL_TYPE");
                      String value="";
                      // Multi-valued attributes take the bracketed text that getMultValues built
                      // for this user index.
                      if(relType.equals(new Integer(1))){
                          value = (String)((HashMap)multValues.get(columnName)).get((Long)dataSet.getValue("USER_INDEX"));
                      }else{

                          // PREVENT_DELETION is converted with String.valueOf because it is not
                          // read as a String, so a null value becomes the text "null".
                          if(columnName.equalsIgnoreCase("PREVENT_DELETION"))
                          {
                              value = String.valueOf(dataSet.getValue(columnName));
                          }
                          else{
                              value = (String)dataSet.getValue(columnName);
                              // When password hiding is on, the stored value is replaced by the
                              // mask from CommonUtil.
                              if( columnName.equalsIgnoreCase("Password") && PasswordUtil.getHidePasswordValue() ){
                                  value = CommonUtil.getMaskValue();
                              }
                          }
                       }
                      // Null and empty values add no row.
                      if(value != null && !(value.equals("")) ){
                             Hashtable row = new Hashtable();
                             row.put("AttrName",displayName);
                             row.put("AttrValue",value);
                             userProperties.add(row);
                      }
                   }
                 }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
   }
    /**
     * Returns a map from column name to a map of user index to bracketed values, for every
     * relational-type-1 table. Each table is read in its own try, so one failing table leaves the
     * others in place. Rows are read through the persistence layer as a DataObject rather than a
     * data set.
     */
    private static Hashtable getMultValues(HashMap multipleTableNameList,Long[] userIndexArr)
    {
         Hashtable multValues = new Hashtable();

        for(Object ent : multipleTableNameList.entrySet()){
            Map.Entry<String, String> entry = (Map.Entry) ent;
            String tableName = entry.getKey();
            String colName = entry.getValue();
            try{
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                sq.addSelectColumn(Column.getColumn(tableName,colName));
                sq.addSelectColumn(Column.getColumn(tableName,"USER_INDEX"));
                // All user indexes are passed at once, without the 5000-id chunking used
                // elsewhere.
                sq.setCriteria(new Criteria(Column.getColumn(tableName,"USER_INDEX"),userIndexArr,8));
                DataObject dob = CommonUtil.getPersistence().get(sq);
                Iterator it  = dob.getRows(tableName);
                HashMap indexToVal = new HashMap();
                // The inner map is registered before any row is read, so a table with no rows
                // still yields an empty map.
                multValues.put(colName,indexToVal);
                while(it.hasNext()){
                    Row row=(Row) it.next();
                    String value = (String)row.get(colName);
                    Long useridx = (Long)row.get("USER_INDEX");
                    // Empty values are skipped; a user's first value is stored as "[a] " and later
                    // ones are appended as ", [b]", e.g. a then b gives "[a] , [b]".
                    if(!(value.equalsIgnoreCase(""))){
                        if( indexToVal.containsKey(useridx)){
                            String tmp = (String)indexToVal.get(useridx);
                            if(tmp == null){
                                tmp = "";
                            }
                            indexToVal.put(useridx, tmp + ", [" + value + "]" );
                        }
                        else{
                            value = "["+ value + "] ";
                            indexToVal.put(useridx, value);
                        }
                    }
                }
           }catch(Exception ex){
               ex.printStackTrace();
           }
        }
        return multValues;
   }

   /**
    * Returns one Properties per attribute recorded for the given audits, in ATTRIB_ID order, with
    * the keys ATTRIB_ID, ATTRIB_DISP_NAME, ATTRIB_COLUMN_NAME, AU_TABLE_NAME and RELATIONAL_TYPE
    * that getUserProps and fillUserProperties read. On failure the list built so far is returned.
    */
   private static ArrayList getAttributeDetails(ArrayList<Long> auditIdVals,boolean isArchive,Long archiveTime)
   {
        Long[] auditIdArr = new Long[auditIdVals.size()];
        auditIdArr = auditIdVals.toArray(auditIdArr);
        SelectQuery sq = null;
        Properties prop;
        ArrayList attributeList=new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
            // Attribute details always come from the live table, and only the audit attribute
            // links use the archive suffix.
            sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
            // Grouping by ATTRIB_ID collapses the many audit links of one attribute into one row;
            // the other columns are wrapped in maximum() so they can stand beside the group, and
            // they are aliased back to their own names so that dataSet.getValue finds them.
            Column column =  Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME").maximum();
            column.setColumnAlias("ATTRIB_DISP_NAME");
            sq.addSelectColumn(column);
            column =  Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME").maximum();
            column.setColumnAlias("ATTRIB_COLUMN_NAME");
            sq.addSelectColumn(column);
            column =  Column.getColumn("ADSMAttributeDetails","AU_TABLE_NAME").maximum();
            column.setColumnAlias("AU_TABLE_NAME");
            sq.addSelectColumn(column);
            column =  Column.getColumn("ADSMAttributeDetails","RELATIONAL_TYPE").maximum();
            column.setColumnAlias("RELATIONAL_TYPE");
            sq.addSelectColumn(column);
            sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),true));

            String auditAttribsTable = isArchive ? "ADSMAuditAttribs_"+archiveTime : "ADSMAuditAttribs" ;
            Criteria criteria =new Criteria(Column.getColumn(auditAttribsTable,"AUDIT_ID"), auditIdArr, 8);
            Table baseTable = Table.getTable("ADSMAttributeDetails");
            Table joinTable = Table.getTable(auditAttribsTable);
            sq.addJoin(new Join(baseTable , joinTable , new String[]{"ATTRIB_ID"},
            new String[]{"ATTRIB_ID"}, 2));
            sq.setCriteria(criteria);
            List groupList=new ArrayList();
            groupList.add(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
            GroupByClause gr=new GroupByClause(groupList);
            sq.setGroupByClause(gr);
            RelationalAPI relAPI =RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet=relAPI.executeQuery(sq,connection);

            while(dataSet.next()){
                prop = new Properties();
                prop.put("ATTRIB_ID",dataSet.getValue("ATTRIB_ID"));
                prop.put("ATTRIB_DISP_NAME",dataSet.getValue("ATTRIB_DISP_NAME"));
                prop.put("ATTRIB_COLUMN_NAME",dataSet.getValue("ATTRIB_COLUMN_NAME"));
                prop.put("AU_TABLE_NAME",dataSet.getValue("AU_TABLE_NAME"));
                prop.put("RELATIONAL_TYPE",dataSet.getValue("RELATIONAL_TYPE"));
                attributeList.add(prop);
           }
      }catch(Exception ex){
           ex.printStackTrace();
      }finally{
           DBUtil.closeDataSetAndConnection(dataSet,connection);
      }
        return attributeList;
    }
    /**
     * Builds report rows for given audit object ids from the live tables only, with no time or
     * login filter and no paging, ordered by AUDIT_TIME. The result shape and the failure
     * behaviour match getRowsForAuditReport.
     */
    public static Hashtable getRowsForNotification(Long[] objectIds,ArrayList attributeList,Boolean ascending,Long loginId,ArrayList<Long> objectIdList, AdventNetResourceBundle rb){
        HDTAuditSchedulerUtil.rb = rb;
        Hashtable result = new Hashtable();
        ArrayList resultList = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            SelectQuery sq = null;
            sq =  new SelectQueryImpl(Table.getTable("ADSMAuditDetails"));
            // Rows are selected by object id instead of by time window.
            Criteria crit = new Criteria(Column.getColumn("ADSMAuditObjs","OBJECT_ID"),objectIds,8);
            Join join = new Join(Table.getTable("ADSMAuditDetails"),Table.getTable("ADSMAuditObjs"),new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"},2);
            sq.setCriteria(crit);
            sq.addJoin(join);
            ArrayList selectColumnList = new ArrayList();
            for(int i=0;i < attributeList.size();i++){
                Properties attributeProperties = (Properties)attributeList.get(i);
                String table = attributeProperties.getProperty("TABLE_NAME");
                String columnName=attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column =  Column.getColumn(table,columnName);
                selectColumnList.add(column);
            }
            // No sort column has been added before this point, so AUDIT_TIME ordering is always
            // applied here.
            if(sq.getSortColumns().isEmpty()){
                sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAuditDetails","AUDIT_TIME"),ascending));
            }
            selectColumnList.add(Column.getColumn("ADSMAuditDetails","LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);
            RelationalAPI  relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet=relationalAPI.executeQuery(sq,connection);
            ArrayList columnList=null;
            while(dataSet.next()){
                Hashtable resultHash=new Hashtable();
                fillResultHashForAuditReport(dataSet,resultHash,attributeList, loginId,objectIdList, rb);
                //put the values to result
                resultList.add(resultHash);
            }//end of while
            result.put("resultList",resultList);
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return result;
    }

        /**
         * This method will return select query of the given HDT and audit parameters.
         */
        private static SelectQuery getSelectQuery(String auditDetailsTable, String auditObjsTable,Long[] hdt, long fromTime,long toTime, Criteria criteria)
        {
            // Returns a query with criteria and join but no select columns, so the caller adds its
            // own, aliased, select list.
            SelectQuery sq =  new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit = new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),fromTime,4);
            crit =  crit.and(new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),toTime,6)) ;
            int hdtLen = hdt.length;
            // An empty hdt array leaves the login filter off, as in getRowsForAuditReport.
            if(hdtLen > 0)
            {
                crit =  crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),hdt,8)) ;
            }
            if(criteria != null)
            {
               crit = crit.and(criteria);
            }

            Join join = new Join(Table.getTable(auditDetailsTable),Table.getTable(auditObjsTable),
                    new String[]{"AUDIT_ID"}, new String[]{"AUDIT_ID"},2);

            sq.setCriteria(crit);
            sq.addJoin(join);

            return sq;
        }

        /**
         * Builds the option data for an audit filter field named by attribId and returns it as
         * JSON with an "FcOption" entry. Unknown attribute ids give an empty JSON object. Every
         * branch that reads fieldValues uses only its first element.
         */
        public static JSONObject getComponentdetails( JSONObject fieldDetailsJsonObj , AdventNetResourceBundle rb) {

                long attributeId = fieldDetailsJsonObj.getLong("attribId");

                JSONObject jsonObject = new JSONObject();

                if( attributeId == 11152 || attributeId == 11154 ){ //Category Name or Module Name Attribute ID

                        String tableName, columnName;
                        if(attributeId == 11152){ //Category Name Attribute ID
                           tableName = "ADSMActionCategory" ;
                           columnName = "CATEGORY_NAME";
                        }
                        else{
                           tableName = "ADSMActionModules";
                           columnName = "MODULE_NAME";
                        }
                        // The choices are the values HDTAuditReportAction returns for the chosen
                        // table and column, each shown through the bundle.
                        ArrayList<String> values = HDTAuditReportAction.getAuditSearchValuesFromAll(new String[]{tableName}, columnName, null);
                        ArrayList<FcOption> fcOptionsList = new ArrayList<FcOption>();
                        for(String value:values) {
                            fcOptionsList.add(new FcOption(value,rb.getString(value),false));
                        }

                         if( fieldDetailsJsonObj.has("fieldValues") ){
                                JSONArray valueArray = fieldDetailsJsonObj.getJSONArray("fieldValues");
                                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                                AdmpInput admpInput = new AdmpInput( admpInputJsonObj );
                                // Preselection applies only to single-value input, and the input
                                // is matched against each option's label, ignoring case.
                                if( admpInput.getIsMultiple() == false ){
                                    if( !fcOptionsList.isEmpty() ){
                                        for(FcOption fcOption : fcOptionsList){
                                            fcOption.setIsSelected(admpInput.getValue().equalsIgnoreCase(fcOption.getLabel()));
                                        }
                                    }
                                }
                         }

                         jsonObject.put("FcOption",fcOptionsList);

                }else if( attributeId == 11153 ){ //Execution status Attribute ID

                        ArrayList<FcOption> fcOptionsList = new ArrayList<FcOption>();
                        // The status filter offers two fixed choices, "1" and "0"; here the input
                        // is matched against the option value rather than the label.
                        fcOptionsList.add(new FcOption("1","admp.support.supportpage.success",false));
                        fcOptionsList.add(new FcOption("0","admp.support.supportpage.failure",false));

                        if( fieldDetailsJsonObj.has("fieldValues") ){
                                JSONArray valueArray = fieldDetailsJsonObj.getJSONArray("fieldValues");
                                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                                AdmpInput admpInput = new AdmpInput( admpInputJsonObj );
                                if( admpInput.getIsMultiple() == false ){
                                    if( !fcOptionsList.isEmpty() ){
                                        for(FcOption fcOption : fcOptionsList){
                                            fcOption.setIsSelected(admpInput.getValue().equalsIgnoreCase(fcOption.getValue()));
                                        }
                                    }
                                }
                         }

                         jsonObject.put("FcOption",fcOptionsList);
                }else if( attributeId == 11147 || attributeId == 11148 ){

                        IComponent iComponent = null;

                        try{

                            // The field's component is created by reflection from its
                            // DATA_PROVIDER_CLASS and then filled from the field details.
                            Long componentId = fieldDetailsJsonObj.getLong( "componentId" );
                            JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails( componentId );
                            Long admpTaskId = 1L;
                            String moduleName="";
                            if( fieldDetailsJsonObj.has("taskId")) {
                                admpTaskId = fieldDetailsJsonObj.getLong( "taskId" );
                            }
                            if( fieldDetailsJsonObj.has( "moduleName" ) ) {
                                moduleName = fieldDetailsJsonObj.getString( "moduleName" );
                            }
                            String providerClassName = componentJsonObj.getString( "DATA_PROVIDER_CLASS" );
                            Class componentProviderClass = Class.forName(providerClassName);
                            iComponent = (IComponent) componentProviderClass.newInstance();
                            iComponent.fillMgmtRuleValue(fieldDetailsJsonObj);

                        }catch (Exception  e){
                            e.printStackTrace();
                        }

                        // The serialized component replaces the result object, and an empty option
                        // list is added to it afterwards.
                        jsonObject = iComponent.serializeToJSONObject();
                        jsonObject.put("FcOption",new ArrayList());

                }else if( attributeId == 11151 || attributeId == 11145  ){

                         ArrayList multipleInputs = new ArrayList();

                         if( fieldDetailsJsonObj.has("fieldValues") ){
                                JSONArray valueArray = fieldDetailsJsonObj.getJSONArray("fieldValues");
                                JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
                                AdmpInput admpInput = new AdmpInput( admpInputJsonObj );
                                // Only multiple-value input fills the list; otherwise FcOption
                                // holds an empty list.
                                if( admpInput.getIsMultiple() == true ){
                                    multipleInputs  = admpInput.getMultipleInput();
                                }
                         }

                         jsonObject.put("FcOption",multipleInputs);

                }

                return jsonObject;
     }

}
