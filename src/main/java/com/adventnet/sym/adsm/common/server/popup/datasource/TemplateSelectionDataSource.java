/*
 * Fills the popup table for choosing layout templates. It reads the module's column view
 * configuration, then builds a criteria over FcLayout from the domain, the template category, the
 * caller's authorized layouts and optional search text. It fetches one sorted page of rows plus a
 * total distinct count, then swaps each row's template group category id for its name.
 * fillTableDataModel calls init itself, so the popup data model is set before use. The tree,
 * add-remove and search fill methods do nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class TemplateSelectionDataSource implements FillDataModel
{
	/**
	 * Defaults to 1 but is always overwritten by init before it is used.
	 */
	private Long pdmId = 1L;
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	 /**
	  * Looks up this request's popup data model from PopupSingleton by popup id and login id, then
	  * picks the model matching the request's PDM id. fillTableDataModel relies on it for the
	  * module name and the single or multiple choice setting.
	  */
	 public void init(PopupReqParams popupReqParams)
	 {
		 this.popupReqParams = popupReqParams;
		 this.pdmId = popupReqParams.getPDMId();
		 pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	 }
	 
	 public void fillTableDataModel(PopupReqParams popupReqParams,DataModel iDataModel) 
	 {
		 PopupTableDataModel popupTableModel = (PopupTableDataModel) iDataModel;
		 Connection connection = null;
		 DataSet dataSet = null;
		 init(popupReqParams);
		 try 
		 {		
			 // The column view is looked up under DelegationUtil.ADMIN_LOGIN_ID, so every login
			 // gets the same column set.
			 Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			 popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			 ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			
			 // index marks where the category id sits in each table row. For example, a match at k
			 // = 3 gives index 5. If no column has the category column id, index stays -1,
			 // list.remove(-1) below throws, and the catch block prints the exception.
			 int index = -1;
			 for(int k=0;k<totalColumn.size();k++) //finding the index of category column
			 {
				 HashMap map = (HashMap) totalColumn.get(k);
				 Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");			 
				 // If several columns carry the flag, the last one wins, because each match
				 // overwrites the stored map.
				 if(isUniqueColumn)
				 {
					 popupTableModel.setUniqueColumnMap(map);
				 }
				 Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");			 
				 if(isUniqueDisplayColumn)
				 {
					 popupTableModel.setUniqueDisplayColumnMap(map);
				 }
				 if(map.get("COLUMN_ID").equals(FcExecuteActionConstants.TEMPLATE_GROUP_CATEGORY_COLUMN_ID))
				 {
					index=k+2; //+2 to skip untitle & disable check box column
				 }
			 }
			
			 String searchTxt = popupReqParams.getSearchTxt();
			 Long loginId= popupReqParams.getLoginId();
			 JSONObject inputParamsMap = popupReqParams.getInputParamsMap();
			 String domainName = inputParamsMap.getString("domainName");
			 // The value is read through toString, so it parses whether the JSON holds a number or
			 // a string.
			 Long templateCategoryId = Long.valueOf(inputParamsMap.get("templateCategoryId").toString());
			 int startIndex = popupReqParams.getStartingIndex();
			 int range = popupReqParams.getRange();
			
			 Long[] layoutIds = null;
			 JSONObject layoutList = new JSONObject();
			 boolean areAllLayoutsSelectedForTemplateCategory = false ;
			 // Layout authorization is looked up only for logins other than 1, so login 1 never
			 // gets a LAYOUT_ID filter.
			 if(!loginId.equals(1L)){
				 layoutList = FcLayoutViewHandler.getAuthorizedLayoutIdsJSON(templateCategoryId,loginId,false);
				 areAllLayoutsSelectedForTemplateCategory=(Boolean)layoutList.getBoolean("isAllSelected");
				 // layoutIds stays null when all layouts are allowed or the JSON has no list, and
				 // that null decides which branch below applies.
				 if(!areAllLayoutsSelectedForTemplateCategory && layoutList.has("layoutIds")) {
					 layoutIds=(Long[]) layoutList.get("layoutIds");
				 }
			 }
			 Criteria crit = new Criteria(Column.getColumn("FcLayout", "DOMAIN_NAME"), domainName, 0);
			 crit = crit.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, 0));
			 crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, 1));
			 crit = crit.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_UPDATEONLY, 1));
			 if(!loginId.equals(1L) && layoutIds!=null){
				 crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutIds,8));
			 }  else if (!loginId.equals(1L) && !areAllLayoutsSelectedForTemplateCategory){ // No Layout access for all levels allocated to this user
				 if(!(LicenseMgr.getInstance().isFreeEdition() ||LicenseMgr.getInstance().isStandardLicense())){
					 crit = crit.and(new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), new Long[1],8));
				 }
			 }
			 
			 Join join = null;
			 if((searchTxt!=null) && (!searchTxt.equals("")))
			 {
				// The join to FcTemplateGroupCategory is added only when searching, because only
				// the search criteria refers to that table.
				join = new Join("FcLayout", "FcTemplateGroupCategory",new String[] { "TEMPLATE_GROUP_CATEGORY_ID" }, new String[] { "TEMPLATE_GROUP_CATEGORY_ID" }, 2);
				// The surrounding asterisks let the text match anywhere in the category name or
				// the layout name.
				searchTxt = "*"+searchTxt+"*";
				Criteria searchCriteria = new Criteria(Column.getColumn("FcTemplateGroupCategory", "TEMPLATE_GROUP_CATEGORY_NAME"), searchTxt, 2, false);
				searchCriteria = searchCriteria.or(new Criteria(Column.getColumn("FcLayout", "LAYOUT_NAME"), searchTxt, 2, false));
				crit = crit.and(searchCriteria);
			 }
			 
			 SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			 query.setCriteria(crit);
			 if( join != null )
			 {
				 query.addJoin(join);
			 }
			 query.addSortColumn(new SortColumn("FcLayout", "LAYOUT_NAME",true));
			 query.addSelectColumn(Column.getColumn("FcLayout", "*"));
			 // Range takes the request's start index and page size, so only one page of rows,
			 // ordered by layout name, is fetched.
			 query.setRange(new Range(startIndex,range));
			 DataObject dataObj = CommonUtil.getPersistence().get(query);
			 // The count reuses the same criteria and join but no range, so it gives the full
			 // match total used for paging.
			 int count = getLayoutsCount(crit,join);
			 
			 AdventNetResourceBundle rb	= ResourceBundleMgr.getInstance().getBundle();	
			 popupTableModel.setEmptyDataText(rb.getString("reports.security_acls.error.no_access_control_entries"));
			 
			 popupTableModel.setTableDataWithDO(dataObj, "FcLayout");
			 popupTableModel.setTotalResultCount(count);
			 popupTableModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
			 //To change the names of Template Group Category
			 
			 List<ArrayList> tableData = popupTableModel.getTableData();
			 
			 for(ArrayList list : tableData)
			 {
				 // Each row holds the category id as a Long at index. It is removed and the name
				 // is inserted at the same position, so the other columns keep their places.
				 Long value = (Long) list.remove(index); //removing the value from the arraylist
				 String templateCategoryName = FcLayoutUtil.getGroupCategoryName(value); //Getting the name for corresponding id
				 list.add(index,templateCategoryName);//adding the name to the arraylist
			 }
			
			 // Replace the category id with its name in the table view data
			List<HashMap> tableviewData = popupTableModel.getTableViewData();
			for (HashMap tableDataMap : tableviewData) {

				// The view maps hold the category id as a String, so it is parsed to Long before
				// the name lookup.
				tableDataMap.put("TEMPLATE_GROUP_CATEGORY_ID", FcLayoutUtil.getGroupCategoryName(Long
						.valueOf((String) tableDataMap.get("TEMPLATE_GROUP_CATEGORY_ID"))));
			}
		 }
		 catch (Exception e)
		 {
			 // A failure is only printed, and the model keeps whatever was set before the
			 // exception.
			 e.printStackTrace();
		 } 
		 finally
		 {
			 DBUtil.closeDataSetAndConnection(dataSet, connection);
		 }
	 }
	
	 public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel) { }

	 public void fillAddRemoveDataModel(PopupReqParams popupreqparams, DataModel idataModel) { }

	 public void fillSearchDataModel(PopupReqParams popupReqParams, DataModel iDataModel) { }

	private Criteria getCriteria(ArrayList column) {
		/**
		 * Incomplete method version not used.
		 */
		return null;
	}

	/**
	 * Counts distinct LAYOUT_ID values matching the given criteria, adding the join when it is not
	 * null. It returns 0 if the query throws, because the exception is printed and the initial
	 * value is returned.
	 */
	public static  int getLayoutsCount(Criteria crit,Join join)
	{
		int count =0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("FcLayout"));
			query.setCriteria(crit);
			if(join!=null){
				query.addJoin(join);
			}
			Column countColumn = Column.getColumn("FcLayout", "LAYOUT_ID");
			countColumn = countColumn.distinct();
			query.addSelectColumn(countColumn.count());
			count = DBUtil.getCount(query);
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return count;
	}

}
