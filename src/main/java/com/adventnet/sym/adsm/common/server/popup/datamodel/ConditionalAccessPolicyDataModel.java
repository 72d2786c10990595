/*
 * Holds a conditional access policy table, filled through setters, and renders it as JSON for the
 * popup. The table is made of policy rows, columns, two unique-column maps and a result count.
 * toJSONObject reads the fields as they stand, so the setters must run first. totalColumns is
 * stored but is not among the keys written.
 */
package com.adventnet.sym.adsm.common.server.popup.datamodel;

import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionalAccessPolicyDataModel implements DataModel {

	public List policyDetails;
	
	public ArrayList columns;

	public ArrayList totalColumns;

	private int totalResultCount;

	private HashMap uniqueColumnMap;

	private HashMap uniqueDisplayColumnMap;


	@Override
	public JSONObject toJSONObject() {
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("tableData", FcJSONUtility.listToJSONArray(
					this.policyDetails));
			jsonObject.put("columns", FcJSONUtility.listToJSONArray(this.columns));
			// isSingle and conditionalaccesspolicy are constants, written whatever the other
			// fields hold.
			jsonObject.put("isSingle", 2);
			jsonObject.put("uniqueColumnMap", FcJSONUtility.mapToJSONObject(this.uniqueColumnMap));
			jsonObject.put("uniqueDisplayColumnMap", FcJSONUtility.mapToJSONObject(this.uniqueDisplayColumnMap));
			jsonObject.put("totalResultCount", this.totalResultCount);
			jsonObject.put("conditionalaccesspolicy", true);
			return jsonObject;
		} catch (JSONException e){
			// Only a JSONException is caught; the partly built object is discarded and an empty
			// one returned, while other runtime exceptions propagate.
			e.printStackTrace();
		}
		return new JSONObject();
	}

	@Override
	public JSONObject convertToJSONObject(Boolean showAllObjects) {
		return null;
	}
	public void setPolicyDetails(List policyDetails){
this.policyDetails = policyDetails;
	}

	public void setColumnList(ArrayList columnList) {
		this.columns = columnList;
	}

	public void setTotalColumns(ArrayList columnList) {
		this.totalColumns = columnList;
	}

	public void setUniqueColumnMap(HashMap map) {
		this.uniqueColumnMap = map;
	}

	public void setUniqueDisplayColumnMap(HashMap map) {
		this.uniqueDisplayColumnMap = map;
	}
		public void setTotalResultCount(int resultCount) {
		this.totalResultCount = resultCount;
	}
}
