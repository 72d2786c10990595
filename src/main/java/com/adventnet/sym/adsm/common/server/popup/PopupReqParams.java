/*
 * Turns the JSON of one popup request into typed fields, which the rest of the popup code reads
 * through getters. The constructor first sets defaults. It then runs setCommonProperties,
 * initFilterSpecificInputProps and initMenuItemSpecificInput in that order, each reading its own
 * keys from the same json object. A later step can overwrite a field set by an earlier one, as
 * happens with uniqueId. Each step catches and prints its own parse errors, so a bad key ends only
 * the rest of that step and leaves that step's later fields at their defaults. After construction,
 * setters can still change some values, and setCustomProps holds extra values keyed by name.
 */
package com.adventnet.sym.adsm.common.server.popup;

import com.adventnet.sym.adsm.common.server.api.ADMPRestAPIConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupReqParams {
	private JSONObject json = null;
	/**
	 * Paging defaults used when the request has none of start, end or range; see
	 * setRangeNavigationProperties for what partial input does.
	 */
	private Integer start = 1, end = 3, range = 3; 
	private String searchTxt = "", filterValue = "";
	private int fileServerType=1;
	
	/**
	 * loginId, sessionId and sessionKey are never read from the JSON, only set through their
	 * setters.
	 */
	private Long popupId = 1l, loginId=1l, actionId = 0L;
	private String sessionId = "";
	private Long sessionKey = 0L;
	
	private Integer objectTypeId = 1, viewModelId = 1;
	private Long popupDataModelId = 1L;
	private Long boardId=1l;
	/**
	 * Replaced as a whole, not merged, when the request has inputParams.
	 */
	private JSONObject inputParamsMap = new JSONObject();
	
	private String domainName, nodeClicked, folderPath, teamSelected, teamSelectedName, refresh, sortColumn, additionalInfo;
	private Integer exchType, reportId, objectId, generationId;
	private String rfConfigJSON;
	private String customParams;
	private ArrayList authOUList;
	private JSONObject filtersList, excludeFiltersList, prevSelItems, prevUnSelItems;
	private AdventNetResourceBundle rb;
	private boolean isAscDesc, isExcludeChildOU;
	private Long O365AccountId, gAppsWaadDomainId; //For fetching based on O365 specific accounts
	private String o365AccountSelected; //If Specific O365 accounts are selected for data
	public boolean isAccTeamsPopup;
	private ADMPAuthObject authObject;
	private String customMessage = null;
	private boolean applyOURestriction;
	private Long roleActionId;
	private PopupDataModel pdmObject = null;
	private String schemaGUID = null;
	private ArrayList topSelectedNodes, undeterminedNodes;
	private Properties customProps = new Properties();
	private String uniqueId = null;
	private int fileSystemType;
	private Long templateCategoryId;
	private JSONObject selectedNode = null;
	private String policyAction = "";
	private boolean isPopupOpeningAction = false;
	private Integer apiVersion;
	
	/**
	 * Properties is a Hashtable, so a null key or value here throws NullPointerException.
	 */
	public void setCustomProps(String key, Object val)
	{
		customProps.put(key,val);
	}
	
	public Object getCustomProps(String key)
	{
		return customProps.get(key);
	}
	
	public Long getLoginId() {
		return loginId;
	}
	
	public Long getSessionKey() {
		return sessionKey;
	}
		
	/**
	 * Returns uniqueId, which holds the UNIQUE_ID sent inside inputParams, or "" when none was
	 * sent.
	 */
	public String gettaskQueueId()
	{
		return uniqueId;
	}
	
	public void settaskQueueId(String id)
	{
		this.uniqueId = id;
	}
	public void setBoardId(Long boardId) {
		this.boardId = boardId;
	}
	public void setLoginId(Long loginId) {
		this.loginId = loginId;
	}
	
	public void setSessionKey(Long sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	
	public String getSessionId() {
		return sessionId;
	}
	
	public ArrayList getAuthOUList()
	{
		return this.authOUList;
	}
	
	public String getCustomMessage()
	{
		return customMessage;
	}
	
	public void setCustomMessage(String message)
	{
		customMessage = message;
	}
	
	public void setAuthOUList(ArrayList authOUList)
	{
		this.authOUList = authOUList;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	
	public JSONObject getInputParamsMap() {
		return inputParamsMap;
	}
	
	public void setInputParamsMap(JSONObject inputParamsMap) {
		this.inputParamsMap = inputParamsMap;
	}
	
	public void setApplyOURestriction(boolean ouRest)
	{
		applyOURestriction = ouRest;
	}
	
	public boolean getApplyOURestriction()
	{
		return this.applyOURestriction;
	}
	
	public int getFileServerType() {
		return fileServerType;
	}
	
	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}
		
	/**
	 * json must not be null, since optJSONObject and optString are called on it outside any try
	 * block. selectedNode is null when selectedNodeProps is missing or not an object, and
	 * policyAction is "" when absent.
	 */
	public PopupReqParams(JSONObject json) {
		this.json = json;
		domainName = ""; exchType = 2003;
		prevSelItems = new JSONObject(); prevUnSelItems = new JSONObject();
		nodeClicked = null; folderPath = null; teamSelected = null; isAccTeamsPopup = false; teamSelectedName = null;
		refresh = "false"; sortColumn = ""; isAscDesc = true; isExcludeChildOU = false; O365AccountId = null;
		o365AccountSelected = ""; gAppsWaadDomainId = null; additionalInfo = "";
		applyOURestriction = false;
		authOUList = new ArrayList();
		filtersList = new JSONObject(); excludeFiltersList = new JSONObject();
		roleActionId = 0L;
		topSelectedNodes = new ArrayList();
		undeterminedNodes = new ArrayList();
		uniqueId = "";
		templateCategoryId = 0L;
		selectedNode = json.optJSONObject("selectedNodeProps");
		fileSystemType = -1;
		policyAction = json.optString("policyAction");
		// Cleared first, so authObject stays null if setCommonProperties throws before reading it.
		setAuthObject(null);
		// The order matters: initMenuItemSpecificInput runs last, so its UNIQUE_ID read overrides
		// the one made in setCommonProperties.
		setCommonProperties();
		initFilterSpecificInputProps();
		initMenuItemSpecificInput();
	}
	
	public void setSelectedNode(JSONObject selectedNode){
		this.selectedNode = selectedNode;
	}
	
	public JSONObject getSelectedNode(){
		return selectedNode;
	}
	
	public boolean getIsPopupOpeningAction()
	{
		return isPopupOpeningAction;
	}
	
	private void setCommonProperties() {
		try {
			// popupId, objectTypeId, viewModelId and popupDataModelId are required; a missing one
			// throws, and every field after it in this method keeps its default.
			popupId= json.getLong("popupId");
			if(json.has("actionId")) {
				actionId = json.getLong("actionId");
			}
			objectTypeId= json.getInt("objectTypeId");
			viewModelId= json.getInt("viewModelId");
			popupDataModelId= json.getLong("popupDataModelId");
			// Looks up the data model through the shared PopupSingleton with the popup id and
			// login id held at this point, and keeps it in pdmObject.
			pdmObject = PopupSingleton.getInstance().getPopupSelection(this.getPopupId(), this.getLoginId()).getPDM(this.popupDataModelId);
			// domainName and authObject must be Java objects of those types placed in the JSON,
			// not parsed text; another type throws ClassCastException, which is not a
			// JSONException and so leaves the constructor.
			domainName= (String)json.get("domainName");
			setAuthObject((ADMPAuthObject)json.get("authObject"));
			// The text undefined and a missing key both keep the 2003 default; getInt also reads
			// numeric text, so "2010" becomes 2010.
			if(json.has("exchType") && !(json.get("exchType").toString().equalsIgnoreCase("undefined"))) {
				exchType = json.getInt("exchType");	
			}
			if(json.has("schemaGUID"))
			{
				setSchemaGUID(json.getString("schemaGUID"));
			}
			if(json.has("inputParams")) {
				// inputParams is turned to text and parsed again, so it may arrive as an object or
				// as JSON text; if it has no UNIQUE_ID, uniqueId is set to "".
				String s = json.get("inputParams") .toString();
				JSONObject jsonObject = new JSONObject(s);
				String uniqueId ="";
				if(jsonObject.has("UNIQUE_ID")) {
					uniqueId = jsonObject.getString("UNIQUE_ID");
				}
				settaskQueueId(uniqueId);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initMenuItemSpecificInput() {
		try {
			if(json.has("searchText")) {
				searchTxt = json.getString("searchText");
			}
			if(json.has("filterValue")) {
				filterValue = json.get("filterValue").toString();
			}
			if(json.has("fileServerType")) {
				fileServerType = json.getInt("fileServerType");
			}
			if(json.has("boardid")) {
				boardId = json.getLong("boardid");
			}
			// Any one of the three keys makes all three be read.
			if(json.has("start") || json.has("end") || json.has("range")) {
				setRangeNavigationProperties();
			}
			if(json.has("refresh")) {
				refresh = json.get("refresh").toString();	
			}
			if(json.has("inputParams")) {
				// Like setCommonProperties, this accepts inputParams both as an object and as
				// JSON text.
				Object inputParams = json.get("inputParams");
				inputParamsMap = (inputParams instanceof JSONObject) ? (JSONObject) inputParams : new JSONObject(inputParams.toString());
				// The data sources read the workflow flag as isWorkflow, isWorkFlow or
				// isWorkFlowMode, so the spelling the client sent is copied to the other two.
				String[] workflowKeys = {"isWorkflow", "isWorkFlow", "isWorkFlowMode"};
				// The first spelling found in list order is the source. Example: {isWorkFlow:
				// true} gains isWorkflow: true and isWorkFlowMode: true; keys already present are
				// never overwritten.
				for(String key : workflowKeys) {
					if(inputParamsMap.has(key)) {
						for(String otherKey : workflowKeys) {
							if(!inputParamsMap.has(otherKey)) {
								inputParamsMap.put(otherKey, inputParamsMap.get(key));
							}
						}
						break;
					}
				}
				// Overrides the uniqueId from setCommonProperties only when UNIQUE_ID is present.
				if(inputParamsMap.has("UNIQUE_ID")) {
					uniqueId = inputParamsMap.getString("UNIQUE_ID");
				}
			}
			if(json.has("folderPath")) {
				folderPath= json.getString("folderPath");
			}
			if(json.has("teamSelected")) {
				teamSelected= json.get("teamSelected").toString();
			}
			if(json.has("isAccTeamsPopup")) {
				isAccTeamsPopup = Boolean.parseBoolean(json.get("isAccTeamsPopup").toString());
			}
			if(json.has("teamSelectedName")) {
				teamSelectedName= json.get("teamSelectedName").toString();
			}
			if(json.has("topSelectedVals"))
			{
				// Values are appended in array order to the list the constructor made, and
				// duplicates are kept.
				JSONArray topSelectedVals = json.getJSONArray("topSelectedVals");
				for(int i=0; i<topSelectedVals.length(); i++) {
					String selectedVal = topSelectedVals.getString(i);
					topSelectedNodes.add(selectedVal);
				}
			}
			if(json.has("undeterminedVals"))
			{
				JSONArray undeterminedVals = json.getJSONArray("undeterminedVals");
				for(int i=0; i<undeterminedVals.length(); i++) {
					String selectedVal = undeterminedVals.getString(i);
					undeterminedNodes.add(selectedVal);
				}
			}
			if(json.has("authOUList")) {
				// Calls the JSONObject overload, which appends to authOUList instead of replacing
				// it.
				setAuthOUList(json);
			}
			if(json.has("reportId")) {
				reportId= json.getInt("reportId");
			}
			if(json.has("objectId")) {
				objectId= json.getInt("objectId");
			}
			if(json.has("generationId")) {
				generationId= json.getInt("generationId");
			}
			if(json.has("roleActionId")) {
				roleActionId = json.getLong("roleActionId");
			}
			if(json.has("rfConfigJSON")) {
				rfConfigJSON= json.getString("rfConfigJSON");
			}
			if(json.has("customParams")) {
				customParams= json.get("customParams").toString();
			}
			// These three are always reassigned here: "" and true and false when absent.
			// Boolean.valueOf is true only for the text true in any letter case, so 1 or yes reads
			// as false.
			sortColumn = json.has("sortColumn") ? json.getString("sortColumn") : "";
			isAscDesc = json.has("isAscDesc") ? Boolean.valueOf(json.get("isAscDesc").toString()) : true;
			isExcludeChildOU = json.has("isExcludeChildOU") ? Boolean.valueOf(json.get("isExcludeChildOU").toString()) : false;
			if(json.has("O365AccountId"))
			{
				// Must be a JSON object; an empty object leaves the id null, otherwise its
				// O365_ACCOUNT_ID is read.
				JSONObject tempJSON = json.getJSONObject("O365AccountId");
				
				if (tempJSON != null && !tempJSON.isEmpty()) {
					O365AccountId=tempJSON.getLong("O365_ACCOUNT_ID");
				}
			}
			// o365AccountSelected wins over m365AccountName when both are sent.
			if(json.has("o365AccountSelected")) {
				o365AccountSelected = json.optString("o365AccountSelected");
			}
			else if(json.has("m365AccountName")) {
				o365AccountSelected = json.optString("m365AccountName");
			}
			if(json.has("gAppsWaadDomainId"))
			{
				gAppsWaadDomainId = json.getLong("gAppsWaadDomainId");
			}

			// Falls back to "[]" here, but stays "" from the constructor if an earlier key in this
			// method failed to parse.
			additionalInfo = json.has("additionalInfo") ? json.get("additionalInfo").toString() : "[]";
			if(json.has("templateCategoryId"))
			{
				templateCategoryId = json.getLong("templateCategoryId");
			}
			if(json.has("fileSystemType")) {
				fileSystemType = json.getInt("fileSystemType");
			}
			if(json.has("isPopupOpeningAction")) {
				isPopupOpeningAction = json.getBoolean("isPopupOpeningAction");
			}
			// Without a numeric api_version, optInt returns the last entry of
			// ADMPRestAPIConstants.API_VERSION_VALUE.
			apiVersion = json.optInt("api_version",ADMPRestAPIConstants.API_VERSION_VALUE[ADMPRestAPIConstants.API_VERSION_VALUE.length-1]);
			
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}
	
	/**
	 * Catches any Exception, so a bad value such as a non-object selectedList ends the method with
	 * the earlier keys already applied.
	 */
	private void initFilterSpecificInputProps() {
		try {
			if(json.has("nodeClicked")) {
				nodeClicked = json.get("nodeClicked").toString();
			}
			if(json.has("selectedList")) {
				filtersList = json.getJSONObject("selectedList");
			}
			if(json.has("unSelectedList")) {
				excludeFiltersList = json.getJSONObject("unSelectedList");
			}
			if(json.has("prevSelItems")) {
				prevSelItems = json.getJSONObject("prevSelItems");
			}
			if(json.has("prevUnSelItems")) {
				prevUnSelItems = json.getJSONObject("prevUnSelItems");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads start, end and range in that order and stops at the first missing or non-numeric one.
	 * Example: with only start=11 sent, start becomes 11 while end and range stay 3.
	 */
	private void setRangeNavigationProperties() {
		try {
			start = json.getInt("start");
			end = json.getInt("end");
			range = json.getInt("range");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Accepts authOUList as a JSON array or as array text; each element is stored by its toString,
	 * so numbers become strings.
	 */
	private void setAuthOUList(JSONObject json)
	{
		try{
			JSONArray domainArray = new JSONArray();
			Object type = json.get("authOUList");
			
			if(type instanceof JSONArray){
				domainArray = (JSONArray)type;
			}else{
				domainArray = new JSONArray(type.toString());
			}
			if(domainArray != null){
				for(int i=0; i<domainArray.length(); ++i){
					authOUList.add(domainArray.get(i).toString());
				}
			}
		}catch(JSONException jsEx){
			jsEx.printStackTrace();
		}
	}
	
	public AdventNetResourceBundle getRb() {
		return rb;
	}

	public void setRb(AdventNetResourceBundle rb) {
		this.rb = rb;
	}

	public Long getPopupId() {
		return popupId;
	}

	public Integer getObjectTypeId() {
		return objectTypeId;
	}

	public Integer getViewModelId() {
		return viewModelId;
	}
	
	public Long getO365AccountId() {
		return O365AccountId;
	}
	
	public String getO365AccountName() {
		return o365AccountSelected;
	}
	
	public Long getGAppsWaadDomainId() {
		return gAppsWaadDomainId;
	}

	public Long getPDMId() {
		return popupDataModelId;
	}

	public String getSearchTxt() {
		return searchTxt;
	}
	public void setSearchTxt(String searchTxt) {
		this.searchTxt = searchTxt;
	}
	public String getFilterValue() {
		return filterValue;
	}

	public Long getBoardId() {
		return boardId;
	}
	
	public Integer getStartingIndex() {
		return start;
	}
	
	public Integer getRange() {
		return range;
	}

	public Integer getToIndex() {
		return end;
	}
	
	public String getDomainName() {
		return domainName;
	}

	public Integer getExchType() {
		return exchType;
	}
	
	public String getNodeClicked() {
		return nodeClicked;
	}
	
	public String getFolderPath() {
		return folderPath;
	}
	
	public String getTeamSelected() {
		return teamSelected;
	}
	
	public String getTeamSelectedName() {
		return teamSelectedName;
	}
	
	public JSONObject getPrevSelItems() {
		return prevSelItems;
	}
	
	public JSONObject getPrevUnSelItems() {
		return prevUnSelItems;
	}
	
	public String getRefreshFlag() {
		return refresh;
	}
	public JSONObject getFiltersList() {
		return filtersList;
	}
	public JSONObject getExcludeFiltersList() {
		return excludeFiltersList;
	}
	
	public Long getActionId() {
		return actionId;
	}
	
	public Integer getReportId() {
		return reportId;
	}
	
	public Integer getObjectId() {
		return objectId;
	}
	
	public Integer getGenrationId() {
		return generationId;
	}
	
	public Long getRoleActionId() {
		return roleActionId;
	}
	
	public String getRfConfig() {
		return rfConfigJSON;
	}
	
	public String getCustomParams() {
		return customParams;
	}
	
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	
	public ADMPAuthObject getAuthObject() {
		return authObject;
	}
	
	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
	}
	
	public String getsortColumn() {
		return sortColumn;
	}
	
	public boolean getisAscDesc() {
		return isAscDesc;
	}
	
	public boolean getIsExcludeChildOU() {
		return isExcludeChildOU;
	}
	
	public String getSchemaGUID()
	{
		return schemaGUID;
	}
	
	public void setSchemaGUID(String schemaGUID)
	{
		this.schemaGUID = schemaGUID;
	}
	
	public ArrayList getTopSelectedNodes() {
		return topSelectedNodes;
	}

	public void setTopSelectedNodes(ArrayList topSelectedNodes) {
		this.topSelectedNodes = topSelectedNodes;
	}
	
	public ArrayList getUndeterminedNodes() {
		return undeterminedNodes;
	}

	public void setUndeterminedNodes(ArrayList undeterminedNodes) {
		this.undeterminedNodes = undeterminedNodes;
	}
	public int getFileSystemType() {
		return fileSystemType;
	}
	
	public String getPolicyAction()
	{
		return policyAction;
	}

	public Integer getAPIVersion() {
		return apiVersion;
	}
	
	/**
	 * Parses customParams again on each call. Returns "" when customParams is null or empty or
	 * lacks the key; text that is not a JSON object makes the parse throw out of this method.
	 */
	public String getCustomParams(String key)
	{
		String value = "";
		if(customParams!=null && !customParams.isEmpty()) {
			JSONObject params = new JSONObject(customParams);
			value = params.optString(key,"");
		}
		return value;
	}
}
