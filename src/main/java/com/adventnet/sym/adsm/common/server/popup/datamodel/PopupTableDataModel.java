/*
 * Keeps the rows and column setup of a selectable table popup, serialises them to JSON for the
 * client and answers table-model queries for rows, columns and cells. Column setup comes first,
 * because the loaders depend on it: uniqueColumnMap, uniqueDisplayColumnMap and imageColumnMap are
 * read through their "COLUMN_NAME" key, and columns is a list of maps. Each loader reads a query
 * result or DataObject rows and appends a positional list row to tableData and a keyed map row to
 * tableViewData. Loaders also collect per-row extra info in additionalInfoObj. toJSONObject sends
 * tableViewData when it has rows, else tableData.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.popup.SelectionTableModel;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.event.TableModelListener;

import org.json.JSONObject;

/**
 * This class will be used as a Model for the Table Popup.
 *
 */
public class PopupTableDataModel implements DataModel, SelectionTableModel

{

    /**
     * tableData holds positional ArrayList rows used by getRowCount and getValueAt; tableViewData
     * holds HashMap rows keyed by column name (or value/label), which toJSONObject prefers.
     */
    private List tableData, tableViewData;
    /**
     * Each entry in columns is a HashMap read for COLUMN_NAME, DISPLAY_NAME and
     * COLUMN_VISIBLE_SIZE; totalColumns and associatedColumns are only handed to the JSON output.
     */
    private ArrayList columns, totalColumns, associatedColumns;
    private int totalResultCount;

    /**
     * Each map names one leading row field under "COLUMN_NAME"; a non-empty map adds one to
     * getColumnCount, and an empty imageColumnMap drops the image field from loaded rows.
     */
    private HashMap uniqueColumnMap, uniqueDisplayColumnMap, imageColumnMap;

    private Integer isSingle;
    /**
     * Stays null until setStatus gets a non-null table.
     */
    private Hashtable status = null;
    private String emptyDataText = null;
    private boolean isBrowsable = true;
    private String ObjectName = null;
    private String DomainName = null;
    /**
     * Gathers, per loaded row, an entry keyed by the display value, plus ADD_INFO_COL_NAMES once
     * extra columns are configured; sent as part of the JSON.
     */
    private JSONObject additionalInfoObj = new JSONObject();
    /**
     * Names of extra columns whose values loaders fold into additionalInfoObj; with an empty list
     * each row still stores an empty string.
     */
    private ArrayList<String> additionalInfoColName = new ArrayList<>();
    private ArrayList toBeExcludeEscapeHtmlColumnIndexes;
    private boolean HideTotalCount = false;
    private boolean showRefreshLink = true;
    private Integer fileObjectType = -1;
    private boolean showOUFilter = true;

    /**
     * Default Constructor
     */
    public PopupTableDataModel()
    {
        // Every collection is created here so loaders, getColumnCount and toJSONObject work before
        // any setter; of the object fields only status and emptyDataText start as null.
        columns = new ArrayList();
        totalColumns = new ArrayList();
        associatedColumns = new ArrayList();
        totalResultCount = 0;
        uniqueColumnMap = new HashMap();
        uniqueDisplayColumnMap = new HashMap();
        imageColumnMap = new HashMap();
        isSingle = 1;
        toBeExcludeEscapeHtmlColumnIndexes = new ArrayList();
        isBrowsable = true;
        ObjectName = "";
        DomainName = "";
        tableData = new ArrayList();
        tableViewData = new ArrayList();
    }

    /**
     * This method will provide the Json object of the model.
     */
    @Override
    public JSONObject toJSONObject() {
    	JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("isSingle", isSingle);
            jsonObject.put("uniqueColumnMap", FcJSONUtility.mapToJSONObject(uniqueColumnMap));
            jsonObject.put("uniqueDisplayColumnMap", FcJSONUtility.mapToJSONObject(uniqueDisplayColumnMap));
            jsonObject.put("imageColumnMap", FcJSONUtility.mapToJSONObject(imageColumnMap));
            jsonObject.put("columns", FcJSONUtility.listToJSONArray(columns));
            jsonObject.put("totalColumns", FcJSONUtility.listToJSONArray(totalColumns));
            jsonObject.put("associatedColumns", FcJSONUtility.listToJSONArray(associatedColumns));
            // tableViewData wins whenever it has rows. After setTableDataWithDO both lists fill
            // and the map rows are sent, while rows set only through setTableData go out when
            // tableViewData is empty. With neither, an empty list is sent.
            if(tableViewData != null && !tableViewData.isEmpty()){
                jsonObject.put("tableData", FcJSONUtility.listToJSONArray(tableViewData));
            }
            else if(tableData != null && !tableData.isEmpty()){
                jsonObject.put("tableData", FcJSONUtility.listToJSONArray(tableData));
            }
            else{
                jsonObject.put("tableData", FcJSONUtility.listToJSONArray(new ArrayList()));
            }
            // The emptyDataText key is left out entirely when no text was set.
            if(emptyDataText != null){
                jsonObject.put("emptyDataText", emptyDataText);
            }
            jsonObject.put("totalResultCount", totalResultCount);
            jsonObject.put("hideTotalCount", HideTotalCount);
            jsonObject.put("isBrowsable", isBrowsable);
            jsonObject.put("ObjectName", ObjectName);
            jsonObject.put("DomainName", DomainName);
            jsonObject.put("additonalInfo", additionalInfoObj);
            jsonObject.put("showRefreshLink", showRefreshLink);
            jsonObject.put("fileObjectType", fileObjectType);
            jsonObject.put("showOUFilter", showOUFilter);
        }
        catch(Exception e)
        {
            // Any failure is printed and the keys written so far are still returned.
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * This method will provide the total column count of the model data.
     */
    @Override
    public int getColumnCount()
    {
        // Counts the leading fields loaders place before the regular columns. For 3 columns with
        // unique and display maps set and no image map, the count is 3 + 1 + 1 = 5, the width of
        // each loaded row.
        int cnt = columns.size();

        if(!uniqueColumnMap.isEmpty())
        {
            cnt++;
        }

        if(!uniqueDisplayColumnMap.isEmpty())
        {
            cnt++;
        }

        if(!imageColumnMap.isEmpty())
        {
            cnt++;
        }

        return  cnt;
    }

    /**
     * This method will provide the browsable status
     */
    public boolean getIsBrowsable()
    {
        return isBrowsable;
    }

    /**
     * Get HeaderColumnCount of table
     * @return total main table column count
     */
    @Override
    public int getHeaderColumnCount()
    {
        // Only the regular columns, without the leading unique, display and image fields.
        return columns.size();
    }

    /**
     * Get Column Names
     * @param index
     */
    @Override
    public String getColumnName(int index)
    {
        // index addresses the columns list, so for loaded rows column i sits at row position i +
        // 2, or i + 3 when an image field is present.
        HashMap mapDetails = (HashMap) columns.get(index);
        return (String) mapDetails.get("DISPLAY_NAME");
    }
    public void setDetailsProperties(ArrayList Details){
    	// Details needs at least two String entries, object name then domain name; a null or empty
    	// entry is shown as "-".
    	String objName = (String)Details.get(0);
    	String domainName = (String)Details.get(1);
    	if(objName!=null && !objName.equals(""))
    	{
    		ObjectName = objName;
    	}
    	else
    	{
    		ObjectName = "-";
    	}
    	if(domainName!=null && !domainName.equals(""))
    	{
    		DomainName = domainName;
    	}
    	else
    	{
        	DomainName = "-";
    	}
    }
    public void setDomainFlatName(String domainName){
    	// Reverse lookup: the first flat name met whose mapped domain name matches
    	// case-insensitively becomes DomainName, with an empty flat name shown as "-". With no
    	// match DomainName keeps its old value, and a null domainName throws once the map has an
    	// entry.
    	Hashtable<String,String> domainFlatNameVsdomainName = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName();
    	for(Map.Entry<String,String> entry : domainFlatNameVsdomainName.entrySet())
    	{
    		if(domainName.equalsIgnoreCase(entry.getValue()))
    		{
    			DomainName = entry.getKey().equals("") ? "-" : entry.getKey();
    			break;
    		}
    	}
    }

    /**
     * Get Columns visible size
     * @param index
     * @return column visible size
     */
    public Integer getColumnVisibleSize(int index)
    {
        HashMap mapDetails = (HashMap) columns.get(index);
        // Returns null when the column map has no COLUMN_VISIBLE_SIZE entry.
        return (Integer) mapDetails.get("COLUMN_VISIBLE_SIZE");
    }

    /**
     * Get Main Table RowCount
     * @return rowcount of main table data
     */
    @Override
    public int getRowCount()
    {
        // Counts positional rows only; tableViewData may differ in size, for example after a
        // DataObject load that stopped on an exception.
        return tableData.size();
    }

    /**
     * Get the Main Table Data at specific row and column
     * @param row
     * @param column
     * @return the table data value
     */
    @Override
    public Object getValueAt(int row, int column)
    {
        // Rows must be ArrayLists, and column is a position within the row, leading fields
        // included; see getColumnName for the offset.
        ArrayList tableRow = (ArrayList) tableData.get(row);
        return tableRow.get(column);
    }

    /**
     * Set whether the table is browsable
     * @param isBrowsable
     */
    public void setIsBrowsable(boolean isBrowsable)
    {
        this.isBrowsable = isBrowsable;

    }

    /**
     * Cell values are not editable; does nothing.
     * @param value
     * @param row
     * @param column
     */
    @Override
    public void setValueAt(Object value, int row, int column)
    {

    }

    /**
     * Takes properties but does nothing with them.
     */
    public void initModel(Properties prop)
    {
    }

    /**
     * Listeners are not supported; does nothing.
     * @param listener
     */
    @Override
    public void addTableModelListener(TableModelListener listener)
    {

    }

    /**
     * Listeners are not supported; does nothing.
     * @param listener
     */
    @Override
    public void removeTableModelListener(TableModelListener listener)
    {
    }

    /**
     * Column classes are not provided.
     * @param index
     * @return null
     */
    @Override
    public Class getColumnClass(int index)
    {

        return null;
    }

    /**
     * Cells are never editable.
     * @param rowIndex
     * @param columnIndex
     * @return false
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {

        return false;
    }

    /**
     * use set main table data value
     * @param tableData
     */
    public void setTableData(List tableData)
    {
        // Stores the caller's list reference. setTableDataWithQuery appends to it, while
        // setTableDataWithDO appends only when it already holds rows and otherwise swaps in a new
        // list.
        this.tableData = tableData;
    }

    /**
     * Use to set table view data
     * @param tableViewData
     */
    public void setTableViewData(List tableViewData)
    {
        // Any rows here take precedence over tableData in toJSONObject.
        this.tableViewData = tableViewData;
    }

    /**
     * Set the main table columns
     * @param columnList
     */
    public void setColumnList(ArrayList columnList)
    {
        this.columns = columnList;
    }

    /**
     * Set the total columns
     * @param columnList
     */
    public void setTotalColumns(ArrayList columnList)
    {
        this.totalColumns = columnList;
    }

    /**
     * Get the main table data
     * @return the main table data
     */
    public List getTableData()
    {
        return tableData;
    }

    /**
     * Get the Table view data
     * @return tableViewData
     */
    public List getTableViewData(){
        return tableViewData;
    }
    /**
     * Get the main table columns
     * @return columns
     */
    public ArrayList getColumnList()
    {
        return this.columns;
    }
    /**
     * Get total columns
     * @return totalColumns
     */
    public ArrayList getTotalColumns()
    {
        return this.totalColumns;
    }


    /**
     * Sets whether the table select option is single or multiple
     * @param isSingle
     */
    @Override
    public void setIsSingleOrMultiple(Integer isSingle)
    {
        // Defaults to 1 from the constructor; the value is sent as isSingle.
        this.isSingle = isSingle;
    }

    @Override
    public Integer getIsSingleOrMultiple()
    {
        return this.isSingle;
    }


    /**
     * This will be used to set the Unique Column Name Vs Unique Column Value
     * @param map
     */
    public void setUniqueColumnMap(HashMap map)
    {
        // The map must hold "COLUMN_NAME" naming the unique column, since every loader reads it
        // without checking.
        uniqueColumnMap = map;
    }

    public HashMap getUniqueColumnMap()
    {
        return uniqueColumnMap;
    }

    public void setUniqueDisplayColumnMap(HashMap map)
    {
        uniqueDisplayColumnMap = map;
    }

    public HashMap getUniqueDisplayColumnMap(){
    	return this.uniqueDisplayColumnMap;
    }

    /**
     * Use to set the image column map
     * @param map
     */
    public void setImageColumnMap(HashMap map)
    {
        imageColumnMap = map;
    }


    public HashMap getImageColumnMap()
    {
        return imageColumnMap;
    }

    /**
     * Set the total count
     * @param resultCount
     */
    public void setTotalResultCount(int resultCount)
    {
        totalResultCount = resultCount;
    }

    /**
     *
     * @return the table result count
     */
    @Override
    public int getTotalResultCount()
    {
        return totalResultCount;
    }

    /**
     * use to store the current status value
     * @param ht
     */

    public void setStatus(Hashtable ht) {
        // A null argument is ignored, so the earlier status is kept.
        if(ht!=null)
        {
          status = ht;
        }
    }

    /**
     * use to get the status value
     * @return status
     */

    public Hashtable getStatus() {
        return status;
    }


    @Override
    public ArrayList getToBeExcludeEscapeHtmlColumnIndexes(){
        return toBeExcludeEscapeHtmlColumnIndexes;
    }

    @Override
    public void setToBeExcludeEscapeHtmlColumnIndexes(ArrayList excludeEscapeHtmlColumnIndexes){
        this.toBeExcludeEscapeHtmlColumnIndexes = excludeEscapeHtmlColumnIndexes;
    }

    @Override
    public HashMap getColumnMap(int index){
        // Returns the stored column map itself, so edits to it change this model's columns.
        return (HashMap) columns.get(index);
    }
    public void setAdditionalInfoColName(ArrayList additionalInfoColName){
        this.additionalInfoColName = additionalInfoColName;
    }

    @Override
    public JSONObject getAdditionalInfoObj() {
        return additionalInfoObj;
    }

    public void setAdditionalInfoObj(JSONObject additionalInfo) {
        this.additionalInfoObj = additionalInfo;
    }

    public void includeHDTClassImage(){
        try{
            // The flag is stored as the string "true", not a boolean.
            additionalInfoObj.put("includeHDTClassImage", "true");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void putInfoColNameStr(ArrayList addInfoCols){
        try{
            // Builds the names as array-shaped text rather than a JSON array. For ["cn", "mail"]
            // the stored string is ["cn","mail",], and an empty list gives []. Names are not
            // escaped.
            String colNameStr = "[";
            Iterator itr = addInfoCols.iterator();
            while (itr.hasNext()){
                String colName = (String) itr.next();
                colNameStr += "\"" + colName + "\",";
            }
            colNameStr += "]";
            additionalInfoObj.put("ADD_INFO_COL_NAMES", colNameStr);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Overload storing one value under the given key; a repeated key overwrites the earlier value.
     */
    public void putInfoColNameStr(String uniqueDisplayColumnValue, String additionalInfoVal){
        try{
            additionalInfoObj.put(uniqueDisplayColumnValue, additionalInfoVal);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    
    private String getDisplayColumnValue(String columnName, Object columnValue){
    	// columnValue must be non-null because of toString, and callers check this. IS_PRIVILEGED
    	// values must be Booleans and become a yes or no message key; every other column keeps its
    	// string form.
    	String value = columnValue.toString();
    	switch (columnName){
    	case "IS_PRIVILEGED":value=(Boolean) columnValue ? "admp.deleg.hdt_deleg.hdt_export.yes" :"admp.deleg.hdt_deleg.hdt_export.no";
    	    break;
    	default:break;
    	}
    	return value;
    }

    public void setTableDataWithQuery(SelectQuery selectQuery){
        // Missing lists are created, but existing rows are kept and the new ones appended.
        if (tableData == null){
            tableData = new ArrayList();
        }
  	  	if(tableViewData == null ){
        	tableViewData = new ArrayList();
        }
        // Each record yields one positional row and one map row in step. The positional row takes
        // getString values, while the map row takes display values from getDisplayColumnValue, so
        // an IS_PRIVILEGED true becomes its yes message key only in the map row.
        Records.query(selectQuery).forEach((Record record) -> {
        String columnName;	
          	ArrayList tableRow = new ArrayList();
          	HashMap viewTableRow=new HashMap();
            // Unlike the image map, the unique and display maps are read without an isEmpty check,
            // so both are expected to name a column before loading.
            columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
            String uniqueColumnValue = record.getString(columnName);
            tableRow.add(uniqueColumnValue);
            viewTableRow.put(columnName, uniqueColumnValue);

            columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
            String uniqueDisplayColumnValue = record.getString(columnName);
            tableRow.add(uniqueDisplayColumnValue);
            viewTableRow.put(columnName, uniqueDisplayColumnValue);

            if (!imageColumnMap.isEmpty())
            {
                columnName = (String) imageColumnMap.get("COLUMN_NAME");
                String imageType = record.getString(columnName);
                tableRow.add(imageType);
                viewTableRow.put(columnName, imageType);
            }

            for (Object column : columns)
            {
                HashMap mapDetails = (HashMap) column;
                columnName = (String) mapDetails.get("COLUMN_NAME");
                tableRow.add(record.getString(columnName));
                Object columnValue = record.getObject(columnName);
                String value = null;
                if(columnValue != null){
                	value = getDisplayColumnValue(columnName, columnValue);
                }
                viewTableRow.put(columnName, value);
            }

            // Pairs are appended with no separator, so columns cn and mail give cn="a"mail="b",
            // and null values are skipped. ADD_INFO_COL_NAMES is rewritten with the same text for
            // every record.
            StringBuilder additionalInfo = new StringBuilder();
            if(additionalInfoColName != null && !additionalInfoColName.isEmpty()){
                for (String colName : additionalInfoColName){
                    Object value = record.getObject(colName);
                    if (value != null){
                        additionalInfo.append(colName).append("=\"").append(value).append("\"");
                    }
                }
                putInfoColNameStr(additionalInfoColName);
            }
            // Rows sharing a display value overwrite each other's entry, and with an empty name
            // list an empty string is still stored.
            if(uniqueDisplayColumnValue != null && additionalInfoColName != null){
                additionalInfoObj.put(uniqueDisplayColumnValue, additionalInfo.toString());
            }

            tableViewData.add(viewTableRow);
            tableData.add(tableRow);
        });

    }

    public void setTableDataWithDO(DataObject dataObj, String tableName)
    {
        try
        {
            // Only a null or empty list is replaced; existing rows are kept and appended to.
            if (tableData == null || tableData.isEmpty())
            {
                tableData = new ArrayList();
            }
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                ArrayList tableRow = new ArrayList();
                String additionalInfo = "";
                String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                tableRow.add(r.get(columnName));
                columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                // A non-String display value fails this cast; the outer catch then ends the load,
                // leaving earlier rows in tableData and skipping the map-row pass.
                String uniqueDisplayColumnValue = (String) r.get(columnName);
                tableRow.add(uniqueDisplayColumnValue);

                if (!imageColumnMap.isEmpty())
                {
                    columnName = (String) imageColumnMap.get("COLUMN_NAME");
                    String imageType = (String) r.get(columnName);
                    tableRow.add(imageType);
                }

                for (int index = 0; index < columns.size(); index++)
                {
                    HashMap mapDetails = (HashMap) columns.get(index);
                    columnName = (String) mapDetails.get("COLUMN_NAME");
                    tableRow.add(r.get(columnName));
                }

                if (additionalInfoColName != null && !additionalInfoColName.isEmpty()){
                    Iterator listItr = additionalInfoColName.iterator();
                    while (listItr.hasNext()){
                        String colName = (String) listItr.next();
                        Object value = r.get(colName);
                        if (value != null){
                            // Same back-to-back name="value" format as the query loader.
                            additionalInfo += colName + "=\"" + value.toString() + "\"";
                        }
                    }
                    putInfoColNameStr(additionalInfoColName);
                }
                if(uniqueDisplayColumnValue != null && additionalInfoColName != null){
                    additionalInfoObj.put(uniqueDisplayColumnValue, additionalInfo);
                }
                tableData.add(tableRow);
            }
            // The map rows are built in a second pass over the same rows, so tableViewData is
            // filled only after every positional row succeeded.
            setTableDataWithDO(dataObj, tableName, true);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds only the map rows; the boolean just selects this overload and is not read. Unique,
     * display and image values go in raw, while regular columns pass through
     * getDisplayColumnValue.
     */
    public void setTableDataWithDO(DataObject dataObj, String tableName, boolean forFaltView){
        try{
            // As with tableData, a list that already holds rows is appended to, so earlier map
            // rows remain ahead of the new ones.
            if (tableViewData == null || tableViewData.isEmpty())
            {
                tableViewData = new ArrayList();
            }
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext())
            {
                Row r = (Row) it.next();

                HashMap tableRow=new HashMap();
                String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                tableRow.put(columnName,r.get(columnName));

                columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                String uniqueDisplayColumnValue = (String) r.get(columnName);
                tableRow.put(columnName,uniqueDisplayColumnValue);

                if (!imageColumnMap.isEmpty())
                {
                    columnName = (String) imageColumnMap.get("COLUMN_NAME");
                    String imageType = (String) r.get(columnName);
                    tableRow.put(columnName, imageType);
                }

                for (int index = 0; index < columns.size(); index++)
                {
                    HashMap mapDetails = (HashMap) columns.get(index);
                    columnName = (String) mapDetails.get("COLUMN_NAME");
                    Object columnValue = r.get(columnName);
                    String value = null;
                    if(columnValue != null){
                    	value = getDisplayColumnValue(columnName, columnValue);
                    }
                    tableRow.put(columnName, value);
                }
                tableViewData.add(tableRow);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * With reint true both lists start afresh; with false, rows are appended. Each row carries
     * only the unique value and the display value, the map row under the keys "value" and "label";
     * columns and additional info are ignored.
     */
    public void setUniqueIdAndValueInTableDataWithDO(DataObject dataObj, String tableName, boolean reint){
        try{
            if(reint) {
              tableViewData = new ArrayList<>();
              tableData = new ArrayList<>();
            }
            Iterator it = dataObj.getRows(tableName);
            while (it.hasNext())
            {
                Row r = (Row) it.next();
                ArrayList tableRow = new ArrayList();
                HashMap tableRowData = new HashMap();
                String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                tableRow.add(r.get(columnName));
                tableRowData.put("value", r.get(columnName));
                columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                String uniqueDisplayColumnValue = (String) r.get(columnName);
                tableRow.add(uniqueDisplayColumnValue);
                tableRowData.put("label", uniqueDisplayColumnValue);
                tableData.add(tableRow);
                tableViewData.add(tableRowData);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set the empty data text - which will be  displayed when table contains no records
     * @param text
     */
    public void setEmptyDataText(String text){
        emptyDataText = text;	
    }

    /**
     * get the sort column name
     * @param index
     * @return sort value
     */
    @Override
    public String getSortColumnName(int index)
    {
        // Returns the COLUMN_NAME of the entry, while getColumnName returns its DISPLAY_NAME.
        HashMap mapDetails = (HashMap) columns.get(index);
        return (String) mapDetails.get("COLUMN_NAME");
    }

    /**
     *
     * Table popup converted to json object
     * @param showAllObjects
     * @return null
     */
    @Override
    public JSONObject convertToJSONObject(Boolean showAllObjects)
    {
        // Gives null; JSON for this model comes from toJSONObject.
        return null;
    }

    @Override
    public void setHideTotalCount(boolean hideTotalCountCount){
        this.HideTotalCount = hideTotalCountCount;
    }
    @Override
    public boolean getHideTotalCount(){
        return this.HideTotalCount;
    }
    /**
     * Sent as showRefreshLink; true unless changed here.
     */
    public void setShowRefreshLink(boolean showRefreshLink){
        this.showRefreshLink = showRefreshLink;
    }

    public void setFileObjectType(Integer fileObjectType) {
        this.fileObjectType = fileObjectType;
    }
    public ArrayList getAssociatedColumns() {
        return associatedColumns;
    }

    public void setAssociatedColumns(ArrayList associatedColumns) {
        this.associatedColumns = associatedColumns;
    }

    /**
     * Sent as showOUFilter; defaults to true.
     */
    public void setShowOUFilter(boolean showOUFilter) {
        this.showOUFilter = showOUFilter;
    }

}
