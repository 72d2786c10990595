package com.adventnet.sym.adsm.common.server.popup.datamodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This model is used to import data from CSV.
 * The purpose of this model is to autofill few fields in CSV import form based on User's input and render the data to the CSV table.
 * Can extend this model for any CSV Import purpose
 */
public class ImportCSVDataModel implements DataModel {
	/**
	 * getCSVImportData and getTableData return these same objects, so callers can fill them in
	 * place and the changes appear in toJSONObject.
	 */
	private JSONObject CSVImportData; 
	private JSONArray  tableData;
	/**
	 * These default column names are sent until setUniqueColumnMap or setUniqueDisplayColumnMap
	 * replaces them.
	 */
	private String uniqueColumnMap = "distinguishedName";
	private String uniqueDisplayColumnMap = "sAMAccountName";
	private ArrayList<String> requiredCols = null;
	public ImportCSVDataModel () {
		this.CSVImportData = new JSONObject();
		this.tableData = new JSONArray();
	}
	
	/**
	 * Method which will provide the ImportCSVDataModel Json Object
	 */
	@Override
	public JSONObject toJSONObject() {
		try{
			JSONObject json = new JSONObject();
			json.put("CSVImportData", this.CSVImportData);
			json.put("tableData", this.tableData);
			// Each column name is wrapped as {"COLUMN_NAME": name}. PopupTableDataModel reads its
			// column maps in the same shape.
			json.put("uniqueColumnMap", new JSONObject().put("COLUMN_NAME",this.uniqueColumnMap));
			json.put("uniqueDisplayColumnMap",new JSONObject().put("COLUMN_NAME", this.uniqueDisplayColumnMap));
			// requiredCols is null until setCSVRequiredCols is called. org.json drops a key put
			// with null, so requiredCols is then absent from the output.
			json.put("requiredCols",requiredCols);
			json.put("isSingle", 2);
			return json;
		} catch (JSONException e){
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * Method to get default set value to the CSV form. <br>
	 * The JSON Object is structured like - CSV Form FielName, Default Value, Is Enabled/Disabled.
	 */
	public JSONObject getCSVImportData() {
		return CSVImportData;
	}
	
	/**
	 * Method to set default set value to the CSV form. <br>
	 * The JSON Object is structured like - CSV Form FielName, Default Value, Is Enabled/Disabled.
	 * @param CSVImportData
	 */
	public void setCSVImportData(JSONObject CSVImportData) {
		this.CSVImportData = CSVImportData;
	}
	
	/**
	 * Method to set the requiredCols to the CSV import data model 
	 * @param cols
	 */
	public void setCSVRequiredCols(ArrayList cols){
		this.requiredCols=cols;
	}
	

	/**
	 *  Method to get the Data Object of CSV Table
	 */
	public JSONArray getTableData() {
		return tableData;
	}

	/**
	 *  Method to set the Data Object of CSV Table
	 * @param tableData
	 */
	public void setTableData(JSONArray tableData) {
		this.tableData = tableData;
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		// Returns an empty object rather than null.
		return new JSONObject();
	}
	
	/**
	 * Method to set the uniqueColumnMap field of CSV table
	 * @param columnName
	 */
	public void setUniqueColumnMap (String columnName) {
		this.uniqueColumnMap = columnName;
	}

	/**
	 * Method to set the uniqueDisplayColumnMap field of CSV table
	 * @param columnName
	 */
	public void setUniqueDisplayColumnMap (String columnName) {
		this.uniqueDisplayColumnMap = columnName;
	}
}
