/*
 * Refreshes one directory account's Office 365 report data (users, groups, contacts, Teams,
 * mailboxes, immutable IDs) and feeds each fetched object into a shared update queue. The
 * constructor resolves the report's attribute list and per-table column map, then reads dir-sync
 * and source-anchor settings for the account. refresh() takes a lock per account and object class,
 * registers with the queue, marks existing rows, and calls the matching ADHandler or integration
 * fetch with this object as listener. Fetched objects arrive through addRow, become table rows and
 * are queued under the registration ID. At the end, dumpQueueData posts the queued rows and
 * releases the registration.
 */
package com.adventnet.sym.adsm.common.server.refresh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.delegation.O365DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.reports.DBStringTransformerUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.o365.server.admin.Office365Handler;
import com.manageengine.o365.server.authentication.account.RoleHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Listener handed to the directory fetch calls; one instance serves a single refresh, since its
 * queue registration is created and released inside refresh().
 */
public class WAADRefreshListener implements NativeListener                                    
{
    /**
     * Passed to the config lookup in refresh(); nested refreshes created here always use 1L.
     */
    private Long loginId                    = null;
    private String waadAccountId            = null;
    private AdventNetResourceBundle rb      = null;
    private ObjectClass objClass            = null;
    private Long queueRegID                 = null;
    
    /**
     * Name of the object's key column in the report rows.
     */
    private String primaryKey               = "OBJECT_ID";
    /**
     * Property name that addRow(Properties) reads the object ID from; the constructor changes it
     * for the group, immutable-ID, on-prem SID and Teams reports.
     */
    private String keyLDAPName              = "ObjectId";

    /**
     * Parallel to attributeList: index i of both lists describes the same attribute, with one
     * entry per distinct LDAP name.
     */
    private ArrayList attribIdList          = null;
    private ArrayList attributeList         = null;
    /**
     * Maps each table name to the list of its column names; this is what the queue registration
     * uses.
     */
    private Hashtable attributeListHash     = null;
    /**
     * Property sets of the attribute detail rows, passed to DBStringTransformerUtil to turn
     * fetched values into table rows.
     */
    private ArrayList attribRowList         = null;
    private Long waadDomainId               = null;
    private int reportId                    = 0;
    /**
     * True only when a source-anchor attribute is configured and dir-sync is off; forwarded to the
     * fetch calls.
     */
    private boolean processLogicalJoin      = false;
    private boolean isDirSyncEnabled        = false;
    private String waadAttribName           = null;
    private String attribLdapName           = null;
    
    /**
     * Shared by all instances, so two refreshes of the same account and object class wait for each
     * other.
     */
    private static Hashtable<String, Object> lockHashtable = new Hashtable<String, Object>();
    
    private static Logger logger = Logger.getLogger("ADMangLogger");
    
    private static final int O365_USER_REPORT_ID                = 47;
    private static final int O365_GROUP_REPORT_ID               = 48;
    private static final int O365_CONTACT_REPORT_ID             = 58;
    private static final int O365_EXCHANGE_USER_REPORT_ID       = 59;
    private static final int O365_EXCHANGE_GROUP_REPORT_ID      = 60;
    private static final int O365_EXCHANGE_CONTACT_REPORT_ID    = 61;
    
    /**
     * Name of the service attribute that holds the on-prem anchor; set only for user and group
     * classes and used by addRow(JSONObject) as a filter.
     */
    private String restAPIDirSyncAttributeName  = null;
    
    public static final int IMMUTABLE_ID_REPORT_ID = 66;
    public static final int ON_PREM_SID_REPORT_ID = 67;
    public static final int O365_TEAMS_REPORT_ID = 71;
    
    /**
     * A reportId of 0 leaves the attribute lists unbuilt, so the caller must fill them through
     * initAttributeListHash before a refresh. The default bundle is used when rb is null.
     */
    public WAADRefreshListener(Long loginId, String waadAccountId, String objectClass, int reportId, AdventNetResourceBundle rb)
    {
        this.loginId      = loginId;
        this.waadAccountId          = waadAccountId;
        this.objClass   = DirectoryObjectAPI.getInstance().getObjectClass(objectClass);
        if(reportId == O365_GROUP_REPORT_ID)
        {
            this.keyLDAPName = "objectId";
        }
        if(reportId == IMMUTABLE_ID_REPORT_ID || reportId == ON_PREM_SID_REPORT_ID)
        {
            keyLDAPName = "id";
        }
        if(reportId == O365_TEAMS_REPORT_ID)
        {
            this.keyLDAPName = "groupId";
        }
        // Resource bundle supplies the error text returned by refresh() when no config is found.
        this.rb = (rb != null) ? rb : ResourceBundleMgr.getInstance().getBundle();
        this.reportId = reportId;
        if(reportId != 0)
        {
            initAttributeList(reportId);
        }
        // Runs after initAttributeList because it may remove entries from attributeList.
        initDirSyncDetails();
    }

    /**
     * Reads the account's domain properties and the source-anchor details for its object class;
     * for classes other than o365user and o365group it stops after reading the domain ID and
     * dir-sync flag, so the anchor fields stay null. Exceptions are only printed, leaving later
     * fields unset.
     */
    private void initDirSyncDetails()
    {
        try
        {
            Properties o365Prop = DomainInfoCache.getInstance().getWAADDomainProperties(waadAccountId);
            this.waadDomainId = (Long)o365Prop.get("WAAD_DOMAIN_ID");
            this.isDirSyncEnabled = (Boolean)o365Prop.get("IS_DIR_SYNC_ENABLED");
            
            String objectClass = "";
            if(objClass.getObjectClass().equalsIgnoreCase("o365user"))
            {
                objectClass = "user";
                restAPIDirSyncAttributeName = "onPremisesImmutableId";
            }
            else if (objClass.getObjectClass().equalsIgnoreCase("o365group"))
            {
                restAPIDirSyncAttributeName = "onPremisesSecurityIdentifier";
                objectClass = "group";
            }
            else
            {
                return;
            }
            // The source-anchor map is keyed by the lower-case class name chosen above.
            Properties sourceAnchorDetails = (Properties)O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId).get(objectClass);
            
            // Without dir-sync there is no immutable ID to report, so both immutable-ID columns
            // are dropped from the fetch list.
            if(isDirSyncEnabled == false)
            {
                attributeList.remove("ImmutableId");
                attributeList.remove("DecodedImmutableId");
            }
            if(((String)sourceAnchorDetails.get("WAAD_ATTRIB_NAME"))!=null && !isDirSyncEnabled) {
                this.processLogicalJoin = true;
            }
            if(objectClass.equalsIgnoreCase("user"))
            {
                // Only users record the on-prem LDAP name of the anchor; addRow(JSONObject) checks
                // it to decide whether to decode the ID.
                attribLdapName = (String)sourceAnchorDetails.get("ATTRIB_LDAP_NAME");
            }
            waadAttribName = (String)sourceAnchorDetails.get("WAAD_ATTRIB_NAME");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns one monitor object per account ID and object class, created on first use. Because
     * Java monitors are reentrant, a nested refresh on the same thread with a matching key does
     * not block on this lock.
     */
    private Object getLockObjectInstance()
    {
        // The key is the plain concatenation, e.g. account "abc" and class "o365user" give
        // "abco365user".
        String key = waadAccountId+objClass.getObjectClass();
        lockHashtable.putIfAbsent(key, new Object());
        return lockHashtable.get(key);
    }
    
    /**
     * Collects the report's attributes from every table it uses, keeping the first ATTRIB_ID seen
     * for each LDAP name, so an attribute found in two tables is listed once.
     */
    private void initAttributeList(int reportId)
    {
        this.attribIdList       = new ArrayList();
        this.attributeList      = new ArrayList();
        
        ArrayList tableNames      =   ReportAttributeHandler.getInstance().getTableNames(Integer.valueOf(reportId),objClass.getObjectClass());
        for(int i=0;i<tableNames.size();i++)
        {
            ArrayList l = ReportAttributeHandler.getInstance().getAttributes((String) tableNames.get(i), Integer.valueOf(reportId));
            for(int j=0;j<l.size(); j++)
            {
                Properties p = (Properties) l.get(j);
                if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME")))
                {
                    attribIdList.add(p.get("ATTRIB_ID"));
                    attributeList.add(p.get("ATTRIB_LDAP_NAME"));
                }
            }
        }
        initAttributeListHash(attribIdList);
    }
    
    /**
     * Loads the detail rows for the given attribute IDs and builds attribRowList and the
     * table-to-columns map. When attributeList is still null (reportId 0), it also fills
     * attributeList from the loaded rows. A database failure is printed and leaves the lists
     * partly built.
     */
    public void initAttributeListHash(ArrayList attribIdList)
    {
        try
        {
            DataObject attributeDO = CommonUtil.getPersistence().get("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"), attribIdList.toArray(), 8));
            Iterator it=attributeDO.getRows("ADSMAttributeDetails");
            this.attribRowList = new ArrayList();
            this.attributeListHash = new Hashtable();
            boolean initAttributeList = false;
            if(this.attributeList == null)
            {
                initAttributeList = true;
                this.attributeList = new ArrayList();
            }
            while(it.hasNext())
            {
                Row r = (Row)it.next();
                attribRowList.add(MultiDCUtil.getProps(r));
                String tableName = (String)r.get("TABLE_NAME");
                String columnName = (String)r.get("ATTRIB_COLUMN_NAME");
                
                // Only fills attributeList when this method created it, so a list built by
                // initAttributeList is not extended with duplicates.
                if(initAttributeList && !attributeList.contains((String)r.get("ATTRIB_LDAP_NAME")))
                {
                    attributeList.add((String)r.get("ATTRIB_LDAP_NAME"));
                }
                // Groups columns by table: rows (T1,c1), (T1,c2), (T2,c3) give {T1:[c1,c2],
                // T2:[c3]}.
                ArrayList columns = (ArrayList)this.attributeListHash.get(tableName);
                if(columns == null)
                {
                    columns = new ArrayList();
                    attributeListHash.put(tableName, columns);
                }
                columns.add(columnName);
            }
            
        }catch(DataAccessException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Registers for updates on this object class with the table-to-columns map; the returned ID is
     * needed by addRow and dumpQueueData, so this must run before any rows arrive.
     */
    private void initQueue()
    {
        ArrayList objectIds = new ArrayList();
        objectIds.add(objClass.getId());
        queueRegID =  QueueHandler.getInstance().registerForUpdate(objectIds, attributeListHash);
    }
    
    public void addRow(JSONObject data)
    {
        try
        {
            if(!data.has(restAPIDirSyncAttributeName) && data.has("@removed") == false)
            {
                return;
            }
            // The "@removed" key is not copied; it only sets the isDeleted flag.
            Iterator keys = data.keys();
            Properties prop = new Properties();
            String key;
            ArrayList list;
            String immutableId = "-";
            boolean isDeleted = false;
            while(keys.hasNext()){
            	key = (String)keys.next();
            	if(key.equalsIgnoreCase("@removed"))
            	{
            		isDeleted = true;
            		continue;
            	}
                // A JSON null prints as the text "null", so it is caught by the text check below.
                String value = data.get(key).toString();
                if(key.equalsIgnoreCase(restAPIDirSyncAttributeName)){
                    immutableId = value;
                }
                // Null anchor values become "-" and other null values an empty string; e.g.
                // {"id":"a1","onPremisesImmutableId":null} stores "a1" and "-" and sets
                // immutableId to "-".
                if(value.equalsIgnoreCase("null")){
                    if(key.equalsIgnoreCase(restAPIDirSyncAttributeName)){
                        value = "-";
                        immutableId = value;
                    }
                    else{
                        value = "";
                    }
                }
            	list = new ArrayList();
            	list.add(value);
                prop.put(key, list);
            }
            // Synthetic columns not sent by the service: the domain ID, the deleted flag as "1" or
            // "0", and the immutable ID.
            list = new ArrayList();
        	list.add(waadDomainId);
            prop.put("WaadDomainId", list);
            
            list = new ArrayList();
            list.add(isDeleted?"1":"0");
            prop.put("isDeleted", list);
            
            list = new ArrayList();
            // When the user anchor is objectGUID, the stored ID is decoded first; otherwise the
            // raw value is kept.
            if(attribLdapName!=null && attribLdapName.equalsIgnoreCase("objectGUID"))
            {
                list.add(O365DelegationUtil.decodeImmutableId(immutableId));
            }
            else
            {
                list.add(immutableId);
            }
            prop.put("DecodedImmutableId", list);
            
            // Passes the built Properties on to the overload below.
            addRow(prop);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Turns one object's properties into report rows and queues them under this refresh's
     * registration. The key is read as the first item of the keyLDAPName list; objects with a null
     * or empty key are skipped. If the key property is absent, the exception is printed and the
     * object is dropped.
     */
    @Override
    public void addRow(Properties prop) {
        try
        {
            String objectId = (String) ((ArrayList)prop.get(keyLDAPName)).get(0);
            if(objectId!=null&& (!objectId.equalsIgnoreCase("") || !objectId.isEmpty()))
            {
                // The empty Properties and Hashtable are fresh per call, so no state carries over
                // between objects.
                Hashtable tableRowMap = DBStringTransformerUtil.getReportRows(objClass, prop, attribRowList, objectId, new Properties(), new Hashtable(), rb);
                QueueHandler.getInstance().getQueue(objClass.getId()).updateData(queueRegID, tableRowMap);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {
        //Not Implemented
    }
    
    @Override
    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
        //Not Implemented
    }
    
    @Override
    public void setDomainName(String domainName) {
        //Not Implemented
    }

    @Override
    public void postADActions(Properties prop) {
        //Not Implemented
    }

    /**
     * Always false, as this listener never signals completion.
     */
    @Override
    public boolean isCompleted() {
        return false;
    }
    
    @Override
    public boolean isExcludeChildOU() {
        return false;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
        //Not Implemented
    }

    /**
     * Fetch calls are not asked to return data; rows go only through the queue.
     */
    @Override
    public boolean isReturnData() {
        return false;
    }

    /**
     * No duplicate filtering is done here; every row passed in is processed.
     */
    @Override
    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }
    
    /**
     * Bulk-sets IS_DELETED for this account's rows in the class's table, optionally narrowed by
     * crit. With value 2 every matching row is marked; with value 0 only rows still at 2 are
     * reset. A null objClass is treated as "o365TeamChannels", and any class other than o365user
     * and o365group uses O365Contacts. Failures are printed, not thrown.
     */
    private void updateIsDeletedColumn(String waadTenantId, ObjectClass objClass, Criteria crit, int value)
    {
        try {
            String tableName = "";
            String objectClass = null;
            String columnName = "O365_ACCOUNT_ID";
            if (objClass != null) {
                objectClass = objClass.getObjectClass();
            } else {
                objectClass = "o365TeamChannels";
            }
            if(objectClass.equalsIgnoreCase("o365user")){
                tableName = "O365Users";
            }
            else if(objectClass.equalsIgnoreCase("o365group")){
                tableName = "O365Groups";
            }
            else{
                tableName = "O365Contacts";
            }
            UpdateQuery uq = new UpdateQueryImpl(tableName);
            // Rows are matched on O365_ACCOUNT_ID against the domain ID read in
            // initDirSyncDetails.
            Criteria c = new Criteria(Column.getColumn(tableName, columnName), waadDomainId, 0);
            
            if(crit != null)
            {
                c = c.and(crit);
            }

            // The reset touches only rows at 2, so rows with any other IS_DELETED value are left
            // as they are.
            if(value == 0)
            {                
                Criteria isDeletedCrit = new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(2), 0);
                c = c.and(isDeletedCrit);
            }
            
            
            uq.setCriteria(c);
            uq.setUpdateColumn("IS_DELETED", value);
            CommonUtil.getPersistence().update(uq);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Fetches immutable IDs through the integration handler for the user or group class and
     * returns for other classes. The account details get the account name as USER_NAME and the
     * default admin as USER_ID before the call.
     */
    private void refreshImmutableIds()
    {
        try
        {
            String objectClass = "";
            if(objClass.getObjectClass().equalsIgnoreCase("o365user"))
            {
                objectClass = "User";
            }
            else if (objClass.getObjectClass().equalsIgnoreCase("o365group"))
            {
                objectClass = "Group";
            }
            else
            {
                return;
            }
            Long o365AccountId  = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
            JSONObject accountDetails = Office365Handler.getAccountDetails(o365AccountId);
            accountDetails.put("USER_NAME", accountDetails.getString("ACCOUNT_NAME"));
            Long adminUserId = RoleHandler.getDefaultAdminUserId();
            accountDetails.put("USER_ID", adminUserId);
            // Works on a copy so the shared attributeList keeps the synthetic columns that
            // addRow(JSONObject) fills in itself.
            ArrayList attrList = (ArrayList) attributeList.clone();
            attrList.remove("WaadDomainId");
            attrList.remove("DecodedImmutableId");
            attrList.remove("isDeleted");
            // This listener is passed along with the trimmed attribute list and the capitalised
            // class name.
            OMPIntegrationHandler.refreshImmutableIds(accountDetails, attrList, this, reportId, objectClass);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    
    
    /**
     * Builds a criteria that compares O365Users.OBJECT_ID with a subquery of mailbox object IDs
     * whose RECIPIENT_TYPE_DETAILS is among recipientTypes.
     */
    private Criteria getExchangeUsersCriteria(String[] recipientTypes)
    {
        Criteria criteria  = null;
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365MailBoxes"));
        subQuery.addSelectColumn(Column.getColumn("O365MailBoxes", "OBJECT_ID"));
        
        Criteria exchCrit =  new Criteria(Column.getColumn("O365MailBoxes", "RECIPIENT_TYPE_DETAILS"), recipientTypes, 8);
        subQuery.setCriteria(exchCrit);
        
        Column subQueryResCol = new DerivedColumn("O365Users",subQuery);
        criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"),subQueryResCol,8);
        return criteria;
    }
    
    /**
     * Compares O365Groups.OBJECT_ID with a subquery on O365Groups wrapped as a derived column
     * named O365GroupExchangeDetails; unlike the user criteria there is no recipient-type filter.
     */
    private Criteria getExchangeGroupsCriteria()
    {
        Criteria criteria  = null;
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365Groups"));
        subQuery.addSelectColumn(Column.getColumn("O365Groups", "OBJECT_ID"));
        Column subQueryResCol = new DerivedColumn("O365GroupExchangeDetails",subQuery);
        criteria = new Criteria(Column.getColumn("O365Groups", "OBJECT_ID"),subQueryResCol,8);
        return criteria;
    }

    /**
     * Runs the full refresh for this report under the account and class lock and returns a status
     * message, which is empty on success paths. The flow is: register with the queue, load the
     * tenant config, mark rows, fetch through the matching handler, reset marks, then post and
     * deregister. Exceptions are printed and the message built so far is returned.
     */
    public String refresh()
    {
        String message = "";
        try
        {
            synchronized (getLockObjectInstance())
            {
                long start = System.currentTimeMillis();
                initQueue();
                Properties o365ConfigProp = O365MgmtHandler.getO365ConfigDataWithTenantId(waadAccountId, loginId);
                if(o365ConfigProp!=null)
                {
                    // The config's username and password are passed to every ADHandler fetch
                    // below.
                    String o365TenantId         = o365ConfigProp.getProperty("username");
                    String o365TenantPass       = o365ConfigProp.getProperty("password");
                    // Immutable-ID and on-prem SID reports post the queue and return right after
                    // the integration fetch with an empty message.
                    if(reportId == IMMUTABLE_ID_REPORT_ID || reportId == ON_PREM_SID_REPORT_ID)
                    {
                        refreshImmutableIds();
                        dumpQueueData();
                        return message;
                    }
                    if(reportId == O365_EXCHANGE_USER_REPORT_ID)
                    {
                        String[] recipientTypes = {"UserMailbox"};
                        Criteria crit = getExchangeUsersCriteria(recipientTypes);
                        // Only rows of users with a UserMailbox are marked before the fetch and
                        // reset after it.
                        updateIsDeletedColumn(waadAccountId,objClass,crit,2);
                        message  = ADHandler.getExchangeOnlineUsers(o365TenantId, o365TenantPass, this, attributeList, attribLdapName, waadAttribName, processLogicalJoin , isDirSyncEnabled);
                        updateIsDeletedColumn(waadAccountId,objClass,crit,0);
                    }
                    else if(reportId == O365_EXCHANGE_GROUP_REPORT_ID)
                    {
                        Criteria crit = getExchangeGroupsCriteria();
                        updateIsDeletedColumn(waadAccountId,objClass,crit,2);
                        message  = ADHandler.getExchangeOnlineGroups(o365TenantId, o365TenantPass, this, attributeList, attribLdapName, waadAttribName, processLogicalJoin);
                        updateIsDeletedColumn(waadAccountId,objClass,crit,0);
                    }
                    else if(reportId == O365_EXCHANGE_CONTACT_REPORT_ID)
                    {
                        // Contacts are marked for the whole account, with no extra criteria.
                        updateIsDeletedColumn(waadAccountId,objClass,null,2);
                        message  = ADHandler.getExchangeOnlineContacts(o365TenantId, o365TenantPass, this, attributeList);
                        updateIsDeletedColumn(waadAccountId,objClass,null,0);
                    }
                    else if(!objClass.getObjectClass().equalsIgnoreCase("o365user"))
                    {
                        // Group, Teams and contact classes land here; rows are marked before the
                        // fetch and reset after it.
                        updateIsDeletedColumn(o365TenantId,objClass,null,2);
                        if(objClass.getObjectClass().equalsIgnoreCase("o365group")){
	                        	message  = ADHandler.getO365Groups(o365TenantId, o365TenantPass, this, attributeList, null ,waadAttribName, processLogicalJoin, false);
                        }
                        else if (objClass.getObjectClass().equalsIgnoreCase("o365Teams") && reportId==O365_TEAMS_REPORT_ID)
                        {
                            // Teams fetches ask for the report attributes plus four channel
                            // fields, on a copy so attributeList is unchanged.
                            ArrayList nativeAttribList = new ArrayList(attributeList);
                            nativeAttribList.add("channelId");
                            nativeAttribList.add("channelDescription");
                            nativeAttribList.add("MembershipType");
                            nativeAttribList.add("channelDisplayName");
                            
                            message  = ADHandler.getO365Teams(o365TenantId, o365TenantPass, this, nativeAttribList, attribLdapName, waadAttribName, processLogicalJoin, false);
                        }
                        else{
	                        	message  = ADHandler.getO365Contacts(o365TenantId, o365TenantPass, this, attributeList, null, waadAttribName, processLogicalJoin, false);
                        }
                        updateIsDeletedColumn(o365TenantId,objClass,null,0);
                    }
                    else 
                    {
                        // Mailbox reports 65, 8062 and 8061 first run a full user refresh (report
                        // 46) in a nested listener; its message is overwritten by later calls.
                        if(reportId == 65 || reportId == 8062 || reportId == 8061) {
                            WAADRefreshListener rlistener = new WAADRefreshListener(1L, waadAccountId,"o365user", 46, rb);
                            message =rlistener.refresh();
                        }
                        Criteria crit = null;
                        // These reports limit marking to users with mailboxes; 8061 also includes
                        // MailUser recipients, e.g. recipientTypes becomes
                        // {"UserMailbox","MailUser"}.
                        if(reportId == 8058 || reportId == 8057 || reportId == 65 || reportId == 8062 || reportId == 8061)
                        {
                            String[] recipientTypes = {"UserMailbox"};
                            if(reportId == 8061)
                            {
                                recipientTypes = new String[]{"UserMailbox", "MailUser"};
                            }
                            crit = getExchangeUsersCriteria(recipientTypes);
                        }
                        // With crit null (report 46 and others), every user row of the account is
                        // marked.
                        updateIsDeletedColumn(waadAccountId,objClass,crit,2);
                        int allUserFilter = 1;
                        if(reportId == 46)
                        {
                            message  = ADHandler.getO365Users(o365TenantId, o365TenantPass, this, attributeList, allUserFilter, attribLdapName, waadAttribName, processLogicalJoin, false);
                        }
                        else if (reportId == 65 || reportId == 8062)
                        {
                            // Each mailbox variant first refreshes immutable IDs in a nested
                            // listener, which has its own queue registration and posts its rows
                            // before this fetch continues.
                            WAADRefreshListener rlistener = new WAADRefreshListener(1L, waadAccountId,"o365user", IMMUTABLE_ID_REPORT_ID, rb);
                            message =rlistener.refresh();
                            message = ADHandler.getO365Mbs(o365TenantId, o365TenantPass, this, attributeList, attribLdapName, waadAttribName, processLogicalJoin, false, true);
                        }
                        else if (reportId == 8061)
                        {
                            WAADRefreshListener rlistener = new WAADRefreshListener(1L, waadAccountId,"o365user", IMMUTABLE_ID_REPORT_ID, rb);
                            message =rlistener.refresh();
                            message = ADHandler.getO365MailUsers(o365TenantId, o365TenantPass, this, attributeList, attribLdapName, waadAttribName, processLogicalJoin, false);
                        }
                        else if (reportId == 8058)
                        {
                            WAADRefreshListener rlistener = new WAADRefreshListener(1L, waadAccountId,"o365user", IMMUTABLE_ID_REPORT_ID, rb);
                            message =rlistener.refresh();
                            // Selected mailbox properties; the command skips discovery mailboxes
                            // and drops mailboxes with an empty ExternalDirectoryObjectId.
                            String filterAttribs ="UserPrincipalName, ExternalDirectoryObjectId, HiddenFromAddressListsEnabled, Alias, DisplayName, ForwardingAddress," +
                            		"DeliverToMailboxAndForward,Guid,ProhibitSendQuota,ProhibitSendReceiveQuota,IssueWarningQuota,RecipientTypeDetails,RecipientType";
                            String execCommand = "Get-Mailbox -ResultSize unlimited -Filter {RecipientTypeDetails -ne 'DiscoveryMailbox'}|Select-Object "+filterAttribs+" |Where-Object {$_.ExternalDirectoryObjectId -ne \"\"}";
                            message = ADHandler.getO365Mailboxes(o365TenantId, o365TenantPass, execCommand, this, attributeList, attribLdapName, waadAttribName, processLogicalJoin, false);
                        }
                        else
                        {
                            WAADRefreshListener rlistener = new WAADRefreshListener(1L, waadAccountId,"o365user", IMMUTABLE_ID_REPORT_ID, rb);
                            message =rlistener.refresh();
                            // PowerShell script that, for each non-discovery mailbox, collects the
                            // distinct users holding FullAccess and the distinct trustees holding
                            // SendAs, then attaches them to the mailbox as FullPermission and
                            // SendAs properties before emitting it.
                            String script ="$MBList = Get-Mailbox -Resultsize unlimited -Filter {RecipientTypeDetails -ne 'DiscoveryMailbox'};";
                            script+="$userList = New-Object System.Collections.ArrayList;";
                            script+="$userList1 = New-Object System.Collections.ArrayList;";
                            
                            script+="foreach ($mb in $MBList){";
                            // The two lists are cleared per mailbox, so each mailbox gets only its
                            // own permissions.
                            script+= "$userList.Clear();$userList1.Clear();";
                            script+="$fullAccessList= Get-MailboxPermission -Identity $mb.Identity;foreach($perm in $fullAccessList){if($perm.AccessRights[0].Contains(\"FullAccess\")){if(-not $userList.Contains($perm.User)){[void]$userList.Add($perm.User);}}};";
                            script+="$sendAsList= Get-RecipientPermission -Identity $mb.Identity;foreach($perm in $sendAsList){if($perm.AccessRights[0].Contains(\"SendAs\")){if(-not $userList1.Contains($perm.Trustee)){[void]$userList1.Add($perm.Trustee);}}};";
                            script+="add-Member -InputObject $mb -type NoteProperty -Name FullPermission -Value $userList;add-Member -InputObject $mb -type NoteProperty -Name SendAs -Value $userList1;$mb};";
                            message = ADHandler.getO365Mailboxes(o365TenantId, o365TenantPass, script, this, attributeList, attribLdapName, waadAttribName, processLogicalJoin, false);
                        }
                        // Resets only rows still at 2 within the same criteria used for marking.
                        updateIsDeletedColumn(waadAccountId,objClass,crit,0);
                    }
                }
                else
                {
                    // A missing config yields the localized error message, and the queue is still
                    // posted and released below.
                    message = rb.getString("admp.mgmt.waad.error_occurred_verify_and_try_again");
                }

                dumpQueueData();
                // Elapsed time uses whole-second division, so 2500 ms is logged as 2.
                logger.log(Level.INFO, "Time take to refresh reportId: "+reportId+"is "+((System.currentTimeMillis() - start) / 1000L)+" Seconds");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return message;
    }
    
    /**
     * Posting must come before deregistering, as both use queueRegID; after this the registration
     * cannot take further rows.
     */
    private void dumpQueueData()
    {
        QueueHandler.getInstance().postNativeData(queueRegID);
        QueueHandler.getInstance().deRegister(queueRegID);
    }
}
