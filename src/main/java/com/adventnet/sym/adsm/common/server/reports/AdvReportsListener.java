/*
 * Builds a group-members report by collecting the members of the selected groups and distribution
 * lists, one domain at a time, and writing one result row per member and per input group. The
 * inner Action thread, started by start, drives the directory fetches, and each fetched object
 * comes back through the addRow callback. addRow applies the license limit, delegation, domain and
 * show-only filters, queues the attribute rows, merges criteria flags per GUID in resultData, and
 * for report 40 records nesting paths in nestedResultList. After each domain the thread flushes
 * the queue, optionally runs a multi-DC sync, and writes the result tables through updateResult.
 * The thread must set inputId and groupId before each fetch because addRow reads them on every
 * callback, and stopReport waits until completedAction marks the run finished.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.DomainProcess;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.ADSyncMultiDCResultProcessor;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCHandler;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataHandler;
import com.adventnet.sym.adsm.common.server.resultdata.ResultDataUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FiltersUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.adsync.ADSyncLoadBalancer;
import com.manageengine.ads.fw.adsync.syncstatusupdater.ADSyncStatusObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the report task and as the native listener for it, so a single instance holds the
 * per-run state that the fetch thread and the addRow callback share.
 */
public class AdvReportsListener implements AdvancedReportsInterface {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    public AdventNetResourceBundle rb = null;
    protected Long loginId = null;
    protected Integer reportId = null;
    protected Long generationId = null;
    protected Long multiSyncRegId = null;
    /**
     * Starts true so that the first start call is allowed. initialize sets it to false and
     * completedAction sets it back to true, and stopReport polls it.
     */
    protected volatile boolean isCompleted = true;
    /**
     * Both fetch loops check this flag. stopReport clears it, and addRow clears it once the
     * license count is reached or the license value is missing.
     */
    protected boolean continueAction = true;
    protected StatusUpdater statusController = null;
    private String domainName = null;
    protected DataObject cvcDO = null;
    private Long inputId = null;
    private String groupId = null;
    protected Long queueRegID = null;
    /**
     * Holds the object class ids of the requested object types. initializeQueues fills it, queue
     * registration uses it, and the multi-DC step checks it.
     */
    protected ArrayList objectIds = null;
    private boolean isMultidc = false;
    /**
     * The license value for the number of objects, either the text "unlimited" or a number held as
     * a string. When it is null, addRow stops the run on the first row.
     */
    protected String noOfObjects = null;
    /**
     * Counts the rows that passed the authorization check in this run. It is compared against the
     * licensed count and is reset to zero in completedAction.
     */
    protected int totalCount= 0;
    protected boolean isSyncEnabled= false;
    /**
     * Maps each object GUID to a table with CRITERIA_FLAG, INPUT_IDS, MEETS_CVC_FILTER and
     * OBJECT_ID. An object reached through several input groups keeps a single entry.
     */
    protected Hashtable resultData = null;
    /**
     * Maps each GUID to its nesting details: three lists (HEIRARCHY, MEMBER_VIA_GROUP_ID,
     * GROUP_ID) that stay aligned by index, plus the object's id, type, name and DN.
     */
    protected Hashtable nestedResultList = null;
    protected Hashtable resultUniqueIDVSObjGuid = null;
    /**
     * Marks the object ids that have at least one INCLUDE filter. loadFilterProps fills it.
     */
    protected Hashtable showOnlyFilters = null;
    /**
     * Marks the object ids whose INCLUDE filters contain a logical filter. An object in this set
     * is not dropped for failing the show-only filter.
     */
    protected Hashtable hasShowOnlyLogicalFilters = null;
    /**
     * Maps each object id to the attribute property maps for that object, sorted by ATTRIB_ID and
     * passed to the row builder.
     */
    protected Hashtable attributeProps = null;
    /**
     * Holds the lowercased default naming contexts of the configured domains, so that
     * checkDomainExists can compare lowercased DN suffixes against them.
     */
    private ArrayList configuredDomains = null;
    /**
     * Per-domain values for the row builder. loadDomainProps rebuilds it with maxPwdAge, and run
     * then adds appendUVH.
     */
    private Hashtable dbProps = null;
    private boolean isDomainInputAvailable=true;
    private Properties domainDCList = new Properties();

    /**
     * Maps a cross-forest domain name to the SIDs of foreign security principals found during one
     * group fetch. run drains it and clears it after each group.
     */
    private Hashtable crossForestObjects = new Hashtable();
    /**
     * Maps a foreign principal SID to the nesting paths and member-via ids that led to it. Nested
     * rows of report 40 that arrive later with CROSS_FOREST_ROOT_SID are prefixed with these
     * paths.
     */
    private Hashtable crossForestRootHeirarchy = new Hashtable();
    
    protected String errorMessageKeys = null;
    protected com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject authObject;

    protected boolean isExcludeChildOU = false;
    public ADSyncStatusObject multiSyncObject = null;

    /**
     * Set to true when the login has neither delegated OUs nor group OU rules for the action.
     * addRow then skips the per-object authorization check.
     */
    private boolean isAllOUDelegated = false;
    private HashMap ouAndExcludeMapForAction = null;
    private boolean isAppendGroup = true;
    private boolean isOUDelegation = true;
    private Long actionId = 0L;
    /**
     * Holds the INCLUDED_GROUPOU and EXCLUDED_GROUPOU lists for the current domain, copied into
     * the two lists below.
     */
    private Hashtable includeExcludeGroupOUMap = new Hashtable();
    ArrayList includeGroupOUList = new ArrayList();
    ArrayList excludeGroupOUList = new ArrayList();
    boolean isExcludeNestedGroups= false;

    /**
     * The license property is read once here, so a license change during a run does not affect
     * that run's limit.
     */
    public AdvReportsListener(Integer reportId, Long loginId,AdventNetResourceBundle rb) {
        this.loginId = loginId;
        this.reportId = reportId;
        this.noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
        this.resultData = new Hashtable();
        this.nestedResultList = new Hashtable();
        this.resultUniqueIDVSObjGuid = new Hashtable();
        this.rb= rb;
    }

    /**
     * Returns true when the object has no DN. Otherwise it takes the DN from its first "dc="
     * onward and checks it against the configured domains. Example:
     * "CN=Ann,OU=Sales,DC=corp,DC=local" is lowercased to "dc=corp,dc=local", and the object is
     * kept only if that string is a configured naming context.
     */
    private boolean checkDomainExists(Properties prop){
        if(prop.get("distinguishedName") == null){
            return true;
        }
        ArrayList values = (ArrayList)prop.get("distinguishedName");
        String distinguishedName = ((String)values.get(0)).toLowerCase();
        if(configuredDomains.contains(distinguishedName.substring(distinguishedName.indexOf("dc=")))) {
            return true;
        }            
        return false;
    }

    /**
     * Native values arrive as lists, so the GUID is the first element stored under the given
     * attribute key. The method returns null when that key is absent, and addRow then drops the
     * row.
     */
    public String getGuid(Properties prop,Integer nativeKey){
        ArrayList guids = (ArrayList)prop.get(nativeKey);
        if(guids == null){
            return null;
        }
        return (String)guids.get(0);
    }

    /**
     * Reads the report's attribute list from cvcDO, so cvcDO must be set first. The result decides
     * whether sync attributes are removed from the fetch and whether member and memberOf are left
     * out of the attribute details.
     */
    public void setSyncEnabled() {
        ArrayList attributeList = ReportAttributesUtil.getAttributeList(cvcDO);
        isSyncEnabled = ADSyncUtil.isSyncAttribsExists(attributeList);
    }

    /**
     * Callback for each directory object fetched. A foreign security principal is only recorded
     * for a later cross-forest fetch. Any other object passes the license, authorization, domain
     * and show-only checks, is queued as table rows, and is merged into resultData by GUID. For
     * report 40 its nesting path is also recorded.
     */
    public void addRow(Properties prop) {
        reportLogger.log(Level.FINE, "RESULT FROM NATIVE : " + prop);
        try {
            // A foreign security principal stands for an object in another forest. Its SID is
            // stored per domain so that run can fetch it there, and no result row is made for the
            // principal itself.
            if ( prop.get("OTHER_DOMAIN_DN") != null && prop.get("FOREIGN_SECURITY_PRINCIPAL") != null ) {
                String otherDN  = (String) prop.get("OTHER_DOMAIN_DN");
                // The SID is read as the name part of the foreign principal's DN. The DN is mapped
                // back to a configured domain through the domain cache.
                String sid = StrUtil.getNameFromDN(otherDN);
                String crossForestDomainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);
                if ( crossForestDomainName != null ) {
                    ArrayList al = (ArrayList)crossForestObjects.get(crossForestDomainName);
                    if ( al == null ) {
                        al = new ArrayList();
                        crossForestObjects.put(crossForestDomainName,al);
                    }
                    // The same principal can appear under several groups, so each SID is kept once
                    // per domain.
                    if( !al.contains(sid) )
                        al.add(sid);

                    if ( prop.get("MEMBER_VIA_GROUP") != null )
                    {
                        Hashtable properties = new Hashtable();
                        ArrayList heirarchyList = new ArrayList();
                        ArrayList memberViaList = new ArrayList();
                        // On the first sighting, the new properties table is stored before being
                        // filled. Because the same reference is stored, the puts at the end of
                        // this block fill the stored entry.
                        if(crossForestRootHeirarchy.get(sid) == null)
                        {
                            heirarchyList.add(getHeirarchy(prop));
                            memberViaList.add(ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"), 2));
                            crossForestRootHeirarchy.put(sid,properties);
                        }
                        else
                        {
                            // On later sightings the stored lists are extended in place. Each path
                            // is appended together with its member-via id, so the two lists stay
                            // aligned by index.
                            properties = (Hashtable) crossForestRootHeirarchy.get(sid);
                            heirarchyList = (ArrayList) properties.get("HEIRARCHY");
                            memberViaList = (ArrayList) properties.get("MEMBER_VIA_GROUP_ID");
                            heirarchyList.add(getHeirarchy(prop));
                            memberViaList.add(ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"), 2));
                        }
                        properties.put("HEIRARCHY",heirarchyList);
                        properties.put("MEMBER_VIA_GROUP_ID",memberViaList);
                    }
                }
                else {
                    reportLogger.log(Level.INFO, "the domain corresponding to the SID is not configured");
                }
                return;
            }
            // If either the license value or the report id is missing, the else branch stops the
            // whole run instead of adding the row.
            if( noOfObjects != null && reportId != null)
            {
                if(!noOfObjects.equalsIgnoreCase("unlimited")){
                    try{
                        int licensedCount = Integer.parseInt(noOfObjects);
                        // The limit stops reports with an id below 100 once totalCount reaches the
                        // licensed count. For any report it also stops when the licensed count is
                        // exactly 100. Example: with a license of 50, report 40 stops at the 51st
                        // row, while report 120 is not limited by this check. A value that cannot
                        // be parsed is only printed, and counting goes on without a limit.
                        if((reportId < 100 && totalCount>= licensedCount) || (totalCount>= licensedCount && licensedCount == 100)) {
                            continueAction = false;
                            reportLogger.log(Level.INFO, "Number Of Objects exceeded beyond the License Limit");
                            return;
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Login id 1 and logins with full delegation skip the check. For everyone else,
                // unauthorized objects are dropped before they are counted.
                if ( loginId != 1 && !isAllOUDelegated && !isAuthorisedObject(prop,reportId)) {
                    return;
                }
                // The count goes up before the domain, show-only and GUID checks, so objects
                // dropped later still count toward the license limit.
                totalCount++;
                if(isDomainInputAvailable && (checkDomainExists(prop)== false))
                {
                    return;
                }
                // The last objectClass value is taken as the most specific class. It selects the
                // object type whose mandatory attributes and id are used below.
                String objectClass = getObjClass(prop);
                ObjectClass object = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
                ArrayList objAttribList = object.getNativeMandatoryAttributes();
                String meetsFiter=(String)prop.get("MEETS_CVC_FILTER");
                Integer objId = object.getId();
                Long critFlag = 0L;
                // When report filter data is present, the filters are evaluated on the raw
                // properties to get an extra criteria bit mask for this object type.
                if(cvcDO != null)  {
                    critFlag = ReportFilterHandler.processFilters(cvcDO, objId, prop);
                }

                Long criteriaFlag = FiltersUtil.getCriteriaFlag((ArrayList)prop.get("CRITERIAS"));

                // If the object type has show-only (INCLUDE) filters, none of them logical, and
                // the object did not meet them, it is dropped. With a logical filter present, the
                // decision is left to the later filter processing.
                if(showOnlyFilters.get(objId) != null && meetsFiter.equalsIgnoreCase("FALSE") && hasShowOnlyLogicalFilters.get(objId) ==null){
                    return;
                }

                // The two masks are combined bit by bit. Example: a native criteria flag of 1 and
                // a filter flag of 4 give 5.
                if(critFlag != 0) {
                    criteriaFlag = criteriaFlag | critFlag;
                }
                Properties dbProp = new Properties();
                // Converts the raw values into per-table strings for the queue and, as a side
                // effect, fills dbProp with attribute-id-keyed values. The GUID is read from
                // dbProp below.
                Hashtable tableStringMap = DBStringTransformerUtil.getReportRows(prop, (ArrayList)attributeProps.get(object.getId()), domainName, dbProp, dbProps,rb);

                dbProp.put("CRITERIAS", (ArrayList)prop.get("CRITERIAS"));
                // The first native mandatory attribute of the class is used as the GUID key, so a
                // row without that attribute is skipped before anything is queued or stored.
                String guid = getGuid(dbProp, ((Integer)objAttribList.get(0)));

                if(guid == null)
                {
                    return;
                }
                // For multi-DC rows, the running count is shown under the tenant id, which is used
                // both as the domain key and the DC key of the status JSON. All other rows update
                // the normal status per object.
                Boolean isMultiDC = (Boolean)prop.get("IS_MULTI_DC");
                if(isMultiDC != null && isMultiDC){
                    String waadTenantId = (String)((ArrayList)prop.get("WaadTenantID")).get(0);
                    String imageName = "dc-loading.gif";
                    updateMultiDCStatus(waadTenantId,waadTenantId,imageName,totalCount);
                }
                else{
                    statusController.updateStatus(dbProp, objectClass, guid);
                }
                // The O365Users table is removed from the map before queuing, so it is never
                // written through this queue.
                tableStringMap.remove("O365Users");                                                
                QueueHandler.getInstance().getQueue(object.getId()).updateData(queueRegID, tableStringMap);
                // When a GUID is seen again through another input, its flags are OR-merged and the
                // input id is added once. Example: a user found under inputs 7 and 9 ends with
                // INPUT_IDS [7, 9] and gets two result rows in updateResult.
                if(resultData.get(guid) != null)
                {
                    Hashtable resultProps = (Hashtable)resultData.get(guid);
                    ArrayList inputIds = (ArrayList)resultProps.get("INPUT_IDS");
                    Long crit = (Long)resultProps.get("CRITERIA_FLAG");
                    crit = crit | criteriaFlag;
                    resultProps.put("CRITERIA_FLAG", crit);
                    if(!inputIds.contains(inputId) && inputId != null)
                    {
                        inputIds.add(inputId);
                    }

                }
                else{
                    // The first sighting keeps the MEETS_CVC_FILTER value and OBJECT_ID from this
                    // row. Later sightings change only the flag and the input ids.
                    Hashtable resultProps = new Hashtable();
                    ArrayList inputIds = new ArrayList();
                    if( inputId != null)
                    {
                        inputIds.add(inputId);
                    }
                    resultProps.put("CRITERIA_FLAG", criteriaFlag);
                    resultProps.put("INPUT_IDS", inputIds);
                    resultProps.put("MEETS_CVC_FILTER",meetsFiter);
                    resultProps.put("OBJECT_ID", objId);

                    resultData.put(guid,resultProps);
                }

                // Nesting paths are kept only for report 40, and only for objects reached through
                // a nested group or through a cross-forest root.
                if ( ( prop.getProperty("MEMBER_VIA_GROUP") != null || prop.get("CROSS_FOREST_ROOT_SID") != null ) && reportId.equals(40) )
                {
                    Hashtable properties = new Hashtable();
                    ArrayList heirarchy = new ArrayList();
                    ArrayList groupIds = new ArrayList();
                    ArrayList memberVia = new ArrayList();
                    boolean isCrossForest = false;
                    // For a cross-forest object, one path is made per path recorded for its root
                    // principal, with the root path first. Example: root paths ["G1 -> G2"] and a
                    // current path "G3" give "G1 -> G2 -> G3".
                    if ( prop.get("CROSS_FOREST_ROOT_SID") != null && crossForestRootHeirarchy.get(prop.getProperty("CROSS_FOREST_ROOT_SID").toString()) != null )
                    {
                        isCrossForest = true;
                        Hashtable crossForestRootProperties = (Hashtable)crossForestRootHeirarchy.get(prop.getProperty("CROSS_FOREST_ROOT_SID").toString());
                        ArrayList CrossRootHeirarchy = (ArrayList)crossForestRootProperties.get("HEIRARCHY");

                        String currentHeirarchy = getHeirarchy(prop);
                        for(int index =0;index < CrossRootHeirarchy.size();index++)
                        {
                            if(currentHeirarchy!= "")
                                heirarchy.add(CrossRootHeirarchy.get(index)+" -> "+currentHeirarchy);
                            else
                                heirarchy.add(CrossRootHeirarchy.get(index));
                            // Uses the object's own member-via group when it has one. Otherwise
                            // the root's recorded member-via id at the same index is used, which
                            // keeps the lists aligned.
                            if(prop.getProperty("MEMBER_VIA_GROUP") != null){
                                memberVia.add(ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"), 2));
                            }
                            else{
                                ArrayList memberViID = (ArrayList)crossForestRootProperties.get("MEMBER_VIA_GROUP_ID");
                                memberVia.add(memberViID.get(index));
                            }
                            // Every path gets the current input group id, so HEIRARCHY,
                            // MEMBER_VIA_GROUP_ID and GROUP_ID keep equal lengths, which
                            // updateResultForNestedMembers requires.
                            groupIds.add(groupId);
                        }
                    }

                    // A first entry needs the object's unique id from its DN. When there is none,
                    // the method returns here, so the object keeps its resultData entry but gets
                    // no nesting entry.
                    if(nestedResultList.get(guid) == null){
                        String objDN = (String)((ArrayList)prop.get("distinguishedName")).get(0);
                        Object objectId = ObjectUVHCache.getInstance().getUniqueIdForDN(objDN,objId);
                        if(objectId == null)
                            return;
                        Object memberViaDN = ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2);
                        if(!isCrossForest)
                        {
                            heirarchy.add(getHeirarchy(prop));
                            if(memberViaDN != null ){
                                memberVia.add(memberViaDN.toString());
                            }
                            else{
                                // When the member-via DN has no unique id, the raw DN is stored
                                // instead, so the list still gets one element for this path.
                                if( prop.get("MEMBER_VIA_GROUP") != null)
                                    memberVia.add(prop.getProperty("MEMBER_VIA_GROUP"));
                            }
                            groupIds.add(groupId);
                        }

                        properties.put("MEMBER_VIA_GROUP_ID",memberVia);
                        properties.put("OBJECT_ID",objectId.toString());
                        properties.put("OBJECT_TYPE_ID",objId.toString());
                        // The display name comes from "name" when present and from "cn" otherwise.
                        if(prop.containsKey("name"))
                            properties.put("OBJECT_NAME", (String)((ArrayList)prop.get("name")).get(0));
                        else
                            properties.put("OBJECT_NAME", (String)((ArrayList)prop.get("cn")).get(0));
                        properties.put("OBJECT_DN",objDN);
                        properties.put("GROUP_ID",groupIds);
                        properties.put("HEIRARCHY",heirarchy);
                        nestedResultList.put(guid,properties);
                    }
                    else{
                        // For cross-forest rows the new paths are put first and the stored ones
                        // after them, and the combined lists replace the stored lists. Other rows
                        // append to the stored lists in place.
                        properties = (Hashtable)nestedResultList.get(guid);
                        if(isCrossForest)
                        {
                            memberVia.addAll((ArrayList)properties.get("MEMBER_VIA_GROUP_ID"));
                            heirarchy.addAll((ArrayList)properties.get("HEIRARCHY"));
                            groupIds.addAll((ArrayList)properties.get("GROUP_ID"));
                        }
                        else
                        {
                            memberVia=(ArrayList)properties.get("MEMBER_VIA_GROUP_ID");
                            heirarchy=(ArrayList)properties.get("HEIRARCHY");
                            groupIds=(ArrayList)properties.get("GROUP_ID");
                            heirarchy.add(getHeirarchy(prop));
                            Object memberViaDN = ObjectUVHCache.getInstance().getUniqueIdForDN(prop.getProperty("MEMBER_VIA_GROUP"),2);
                            if(memberViaDN != null ){
                                memberVia.add(memberViaDN);
                            }else{
                                memberVia.add(prop.getProperty("MEMBER_VIA_GROUP"));
                            }
                            groupIds.add(groupId);
                        }
                        properties.put("HEIRARCHY",heirarchy);
                        properties.put("MEMBER_VIA_GROUP_ID",memberVia);
                        properties.put("GROUP_ID",groupIds);
                    }
                }
            }
            else{
                continueAction = false;
                reportLogger.log(Level.INFO, "Number Of Objects exceeded beyond the License Limit");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses to act on each fetched object. It does nothing here.
     */
    public void postADActions(Properties prop) {
        //overriden
    }

    /**
     * Builds a map from attribute id to converted values, using a single "-" when no value is
     * found. All raw entries are then copied in, so a raw key equal to an attribute id would
     * replace the converted value.
     */
    public Properties getDBCutomizedProperties(Properties prop, ArrayList attributes){
        Properties dbProp = new Properties();
        try{
             Hashtable hash = null;

            for(int i=0;i<attributes.size();i++){
                hash = (Hashtable)attributes.get(i);
                String ldapName = (String)hash.get("ATTRIB_LDAP_NAME");
                // Any case variant of objectSid is mapped to that exact spelling before the
                // converted values are looked up.
                if( ldapName.equalsIgnoreCase("objectSid") ){
                     ldapName = "objectSid";
                }
                Integer attribId = (Integer)hash.get("ATTRIB_ID");
                Integer rt = (Integer)hash.get("RELATIONAL_TYPE");
                String columnName = (String)hash.get("ATTRIB_COLUMN_NAME");
                ArrayList values = RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop,dbProps,rb);
                if(values == null){
                    values = new ArrayList();
                    values.add("-");
                }
                dbProp.put(attribId, values);
            }
            Enumeration e = prop.keys();
            while(e.hasMoreElements()) {
                Object key = e.nextElement();
                dbProp.put(key, prop.get(key));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return dbProp;
    }

    /**
     * Asks the run to stop, stops any multi-DC work for the queue registration, then blocks the
     * caller, checking every 100 ms until completedAction sets isCompleted.
     */
    public void stopReport() {
        continueAction = false;
        if(isMultidc) {
            MultiDCHandler.getInstance().stop(queueRegID);
        }
        while(isCompleted == false)  {
            try{
                Thread.sleep(100);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the inverse of continueAction, so it becomes true as soon as a stop is requested or
     * the license limit is reached. It does not read the isCompleted field that stopReport waits
     * on.
     */
    public boolean isCompleted() {
        return !continueAction;
    }

    public boolean isExcludeChildOU(){
        return isExcludeChildOU;
    }

    public boolean isReturnData() {
        return false;
    }

    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    public void setIsExcludeChildOU(Boolean isExcludeChildOU){
        this.isExcludeChildOU = isExcludeChildOU;
    }

    public void setNativeError(String domainName, Hashtable errorHash){
    }

    public void setNativeError(String domainName, String dCName, Hashtable errorHash){
    }

    public String getObjClass(Properties prop) {
        ArrayList values = (ArrayList)(prop.get("objectClass"));
        return (String)values.get(values.size() - 1);
    }

    /**
     * Joins the HEIRARCHY list with " -> ". Example: ["Sales", "EMEA"] gives "Sales -> EMEA". A
     * missing or empty list gives "".
     */
    public String getHeirarchy(Properties prop) {
        String heirarchy = "";
        List<String> values = (List)prop.get("HEIRARCHY");
        if( values == null || values.size() == 0 ){
            return heirarchy;
        }
        for( String val:values ){
            if( heirarchy.equals("") ){
                heirarchy = val;
            }
            else{
                heirarchy = heirarchy + " -> " + val;
            }
        }
        return heirarchy;
    }

    /**
     * cvcDO must be assigned before setSyncEnabled and the no-argument initialize, because both
     * read it, and isSyncEnabled must be known before the attribute details are loaded.
     */
    public void initialize(DataObject cvcDO, StatusUpdater status){
        try{
            statusController = status;
            continueAction = true;
            this.isCompleted = false;
            this.cvcDO = cvcDO;
            setSyncEnabled();
            initialize();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public void setQueueRegID(Long regId) {
        this.queueRegID = regId;
    }

    /**
     * A new run starts only when the previous one has completed. This instance is passed to the
     * thread both as the native listener and as the multi-DC task.
     */
    public void start(DataObject cvcDO, StatusUpdater status) {
        try{
            if(!isCompleted){
                return;
            }
            initialize( cvcDO,status);
            statusController.setIsCompleted(this.isCompleted);
            Action baseThread = new Action(loginId,cvcDO,statusController,this, this,this.isSyncEnabled);
            baseThread.start();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the queued table data for the current registration and then releases it. run registers
     * a fresh queue for each domain before fetching.
     */
    protected void dumpQueueData() {
        QueueHandler.getInstance().postNativeData(queueRegID);
        QueueHandler.getInstance().deRegister(queueRegID);
    }

    /**
     * Loads the show-only filters, attribute details and configured domains from cvcDO. The domain
     * check in addRow applies only when the report has domain selection data.
     */
    protected void initialize() {
        try{
                loadFilterProps();
                loadAttributeDetails();
                loadDomains();
                isDomainInputAvailable=cvcDO.containsTable("CVCDomainSelectData");
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
    
    /**
     * Naming contexts are lowercased to match the lowercased DN suffix built in checkDomainExists.
     */
    protected void loadDomains(){
        this.configuredDomains = new ArrayList();
        Properties prop = null;
        ArrayList domainList = ReportAttributeHandler.getInstance().getDomainListCache();
        for(int i=0;i<domainList.size();i++) {
            prop = (Properties)domainList.get(i);
            configuredDomains.add(prop.getProperty("DEFAULT_NAMING_CONTEXT").toLowerCase());
        }
    }
    
    /**
     * Rebuilds dbProps for the current domainName and stores its maxPwdAge policy. If the policy
     * lookup fails, the map stays empty, but it still exists for run to add appendUVH.
     */
    private void loadDomainProps() {
        try {
            dbProps = new Hashtable();
            Properties props = PolicyHandler.getPolicies(domainName, 1L);
            String maxPwdAge = props.getProperty("maxPwdAge");
            dbProps.put("maxPwdAge", maxPwdAge);
        }
        catch(Exception e) { 
            e.printStackTrace();
        }
    }
    
    /**
     * Loads the delegated OUs for this report's action and the group OU include and exclude lists
     * for the current domainName. With OU-based delegation and a non-zero action id, the
     * action-specific lists are used, otherwise the login-wide ones.
     */
    private void initDelegationDetails() {
        this.actionId = ReportsUtil.getActionId(reportId);
        this.ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, this.actionId, this.authObject);
        this.isAppendGroup = HelpdeskUtil.appendGroups(loginId);
        this.isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
        if (isOUDelegation && actionId != null && actionId != 0) {
            this.includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName, actionId, Boolean.valueOf(isOUDelegation), this.authObject);
            excludeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        } else {
            this.includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, domainName);
            excludeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU");
            includeGroupOUList = (ArrayList) includeExcludeGroupOUMap.get("INCLUDED_GROUPOU");
        }

        this.isAllOUDelegated = false;
        // Full delegation is assumed only when there is no OU map for the action and no group OU
        // rules at all.
        if(((this.ouAndExcludeMapForAction == null) || (this.ouAndExcludeMapForAction.isEmpty())) && (this.includeExcludeGroupOUMap.isEmpty())) {
            this.isAllOUDelegated = true;
        }
    }

    /**
     * For each requested object id, reads that object's attribute detail rows sorted by ATTRIB_ID.
     * When sync is enabled, member and memberOf are left out.
     */
    protected void loadAttributeDetails() {
        try{
            this.attributeProps = new Hashtable();
            Iterator it = null;
            Row r = null;
            DataObject attributeDO = null;
            ArrayList objectIds = CVCDataUtil.getObjectIds(cvcDO);
            for(int i=0;i<objectIds.size();i++) {
                Integer objectId = (Integer)objectIds.get(i);
                ArrayList attributeIds = ReportAttributesUtil.getAttributeIds(cvcDO, objectId);
                SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
                sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","*"));
                sq.setCriteria(new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeIds.toArray(), 8));
                SortColumn sortcolumn = new SortColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), true); 
                sq.addSortColumn(sortcolumn);
                attributeDO = (DataObject)CommonUtil.getPersistence().get(sq);
                it = attributeDO.getRows("ADSMAttributeDetails");
                ArrayList list = new ArrayList();
                while(it.hasNext()) {
                    r = (Row)it.next();
                    if(isSyncEnabled) {
                        String ldapName = (String)r.get("ATTRIB_LDAP_NAME");
                        if(ldapName.equalsIgnoreCase("member") || ldapName.equalsIgnoreCase("memberOf")) {
                            continue;
                        } 
                    }
                    list.add(MultiDCUtil.getProps(r));
                }
                attributeProps.put(objectId, list);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only INCLUDE filter rows are read. An object id is marked as show-only when it has any such
     * row, and as having a logical filter when any of those filters is logical.
     */
    private void loadFilterProps() {
        try {
            this.showOnlyFilters = new Hashtable();
            this.hasShowOnlyLogicalFilters = new Hashtable();
            Criteria crit = new Criteria(Column.getColumn("CVCFilterConfigData", "GROUP_TYPE"), "INCLUDE",0);
            Iterator it = cvcDO.getRows("CVCFilterConfigData", crit);
            Row row = null;
            Integer objectId = null;
            while(it.hasNext()) {
                row = (Row)it.next();
                objectId = (Integer)row.get("OBJECT_ID");
                if(showOnlyFilters.get(objectId) == null) {
                    showOnlyFilters.put(objectId, Boolean.TRUE);
                }
                if(FilterHandler.getInstance().isLogicalFilter((Long)row.get("FILTER_ID"))) {
                    hasShowOnlyLogicalFilters.put(objectId, Boolean.TRUE);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the collected results to the report filter processing after the multi-DC data is in.
     * The GUID count is logged before and after, since that processing can remove pending entries.
     */
    private void processMultiDCActions() {
        try {
            reportLogger.log(Level.INFO, "Processing multi dc actions for GUID count : "+resultData.size());
            ReportFilterHandler.processFilters(cvcDO, resultData,showOnlyFilters,this.nestedResultList);
            reportLogger.log(Level.INFO, "Current pending GUID count : "+resultData.size());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one nested-members row per recorded path, each with a newly generated unique id.
     * Example: a GUID with two paths gives two rows that share the object fields and differ in
     * GROUP_ID, MEMBER_VIA_GROUP_ID and HEIRARCHY. generationId must already be set.
     */
    public void updateResultForNestedMembers() {
        if(nestedResultList.size() == 0) {
            return;
        }
        String resultTable = "ADSMNestedMembersMapping";
        Long resultRegId = ResultDataHandler.getInstance().getProcessor().registerForUpdate("ADSMNestedMembersMapping");
        Set guids = nestedResultList.keySet();
        String guid = null;
        for (Iterator iterator = guids.iterator(); iterator.hasNext();) {
            guid = (String) iterator.next();
            Hashtable nestedMemberObjProp = (Hashtable) nestedResultList.get(guid);
            nestedMemberObjProp.put("REPORT_GENERATION_ID",generationId.toString());
            ArrayList inputIds = (ArrayList)nestedMemberObjProp.get("GROUP_ID");
            ArrayList memberViaGroupIds = (ArrayList)nestedMemberObjProp.get("MEMBER_VIA_GROUP_ID");
            ArrayList heirarchy = (ArrayList)nestedMemberObjProp.get("HEIRARCHY");
            // A GUID whose three lists differ in length is skipped, because rows are built by
            // pairing the lists index by index.
            if ( memberViaGroupIds.size() != inputIds.size() || inputIds.size() != heirarchy.size() )
            {
                continue;
            }
            for(int index =0;index < inputIds.size();index++)
                {
                    // The same table is reused for every row. Its list-valued keys are overwritten
                    // with the element at each index before the row string is built.
                    nestedMemberObjProp.put("UNIQUE_ID",getUniqueId(resultTable));
                    nestedMemberObjProp.put("GROUP_ID",inputIds.get(index));
                    nestedMemberObjProp.put("MEMBER_VIA_GROUP_ID",memberViaGroupIds.get(index));
                    nestedMemberObjProp.put("HEIRARCHY",heirarchy.get(index));
                    String dbStr = ResultDataUtil.getDBString(resultTable, nestedMemberObjProp);
                    ResultDataHandler.getInstance().getProcessor().updateData(resultRegId, dbStr);
                }
            nestedMemberObjProp.put("GROUP_ID",inputIds);
            nestedMemberObjProp.put("MEMBER_VIA_GROUP_ID",memberViaGroupIds);
            nestedMemberObjProp.put("HEIRARCHY",heirarchy);

        }
        ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegId, true);
        ResultDataHandler.getInstance().getProcessor().deRegister(resultRegId);
    }

    /**
     * Uses the first column of the table that has unique value generation to make a new id.
     * Returns "" when no such column exists or the lookup fails.
     */
    private  String getUniqueId(String tableName){
        String uniqueId = "";
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            List<ColumnDefinition> columns = tableDef.getColumnList();

            for(ColumnDefinition colDef : columns) {
                if(colDef.getUniqueValueGeneration() != null) {
                     uniqueId = DBStringTransformerUtil.generateUVHValue(colDef.getUniqueValueGeneration().getGeneratorName(),tableDef);
                     break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueId;
    }

    /**
     * Writes one result row for each pair of GUID and input id, all rows of a GUID sharing its
     * merged criteria flag. After posting, the nested-members table is written as well.
     */
    public void updateResult() {
        String resultTableName = "ADSMMembersReportResult";
        Long resultRegID = ResultDataHandler.getInstance().getProcessor().registerForUpdate(resultTableName);
        Enumeration e = resultData.keys();
        String guid = null;
        Hashtable resultProps = null;
        Hashtable addlResultIps = null;
        ArrayList inputIds = null;
        while(e.hasMoreElements()) {
            guid = (String)e.nextElement();
            resultProps = (Hashtable)resultData.get(guid);
            addlResultIps =new Hashtable();
            inputIds = (ArrayList)resultProps.get("INPUT_IDS");
            addlResultIps.put("CRITERIA_FLAG",resultProps.get("CRITERIA_FLAG"));

            for(int i=0;i<inputIds.size();i++) {
                addlResultIps.put("INPUT_ID",inputIds.get(i));
                ResultDataHandler.getInstance().getProcessor().updateData(resultRegID, ResultDataUtil.getDBString(resultTableName, generationId, guid, addlResultIps));
            }
        }
        ResultDataHandler.getInstance().getProcessor().postNativeData(resultRegID,true);
        ResultDataHandler.getInstance().getProcessor().deRegister(resultRegID);
        updateResultForNestedMembers();
    }

    /**
     * Marks the run finished for both stopReport and the status controller. totalCount is reset so
     * the next run starts from zero against the license.
     */
    protected void completedAction() {
        this.isCompleted = true;
        statusController.setIsCompleted(this.isCompleted);
        totalCount = 0;
    }

    public void setGenerationId(Long genId) {
        this.generationId = genId;
    }

    public Long getGenerationId() {
        return generationId;
    }

    public StatusUpdater getStatusController() {
        return statusController;
    }

    /**
     * Collects the native INCLUDE and EXCLUDE filters from the report data together with the
     * status controller's criteria. It is rebuilt for every fetch call.
     */
    public Properties getFiltersList(DataObject cvcDO ) {
        Properties cvcFilterProp = new Properties();
        cvcFilterProp.put("INCLUDE", FiltersUtil.getNativeFilters(cvcDO,"INCLUDE"));
        cvcFilterProp.put("EXCLUDE", FiltersUtil.getNativeFilters(cvcDO,"EXCLUDE"));
        cvcFilterProp.put("CRITERIAS", statusController.getCriterias());

        return cvcFilterProp;
    }

    public void doAction(String domainName, Long loginId, String distinguishedName, String trustee, ArrayList attributeList, String isExcludeNestedGroups, String objType, NativeListener listener) throws Exception {
        ADHandler.getGroupBasedUsers(domainName, loginId, distinguishedName, trustee, attributeList, isExcludeNestedGroups, objType, listener);
    }

    /**
     * Background thread that runs a whole report: for each selected domain it fetches group and
     * distribution-list members, flushes the queue, then writes results and generation details.
     */
    public class Action extends Thread {

        private Long loginId = null;
        protected NativeListener listener = null;
        private StatusUpdater statusController = null;
        private AbstractMultiDCTask task = null;
        private boolean isSyncEnabled = false;
        public boolean isMultiDCReport = false;
        public ADSyncMultiDCResultProcessor multiDCResultObject = null;
        public Long multiDCResultId = null;

        /**
         * Only the listener, task, status controller and sync flag are stored. run reads the
         * enclosing instance's cvcDO field, not the cvcDO argument.
         */
        public Action(Long loginId, DataObject cvcDO, StatusUpdater statusController, NativeListener listener,AbstractMultiDCTask task, boolean isSyncEnabled) {
            this.loginId = loginId;
            this.listener = listener;
            this.statusController = statusController;
            this.task = task;
            this.isSyncEnabled = isSyncEnabled;
            super.setName("AdvReportListenerThread");
        }

        public void run() {
            try {
                ArrayList domainsList = InputsUtil.getDomainList(cvcDO);
                String domainDn = null;
                ArrayList grpInputValues = null;
                Hashtable inputDetails = null;
                ArrayList dlInputValues = null;
                ArrayList objectsList = InputsUtil.getObjectsList(cvcDO);

                // Called for its side effect of setting isMultidc, which decides whether multi-DC
                // sync runs after each domain.
                AdvReportsListener.this.getMultiDCAttributeProps(cvcDO);

                isExcludeNestedGroups= InputsUtil.isExcludeNestedGroups(cvcDO);
                domainDCList = DomainUtil.getDomainDCMapping(loginId);
                // objectIds must be filled before the queue registration inside the domain loop
                // uses them.
                initializeQueues(objectsList);

                String resultTableName ="";
                DataObject reportDO = ReportHandler.getReportDetails(AdvReportsListener.this.reportId);
                Row reportRow = reportDO.getFirstRow("ADSMReports");
                resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");

                for(int i=0;i<domainsList.size();i++){
                    resultData.clear();
                    nestedResultList.clear();
                    domainDn = (String)domainsList.get(i);
                    AdvReportsListener.this.domainName = DomainUtil.getDomainName(domainDn);
                    // domainName is set first because loadDomainProps, initDelegationDetails and
                    // the addRow checks all read it. appendUVH is added after loadDomainProps has
                    // rebuilt dbProps.
                    loadDomainProps();
                    initDelegationDetails();
                    dbProps.put("appendUVH", Boolean.TRUE);
                    Hashtable errorHash = new Hashtable();
                    queueRegID = QueueHandler.getInstance().registerForUpdate(objectIds, MultiDCUtil.getNonMultiDCTableColumns(cvcDO));
                    ADHandler.getDomainDetails(AdvReportsListener.this.domainName, loginId);
                    grpInputValues = getInputDetails(cvcDO, domainDn, "group");
                    this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_GROUP_MEMBERS.getValue());
                    ArrayList attributeList = MultiDCUtil.getNonMultiDCAttributes(cvcDO);
                    String key = "";
                    Hashtable domainKey = new Hashtable();
                    // With sync enabled, sync-handled attributes are removed from the native fetch
                    // and a domain sync is started. Its key is kept so the thread can wait for it
                    // after the results are written.
                    if(isSyncEnabled) {
                        attributeList = ADSyncUtil.getNonSyncAttributes(attributeList);
                        key = DomainHandler.doReportSync(AdvReportsListener.this.domainName, 1L, new String[]{"user", "group", "computer", "contact", "groupMember", "primaryGroup"});
                        domainKey.put(key, AdvReportsListener.this.domainName);
                    } 
                    for(int k=0; continueAction && k<grpInputValues.size(); k++) {
                        try {
                            inputDetails = (Hashtable)grpInputValues.get(k);
                            // inputId and groupId are set before the fetch because addRow reads
                            // them for every member that comes back for this group.
                            Row cvcRow = AdvReportsListener.this.cvcDO.getRow("CVCInputSelectionData", new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_GUID"), (String)inputDetails.get("OBJECT_GUID"), 0));
                            AdvReportsListener.this.inputId = (Long)cvcRow.get("INPUT_ID");
                            AdvReportsListener.this.groupId = inputDetails.get("UNIQUE_ID").toString();
                            this.statusController.setTaskObject((String)inputDetails.get("GROUP_NAME"));

                            ADHandler.getAdvGrpMembers(domainName, loginId, (String)inputDetails.get("DISTINGUISHED_NAME"), attributeList, objectsList ,getFiltersList(cvcDO), domainDCList, isExcludeNestedGroups, listener);
                            // Principals from other forests collected during this group's fetch
                            // are fetched in their own domains, and the results come back through
                            // the same listener.
                            if( !crossForestObjects.isEmpty() ) {
                                Enumeration e = null;
                                ArrayList crossForestSidsList = null;
                                String crossForestDomainName = null;
                                e = crossForestObjects.keys();
                                while(e.hasMoreElements())
                                {
                                    crossForestDomainName = (String)e.nextElement();
                                    crossForestSidsList = (ArrayList) crossForestObjects.get(crossForestDomainName);
                                    ADHandler.getAdvGrpMembersCrossForest(crossForestDomainName, loginId, crossForestSidsList, attributeList, objectsList, getFiltersList(cvcDO), domainDCList, isExcludeNestedGroups, listener);
                                }
                                // Cleared so the next group does not fetch this group's principals
                                // again.
                                crossForestObjects.clear();
                            }
                        }
                        catch(LocalizedException e){
                            this.statusController.setTaskError(e);
                            e.printStackTrace();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    // For distribution lists, the input row's OBJECT_GUID column is matched
                    // against the DN, and groupId takes the returned OBJECT_GUID, following the
                    // lookup in getInputDetails.
                    dlInputValues = getInputDetails(cvcDO, domainDn, "msExchDistributionList");
                    for(int k=0; continueAction && k<dlInputValues.size(); k++) {
                        this.statusController.setProgressTask(StatusUpdater.TASKCODE.FETCHING_DL_MEMBERS.getValue());
                        try {
                            inputDetails = (Hashtable)dlInputValues.get(k);
                            Row cvcRow = AdvReportsListener.this.cvcDO.getRow("CVCInputSelectionData", new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_GUID"), (String)inputDetails.get("DISTINGUISHED_NAME"), 0));
                            AdvReportsListener.this.inputId = (Long)cvcRow.get("INPUT_ID");
                            AdvReportsListener.this.groupId = inputDetails.get("OBJECT_GUID").toString();
                            this.statusController.setTaskObject((String)inputDetails.get("NAME"));

                            ADHandler.getQueryDLMembers(domainName, loginId, (String)inputDetails.get("DISTINGUISHED_NAME"), attributeList, objectsList , getFiltersList(cvcDO), isExcludeNestedGroups, listener);
                        }
                        catch(LocalizedException e){
                            this.statusController.setTaskError(e);
                            e.printStackTrace();
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Queued rows must be posted before the multi-DC sync and the filter pass,
                    // which work on the data already stored.
                    dumpQueueData();
                    if(isMultidc){
                        // Multi-DC sync is run separately for users and for computers, and only
                        // for the classes this report requested.
                        if( objectIds.contains(ADSyncConstants.USER_CLASS_ID) ){
                            runMultiDCSync(AdvReportsListener.this.domainName, ADSyncConstants.USER_CLASS_ID);
                        }
                        if( objectIds.contains(ADSyncConstants.COMPUTER_CLASS_ID) ){
                            runMultiDCSync(AdvReportsListener.this.domainName, ADSyncConstants.COMPUTER_CLASS_ID);
                        }
                        processMultiDCActions();
                    }
                    updateResult();

                    String defaultDescription = "";
                    // The description lists the domain and the requested object types, with the
                    // wording chosen by whether nested groups were excluded.
                    if(isExcludeNestedGroups){
                        defaultDescription = MessageFormat.format(AdvReportsListener.this.rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_with_exclude_nested_groups"), AdvReportsListener.this.domainName, objectsList.toString());
                    }
                    else{
                        defaultDescription = MessageFormat.format(AdvReportsListener.this.rb.getString("admp.reports.user_reports.group_members.reportdesc_group_members_withOut_exclude_nested_groups"), AdvReportsListener.this.domainName, objectsList.toString());
                    }
                    ReportHandler.updateReportGenerationDetails(AdvReportsListener.this.generationId, 1, defaultDescription, resultTableName, loginId);
                    // When a domain sync was started, waits in 200 ms steps while its status reads
                    // "false", unless the run is stopped.
                    if(!domainKey.isEmpty()){
                        String syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
                        while(continueAction && syncStatus.equalsIgnoreCase("false")){
                            try{
                                Thread.sleep(200);
                            }
                            catch(Exception e){
                            }
                            syncStatus = DomainProcess.getInstance().getProcessStatus(domainKey);
                        }
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                completedAction();
            }
        }
    }

    /**
     * Maps each requested class name to its class id. An unknown class ends the loop, and the ids
     * resolved so far are kept.
     */
    public void initializeQueues(ArrayList objectsList) {
        try {
            objectIds = new ArrayList();
            for (int i=0; i<objectsList.size(); i++) {
                String objClass = (String)objectsList.get(i);
                ObjectClass objDetails = DirectoryObjectAPI.getInstance().getObjectClass(objClass);
                objectIds.add(objDetails.getId());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets isMultidc from whether the report selects any multi-DC attributes, and returns those
     * attributes.
     */
    private ArrayList getMultiDCAttributeProps(DataObject cvcDO){
        isMultidc = false;
        ArrayList multiDCAttributes = MultiDCUtil.getMultiDCAttributeProps(cvcDO);
        if( multiDCAttributes.size() > 0 ){
            isMultidc = true;
        }
        return multiDCAttributes;
    }

    /**
     * Adds the identifying attributes to the multi-DC attribute list so that per-DC results can be
     * matched back to objects. Returns null if the list could not be built.
     */
    private static ArrayList getNativeMultiDCAttributes(DataObject cvcDO) {
        ArrayList multidcAttributes = null;
        try {
            multidcAttributes = MultiDCUtil.getMultiDCAttributes(cvcDO);
            multidcAttributes.add("objectSid");
            multidcAttributes.add("objectGuid");
            multidcAttributes.add("objectClass");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return multidcAttributes;
    }

    /**
     * Per-DC fetch used by the multi-DC framework. It fetches the group and distribution-list
     * inputs of the first selected domain from one DC with only the multi-DC attributes and uses
     * the current domainName field.
     */
    public void startNative(String dcName, NativeListener listener, boolean isFirstDC) {
        try {
            ArrayList domainsList = InputsUtil.getDomainList(cvcDO);
            String domainDn = (String)domainsList.get(0);
            ArrayList grpInputValues = getInputDetails(cvcDO, domainDn, "group");
            ArrayList multiDCAttributes = getNativeMultiDCAttributes(cvcDO);
            boolean isExcludeNestedGroups= InputsUtil.isExcludeNestedGroups(cvcDO);
            Hashtable inputDetails = null;
            for(int k=0; continueAction && k<grpInputValues.size(); k++) {
                try {
                    inputDetails = (Hashtable)grpInputValues.get(k);
                    ADHandler.getAdvGrpMembers(domainName, loginId, (String)inputDetails.get("DISTINGUISHED_NAME"), dcName, isFirstDC, multiDCAttributes, InputsUtil.getObjectsList(cvcDO), getFiltersList(cvcDO), domainDCList, isExcludeNestedGroups, listener);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            ArrayList dlInputValues = getInputDetails(cvcDO, domainDn, "msExchDistributionList");
            for(int k=0; continueAction && k<dlInputValues.size(); k++) {
                try {
                    inputDetails = (Hashtable)dlInputValues.get(k);
                    ADHandler.getQueryDLMembers(domainName, loginId, (String)inputDetails.get("DISTINGUISHED_NAME"), dcName, isFirstDC, multiDCAttributes, InputsUtil.getObjectsList(cvcDO), getFiltersList(cvcDO), isExcludeNestedGroups, listener);
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First collects the OBJECT_GUID values of the report's inputs of the given class. Then it
     * loads matching rows limited to domainDN, from the group table for groups and from the
     * mailbox table otherwise, and returns them as per-row tables of the listed columns. On a
     * failure, the list built so far is returned.
     */
    public ArrayList getInputDetails(DataObject cvcDO, String domainDN, String objectClass) {
        ArrayList inputsList = new ArrayList();
        try {
            DataObject dataObj = null;
            Iterator it = cvcDO.getRows("CVCInputSelectionData", new Criteria(Column.getColumn("CVCInputSelectionData", "OBJECT_CLASS"), objectClass, 0));
            Row r = null;
            while(it.hasNext()) {
                r = (Row)it.next();
                inputsList.add(r.get("OBJECT_GUID"));
            }
            if(objectClass.equals("group")) {
                Criteria crit = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "OBJECT_GUID"), inputsList.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DISTINGUISHED_NAME"), domainDN, 11));
                dataObj = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", crit);
                inputsList = CommonUtil.getList(dataObj, new String[]{"DOMAIN_NAME", "GROUP_NAME", "OBJECT_CLASS","OBJECT_GUID","DISTINGUISHED_NAME","UNIQUE_ID"}, "ADSMGroupGeneralDetails");
            }
            else {
                // Mailbox objects are matched on DISTINGUISHED_NAME using the OBJECT_GUID values,
                // so for these inputs that column holds DNs.
                Criteria crit = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), inputsList.toArray(), 8);
                crit = crit.and(new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), domainDN, 11));
                dataObj = CommonUtil.getPersistence().get("ADSMMailBoxObjects", crit);
                inputsList = CommonUtil.getList(dataObj, new String[]{"DOMAIN_NAME", "OBJECT_CLASS", "NAME","DISTINGUISHED_NAME","OBJECT_GUID"}, "ADSMMailBoxObjects");
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return inputsList;
    }

    public void modifyAction(Long mgmtReportId, Long reportId, Long generationID, AdmpInput admpInput) {
    }

    public Hashtable getTableColumnHash() {
        return null;
    }

    public void setStatusController(StatusUpdater statusController) {
        this.statusController = statusController;
    }

    public void modifyAction(Integer mgmtReportId, Integer reportId, Long generationID, AdmpInput admpInput, String domainName, Long loginID, String hostId, AdventNetResourceBundle rb) {
    }

    public ArrayList getObjectIds() {
        return null;
    }

    public void start(ReportFilterConfig reportFilterConfig, String domainName, String distinguishedName, StatusUpdater status) {
    }

    public void setErrorMessageKeys(String error) {
        this.errorMessageKeys = error;
    }

    public String getErrorMessageKeys() {
        return this.errorMessageKeys;
    }

    public void setAuthObject(ADMPAuthObject authObject) {
        this.authObject = authObject;
    }

    /**
     * Builds the minimal group properties, a DN and the "group" class, and checks them under the
     * group-members report (id 40) rules.
     */
    public boolean isAuthorizedObject(String objectDn) {
        Properties prop = new Properties();
        ArrayList list = new ArrayList();
        list.add(objectDn); 
        prop.put("distinguishedName", list);
        list = new ArrayList();
        list.add("group"); 
        prop.put("objectClass", list);

        return isAuthorisedObject(prop, 40);
    }

    /**
     * Changes the status JSON in place for the given domain and DC keys. When either key is
     * missing, the JSON exception is printed and nothing is changed.
     */
    public void updateMultiDCStatus(String domainName,String dcName, String imageName,Integer count){
        if(statusController!= null){
            JSONObject multiDCDetails = statusController.getMultiDCDetails();
            try {
                JSONObject domainNameVsDCProps = multiDCDetails.getJSONObject(domainName);
                JSONObject dcProperies = domainNameVsDCProps.getJSONObject(dcName);
                if (imageName != null) {
                    dcProperies.put("image", imageName);
                }
                if (count != null) {
                    dcProperies.put("count", count.intValue());
                }
            } catch (JSONException jsonEx) {
                jsonEx.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    
    /**
     * Runs a one-domain multi-DC sync for users or computers. It registers a result processor,
     * starts the load-balanced sync, waits for it to finish, posts and releases the processor,
     * then merges the per-DC data.
     */
    protected void runMultiDCSync(String domainName, Integer objId) {
        String baseTableName = "ADSMUserGeneralDetails";
        if( objId.equals(ADSyncConstants.COMPUTER_CLASS_ID) ){
            baseTableName = "ADSMComputerGeneralDetails";
        }
        ArrayList<String> multiDCAttributes = new ArrayList();
        // Users and computers sync different per-DC attributes. Both lists start with unique_id,
        // which matches the synced values to stored objects.
        if( baseTableName.equals("ADSMUserGeneralDetails") )
        {    
            multiDCAttributes.add("unique_id");
            multiDCAttributes.add("lastLogon");
            multiDCAttributes.add("lastLogonTimestamp");
            multiDCAttributes.add("badPasswordTime");
            multiDCAttributes.add("logonCount");
            multiDCAttributes.add("badPwdCount");      
        }
        else
        {
            multiDCAttributes.add("unique_id");
            multiDCAttributes.add("lastLogon");
            multiDCAttributes.add("lastLogonTimestamp");
            multiDCAttributes.add("pwdLastSet");
        }

        ADSyncMultiDCResultProcessor resultObject = null;

        ArrayList reportTypes = ReportsUtil.getReportTypes(baseTableName);
        Long multiDCResultId = ResultDataHandler.getInstance().getMultiDCSyncProcessor().registerForUpdate("");

        ArrayList<Properties> domainListProp1 = new ArrayList();
        try {
            Properties domainProp = ADHandler.getDomainDetails(domainName, loginId);
            domainListProp1.add(domainProp);
            ArrayList objIds = new ArrayList();
            objIds.add(objId);
            resultObject =  new ADSyncMultiDCResultProcessor(domainListProp1, multiDCAttributes, objIds, multiDCResultId, reportTypes, baseTableName);
            ResultDataHandler.getInstance().getMultiDCSyncProcessor().addResultProcessor(multiDCResultId, resultObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Hashtable otherPropertiesHash = new Hashtable();
        otherPropertiesHash.put("RESULT_REGISTER_ID", multiDCResultId);

        ArrayList<Properties> domainListProp = new ArrayList();
        multiSyncObject = null;
        try{
            Properties domainProp = ADHandler.getDomainDetails(domainName, loginId);
            domainListProp.add(domainProp);
            if( domainListProp != null && !domainListProp.isEmpty() ){
                Random random = new Random();
                // A random registration id ties this sync run to the result processing in
                // processDCData.
                multiSyncRegId = random.nextLong();
                ADSyncUtil.addRangedAttributes(multiDCAttributes, null);
                multiSyncObject =  ADSyncLoadBalancer.getInstance().synchronizeData(multiDCAttributes,null, domainListProp, reportTypes, loginId, Boolean.TRUE, otherPropertiesHash, 3,multiSyncRegId);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // The result processor is posted and released only after the sync reports completion, so
        // it receives all per-DC data first.
        isMultiDCSyncCompleted(multiSyncObject);
        ResultDataHandler.getInstance().getMultiDCSyncProcessor().postNativeData(multiDCResultId);
        ResultDataHandler.getInstance().getMultiDCSyncProcessor().deRegister(multiDCResultId);

        try {
            // If the sync could not be started, multiSyncObject stays null and the per-DC merge is
            // skipped.
            if( multiSyncObject != null ){
                if( resultObject != null )
                    resultObject.processDCData(multiSyncObject, multiSyncRegId);
                ADSyncLoadBalancer.getInstance().updateMultiDCStatus(multiSyncObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 100 ms until the sync reports that its view sync is complete. A null status
     * object returns at once.
     */
    public void isMultiDCSyncCompleted(ADSyncStatusObject multiSyncObject){
        while( multiSyncObject != null && !multiSyncObject.isViewSyncCompleted){
            try{
                Thread.sleep(100);
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void	executeTask(java.lang.String domainName,java.lang.Long loginId){

    }
    
    /**
     * Every object is allowed for reports other than 40. For report 40, an object from another
     * domain is checked against that domain's delegation. Groups are checked against the group OU
     * include and exclude lists, other objects against the delegated OUs. Any exception gives
     * false.
     */
    protected boolean isAuthorisedObject(Properties prop,Integer reportId){

        try
        {
            if(reportId!=40){//not the group members report
                return true;
            }

            ArrayList DNList = (ArrayList)prop.get("distinguishedName");
            String objectDN = (String)DNList.get(0);
            boolean isOUAuth = false;
            Integer objectId = DBStringTransformerUtil.getObjectId(prop);
            HashMap ouMapForDGMReport = ouAndExcludeMapForAction;
            boolean isCrossForestOrCrossdomain = false;
            String groupDomainName = domainName;
            String objectDomainName = DomainUtil.getDomainNamefromDN(objectDN);

            // Compares the report's current domain with the domain taken from the object DN. A
            // mismatch means the member came from another domain or forest.
            if(!groupDomainName.equalsIgnoreCase(objectDomainName)){
                isCrossForestOrCrossdomain = true;
            }

            if(isCrossForestOrCrossdomain){
                ouMapForDGMReport = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(objectDomainName, this.actionId, this.authObject);
            }
            // A non-group object is allowed when there are no delegated OUs to check it against.
            if((ouMapForDGMReport == null || ouMapForDGMReport.isEmpty()) && !objectId.equals(2)) {
                return true;
            }
            else if(objectId.equals(2)){
                Hashtable includeExcludeGroupOUMapForDGMReport = this.includeExcludeGroupOUMap;
                ArrayList excludeGroupOUListForDGMReport = this.excludeGroupOUList;
                ArrayList includeGroupOUListForDGMReport = this.includeGroupOUList;
                // For a group in another domain, the include and exclude lists are reloaded for
                // that domain, using the same choice between action-specific and login-wide rules
                // as initDelegationDetails.
                if(isCrossForestOrCrossdomain) {
                    if (isOUDelegation && actionId != null && actionId != 0) {
                        includeExcludeGroupOUMapForDGMReport = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, objectDomainName, actionId, Boolean.valueOf(isOUDelegation), this.authObject);
                        excludeGroupOUListForDGMReport = (ArrayList) includeExcludeGroupOUMapForDGMReport.get("EXCLUDED_GROUPOU");
                        includeGroupOUListForDGMReport = (ArrayList) includeExcludeGroupOUMapForDGMReport.get("INCLUDED_GROUPOU");
                    }else {
                        includeExcludeGroupOUMapForDGMReport = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId, objectDomainName);
                        excludeGroupOUListForDGMReport = (ArrayList) includeExcludeGroupOUMapForDGMReport.get("EXCLUDED_GROUPOU");
                        includeGroupOUListForDGMReport = (ArrayList) includeExcludeGroupOUMapForDGMReport.get("INCLUDED_GROUPOU");
                    }
                }
                if(isOUDelegation&& actionId != null && actionId != 0){
                    isOUAuth = HelpdeskUtil.isAuthorizedGroup(includeGroupOUListForDGMReport, excludeGroupOUListForDGMReport, ouMapForDGMReport, loginId, objectDN, this.isAppendGroup);
                }else{
                    // Without action-based OU delegation, a group is allowed when it is not in an
                    // excluded OU or when it is explicitly included.
                    if(!HelpdeskUtil.isExcludedGroup(objectDN,excludeGroupOUListForDGMReport)||HelpdeskUtil.isAuthorizedGroup(objectDN,includeGroupOUListForDGMReport)){
                        isOUAuth = true;
                    }
                }
            }else {//AD objects except groups 
                 isOUAuth = HelpdeskUtil.isAuthorizedObject(objectDN, ouMapForDGMReport, false);
            }
            return isOUAuth;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
    
}
