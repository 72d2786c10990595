/*
 * Supplies the organizational-unit (OU) data for a selection popup, either as a paged, searchable
 * table or as an expandable tree rooted at a domain. Each fill method first calls init to load the
 * request, the popup's PDM definition and the workflow flags. It then narrows the OUs to those the
 * requester may see: the helpdesk list, the self-service or workflow requester list, or the
 * OU-based delegation map for the role action. That list is turned into database criteria against
 * ADSMOUDetails, using equality when child OUs are excluded and a DN suffix match otherwise.
 * Results go back into the caller's DataModel. The isExcludeChildOu field is shared state that the
 * workflow settings and the per-OU delegation map both overwrite during a request.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.SelfRequesterUtil;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.model.DirectoryObject;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSelectionConstants;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTreeDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * <code>OUDataSourceForRequester</code> is the service class for retrieving the OU details for the selection popup created.
 *
 */

public class OUDataSourceForRequester implements FillDataModel {

	/**
	 * Id of the popup data model inside the popup selection; init replaces this default of 1 with
	 * the value from the request.
	 */
	private Long pdmId = 1L;
	/**
	 * Popup definition that supplies the module name, the menu items such as SEARCH, and the
	 * single or multiple selection mode. It stays null until init runs.
	 */
	private PopupDataModel pdmObject = null;
    private PopupReqParams popupReqParams = null;
	/**
	 * When true, an OU matches only by exact DN; when false, its descendants match too through a
	 * DN suffix match. getOUList and getOUCount overwrite it once per OU from the delegation map,
	 * so after a call it holds the last OU's value.
	 */
	protected Boolean isExcludeChildOu = false;
	/**
	 * Both flags are read with optBoolean, so a missing or non-boolean input value leaves them
	 * false.
	 */
	private boolean isWorkflow = false;
	private boolean isSelfRequest = false;

	/**
	 * Method defined to initialize the local popup request parameters.
	 * @param popupReqParams - the parameters sent through the input request.
	 */
	public void init(PopupReqParams popupReqParams)
	{
		// Every other method reads these fields, so both fill methods call init before doing
		// anything else.
		this.popupReqParams = popupReqParams;
		this.pdmId = popupReqParams.getPDMId();
		// Finds the popup selection by popup id and login id, then takes the PDM with the
		// requested id from it.
		this.pdmObject = PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(this.pdmId);		
		this.isWorkflow = popupReqParams.getInputParamsMap().optBoolean("isWorkflow");
		this.isSelfRequest = popupReqParams.getInputParamsMap().optBoolean("isSelfRequest");
	}
	
	/**
	 * Method defined to fetch the authorized OU list for the request.
	 * @param popupReqParams - the parameters sent through the input request.
	 * @returns ArrayList - the list of authorized OU DNs.
	 */
	private ArrayList getAuthorizedOUList(PopupReqParams popupReqParams)
	{
		ArrayList ouList = null;
		Long loginId = popupReqParams.getLoginId();
		String domainName = popupReqParams.getDomainName();
		// The OU policy popup always uses the helpdesk OU list, even in a workflow request.
		// Ordinary non-workflow popups take the same path.
		if(popupReqParams.getPopupId().compareTo(PopupSelectionConstants.OUSELECT_POLICY_POPUP_ID)==0)
		{
			ouList = HelpdeskUtil.getOUList(domainName, loginId);
		}
		else if (!this.isWorkflow)
		{
			ouList = HelpdeskUtil.getOUList(domainName, loginId);			
		}
		else	//Workflow: start
		{
			//fetch OU based on domain and requester option
			if (this.isSelfRequest) {
				ouList = SelfRequesterUtil.getOuDnList(domainName);
			}
			else {
				ouList = WFRequesterUtil.getOUListDN(domainName, loginId);
			}
		}
		return ouList;
	}
	
	/**
	 * Method defined to fetch the OU data for table pattern.
	 * @param pdm - the PopupReqParams object.
	 * @param pdmObject - the DataModel object, which has to be filled with the OU details requested.
	 * @returns void.
	 */
	public void fillTableDataModel(PopupReqParams pdm, DataModel pdmObject) {
		Connection connection = null;
        DataSet dataSet = null;
		PopupTableDataModel popupTableModel = (PopupTableDataModel)pdmObject;
		// Must run first, because pdmObject, popupReqParams and the workflow flags are all read
		// below.
		init(pdm);
		try
		{
			// The column view is looked up under the admin login id, so every user gets the same
			// columns for this module.
			Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
			// Marks the columns flagged as the unique value column and the unique display column.
			// If several columns carry a flag, the last one in the list wins, because each match
			// replaces the previous map.
			for (int k=0; k < totalColumn.size(); k++)
			{
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			ArrayList column = popupTableModel.getColumnList();
			// Search criteria over the visible columns. It is null when the popup has no SEARCH
			// item or the search text is empty.
			Criteria c = getCriteria(column);
			Long loginId = pdm.getLoginId();	
			
    		//Get All the OUS
			String domainName = pdm.getDomainName();
			// A self-service workflow request always works in the technician's own domain,
			// whatever domain the request carried.
			if(isWorkflow && isSelfRequest)
			{
				pdm.setDomainName(CommonUtil.getTechnicianDomainName(pdm.getLoginId()));
			}
			
			domainName = pdm.getDomainName();
			String defaultNC = "";
			// If no naming context is known for the value, it is treated as a naming context
			// itself. The domain name is then derived from it and written back into the request. A
			// null domain leaves defaultNC empty.
			if (domainName != null) {
				defaultNC = DomainUtil.getDefaultNamingContext(domainName);
				if (defaultNC == null) {
					defaultNC = domainName;
					domainName = DomainUtil.getDomainName(defaultNC);
					pdm.setDomainName(domainName);
    			}
			}
			HashMap ouAndExcludeMap = null;
			ArrayList ouList = getAuthorizedOUList(pdm);			
			//if technician login and role have OU based delegation
			if (!this.isWorkflow && Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION")) && pdm.getRoleActionId()!=0L) {
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,pdm.getRoleActionId(),pdm.getAuthObject());
				if(ouAndExcludeMap != null){
					ouList = new ArrayList(ouAndExcludeMap.keySet());
				}
				// When other OUs are delegated, the domain root is dropped from the list.
				// Otherwise its suffix match would cover every OU in the domain.
				if(ouList.size() > 1) {
					if(ouList.contains(defaultNC)) {
						ouList.remove(defaultNC);
					}
				}
			}
			//Fetch option to Include sub ou or not from DC
			if(isWorkflow) {
				if (this.isSelfRequest) {
					isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
				}
				else {
					isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName,loginId);
				}
			}
			// The count runs before the page query. When the refresh flag is "true", it also
			// resyncs the domain's OU data first, so the page that follows reads the refreshed
			// rows.
			int count = getOUCount(defaultNC, c, loginId, ouList, pdm.getRefreshFlag(), ouAndExcludeMap);		
			// Loads one page starting at the request's index with the request's range. getOUCount
			// gives the total independently of the page size.
			DataObject dataObj = getOUList(defaultNC, this.popupReqParams.getStartingIndex(),this.popupReqParams.getRange(), c, loginId, ouList, ouAndExcludeMap);		
			popupTableModel.setTableDataWithDO(dataObj, "ADSMOUDetails");
			popupTableModel.setTotalResultCount(count);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally{
        	DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}
	/**
	* Method where the OU details are filled with the Tree structure.
	* @param pdm - the PopupReqParams object.
	* @param idataModel - the DataModel object.
	* @returns void. 
	*/
	public void fillTreeDataModel(PopupReqParams pdm, DataModel idataModel) {
		init(pdm);
		// Loads the root level of the tree, or only the children of the node that was clicked,
		// while keeping the same authorization rules as the table view.
		try {
		Long loginId = null;
			Boolean showOUTreeStructure = false;
			String domainName = pdm.getDomainName();
			if(isWorkflow && isSelfRequest)
			{
				pdm.setDomainName(CommonUtil.getTechnicianDomainName(pdm.getLoginId()));
			}
			
			domainName = pdm.getDomainName();
			String domainDN="";
			if (domainName != null) {
				domainDN = DomainUtil.getDefaultNamingContext(domainName);
				if (domainDN == null) {
					domainDN = domainName;
					domainName = DomainUtil.getDomainName(domainDN);
					pdm.setDomainName(domainName);
    			}
			}
			loginId = pdm.getLoginId();			
			//Fetch option to Include sub ou or not from DC
			if(isWorkflow) {
				if (this.isSelfRequest) {
					isExcludeChildOu = SelfRequesterUtil.isExcludeChildOu(domainName);
				}
				else {
					isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
				}
			}
			showOUTreeStructure = CommonUtil.showOUTreeStructure();
			ArrayList ouList = getAuthorizedOUList(pdm);
			
			Criteria criteria;
			// With child OUs excluded, only the listed DNs themselves qualify. Otherwise any OU
			// whose DN ends with a listed DN qualifies, which includes all descendants.
			if(isExcludeChildOu) {
				criteria = OUUtil.getOUCriteriaWithEquals("ADSMOUDetails",ouList,false);
			} else {
				criteria = OUUtil.getOUCriteriaWithEndsWITH("ADSMOUDetails",ouList,true);
			}
			
			// Replaces the authorized DNs with the OUs actually stored for the domain that match
			// the criteria.
			ouList = OUUtil.getOUList(domainName, criteria);
			Boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
			HashMap ouAndExcludeMap = null;
			if(!this.isWorkflow && isOUDelegation && pdm.getRoleActionId() !=0) {
				ouAndExcludeMap = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,pdm.getRoleActionId(),pdm.getAuthObject());
				
				if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
					// The delegated keys replace ouList unless the map holds only the domain root
					// mapped to false. In that case the root entry is removed and the database
					// list is kept. For example, {DC=x,DC=com=false} keeps the database list,
					// while {DC=x,DC=com=true} or {OU=A,DC=x,DC=com=false} switches to the map's
					// keys.
					if(!ouAndExcludeMap.containsKey(domainDN) || ouAndExcludeMap.size() != 1 || (ouAndExcludeMap.size() ==1 && (Boolean) ouAndExcludeMap.get(domainDN))) {
						ouList = new ArrayList(ouAndExcludeMap.keySet());
					}else {
						ouAndExcludeMap.remove(domainDN);
					}
				}
				if(ouList.contains(domainDN) && ouList.size() > 1) {
					ouList.remove(domainDN);
				}
				// Lets getParentOUs reshape the delegated DNs before they drive the tree.
				ouList = DirectoryObjectUtil.getParentOUs(ouList);
			}
			String nodeClicked = pdm.getNodeClicked();
			PopupTreeDataModel treeModel = (PopupTreeDataModel)idataModel;
			
			Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(), DelegationUtil.ADMIN_LOGIN_ID);
			// Remembers the unique column name, so that later steps know whether node keys are
			// GUIDs (OBJECT_GUID) or DNs.
			String uniqueColumn = null;
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
			for (int k=0; k < totalColumn.size(); k++)
			{
				HashMap map = (HashMap) totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean) map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
				{
					treeModel.setUniqueColumnMap(map);
					uniqueColumn = (String) map.get("COLUMN_NAME");
				}
				Boolean isUniqueDisplayColumn = (Boolean) map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					treeModel.setUniqueDisplayColumnMap(map);
				}
			}
			DirectoryObject directoryObject = null;
			
			// Shallow copy taken before pruning. Its emptiness later tells whether the user had
			// any OU restriction at all.
			ArrayList<String> originalOUList = (ArrayList<String>) ouList.clone();
			if(showOUTreeStructure) {
				//being OU root is done only when it is selected, so there will be no case where non-exist ou required and duplicate ou returned
				ArrayList<String> containerDNList = new ArrayList<String>();
				ArrayList<String> toBeRemovedList = new ArrayList<String>();
				if(ouList != null) {
					// Drops every OU whose DN ends with another listed DN, keeping only the
					// outermost ones. For example, OU=B,OU=A,DC=x,DC=com ends with
					// OU=A,DC=x,DC=com, so it is removed. Iterating over the copy with i != j
					// stops an entry from matching itself.
					for(int i=0;i<originalOUList.size();i++) { //to avoid case where outer loop value is same as inner loop value
						String ou1 = originalOUList.get(i);
						for(int j=0;j<originalOUList.size();j++) {
							if(i != j) {
								String ou2 = originalOUList.get(j);
								if(ou1.endsWith(ou2)) {
									toBeRemovedList.add(ou1);
									break;
								} 
							}
						}
					}
					ouList.removeAll(toBeRemovedList);
					
					// Walks each remaining DN up one container at a time until its parent is the
					// domain DN, and records that topmost ancestor once. For example,
					// OU=B,OU=A,DC=x,DC=com gives OU=A,DC=x,DC=com. The walk ends only when the
					// parent chain reaches domainDN.
					for(int i=0;i<ouList.size();i++) {
						String dn = (String)ouList.get(i);
						while(!dn.equalsIgnoreCase(domainDN)) {
							String temp = dn ;
							dn = StrUtil.getContainerDNFromDN(dn);
							//keep the topmost component directly below the domain root
							if(!containerDNList.contains(temp) && dn.equalsIgnoreCase(domainDN) ) { 
								containerDNList.add(temp);
								break;
							}
						}
					}
				}
				if(!containerDNList.isEmpty()){
					ouList.addAll(containerDNList);
				}
			}
			// A non-empty clicked node other than the domain means the tree is expanding that
			// node. Otherwise the root level is built.
			if(nodeClicked != null && nodeClicked.length() != 0 && !nodeClicked.equalsIgnoreCase(domainName)) {
				// The clicked node arrives as a GUID and is converted to its DN before any DN
				// comparison.
				nodeClicked = OUUtil.getOUDNFromGUID(nodeClicked);
				// Cleared so the child lookup gets null, unless the delegation branch below fills
				// it with a permitted subset.
				ouList = null;
				if(ouAndExcludeMap != null) {
					ArrayList delegatedOUList = new ArrayList(ouAndExcludeMap.keySet()); 
					if(delegatedOUList.size() > 1) {
						if(delegatedOUList.contains(domainDN)) {
							delegatedOUList.remove(domainDN);
						}
					}
					
					// Runs only when the clicked OU is delegated with the value true. Its
					// descendants (suffix match, excluding itself) are fetched and then cut down
					// to the OUs that are themselves delegated. If none remain, an empty
					// DirectoryObject is used, so the node shows no children.
					if(ouAndExcludeMap.get(nodeClicked) != null && (boolean) ouAndExcludeMap.get(nodeClicked)) {
						Criteria  cri = new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"),nodeClicked,SelectQuery.ENDS_WITH);
						cri = cri.and(new Criteria(Column.getColumn("ADSMOUDetails", "DISTINGUISHED_NAME"),nodeClicked,SelectQuery.NOT_EQUAL)); 
						ouList = OUUtil.getOUList(domainName, cri);
						ouList.retainAll(delegatedOUList);
						if(ouList.isEmpty()) {
							directoryObject = new DirectoryObject();
						}
					}							
				}
				// Reads the clicked node's children, restricting them to organizationalUnit and
				// container object classes.
				if(nodeClicked != null && directoryObject == null) {
					ArrayList<String> filter = new ArrayList<String>();
					filter.add("organizationalUnit");
					filter.add("container");
					directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, nodeClicked, ouList, filter, true);
				}
			}
			else {
				// Builds the root from the domain DN and passes the exclude-child setting along.
				directoryObject = DirectoryObjectUtil.getDirectoryObject(domainName, loginId, domainDN, ouList, null, false,isExcludeChildOu);
				treeModel.setShowRootNode();
				// A non-empty OU list means access is limited to specific OUs, so the domain root
				// itself is marked as not selectable.
				if(ouList != null ){
				    if(!ouList.isEmpty()){
					treeModel.setIsRootNodeAuthorized(false);
				    }
				}
				if(showOUTreeStructure) {
					JSONObject ouGUIDs = pdm.getPrevSelItems();
					// selOUs is the same list object as ouList, not a copy, so the previous
					// selections appended below also extend ouList.
					ArrayList selOUs  = ouList;
						ArrayList<String> selectedOUs = new ArrayList<String>();
						// The nodes that getOpenNodes derives from the authorized OUs are reported
						// as unauthorized. They are converted to GUIDs when the unique column is
						// OBJECT_GUID, so they match the tree's node keys.
						ArrayList<String> unAuthorizedOUs = DirectoryObjectUtil.getOpenNodes(selOUs);
						if(uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID")) {
						    ArrayList<String> ouGUIDList = new ArrayList<String>();
						    if (!unAuthorizedOUs.isEmpty() ) {
							ouGUIDList= OUUtil.getOUGUIDListFromDN(unAuthorizedOUs, domainName);
						    }
						    treeModel.setUnauthorizedOUs(ouGUIDList);
						}
						else{
						    treeModel.setUnauthorizedOUs(unAuthorizedOUs);
						}
						// For each previously selected or unselected item, the JSON key (the
						// unique column value) goes to selectedOUs and the string value is
						// appended to selOUs.
						Iterator itr = ouGUIDs.keys();
						while(itr.hasNext())
						{
							String key = (String)itr.next();
							selOUs.add(ouGUIDs.getString(key));
							selectedOUs.add(key);
						}
						ouGUIDs = pdm.getPrevUnSelItems();
						itr = ouGUIDs.keys();
						while(itr.hasNext())
						{
							String key = (String)itr.next();
							selOUs.add(ouGUIDs.getString(key));
							selectedOUs.add(key);
						}
						ArrayList openNodeGUIDs = new ArrayList();
						Hashtable guidVsDNHash = new Hashtable();
						ArrayList excludedOUsList = new ArrayList();
						if(!selOUs.isEmpty())
						{
						 	// Every entry of selOUs that getOpenNodes did not return is kept in
						 	// excludedOUsList, which is later passed to setChildNodes.
						 	ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
						 	for(int i=0; i<selOUs.size();i++)
						 	{
						 		String node = (String) selOUs.get(i);
						 		
						 		if(!openNode.contains(node)) {
						 			excludedOUsList.add(node);
						 		}
						 	}
							// Maps each open node's DN to its OBJECT_GUID through a per-DN lookup
							// in the fetched rows. DNs without a row or without a GUID are
							// skipped.
							DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
						 	if(dataObject != null && !dataObject.isEmpty())
						 	{
						 		for(int i=0;i<openNode.size();i++)
						 		{
						 			final Criteria cri = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"),(String)openNode.get(i), SelectQuery.EQUAL);
									Row guidRow = dataObject.getRow("ADSMOUDetails", cri);
									String objectGuid = null;
									if(guidRow != null)	{
										objectGuid = (String) guidRow.get("OBJECT_GUID");
									}
									if(objectGuid != null) {
										openNodeGUIDs.add(objectGuid);
										guidVsDNHash.put(objectGuid, (String)openNode.get(i));
									}
						 		}
						 	}
							// With no OU restriction (the original list was empty), the open
							// branches are built straight from the database. Otherwise children
							// are attached under the authorization rules.
							if(!openNodeGUIDs.isEmpty() && originalOUList.isEmpty()){
								DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash);
							}
							else{
								if(uniqueColumn != null && uniqueColumn.equals("OBJECT_GUID") && !selectedOUs.isEmpty()){
									// Previous selection keys are GUIDs when OBJECT_GUID is the
									// unique column, so they are turned back into DNs before their
									// open nodes are computed.
									selectedOUs = OUUtil.getOUDNListFromGUID(selectedOUs,domainName);
								}
							 	ArrayList openNodesForSelectedOUs = DirectoryObjectUtil.getOpenNodes(selectedOUs);
								// Nodes already reported as unauthorized are not expanded again
								// for the previous selections.
								openNodesForSelectedOUs.removeAll(unAuthorizedOUs);
							 	DirectoryObjectUtil.setChildNodes(domainName, loginId, domainDN, openNode, excludedOUsList, directoryObject, isExcludeChildOu);
							 	DataObject dObj = null;
						 		if(!openNodesForSelectedOUs.isEmpty()){
						 			dObj = OUUtil.getOUProp(domainName, loginId, openNodesForSelectedOUs);	
								}
								if( dObj != null && !dObj.isEmpty())
								{
									for(int i=0;i<openNodesForSelectedOUs.size();i++)
									{
										final Criteria c = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"),(String)openNodesForSelectedOUs.get(i), SelectQuery.EQUAL);
										Row guidRow = dObj.getRow("ADSMOUDetails", c);
										String objectGuid = null;
										if(guidRow != null)
										{
											objectGuid = (String) guidRow.get("OBJECT_GUID");
										}
										if(objectGuid != null)
										{
											// Adds each open node of a previous selection to the
											// tree by GUID and DN. The open nodes themselves are
											// reported only through openNodeGUIDs.
											DirectoryObjectUtil.getDirectoryObject(directoryObject, objectGuid, (String) openNodesForSelectedOUs.get(i), domainName, loginId, true, true);
										}
									}
								}
							}
						}
						treeModel.setOpenNodes(openNodeGUIDs);
						directoryObject.setName(domainName);
					}
					else{
						// Flat mode: only the previous selections and unselections decide which
						// branches are opened.
						JSONObject ouGUIDs = pdm.getPrevSelItems();
						ArrayList selOUs = new ArrayList();
						Iterator itr = ouGUIDs.keys();
						while(itr.hasNext())
						{
							String key = (String)itr.next();
							selOUs.add(ouGUIDs.getString(key));
						}
						ouGUIDs = pdm.getPrevUnSelItems();
						itr = ouGUIDs.keys();
						while(itr.hasNext())
						{
							String key = (String)itr.next();
							selOUs.add(ouGUIDs.getString(key));
						}
						ArrayList openNodeGUIDs = new ArrayList();
						Hashtable guidVsDNHash = new Hashtable();
						if(!selOUs.isEmpty())
						{
						 	ArrayList openNode = DirectoryObjectUtil.getOpenNodes(selOUs);
							DataObject dataObject = OUUtil.getOUProp(domainName, loginId, openNode);
						 	if(dataObject != null && !dataObject.isEmpty())
						 	{
						 		for(int i=0;i<openNode.size();i++)
						 		{
						 			final Criteria cri = new Criteria(new Column("ADSMOUDetails", "DISTINGUISHED_NAME"),(String)openNode.get(i), SelectQuery.EQUAL);
									Row guidRow = dataObject.getRow("ADSMOUDetails", cri);
									String objectGuid = null;
									if(guidRow != null)
									{
										objectGuid = (String) guidRow.get("OBJECT_GUID");
									}
									if(objectGuid != null)
									{
										openNodeGUIDs.add(objectGuid);
										guidVsDNHash.put(objectGuid, (String)openNode.get(i));
									}
						 		}
						 	}
						 	if(!openNodeGUIDs.isEmpty())
							{
								// This call also receives the delegation map, so opened branches
								// follow the delegated OUs and their exclude flags.
								DirectoryObjectUtil.getDirectoryObjectFromDB(directoryObject, openNodeGUIDs, openNode, guidVsDNHash, ouAndExcludeMap);
							}
						}
						treeModel.setOpenNodes(openNodeGUIDs);
						directoryObject.setName(domainName);
					}
			}
			// The tree model receives either the root object or the clicked node's children. A
			// caught exception leaves it unset.
			treeModel.setData(directoryObject);	
			treeModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Add-remove and search models are not supported by this data source; these methods
	 * intentionally leave the model untouched.
	 */
	public void fillAddRemoveDataModel(PopupReqParams pdm, DataModel idataModel) {}

	
	/**
	 * Builds an OR of LIKE conditions, one per visible column. Backslashes are doubled and the
	 * text is wrapped in asterisks, so "a\b" becomes "*a\\b*". The result is null without a SEARCH
	 * menu item, without search text, or with no columns.
	 */
	protected Criteria getCriteria(ArrayList column) {
		Criteria columnSearchCriteria=null;
		if(this.pdmObject.getMenuItemList().contains(PopupSelectionConstants.SEARCH))
		{
			String searchText=this.popupReqParams.getSearchTxt();
			
			if(searchText!=null && !searchText.equals(""))
			{
			    	searchText = searchText.replace("\\", "\\\\");
				searchText = "*"+searchText+"*";
				HashMap mapDetails;
				for (int index=0;index<column.size();index++)
				{
					mapDetails=(HashMap)column.get(index);
					
					if(columnSearchCriteria==null)
					{
						columnSearchCriteria = new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText,SelectQuery.LIKE);
					}
					else
					{
						columnSearchCriteria = columnSearchCriteria.or(new Criteria(Column.getColumn((String)mapDetails.get("TABLE_NAME"), (String)mapDetails.get("COLUMN_NAME")), searchText,SelectQuery.LIKE));
					}
				}
			}
		}
		return columnSearchCriteria;
	}
	
	/**
	 * Method to fetch the OU details for the given defaultNamingContext and order details sent in the Popup request.
	 * @param defaultNamingContext - the base domain for the OU.
	 * @param startIndex - the range to start the fetch.
	 * @param numOfObjects - the number of OUs to fetch.
	 * @param c - the Criteria to filter the OU.
	 * @returns DataObject - the raw data object containing the OU details requested.
	 */
	
	private DataObject getOUList(String defaultNamingContext,int startIndex,int numOfObjects,Criteria c,Long loginId ,ArrayList ouList,HashMap ouAndExcludeMap)
	{
		DataObject dataObj = null;
		try
		{
			String tableName="ADSMOUDetails";
			// The domain name is derived from the naming context, so every query is confined to
			// one domain's rows.
			String domainName=DomainUtil.getDomainName(defaultNamingContext);
			
			Column column = Column.getColumn(tableName,"NAME");			
			Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName,SelectQuery.EQUAL);
			// Uses the same DOMAIN_NAME and IS_DELETED filter as getOUCount, so the total matches
			// the pages served.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,SelectQuery.EQUAL));
			
			if(c!=null)
			{
				criteria = criteria.and(c);
			}
			Criteria ouCrit= null;
			// ORs one condition per OU, then ANDs the group with the base criteria. An empty or
			// null list adds no OU restriction at all.
			if( ouList != null && !ouList.isEmpty()){
				for(int i=0;i<ouList.size();i++) {
					String ouDN =(String) ouList.get(i);
					Criteria crite = null;
					if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
						// With a delegation map, each OU's own exclude flag decides between exact
						// and suffix matching, and the value is written into the shared field.
						isExcludeChildOu = (boolean) ouAndExcludeMap.get(ouDN);
					}
					if(isExcludeChildOu) {
						crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN ,SelectQuery.EQUAL);
					} else {
						crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN) ,SelectQuery.ENDS_WITH);
					}
					if(i==0)
					{
						ouCrit = crite;
					}
					else
					{
						ouCrit=ouCrit.or(crite);
					}
				}
				if(criteria == null) {
					criteria = ouCrit;
				} else{
					criteria = criteria.and(ouCrit);
				}
			}
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
			if (criteria != null) {
				sq.setCriteria(criteria);
			}
			// OBJECT_CLASS is sorted descending and then NAME ascending, giving a stable order for
			// paging.
			sq.addSortColumn(new SortColumn(tableName, "OBJECT_CLASS",false));
			sq.addSortColumn(new SortColumn(tableName, "NAME",true));
			// A start index of -1 turns paging off and returns every matching row.
			if (startIndex != -1) {
				sq.setRange(new Range(startIndex, numOfObjects));
			}
			sq.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
			sq.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
			sq.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
			// Only the DN, GUID, unique id and name columns are loaded, which is what
			// setTableDataWithDO reads under ADSMOUDetails.
			sq.addSelectColumn(column);
			dataObj = CommonUtil.getPersistence().get(sq);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Method to fetch the number of OU for the given defaultNamingContext and order details sent in the Popup request.
	 * @param defaultNamingContext - the base domain for the OU.
	 * @param c - the Criteria to filter the OU.
	 * @returns count - the number of OUs satisfying the request parameters.
	 */
	private int getOUCount(String defaultNamingContext,Criteria c,Long loginId, ArrayList ouList, String updateList, HashMap ouAndExcludeMap)
	{
		Connection connection=null;
		Integer ret = null;
		DataSet dataSet=null;
		
		try
		{
			String tableName="ADSMOUDetails";
			String domainName=DomainUtil.getDomainName(defaultNamingContext);
			// When the refresh flag is the string "true" (any case), the domain's OU data is
			// resynchronized before counting.
			if(updateList != null && updateList.equalsIgnoreCase("true"))
			{
				DomainHandler.updateDomainDatas(domainName, loginId, new String[]{"OU"});				
			}
			Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName,SelectQuery.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,SelectQuery.EQUAL));

			if(c!=null)
			{
				criteria = criteria.and(c);
			}
			Criteria ouCrit= null;
			if( ouList != null && !ouList.isEmpty()){
				for(int i=0;i<ouList.size();i++) {
					String ouDN =(String) ouList.get(i);
					Criteria crite = null;
					if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
						isExcludeChildOu = (Boolean) ouAndExcludeMap.get(ouDN);
					}
					
					if(isExcludeChildOu) {
						crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), ouDN ,SelectQuery.EQUAL);
					} else {
						// In the suffix case the DN is passed through EscapeUtil.getEscapedOuDN
						// before being used in ENDS_WITH.
						crite = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), EscapeUtil.getEscapedOuDN(ouDN) ,SelectQuery.ENDS_WITH);
					}
					if(i==0)
					{
						ouCrit = crite;
					}
					else
					{
						ouCrit=ouCrit.or(crite);
					}
				}
				criteria = criteria.and(ouCrit);
			}
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(tableName));
			if (criteria != null) {
				sq.setCriteria(criteria);
			}
			// A single COUNT(*) over the same criteria. The loop keeps the value from the last row
			// returned.
			Column countColumn = Column.getColumn(null, "*");
			sq.addSelectColumn(countColumn.count());
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(sq, connection);
			while(dataSet.next()){
				ret=(Integer)dataSet.getValue(1);  
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		finally
		{
	    	DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return ret == null ? 0 : ret;
	}
	/**
	 * Search data is not provided here either; the call does nothing.
	 */
	public void fillSearchDataModel(PopupReqParams pdm, DataModel idataModel) {}
}
