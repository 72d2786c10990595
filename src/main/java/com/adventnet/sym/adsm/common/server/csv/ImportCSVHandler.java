/*
 * Database helpers for CSV data staged in a table: a paged, searchable, sorted read of staged rows
 * into JSON, a matching row count, conversion of one result row into display values, copying
 * identity fields from a base-table row, and marking rows as selected. Each method catches and
 * prints its own exceptions and returns an empty or partial result instead of throwing. Both query
 * methods close their data set and connection in finally.
 */
package com.adventnet.sym.adsm.common.server.csv;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.TableLayout;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;

public class ImportCSVHandler {
	/**
	 * Selects one column per entry in columns, each cast to Properties and read for TABLE_NAME and
	 * ATTRIB_COLUMN_NAME, plus CSV_UNIQUE_ID. Rows are filtered by the search text when it is
	 * non-empty and sorted ascending by CSV_UNIQUE_ID. Each row becomes a Properties of display
	 * values from fillResult, plus UNIQUE_ID and CHECKED set to false.
	 */
	public static JSONArray getObjectsForBulkFromCSV(TableLayout tableLayout, ArrayList<Hashtable> columns,String csvTableName,AdventNetResourceBundle rb){
		JSONArray userList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			String searchText = tableLayout.getSearchText();
			Integer startIndex = tableLayout.getStartIndex();
			Integer range = tableLayout.getRange();
			Table table = Table.getTable(csvTableName);
			SelectQuery query = new SelectQueryImpl(table);

			for(int i=0; i < columns.size(); i++){
				Properties columnProps = (Properties) columns.get(i);
				String tableName = (String) columnProps.get("TABLE_NAME");
				String columnName = (String) columnProps.get("ATTRIB_COLUMN_NAME");
				query.addSelectColumn(Column.getColumn(tableName, columnName));
			}
			query.addSelectColumn(Column.getColumn(csvTableName, "CSV_UNIQUE_ID"));
			if(searchText != null && !searchText.equals("")){
				Criteria searchCriteria = ImportCSVUtil.getSearchCriteria(searchText, columns);
				query.setCriteria(searchCriteria);
			}
			query.addSortColumn(new SortColumn(Column.getColumn(csvTableName, "CSV_UNIQUE_ID"), true));
			// A start index of -1 means no paging; any other value is passed to Range together
			// with the layout's range.
			if(startIndex!= -1){
				query.setRange(new Range(startIndex, range));
			}
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				Properties prop = new Properties();
				fillResult(dataSet,columns,prop,null,rb);
				Long uniqueId = dataSet.getAsLong("CSV_UNIQUE_ID");
				prop.put("UNIQUE_ID",uniqueId);
				prop.put("CHECKED",false);
				userList.put(prop);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return userList;
	}

	/**
	 * Counts staged rows under the same search criteria as the listing but without paging, so the
	 * total matches the filtered list. It returns 0 if the query fails. The count is read from
	 * column 1 as an Integer, and the loop keeps the last row's value.
	 */
	public static Integer getObjectsCountForBulkFromCSV(String tableName,TableLayout tableLayout,ArrayList columnList){
		Integer totalCount = 0;
		Connection connection = null;
		DataSet dataSet = null;
		try{
			String searchText = tableLayout.getSearchText();
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			if(searchText != null && !searchText.equals("")){
				Criteria searchCriteria = ImportCSVUtil.getSearchCriteria(searchText, columnList);
				query.setCriteria(searchCriteria);
			}
			Column countColumn = Column.getColumn(null, "*").count();
			query.addSelectColumn(countColumn);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				totalCount = (Integer) dataSet.getValue(1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			DBUtil.closeDataSetAndConnection(dataSet,connection);
		}
		return totalCount;
	}
	/**
	 * Writes one display value per attribute into prop, with "-" for a null column value.
	 * LOCK_OUT_STATUS becomes a localized locked or not-locked label. Keys are the Integer
	 * attribute id, except PASSWORD, which is keyed by the id's string form.
	 */
	public static void fillResult(DataSet dataSet, ArrayList<Hashtable> attributeList, Properties prop,HashMap inputParams, AdventNetResourceBundle rb) {
		try{
			for(int i=0; i < attributeList.size(); i++){
				Hashtable attributeProperties = attributeList.get(i);
				String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
				Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
				if(columnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
					boolean isLocked = UserHandler.getLockoutStatus(dataSet);
					String lockoutStatus = "admp.reports.user.customized_column_values.Not_Locked";
					if(isLocked) {
						lockoutStatus = "report.user.account_status.locked";
					}
					prop.put(attributeId,rb.getString(lockoutStatus));
					continue;
				}
				else if(columnName.equalsIgnoreCase("PASSWORD") && inputParams != null) {
					String passwordType = (String) inputParams.getOrDefault("passwordType", "");
					if(!passwordType.isEmpty()) {
						Boolean isHidePassword = (Boolean) inputParams.get("isHidePassword");
						Boolean isHideRandomPassword = (Boolean) inputParams.get("isHideRandomPassword");
						String password = dataSet.getString(columnName);
						password = password == null ? "-" : password;
						// Both flags must be present in inputParams, because unboxing null throws
						// and the outer catch then stops filling the remaining attributes.
						if(isHidePassword) {
							password = passwordType.equalsIgnoreCase("randomPassword") && !isHideRandomPassword ? password : "********";
						}
						prop.put(Integer.toString(attributeId), password);
						continue;
					}
					else {
						prop.put(Integer.toString(attributeId), "********");
						continue;
					}
				}
				Object value = (Object) dataSet.getString(columnName);
				value = value ==null ? "-" : value;
				prop.put(attributeId,value);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Finds the base-table row whose UNIQUE_ID equals baseTableUniqueId and copies its name,
	 * distinguished name and GUID into objProp; nothing is written when no row matches. For
	 * ADSMContactGeneralDetails, the sAMAccountName key receives FULL_NAME instead.
	 */
	public static void fillBaseTableValues(String tableName, String objectClass, Properties objProp, Long baseTableUniqueId,DataObject baseTableDO) {
		try{
			// comparator 0: equality match on UNIQUE_ID
			Row row = baseTableDO.getRow(tableName, new Criteria(Column.getColumn(tableName, "UNIQUE_ID"), baseTableUniqueId, 0));
			if(row!=null) {
				objProp.put("sAMAccountName", tableName.equalsIgnoreCase("ADSMContactGeneralDetails")?row.get("FULL_NAME"):row.get("SAM_ACCOUNT_NAME"));
				objProp.put("distinguishedName",row.get("DISTINGUISHED_NAME"));
				objProp.put("objectClass", objectClass);
				objProp.put("OBJECT_GUID", row.get("OBJECT_GUID"));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sets IS_SELECTED to true on every row of csvTableName that matches selectedCriteria;
	 * failures are only printed.
	 */
	public static void updateSelectedObjects(Criteria selectedCriteria, String csvTableName) {
		try{
			UpdateQuery updateQuery = new UpdateQueryImpl(csvTableName);
			updateQuery.setUpdateColumn("IS_SELECTED", true);
			updateQuery.setCriteria(selectedCriteria);
			CommonUtil.getPersistence().update(updateQuery);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
