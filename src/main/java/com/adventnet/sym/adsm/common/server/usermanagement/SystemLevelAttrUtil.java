/*
 * Keeps an in-memory cache of the product level user attributes stored in ADSMAttributeDetails and
 * turns incoming attribute values into delimited rows that are queued into ADSMUserCustomDetails.
 * The cache is loaded when the class initializes and reloaded whenever a lookup misses. To write
 * values, a caller registers a queue with getQueueRegID, builds each user's row with
 * getValidatedTableRow, adds it with addQueueEntry, and finally calls postQueueData.
 * getCustomFieldValues converts each raw value by column type. The setADMPLevel methods record a
 * warning in the caller's Properties when values could not be set.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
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
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueHandler;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Handles attributes added in Product Level
 *
 */
public class SystemLevelAttrUtil {

    // List contains LDAP Names of all product level attributes
    private static List<String> attributeList;

    // List contains various other details for each product level attribute
    private static List<Hashtable> attribDetailsList;

    // Map contains attribute LDAP Name as key and Column Name in database as value
    private static Map<String, String> attribColumnMap;

    /**
     * The bundle is read when the class initializes, so both message strings below are resolved
     * once from whichever bundle is returned at that moment.
     */
    public static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    private static final String ERROR_HEADER = rb.getString("admp.ad_mgmt.create_user.error_in_setting_values_for_custom_attributes");
    private static final String ERROR_MESSAGE = rb.getString("admp.user_mgmt.native.warning.setting_attributes");
    
    // Table name in which product level attributes are stored
    private static final String ATTRIB_TABLE = "ADSMAttributeDetails";

    // Column Names of product level attribute models that are of interest
    private  static String[] attributeProp = {"ATTRIB_ID","ATTRIB_LDAP_NAME","ATTRIB_COLUMN_NAME",
                                            "ATTRIB_DISP_NAME", "TABLE_NAME", "ATTRIB_LEVEL"};

    /**
     * Filled in the static block in the same order as attributeProp, and used as the select list
     * for every cache reload.
     */
    private static List<Column> attributeColumns = new ArrayList<>();

    /**
     * Used both as CREATION_STATUS and as the ERROR_SEVERITY of list entries.
     */
    private static final String ERROR_STATUS = "WARNING";

    static {
        // Static initializers run in textual order, so attributeColumns already exists here and
        // must be filled before setAttributes issues its first query.
        for(String column: attributeProp) {
            attributeColumns.add(Column.getColumn(ATTRIB_TABLE, column));
        }
        setAttributes();
    }

    /**
     * Returns one Hashtable per matching row in ascending ATTRIB_ID order; any failure is only
     * printed, so the result may be empty rather than an exception reaching the caller.
     */
    private static ArrayList<Hashtable> getAttributeDetailsFromDB() {
        ArrayList<Hashtable> attributeDetails = new ArrayList<>();
        try {
            // Criteria is formed to get attributes with level=0 and table name= ADSMUserCustomDetails
            Criteria crit = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_LEVEL"), 0, 0);
            // The third argument is the same comparator code used for the level check, so both
            // conditions must hold for a row to be loaded.
            crit = crit.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "TABLE_NAME"), "ADSMUserCustomDetails", 0));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
            selectQuery.addSelectColumns(attributeColumns);
            selectQuery.setCriteria(crit);
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true));

            DataObject adAttribDO = CommonUtil.getPersistence().get(selectQuery);
            Iterator iter = adAttribDO.getRows(ATTRIB_TABLE);
            
            while(iter.hasNext()) {
                Hashtable attributesdetailsTable = new Hashtable();
                Row row = (Row) iter.next();

                for(String colname:attributeProp) {
                    Object value = row.get(colname);
                    // Hashtable does not accept null values, so columns that are null in the row
                    // are left out of the map rather than stored.
                    if(value!=null)
                        attributesdetailsTable.put(colname, value);
                }
                
                attributeDetails.add(attributesdetailsTable);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return attributeDetails;
    }

    public static void refreshAttributes() {
        setAttributes();
    }

    /**
     * Sets data of all product level attributes
     * It is called on class load, on refresh and whenever a lookup misses an attribute
     */
    private static void setAttributes() {
        // An empty result, whether from no rows or from a failed query, resets all three caches to
        // empty collections.
        attribDetailsList = getAttributeDetailsFromDB();
        if(!attribDetailsList.isEmpty()) {
            // attributeList is built from attribDetailsList in the same order, so an index into
            // one refers to the same attribute in the other; getAttribDetails depends on this.
            List<String> attribDetails = new ArrayList<>();
            attribDetailsList.forEach(attrib->{
                attribDetails.add(attrib.get("ATTRIB_LDAP_NAME").toString());
            });
            // New collections are built completely and then assigned, rather than changing the
            // ones readers may already hold.
            attributeList = attribDetails;

            // If two rows share an LDAP name, the later row's column name wins, because put
            // replaces the earlier value.
            Map<String, String> attribColumnHash = new Hashtable<>();
            attribDetailsList.forEach(attrib->{
                attribColumnHash.put(attrib.get("ATTRIB_LDAP_NAME").toString(), attrib.get("ATTRIB_COLUMN_NAME").toString());
            });
            attribColumnMap = attribColumnHash;
        } else {
            attribDetailsList = new ArrayList<>();
            attributeList = new ArrayList<>();
            attribColumnMap = new Hashtable<>();
        }
    }

    /**
     * Gets details of the attribute with given LDAP name.
     * If the attribute is not present in the data it refreshes it and searches for the attribute again
     * @param ldapName : LDAP Name of attribute
     * @return Hashtable
     */
    private static Hashtable getAttribDetails(String ldapName) {
        // Returned when the name is still unknown after one reload, so callers get an empty table
        // rather than null.
        Hashtable attribDetails = new Hashtable();
        int index = attributeList.indexOf(ldapName);
        
        //if index is -1, it means table contents in memory may not be updated
        //So, try to get the contents from table again and update the memory
        if(index==-1) {
            // Each miss costs a full database reload, so repeated lookups of a name that does not
            // exist query the table every time.
            setAttributes();
            index = attributeList.indexOf(ldapName);
        }
        
        if(index!=-1)
            attribDetails = attribDetailsList.get(index);

        return attribDetails;
    }

    /**
     * Gets column name in database for a given product level attribute.
     * It also refreshes the data if the attribute is not found in the data
     * @param ldapName : LDAP Name of the attribute
     * @return Attribute column name
     */
    public static String getColumnName(String ldapName) {
        String columnName = "";
        // A name missing after the reload yields an empty string, never null.
        if(attribColumnMap.containsKey(ldapName)) {
            columnName = attribColumnMap.getOrDefault(ldapName, "");
        } else {//If it is not in the data, refresh and find it again
            setAttributes();
            columnName = attribColumnMap.getOrDefault(ldapName, "");
        }
        return columnName;
    }

    /**
     * Gets LDAP Name of product level attribute corresponding to a database column name
     * It also refreshes the data if the attribute is not found in the data
     * @param columnName : Column name in database
     * @return LDAP Name of product level attribute
     */
    public static String getAttribName(String columnName) {
        String ldapName = "";
        // This is a linear scan over the values, the reverse of getColumnName.
        if(attribColumnMap.values().contains(columnName)) {
            // If several LDAP names map to the same column, the one returned is whichever
            // Hashtable iteration reaches first.
            ldapName = attribColumnMap.entrySet().stream()
                                    .filter(e->e.getValue().equals(columnName))
                                    .findFirst()
                                    .map(Map.Entry::getKey)
                                    .orElse("");
        }
        else {
            setAttributes();
            ldapName = attribColumnMap.entrySet().stream()
                                    .filter(e->e.getValue().equals(columnName))
                                    .findFirst()
                                    .map(Map.Entry::getKey)
                                    .orElse("");
        }
        return ldapName;
    }

    /**
     * Returns a List containing LDAP Names of all product level attributes
     * @return List of attribute LDAP Names
     */
    public static List<String> getProductLevelLdaps() {
        // Returns a copy, so callers can change the result without touching the shared cache.
        return attributeList!=null && !attributeList.isEmpty() ? new ArrayList<>(attributeList) : new ArrayList<>();
    }
    
    /**
     * The two paths store CREATION_MESSAGE as different types: a String in bulk mode and a list of
     * Hashtables otherwise. A Properties object must therefore be used with only one of the modes.
     */
    public static void setADMPLevelError(Properties props, boolean isBulk, StringBuilder errorMessage) {
        if(isBulk) 
            setBulkADMPLevelErrorMsg(props, errorMessage);
        else
            setADMPLevelErrorMessage(props, errorMessage);
    }

    public static void setBulkADMPLevelErrorMsg(Properties props, StringBuilder errorMessage) {
        // Casts to String, so an existing list stored by the non-bulk path would fail here with a
        // ClassCastException.
        String beforeMessage = (String)props.getOrDefault("CREATION_MESSAGE", "");
        StringBuilder message = new StringBuilder(beforeMessage);
        // ERROR_HEADER is the MessageFormat pattern and ERROR_MESSAGE its first argument; the
        // caller's details are appended right after the formatted text.
        String formattedMessage = MessageFormat.format(ERROR_HEADER, ERROR_MESSAGE);
        message.append(formattedMessage).append(errorMessage.toString());
        props.setProperty("CREATION_STATUS",ERROR_STATUS);
        props.put("CREATION_MESSAGE", message.toString());
        props.put("ERROR_CODE","8007200b");
        props.setProperty("CREATION_IMAGE", "/images/alert.gif");
    }
    
    public static void setADMPLevelErrorMessage(Properties props, StringBuilder errorMessage) {

        ArrayList<Hashtable> hashList = new ArrayList<>();
        props.setProperty("CREATION_STATUS",ERROR_STATUS);
        Hashtable<String, String> tmpHash = new Hashtable<>();
        String formattedMessage = new StringBuilder(MessageFormat.format(ERROR_HEADER, ERROR_MESSAGE)).append(errorMessage).toString();
        tmpHash.put("ERROR_MESSAGE", formattedMessage);
        tmpHash.put("ERROR_SEVERITY", ERROR_STATUS);
        tmpHash.put("ERROR_CODE", "8007200b");
        
        if (props.containsKey("CREATION_MESSAGE")) {
            // The existing list is changed in place, so earlier entries are kept and the new one
            // is added at the end.
            hashList = (ArrayList)props.get("CREATION_MESSAGE");
            hashList.add(tmpHash);
        }
        else {
            hashList.add(tmpHash);
            props.put("CREATION_MESSAGE", hashList);
        }
        props.setProperty("CREATION_STATUS",ERROR_STATUS);
        props.setProperty("CREATION_IMAGE", "/images/alert.gif");   
    }   

    /**
     * The first element of colValues is removed and replaced by its converted value, so the
     * caller's list is changed in place. Returns that list, or a new list when no value was given
     * and bDoNothing is set, or an empty list when conversion throws MetaDataException.
     */
    public static ArrayList getCustomFieldValues(ArrayList colValues, ColumnDefinition colDef, AdventNetResourceBundle rb, boolean bDoNothing, ArrayList<String> invalidAttribs, boolean isCreation) throws MetaDataException
    {
        String dataType = colDef.getDataType();
        try
        {   
            if( colValues != null && colValues.size() != 0 )
            {   
                //Every column contains only one value
                String value = colValues.remove(0).toString();
                if(dataType.equals("CHAR"))
                {
                    int maxLength = colDef.getMaxLength(); 
                    if(value.length() > maxLength)
                    {
                         // A too-long value is cut to maxLength minus 10 characters and given an
                         // ellipsis. For example, with maxLength 50 a 60-character value becomes
                         // 40 characters plus "...", 43 in all.
                         String  retVal = value.substring(0, maxLength-10).concat("..."); 
                         colValues.add(retVal);
                    }
                    else
                    {
                        colValues.add(value);
                    }                   
                }
                else if(dataType.equals("BOOLEAN"))
                { 
                    // Accepts "1", "true" in any case, or the localized yes text as true.
                    if(value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase(rb.getString("admp.reports.user.customized_column_values.yes"))) {
                        colValues.add(true);
                    }
                    else if(StringUtils.isNotBlank(value) || (isCreation==false && StringUtils.isBlank(value))){
                        colValues.add(false);
                    }
                }
                else if(dataType.equals("BIGINT"))
                {
                    // A value ending with Z is a UTC timestamp; it is converted to file time
                    if(value.contains("Z") && value.indexOf("Z")==value.length()-1) {
                        try{
                            // The text before the Z is parsed as a UTC time in the yyMMddHHmmss
                            // format and replaced by the file time computed from its milliseconds.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss"); 
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            
                            Date date = sdf.parse(value.replace("Z", ""));          
                            value = DateTimeUtil.getFileTime(date.getTime()).toString();
                        } catch(Exception ex) {
                            // A parse failure is only printed, and the original text, still ending
                            // in Z, is passed on to conversion unchanged.
                            ex.printStackTrace();
                        }
                    }
                    else if(isCreation==false && StringUtils.isBlank(value)){
                        value = "0";
                    }
                    colValues.add(MetaDataUtil.convert(value.toString(), dataType));
                }
                else if(dataType.equals("INTEGER"))
                {
                    //In update operation, a blank value resets the column to 0
                    if(isCreation==false && StringUtils.isBlank(value)){
                        value = "0";
                    }
                    colValues.add(MetaDataUtil.convert(value.toString(), dataType));
                }
            else
                    colValues.add(MetaDataUtil.convert(value.toString(), dataType));
            }
            else
            {
                // No value given: set the default value for non CHAR columns
                if(bDoNothing)
                {
                    colValues = new ArrayList();
                    if(!dataType.equals("CHAR"))
                    {   
                        // Non-CHAR columns default to "0" converted to their type, while CHAR
                        // columns get an empty list.
                        colValues.add(MetaDataUtil.convert("0", dataType));         
                    }
                }
            }
        }
        catch(MetaDataException me)
        {   
            // The column name is mapped back to its LDAP name so the error can name the attribute;
            // a blank result is not recorded.
            String ldapName = getAttribName(colDef.getColumnName());
            if(StringUtils.isNotBlank(ldapName)) invalidAttribs.add(ldapName);
            colValues = new ArrayList();
            me.printStackTrace();
        }
        return colValues;
    }

    /**
     * Precondition: resultTableMap must contain TABLEROW, which getValidatedTableRow leaves out
     * after a failure. The row is queued under the user id as its key.
     */
    public static void addQueueEntry(Long queueFileId, Long userId, Hashtable<String, StringBuilder> resultTableMap) {
        String tableName = "ADSMUserCustomDetails";
        Hashtable rowTable = new Hashtable();
        Map<String, String> valueMap = new Hashtable<>();

        StringBuilder value = resultTableMap.get("TABLEROW");
        // Prefixing the escaped user id puts the UNIQUE_ID value first. Each value already starts
        // with a delimiter, which matches the column order that getQueueRegID registered. The
        // caller's builder is changed in place.
        value.insert(0, EscapeUtil.getEscapedQuotedString(userId.toString()));
        valueMap.put(userId.toString(), value.toString());

        rowTable.put(tableName, valueMap);
        QueueHandler.getInstance().getQueue(ADSyncConstants.USER_CLASS_ID).updateData(queueFileId, rowTable);
    }

    /**
     * Returns up to two keys: TABLEROW with the delimited values in admpLevelAttribs order, and
     * ERROR listing attributes whose values failed conversion. Both may be present together.
     */
    public static Hashtable<String, StringBuilder> getValidatedTableRow(ArrayList<String> admpLevelAttribs, Hashtable<String, String> nativeValues, boolean isCreation) {
        Hashtable result = new Hashtable();
        StringBuilder tableRow = new StringBuilder("");
        String tableName = "ADSMUserCustomDetails";

        QueryGenerator qG = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE);
        TableDefinition tableDef = null;
        ColumnDefinition colDef = null;
        ArrayList<String> invalidAttribs = new ArrayList<>();

        try {
            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);

            for (String columnName : admpLevelAttribs) {
                ArrayList values = new ArrayList();
                // The entries in admpLevelAttribs are database column names and are used directly
                // as keys into nativeValues.
                String value = nativeValues.get(columnName);
                colDef = tableDef.getColumnDefinitionByName(columnName);
                // On creation a blank value is left out, so it ends up as a database null instead
                // of a default. On update it is passed on, and numeric and boolean columns then
                // reset to 0 or false.
                if (StringUtils.isNotBlank(value) || (isCreation==false && StringUtils.isBlank(value))) {
                    values.add(value);
                }

                values = getCustomFieldValues(values, colDef, rb, false, invalidAttribs, isCreation);
                
                if (values != null && !values.isEmpty()) {
                    value = values.get(0).toString();
                    value = EscapeUtil.getEscapedQuotedString(value);
                } else {
                    // For example, on creation with values "a" and blank for two columns, the row
                    // becomes a delimiter, the escaped "a", another delimiter, and the generator's
                    // null value.
                    value = qG.getDBNullValue();
                }
                tableRow.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER).append(value);
            }
        } catch (Exception ex) {
            // Any other exception clears the row, so no TABLEROW key is returned and no partial
            // row can be queued.
            tableRow.setLength(0);
            ex.printStackTrace();
        }

        if (!invalidAttribs.isEmpty()) {
            StringBuilder errMsg = new StringBuilder("Invalid attributes:");
            // For example, two failed attributes x and y give "Invalid attributes:x,y.".
            errMsg.append(String.join(",", invalidAttribs)).append(".");
            result.put("ERROR", errMsg);
        }

        if (tableRow.length() > 0)
            result.put("TABLEROW", tableRow);

        return result;
    }

    public static Long getQueueRegID(ArrayList columns) {
         String tableName = "ADSMUserCustomDetails";
        ArrayList objectIds = new ArrayList();
        objectIds.add(ADSyncConstants.USER_CLASS_ID);

        Hashtable tableVsColumns = new Hashtable();

        // The caller's list is copied before UNIQUE_ID is put at the front, so the columns line up
        // with rows built by addQueueEntry.
        ArrayList cols = new ArrayList(columns);
        cols.add(0,"UNIQUE_ID");
        tableVsColumns.put(tableName, cols);

        //Register queue for updates
        Long queueFileId = QueueHandler.getInstance().registerForUpdate(objectIds, tableVsColumns);

        return queueFileId;
    }

    public static void postQueueData(Long queueFileId) {
        // The data is posted before the queue is deregistered, so the queued rows are handed over
        // while the registration still exists.
        QueueHandler.getInstance().postNativeData(queueFileId);
        QueueHandler.getInstance().deRegister(queueFileId);
    }
}
