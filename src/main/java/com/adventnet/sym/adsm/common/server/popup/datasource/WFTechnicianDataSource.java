/*
 * Fills a popup table with technicians, meaning logins whose LOGIN_ID is among the ACTIVE members
 * of the requested boards, optionally narrowed by a name search. fillTableDataModel runs init
 * first, which stores the request and looks up the popup's PDM. It then reads the column layout,
 * runs a count query for the total and a paged, name-sorted list query, and writes all results
 * into the table model. Both queries build the same board-member subselect and the same search
 * criteria, so their filters must be kept in step. The tree, add/remove and search fill methods do
 * nothing.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WFTechnicianDataSource implements FillDataModel{
	/**
	 * Starts at 1 and is replaced by the request's PDM id in init.
	 */
	private Long pdmId = 1L;
	/**
	 * Resolved in init; supplies the module name for the column view and the single/multiple
	 * selection flag.
	 */
	private PopupDataModel pdmObject = null;
	private PopupReqParams popupReqParams = null;
	
	/**
	 * Must run before anything that reads pdmObject or popupReqParams, because these fields hold
	 * the state of the last request handled by this instance.
	 */
	public void init(PopupReqParams popupReqParams) {
		this.popupReqParams = popupReqParams;
		pdmId = popupReqParams.getPDMId();
		// The popup selection is looked up by popup id and login id, and the PDM is then taken
		// from it by pdmId.
		pdmObject = PopupSingleton.getInstance().getPopupSelection(this.popupReqParams.getPopupId(), this.popupReqParams.getLoginId()).getPDM(pdmId);
	}

	@Override
	public void fillTableDataModel(PopupReqParams popupreqparams,DataModel idataModel) {

		try {

			// Called first so that pdmObject is resolved before the column view id is taken from
			// its module name.
			init(popupreqparams);

			PopupTableDataModel popupTableDataModel = (PopupTableDataModel) idataModel;
			// A null search text becomes empty, which both query helpers treat as "no name
			// filter".
			String searchTxt = popupReqParams.getSearchTxt() != null?popupReqParams.getSearchTxt():"";
			Integer startIndex = popupReqParams.getStartingIndex();
			Integer range = popupreqparams.getRange();

            JSONObject inputParams = popupreqparams.getInputParamsMap();
            // The "boardIds" array is required; if it is missing, the org.json lookup throws, the
            // catch prints the trace and the model is left partly filled.
            Long[] boardIds = FcJSONUtility.getLongArray(inputParams.getJSONArray("boardIds"));
			// The view id is resolved for the admin login, so every requester gets the same column
			// set.
			Long cvId = ColumnConfiguration.getCVId(pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);

			popupTableDataModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId);
			// Scans every configured column, not only the visible ones, for the flags that mark
			// the unique value column and the unique display column.
			for (int k = 0; k < totalColumn.size(); k++) {
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if (isUniqueColumn) {
					popupTableDataModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if (isUniqueDisplayColumn) {
					popupTableDataModel.setUniqueDisplayColumnMap(map);
				}
			}
			// The total is computed without paging so the popup can show the full match count next
			// to one page of rows.
			popupTableDataModel.setTotalResultCount(totalTechnicianCount(searchTxt,boardIds));
			popupTableDataModel.setTableData(getTechnicianList(searchTxt, boardIds,startIndex, range,totalColumn));
			popupTableDataModel.setIsSingleOrMultiple(pdmObject.getIsSingleOrMultiple());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	@Override
	public void fillTreeDataModel(PopupReqParams popupreqparams,DataModel idataModel) {

	}

	@Override
	public void fillAddRemoveDataModel(PopupReqParams popupreqparams,DataModel idataModel) {

	}

	@Override
	public void fillSearchDataModel(PopupReqParams popupreqparams,DataModel idataModel) {
	}
	
	/**
	 * Builds one map per technician row, keyed by COLUMN_NAME and using the columns in al. On any
	 * exception it prints the trace and returns the rows collected so far, which may be none.
	 */
	private ArrayList<HashMap<String,String>> getTechnicianList(String searchTxt, Long[] boardIds, int startInd, int range, ArrayList al){
	    ArrayList<HashMap<String,String>> tableData = new ArrayList<HashMap<String,String>>();
	    DataSet dataset = null;
	    Connection connection = null;
	    try
	    {
	        // Read once per call; it decides whether DOMAINNAME values are relabelled in the row
	        // loop.
	        boolean isZMONITEnabled = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED"));
	        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
	        SelectQuery  selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
	        selectQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"},new String[]{"USER_ID"}, 2));
	        
		    for(int i=0; i< al.size(); i++){
				HashMap map = (HashMap)al.get(i);
				String columnname = (String)map.get("COLUMN_NAME");
				String tableName = (String)map.get("TABLE_NAME");
				// Columns whose TABLE_NAME is empty are left out of the SELECT.
				if(!"".equals(tableName)){
					selectQuery.addSelectColumn(Column.getColumn(tableName,columnname));
				}
			}
		    
		    // The subselect yields LOGIN_IDs from board members whose BOARD_ID is in boardIds and
		    // whose STATUS is "ACTIVE"; the outer criteria tests AaaLogin.LOGIN_ID against it.
		    SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS));
			subSelectQuery.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"LOGIN_ID"));
			Criteria subCri = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID"),boardIds,8).and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"STATUS"),"ACTIVE",0);
			subSelectQuery.setCriteria(subCri);
			Criteria cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),new DerivedColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS, subSelectQuery),8);
		    
		    if(!"".equalsIgnoreCase(searchTxt)){
		    	// The text is wrapped in asterisks before matching NAME, so "jo" becomes "*jo*".
		    	searchTxt = "*"+searchTxt+"*";
		        cri = cri.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), searchTxt, 2));
		    }
		    // Ascending NAME order keeps pages consistent between requests that use different
		    // start indexes.
		    selectQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"), true));
			selectQuery.setCriteria(cri);
			// startInd and range come straight from the request, so the caller controls the page
			// window.
			selectQuery.setRange(new Range(startInd, range));
			
			RelationalAPI relApi = RelationalAPI.getInstance();
			connection = relApi.getConnection();
			dataset = relApi.executeQuery(selectQuery, connection);
			
			while (dataset.next()) {
			    HashMap<String,String> temp = new HashMap<String,String>();
			    for(int i=0; i< al.size(); i++){
			        HashMap map = (HashMap)al.get(i);
			        String columnname = (String)map.get("COLUMN_NAME");
			        temp.put(columnname, dataset.getAsString(columnname));
			        // When the feature flag is on, this one fixed domain label is swapped for a
			        // resource-bundle display name.
			        if(columnname.equalsIgnoreCase("DOMAINNAME") && isZMONITEnabled && dataset.getAsString(columnname).equalsIgnoreCase("ADManager Plus Authentication") ){
			            temp.put(columnname, rb.getString("admp.common.zmonit_admp_disp_name"));
			        }
			    }        
			    tableData.add(temp);
			}
		}
		catch(Exception e){
		    e.printStackTrace();
		}
		finally{
		    // Runs even when the query fails, so the dataset and connection are always released.
		    DBUtil.closeDataSetAndConnection(dataset, connection);
		}
	    return tableData;
	}
	
	/**
	 * Applies the same join, board subselect and search filter as getTechnicianList, but with no
	 * columns, sort or range, and counts LOGIN_ID. Any failure is rethrown unchecked to the caller.
	 */
	private Integer totalTechnicianCount(String searchTxt, Long[] boardIds) {
	    Integer count = 0;
	        try
	        {
	            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
	            selectQuery.addJoin(new Join("AaaLogin", "AaaUser",new String[]{"USER_ID"} , new String[]{"USER_ID"},2));
	            SelectQuery subSelectQuery = new SelectQueryImpl(Table.getTable(WorkFlowUserHandler.ADSM_BOARD_MEMBERS));
				subSelectQuery.addSelectColumn(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"LOGIN_ID"));
				Criteria subCri = new Criteria(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"BOARD_ID"),boardIds,8).and(Column.getColumn(WorkFlowUserHandler.ADSM_BOARD_MEMBERS,"STATUS"),"ACTIVE",0);
				subSelectQuery.setCriteria(subCri);
				Criteria cri = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"),new DerivedColumn("LOGIN_ID", subSelectQuery),8);
	            if(!"".equalsIgnoreCase(searchTxt)){
	        	searchTxt = "*"+searchTxt+"*";
	            cri = cri.and(new Criteria(Column.getColumn("AaaLogin", "NAME"), searchTxt, 2));
	        }
	        selectQuery.setCriteria(cri);
	        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID").count());
	        count = DBUtil.getCount(selectQuery);
	    }
	    catch(Exception e){
	        throw new RuntimeException(e);
	    }
	    return count;
	}
}
