/*
 * Supplies data for a GPO settings selection popup in two shapes: a paged, searchable table and a
 * tree or search-result JSON view. The table path first calls init to resolve the popup data model
 * and the settings-name table. It then describes the columns, turns the search text into a
 * wildcard pattern, and runs settingDetails for one page and getCount for the total. Both queries
 * join GPORegSetting to folder details filtered by domain. The tree path hands off to
 * GPOSettingsSelectionUtil, choosing search or node expansion by whether search text is present,
 * and the add/remove and search fills do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOSettingsSelectionUtil;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.GPOSettingsDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPOSettingsSelectionDataSource implements FillDataModel {
	/**
	 * Holds its default only until init replaces it with the request's PDM id.
	 */
	private Long pdmId = 1L;
	/**
	 * Stays null until init runs, so fillTableDataModel must call init before it reads the
	 * single-or-multiple setting from it.
	 */
	private PopupDataModel pdmObject = null;
	/**
	 * Names the table that holds setting names and paths; init may replace it per request.
	 */
	private String gpoSettingNamesTable = "GPORegSetting_en_US";
	/**
	 * Reads the "gpoTableDetails" custom property map and takes its "GPORegSetting" entry as the
	 * names table when present, otherwise keeps the current name; fillTreeDataModel never calls
	 * this.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.pdmId=popupReqParams.getPDMId();
		this.pdmObject =PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(this.pdmId);
		HashMap tableDetails = (HashMap) popupReqParams.getCustomProps("gpoTableDetails");
		if(tableDetails != null && tableDetails.get("GPORegSetting") != null) {
			this.gpoSettingNamesTable = (String) tableDetails.get("GPORegSetting");//No I18N
		}
	}
	
	
	
	@Override
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel iDataModel) {
		PopupTableDataModel popupTableModel = (PopupTableDataModel)iDataModel;
		init(popupReqParams);
		try {
			String childTableName = this.gpoSettingNamesTable;						

			String defaultNamingContext = popupReqParams.getDomainName();
			String domainName = null;

			// An empty naming context leaves domainName null, so the domain criteria in both
			// queries are built against null.
			if(!defaultNamingContext.equals("")) {//No I18N
				domainName = DomainUtil.getDomainName(defaultNamingContext);						
			}

			ArrayList colList = new ArrayList();
			HashMap details = new HashMap();
			
			
			// The two maps added to colList are the visible columns, shown in the order they are
			// added.
			details = new HashMap();
			details.put("COLUMN_ID" ,123322L); //this column_id is arbitrary
			details.put("COLUMN_NAME" , "REG_SETTING");
			details.put("DISPLAY_NAME" ,"admp.reports.gpo_reports.setting_name");
			details.put("TABLE_NAME" ,childTableName);
			details.put("IS_SORT" ,false);
			details.put("TRANSFORMER_CLASS" ,"");
			details.put("COLUMN_VISIBLE_SIZE" ,-1);
			details.put("RELATIONAL_TYPE" ,0);
			details.put("IS_UNIQUE_VALUE_COLUMN" ,false);
			details.put("VISIBLE" ,2);
			details.put("IS_UNIQUE_DISPLAY_COLUMN" ,true);

			colList.add(details);

			
			details = new HashMap();
			details.put("COLUMN_ID" ,123323L); //this column_id is arbitrary
			details.put("COLUMN_NAME" ,"SETTING_PATH");
			details.put("DISPLAY_NAME" ,"admp.reports.gpo_reports.setting_path");
			details.put("TABLE_NAME" ,childTableName);
			details.put("IS_SORT" ,false);
			details.put("TRANSFORMER_CLASS" ,"");
			details.put("COLUMN_VISIBLE_SIZE" ,-1);
			details.put("RELATIONAL_TYPE" ,0);
			details.put("IS_UNIQUE_VALUE_COLUMN" ,false);
			details.put("VISIBLE" ,2);
			details.put("IS_UNIQUE_DISPLAY_COLUMN" ,false);

			colList.add(details);

			popupTableModel.setColumnList(colList);


			// REG_SETTING_ID is set aside as the unique value column (VISIBLE 3) rather than added
			// to the column list; its values identify each row.
			details = new HashMap();
			details.put("COLUMN_ID" ,123321L); //this column_id is arbitrary
			details.put("COLUMN_NAME" , "REG_SETTING_ID");
			details.put("DISPLAY_NAME" , "REG_SETTING_ID");
			details.put("TABLE_NAME" ,childTableName);
			details.put("IS_SORT" ,false);
			details.put("TRANSFORMER_CLASS" ,"");
			details.put("COLUMN_VISIBLE_SIZE" ,-1);
			details.put("RELATIONAL_TYPE" ,0);
			details.put("IS_UNIQUE_VALUE_COLUMN" ,true);
			details.put("VISIBLE" ,3);
			details.put("IS_UNIQUE_DISPLAY_COLUMN" ,false);			
			popupTableModel.setUniqueColumnMap(details);


			// The display column repeats the first visible column, REG_SETTING, with the same
			// COLUMN_ID.
			details = new HashMap();
			details.put("COLUMN_ID" ,123322L); //this column_id is arbitrary
			details.put("COLUMN_NAME" , "REG_SETTING");
			details.put("DISPLAY_NAME" , "REG_SETTING");
			details.put("TABLE_NAME" ,childTableName);
			details.put("IS_SORT" ,false);
			details.put("TRANSFORMER_CLASS" ,"");
			details.put("COLUMN_VISIBLE_SIZE" ,-1);
			details.put("RELATIONAL_TYPE" ,0);
			details.put("IS_UNIQUE_VALUE_COLUMN" ,false);
			details.put("VISIBLE" ,2);
			details.put("IS_UNIQUE_DISPLAY_COLUMN" ,true);
			popupTableModel.setUniqueDisplayColumnMap(details);

			String searchText = popupReqParams.getSearchTxt();

			// An empty search becomes "*"; otherwise the text is wrapped in stars unless it
			// already has an unescaped one, e.g. "abc" becomes "*abc*", "a*b" stays as is, and
			// "a\*b" becomes "*a\*b*".
			if (!searchText.equals("")) {
				//Add '*' in the search text only if neccessary!! 
				boolean hasWildCard = false;
				// Walks every '*' in turn; the first one at position 0 or not preceded by a
				// backslash counts as a wildcard and ends the scan.
				for (int index = searchText.indexOf("*"); index != -1; index = searchText.indexOf("*", index + 1)) {
					if (index == 0 || searchText.charAt(index - 1) != '\\') {
						hasWildCard = true;
						break;
					}
				}
				if (!hasWildCard) {
					searchText = "*" + searchText + "*";
				}
			} else {
				searchText = "*";
			}

			// Fetches only the requested page, starting at getStartingIndex with getRange rows;
			// searchText is never null here, so the name criterion is always applied.
			ArrayList<Properties> columnList = settingDetails(domainName , searchText ,childTableName, popupReqParams.getStartingIndex(), popupReqParams.getRange());

			ArrayList relationColumnList = new ArrayList();
			ArrayList tableDataList = popupTableModel.getColumnList();

			HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();

			int count = 0;
			ArrayList finalTableViewData = new ArrayList();
			//finally the data is collected into a tableViewData

			if (columnList != null) {
				// The total is counted only when the page list is non-null; otherwise it stays 0.
				count = this.getCount(domainName, searchText , childTableName);
				for (int i = 0; i < columnList.size(); i++) {
					HashMap tableMap = new HashMap();
					Properties prop = columnList.get(i);

					// The ID is read with get rather than getProperty, because getProperty returns
					// null for a value that isn't a String.
					String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
					tableMap.put(columnName, prop.get(columnName));

					columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
					tableMap.put(columnName, prop.getProperty(columnName));
					
					columnName = "SETTING_PATH";
					tableMap.put(columnName, prop.getProperty(columnName));

					finalTableViewData.add(tableMap);

				}
			} 
			
			popupTableModel.setTableViewData(finalTableViewData);

			popupTableModel.setTotalResultCount(count);		
			
		
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	
	/**
	 * Counts REG_SETTING_ID over the same joins and criteria as settingDetails, so the total
	 * matches the rows the pages are cut from.
	 */
	private int getCount(String domainName, String searchText  , String childTableName) {
		Criteria criteria;
		
		SelectQueryImpl query= new SelectQueryImpl(Table.getTable("GPORegSetting"));
		query.addJoin(new Join("GPORegSetting","GPOSettingFolderDetails",new String[]{"PARENT_ID"},new String[]{"FOLDER_ID"},2));
		Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails","DOMAIN_NAME"),domainName,0);
		
		// The names table is joined only when there is search text, since only the REG_SETTING
		// criterion needs it.
		if (searchText != null) {
			query.addJoin(new Join("GPORegSetting",childTableName,new String[]{"REG_SETTING_ID"},new String[]{"REG_SETTING_ID"},2));
			criteria = new Criteria(Column.getColumn(childTableName ,"REG_SETTING"), searchText, 2);
			crit = crit.and(criteria);
		}
		
		query.setCriteria(crit);
		Column col = Column.getColumn("GPORegSetting","REG_SETTING_ID");
		query.addSelectColumn(col.count());
		return DBUtil.getCount(query);	
	}
	/**
	 * Returns one Properties per matching row of the names table, built by CommonUtil.getList from
	 * every column selected.
	 */
	private ArrayList<Properties> settingDetails(String domainName,String searchText,String childTableName,int startIndex, int numOfObjects) throws Exception {
		ArrayList<Properties> settingDetails = new ArrayList<Properties>();
        
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("GPORegSetting"));
		query.addJoin(new Join("GPORegSetting" , "GPOSettingFolderDetails",new String[] {"PARENT_ID"}, new String[] {"FOLDER_ID"}, 2));  
		query.addJoin(new Join("GPORegSetting" , childTableName,new String[] {"REG_SETTING_ID"}, new String[] {"REG_SETTING_ID"}, 2));  
		query.addSelectColumn(Column.getColumn(childTableName, "*"));//No I18N//No I18N

		Criteria crit = new Criteria(Column.getColumn("GPOSettingFolderDetails", "DOMAIN_NAME"), domainName, 0);
        if( searchText != null) {
            Criteria criteria =  new Criteria(Column.getColumn(childTableName , "REG_SETTING"), searchText, 2);
            crit = crit.and(criteria);
        }
        query.setCriteria(crit);
		
		// A start index of -1 fetches all matches unsorted; otherwise the range is paired with a
		// sort on REG_SETTING_ID, so consecutive pages neither repeat nor skip rows.
		if(startIndex!=-1) {
			query.setRange(new Range(startIndex , numOfObjects));
			SortColumn sort = new SortColumn(Column.getColumn(childTableName,"REG_SETTING_ID"),true);
			query.addSortColumn(sort);
		}

		settingDetails = CommonUtil.getList(CommonUtil.getPersistence().get(query) , childTableName);
		
		return settingDetails;
	}
	
	@Override
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel) {
		JSONObject returnResult = null;
		String domainName = popupReqParams.getDomainName();
		JSONObject prevSelectedItems = popupReqParams.getPrevSelItems();
		JSONObject prevUnSelectedItems = popupReqParams.getPrevUnSelItems();
		// Only the keys of the previous selection objects are kept, as sets handed to the util for
		// marking node state.
		HashSet selectedList = new HashSet(prevSelectedItems.keySet());
		HashSet unSelectedList = new HashSet(prevUnSelectedItems.keySet());
		Long roleActionId = popupReqParams.getRoleActionId();
		boolean showOnlyAdminTemplates = false;
		// This role action id is the only one that switches on showOnlyAdminTemplates.
		if(roleActionId.equals(1837L)){
			showOnlyAdminTemplates = true;
		}
		// Unlike the table path, the domain name is converted unconditionally here.
		domainName = DomainUtil.getDomainName(domainName);

		JSONObject selecetedNodeProps = popupReqParams.getSelectedNode();

		HashMap gpoTableDetails = (HashMap) popupReqParams.getCustomProps("gpoTableDetails");


		GPOSettingsDataModel dataModel = (GPOSettingsDataModel) idataModel;

		try {
			// Non-empty search text yields a flat search result flagged isSearchResultView true.
			if(popupReqParams.getSearchTxt()!=null && !popupReqParams.getSearchTxt().isEmpty()) {
				String searchText = popupReqParams.getSearchTxt();

				JSONArray searchResult = GPOSettingsSelectionUtil.getGPOSettings(domainName, searchText, showOnlyAdminTemplates, gpoTableDetails,popupReqParams.getRb());
				returnResult = new JSONObject();
				returnResult.put("isSearchResultView", true);//No I18N
				returnResult.put("searchResult", searchResult);//No I18N
			} else {
				
				// With no node selected, expansion starts from a node with id "initialRoot".
				if(selecetedNodeProps == null){
					selecetedNodeProps = new JSONObject();
					selecetedNodeProps.put("id","initialRoot");//No I18N
				}
				returnResult = GPOSettingsSelectionUtil.getGPOSettings(domainName, selecetedNodeProps, selectedList, unSelectedList, gpoTableDetails, showOnlyAdminTemplates,popupReqParams.getRb());
				returnResult.put("isSearchResultView", false);//No I18N
			}



		} catch (Exception e) {
			// After a failure returnResult may still be null, and it is set on the model all the
			// same.
			e.printStackTrace();
		}

		dataModel.setResultData(returnResult);	
	}

	/**
	 * Does nothing; this data source fills only table and tree models.
	 */
	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel) {

	}


}
