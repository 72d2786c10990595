/*
 * Builds the REST API column-configuration popup: for one object type it reads the search and
 * display columns already saved under the REST API search profile, lists every attribute that can
 * serve as a search or display column, and marks the saved ones as checked. fillTableDataModel
 * drives the flow: getData loads the saved attribute ids, getAllAttributes adds the standard LDAP
 * attributes, then addCustomAttributes appends custom attributes from the query built by
 * getAPICustomAttribQurey and getCustomAttributeQuery. The caller creates the JSON arrays and id
 * lists, and both helpers fill them in place, so the order of the two calls matters. The tree,
 * add-remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.RestApiConfigurationDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestApiConfigurationDatasource implements FillDataModel {
	protected PopupReqParams popupReqParams;

	/**
	 * Returns the ATTRIB_ID values, as strings, of the rows in tableName filtered on the given
	 * SEARCH_PROFILE_ID and OBJECT_ID. fillTableDataModel calls it once for the search-column
	 * table and once for the display-column table. The ids are turned into strings so that later
	 * contains checks compare them with the attribute ids built elsewhere, which are also
	 * String.valueOf results. On any exception the trace is printed and the set gathered so far,
	 * possibly empty, is returned.
	 */
	public HashSet getData(Long searchProfileId, String tableName , int objectId){
		HashSet data = new HashSet();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName,"SEARCH_PROFILE_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"OBJECT_ID"));
			query.addSelectColumn(Column.getColumn(tableName,"ATTRIB_DISP_NAME"));
			Criteria criteria= new Criteria(Column.getColumn(tableName,"SEARCH_PROFILE_ID"), searchProfileId, 0);
			criteria=criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_ID"), objectId, 0));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows(tableName);
			if(!dataObject.isEmpty()){
				while(it.hasNext()){
					Row row = (Row)it.next();
					String attribId=String.valueOf(row.get("ATTRIB_ID"));
					data.add(attribId);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return data;
	
	}
	
	/**
	 * Appends one JSON entry with attribId, attribDispcolumn and isChecked for each standard LDAP
	 * attribute of the object type, joined to its display name, and records every id it lists in
	 * the matching id list. Rows whose TYPE is neither 2 nor 3 are skipped. The caller owns all
	 * four output collections, so a failure midway leaves whatever was already appended.
	 */
	public void getAllAttributes(HashSet selectedSearchColumns,HashSet selectedDisplayColumns, int objectId, JSONArray allSearchAttributes,JSONArray allDisplayAttributes,ArrayList allSearchAttributeIds,ArrayList allDisplayAttributeIds)
	{
		DataSet dataSet =null;
		Connection connection = null;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMIntegrationLDAPAttribs"));
			query.addSelectColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMIntegrationLDAPAttribs", "TYPE"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
			Criteria criteria= new Criteria(Column.getColumn("ADSMIntegrationLDAPAttribs","OBJECT_ID"), objectId, 0);
			query.addJoin(new Join(Table.getTable("ADSMIntegrationLDAPAttribs"),Table.getTable("ADSMAttributeDetails"),new String[] { "ATTRIB_ID" },new String[] { "ATTRIB_ID" },2));
			query.setCriteria(criteria);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
            // Display names are stored as resource-bundle keys and are resolved here to localized
            // text.
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			dataSet = relationalAPI.executeQuery(query,connection);
			while(dataSet.next())
			{
				boolean isChecked=false;
				JSONObject value=new JSONObject();
				String attribId = String.valueOf(dataSet.getValue("ATTRIB_ID"));
				String attribDisplayName =rb.getString((String) dataSet.getValue("ATTRIB_DISP_NAME"));
				int type=(Integer)dataSet.getValue("TYPE");
				// type 2: display column only; type 3: both display and search column
				if(type==2)
				{
					value.put("attribId", attribId);
					value.put("attribDispcolumn", attribDisplayName);
					if(selectedDisplayColumns.contains(attribId))
					{
						isChecked=true;
					}
					value.put("isChecked", isChecked);
					allDisplayAttributes.put(value);
					allDisplayAttributeIds.add(attribId);
				}
				else if(type==3)
				{
					value.put("attribId", attribId);
					value.put("attribDispcolumn", attribDisplayName);
					if(selectedDisplayColumns.contains(attribId))
					{
						isChecked=true;
					}
					value.put("isChecked", isChecked);
					allDisplayAttributes.put(value);
					allDisplayAttributeIds.add(attribId);
					
					// A fresh object is needed because the previous one already sits in the
					// display array and JSONObject is mutable; reusing it would also change that
					// entry's isChecked.
					value=new JSONObject();
					value.put("attribId", attribId);
					value.put("attribDispcolumn", attribDisplayName);
					// Reset so that the search entry's checkmark depends only on the saved search
					// columns and not on the display result above.
					isChecked=false;
					if(selectedSearchColumns.contains(attribId))
					{
						isChecked=true;
					}
					value.put("isChecked", isChecked);
					allSearchAttributes.put(value);
					allSearchAttributeIds.add(attribId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
			// Runs on success and on failure alike, so the connection taken from RelationalAPI is
			// always handed back.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	/**
	 * Appends the object type's custom attributes after the standard ones and skips any id already
	 * present in allDisplayAttributeIds or allSearchAttributeIds, which is why it must run after
	 * getAllAttributes. Custom display names are used as stored, without the resource-bundle
	 * lookup. When getAPICustomAttribQurey returns null, which happens for objects 2 to 4 at API
	 * version 1 or below and for any unlisted object, nothing is added.
	 */
	public void addCustomAttributes(HashSet selectedSearchColumns, HashSet selectedDisplayColumns, int objectId,JSONArray allSearchAttributes,JSONArray allDisplayAttributes,ArrayList allSearchAttributeIds,ArrayList allDisplayAttributeIds,Integer apiVersion){
		try{
			SelectQuery query  = getAPICustomAttribQurey(objectId,apiVersion);
			if(query!=null){
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator it = dataObj.getRows("ADSMAttributeDetails");
				while(it.hasNext()){
					Row row = (Row) it.next();
					boolean isChecked=false;
					JSONObject value=new JSONObject();					String attribId = String.valueOf(row.get("ATTRIB_ID"));
					String attribDisplayName = (String) row.get("ATTRIB_DISP_NAME");
					int relationalType = (Integer)row.get("RELATIONAL_TYPE");
					// relational type 1 not yet listed: display column only
					if(relationalType == 1 && !allDisplayAttributeIds.contains(attribId)){
							value.put("attribId", attribId);
							value.put("attribDispcolumn", attribDisplayName);
							if(selectedDisplayColumns.contains(attribId))
							{
								isChecked=true;
							}
							value.put("isChecked", isChecked);
							allDisplayAttributes.put(value);
					}else{
						
						if(!allDisplayAttributeIds.contains(attribId)){
							
							value.put("attribId", attribId);
							value.put("attribDispcolumn", attribDisplayName);
							if(selectedDisplayColumns.contains(attribId))
							{
								isChecked=true;
							}
							value.put("isChecked", isChecked);
							allDisplayAttributes.put(value);	
						}
						if(relationalType != 1 && !allSearchAttributeIds.contains(attribId)){
							value = new JSONObject();
							value.put("attribId", attribId);
							value.put("attribDispcolumn", attribDisplayName);
							isChecked=false;
							if(selectedSearchColumns.contains(attribId))
							{
								isChecked=true;
							}
							value.put("isChecked", isChecked);
							allSearchAttributes.put(value);	
						}	
					}
				}
			
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel) 
	{
		// The cast is not checked, so the caller must pass a RestApiConfigurationDataModel; a
		// ClassCastException here is thrown before the try block, which cannot catch it.
		RestApiConfigurationDataModel restApiConfigurationDataModel=(RestApiConfigurationDataModel)idataModel;	   
		try{
			int objectId= popupReqParams.getObjectId();
			int apiVersion = popupReqParams.getAPIVersion();
			// API versions above 1 read and show the saved columns of the V2 profile; version 1 or
			// below uses the first REST API profile.
			Long searchProfileId =  apiVersion > 1 ? SearchProfileConstants.REST_API_V2_SEARCH_PROFILE_ID : SearchProfileConstants.REST_API_SEARCH_PROFILE_ID;
			
			HashSet selectedSearchColumns = getData(searchProfileId, 	"ADSMSPSearchColumns",objectId);
			
			HashSet selectedDisplayColumns =getData(searchProfileId, 	"ADSMSPDisplayColumns", objectId);
			
			JSONArray allDisplayAttributes=new JSONArray();
			JSONArray allSearchAttributes = new JSONArray();
			ArrayList allSearchAttributeIds = new ArrayList();
			ArrayList alldisplayAttributeIds =new ArrayList();
			
			// Must come before addCustomAttributes, which relies on the id lists filled here so
			// that no standard attribute is listed twice.
			getAllAttributes(selectedSearchColumns, selectedDisplayColumns, objectId, allSearchAttributes, allDisplayAttributes, allSearchAttributeIds, alldisplayAttributeIds);
			
			addCustomAttributes(selectedSearchColumns, selectedDisplayColumns, objectId, allSearchAttributes, allDisplayAttributes, allSearchAttributeIds, alldisplayAttributeIds,apiVersion);

			restApiConfigurationDataModel.setSearchColumns(allSearchAttributes);
			restApiConfigurationDataModel.setDisplayColumns(allDisplayAttributes);
			// The raw sets of saved ids are also given to the model, alongside the isChecked flags
			// already set inside the arrays.
			restApiConfigurationDataModel.setSelectedSearchColumns(selectedSearchColumns);
			restApiConfigurationDataModel.setSelectedDisplayColumns(selectedDisplayColumns);

		}catch(Exception e){
			e.printStackTrace();
		}


	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams, DataModel idataModel) {	  
	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	/**
	 * Builds the custom-attribute query for an object type, or returns null when that type and API
	 * version have no custom attributes. The shared extra criterion selects rows by comparing
	 * TABLE_NAME with "CMA" and bounding ATTRIB_ID by the object class's custom-attribute start
	 * range and end range. getCustomAttributeQuery combines this criterion with the type's own
	 * custom table using OR.
	 */
	public static SelectQuery getAPICustomAttribQurey(int objectId, int apiVersion){
		ObjectClass obj = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
		Integer startRange = obj.getCustomAttribStartRange();
		Integer endRange = obj.getEndRange();
		Criteria multiValueAttributeCriteria = new Criteria(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"), "CMA", 10, true);
		multiValueAttributeCriteria = multiValueAttributeCriteria.and(Column.getColumn( "ADSMAttributeDetails", "ATTRIB_ID" ), startRange, 4);
		multiValueAttributeCriteria = multiValueAttributeCriteria.and(Column.getColumn( "ADSMAttributeDetails", "ATTRIB_ID" ), endRange, 6);		
		// object ids 1-5: user, group, computer, contact, OU
		switch(objectId){
			case 1:
				return getCustomAttributeQuery("User Reports",1,"ADSMUserCustomDetails", multiValueAttributeCriteria);
			case 2:
				// Groups, computers and contacts get custom attributes only above API version 1;
				// otherwise the break leads to the final return of null.
				if(apiVersion > 1){
					return getCustomAttributeQuery("Group Reports",3,"ADSMGroupCustomDetails", multiValueAttributeCriteria);
				}else{
					break;
				}
			
			case 3:
				if(apiVersion > 1){
					return getCustomAttributeQuery("Computer Reports",4,"ADSMComputerCustomDetails", multiValueAttributeCriteria);
				}else{
					break;
				}
			case 4:
				if(apiVersion > 1){
					return getCustomAttributeQuery("Contact Reports",7,"ADSMContactCustomDetails", multiValueAttributeCriteria);
				}else{
					break;
				}
				case 5:
				// OUs are served at every API version, but version 1 or below drops the
				// multi-value criterion, so only attributes from the OU custom table qualify.
				multiValueAttributeCriteria = apiVersion  > 1 ? multiValueAttributeCriteria : null;
				return getCustomAttributeQuery("OU Reports",8,"ADSMOUCustomDetails", multiValueAttributeCriteria);
			default :
				break;
		}
		return null;
	}

	/**
	 * Joins ADSMCustomIds to ADSMCustomFields on FIELD_ID and then to ADSMAttributeDetails by
	 * matching LDAP_NAME to ATTRIB_LDAP_NAME. It filters on FOR_REPORTS against reportName and on
	 * CATEGORY_ID against reportObjectId. The table filter is built separately as criteria1 so
	 * that, when multiValueAttributeCriteria is given, the OR stays inside it. The result is
	 * reports-and-category AND (custom table OR multi-value), not an OR over the whole query.
	 */
	public static  SelectQuery getCustomAttributeQuery(String reportName, Integer reportObjectId, String customAttributeTableName, Criteria multiValueAttributeCriteria){
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCustomIds"));					
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_DISP_NAME"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "RELATIONAL_TYPE"));
		query.addJoin(new Join("ADSMCustomIds","ADSMCustomFields",new String[]{"FIELD_ID"},new String[]{"FIELD_ID"},2));
		query.addJoin(new Join("ADSMCustomFields","ADSMAttributeDetails",new String[]{"LDAP_NAME"},new String[]{"ATTRIB_LDAP_NAME"},2));
		Criteria criteria = new Criteria(Column.getColumn("ADSMCustomFields", "FOR_REPORTS"), reportName, 12);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMCustomIds", "CATEGORY_ID"), reportObjectId, 0));
		Criteria criteria1 = new Criteria(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"), customAttributeTableName, 0);
		if(multiValueAttributeCriteria!=null){
			criteria1 = criteria1.or(multiValueAttributeCriteria);
		}
		criteria = criteria.and(criteria1);
		query.setCriteria(criteria);
		return query;
	}
}
