/*
 * Builds JSON summaries of a workflow request task for display, and writes changed input values
 * back to storage. getTaskDetails takes one of two paths. When a user-creation id exists, it reads
 * creation status, input details and custom attributes through AddUserHandler. Otherwise it
 * queries result rows with getRequestResultRows, converts them with convertResultDetails, and adds
 * getObjectDetails and the task inputs. requestActionId and reqMonitorTaskId are shared state that
 * drive the queries. The methods catch exceptions and print the stack trace, except
 * getRevertDuration and getObjectTableKey, so callers of the others get partial output instead of
 * an exception.
 */
package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUpdateHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public class WFTask
{
	/**
	 * Must be set before updateInputValues gets a Container parameter, because that method
	 * compares it with compareTo directly.
	 */
	Long requestActionId = null;
	/**
	 * Used as the key when getSingleInputId looks up the ReqMonitorTaskInputDetails row.
	 */
	Long reqMonitorTaskId = 1l;
	ArrayList<Properties> additionalExeActions = null;
	ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
	private String domainName = "";

	/**
	 * Returns whatever keys were put before any failure, so the object may lack RESULT_DETAIL_LIST
	 * or INPUT_DETAILS.
	 */
	public JSONObject getTaskDetails(AdventNetResourceBundle rb) {
		JSONObject taskObj = new JSONObject();

		try {

			Hashtable multipleValuesSids = new Hashtable();

			taskObj.put("TASK_ID",getReqMonitorTaskId());
			taskObj.put("REQUEST_ACTION_ID",getRequestActionId());
			taskObj.put("REQUEST_ACTION",rb.getString(getReqActionName()));
			taskObj.put("RESULT_COUNT",getReqActionResultCount());

			if (getUserCreationId() != null) {
				
				ArrayList<Hashtable> attribList1 = getUserDetailsAttribList();

				List<Hashtable> userInputDetails = AddUserHandler.getInstance().getUserDetailsList(getUserCreationId(),attribList1);
			
				// The status attribute is added only after the input-details lookup, so it goes to
				// getCreationStatus and not to getUserDetailsList.
				Hashtable hash1 = new Hashtable();
				hash1.put("RELATIONAL_TYPE",0);
				hash1.put("ATTRIB_COLUMN_NAME","CREATION_MESSAGE");
				hash1.put("ATTRIB_LDAP_NAME","Status");
				hash1.put("ATTRIB_DISP_NAME","admp.mgmt.common.text.status");
				attribList1.add(hash1);

				ArrayList<Hashtable> resultList = AddUserHandler.getInstance().getCreationStatus(getUserCreationId(), attribList1);
			
				// All creation-status entries go into one inner array, which is wrapped in a
				// one-element outer array. For example, two result items with three entries each
				// give one inner array of six objects.
				JSONArray resultDetailsList = new JSONArray();
				JSONArray resultDetail = new JSONArray();
				for(Hashtable resultItem : resultList) {

					ArrayList<Hashtable> resultEntryList = (ArrayList)resultItem.get("USER_VALUES");
					for(Hashtable resultEntry : resultEntryList) {
				
						JSONObject resultData = new JSONObject();

						resultData.put("LDAP_NAME",resultEntry.get("ATTRIB_LDAP_NAME"));
						resultData.put("DISPLAY_NAME",rb.getString((String)resultEntry.get("ATTRIB_DISP_NAME")));
						// An entry without a value shows "-" so the display always has a VALUE.
						if(resultEntry.containsKey("ATTRIB_VALUE")) {

							resultData.put("VALUE",resultEntry.get("ATTRIB_VALUE"));
						} else {
							resultData.put("VALUE","-");
						}	
						resultDetail.put(resultData);
					}
				}
				// Custom attributes are keyed by user index and then by attribute name. Only the
				// first value of each list is shown, and it is appended after the standard
				// attributes in the same inner array.
				Hashtable customAttributeList = AddUserHandler.getInstance().getCustomAttributesList(getUserCreationId());
				for (Object userIndex : customAttributeList.keySet()) {
					Hashtable cutomAttributes = (Hashtable) customAttributeList.get(userIndex);
					for (Object attribute : cutomAttributes.keySet()) {
						JSONObject customAttribDetail = new JSONObject();
						customAttribDetail.put("LDAP_NAME", attribute);
						customAttribDetail.put("DISPLAY_NAME", attribute);
						customAttribDetail.put("VALUE", ((List) cutomAttributes.get(attribute)).get(0));
						resultDetail.put(customAttribDetail);
					}
				}

				resultDetailsList.put(resultDetail);
				taskObj.put("RESULT_DETAIL_LIST",resultDetailsList);

				// Input labels here are LDAP names, not display names.
				JSONArray multipleInputs = new JSONArray();
				
				for(Hashtable userInputDetail : userInputDetails) {

					List<Hashtable> userValues = (List)userInputDetail.get("USER_VALUES");

					for(Hashtable userValue : userValues) {

						JSONObject userInput = new JSONObject();

						userInput.put("label",userValue.get("ATTRIB_LDAP_NAME"));
						userInput.put("value",userValue.get("ATTRIB_VALUE"));

						multipleInputs.put(userInput);
					}
				}
				// The same custom attributes are listed again, this time as label/value inputs.
				for (Object userIndex : customAttributeList.keySet()) {
					Hashtable cutomAttributes = (Hashtable) customAttributeList.get(userIndex);
					for (Object attribute : cutomAttributes.keySet()) {

						JSONObject userInput = new JSONObject();

						userInput.put("label", attribute);
						userInput.put("value", ((List) cutomAttributes.get(attribute)).get(0));

						multipleInputs.put(userInput);
					}
				}

				taskObj.put("INPUT_DETAILS",multipleInputs);
			} else {

				// These are the same fixed paging and sort properties that getObjectDetails
				// passes.
				Hashtable requestProperties = new Hashtable();
				requestProperties.put("RANGE", 0);
				requestProperties.put("FROM_INDEX", 1l);
				requestProperties.put("attributeId", 11001);
				requestProperties.put("ascending", "true");

				// multipleValuesSids is shared between the row query and convertResultDetails,
				// which reads per-object multi-valued lists from it by OBJECT_GUID.
				taskObj.put("RESULT_DETAIL_LIST", convertResultDetails(getRequestResultRows(requestProperties, getColumnList(), multipleValuesSids,CommonUtil.ADMIN_LOGIN_ID), getColumnList(), multipleValuesSids, rb));
				taskObj.put("OBJECT_DETAILS", getObjectDetails());
				
				ArrayList<AdmpInput> inputList = getInputList();

				JSONArray multiInput = new JSONArray();

				// A single input yields one label/value pair. A multiple input is flattened so
				// each option becomes its own pair, for example three options give three entries.
				for(AdmpInput input : inputList) {

					if (!input.getIsMultiple()) {
						JSONObject inputObject = new JSONObject();
						
						inputObject.put("label", input.getName());
						inputObject.put("value", input.getValue());
						
						multiInput.put(inputObject);
					} else {

						ArrayList<FcOption> options = input.getMultipleInput();
						
						for(FcOption option : options) {
							JSONObject inputObject = new JSONObject();
						
							inputObject.put("label",option.getLabel());
							inputObject.put("value",option.getValue());
							multiInput.put(inputObject);
						}
					}
				}
				taskObj.put("INPUT_DETAILS",multiInput);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		return taskObj;
	}
	/**
	 * Queries two fixed attributes per result row and returns one JSON object per row, keyed by
	 * LDAP name. The value is read from the row by ATTRIB_ID, 1 for sAMAccountName and 2 for
	 * domainName. The array is empty if there are no rows or the query fails.
	 */
	private JSONArray getObjectDetails() {
		JSONArray objectDetailsList = new JSONArray();
		try {
			ArrayList<HashMap> attribList = new ArrayList<HashMap>();
			
			HashMap hash1 = new HashMap();
			hash1.put("RELATIONAL_TYPE",0);
			hash1.put("ATTRIB_ID",1);
			hash1.put("ATTRIB_COLUMN_NAME","SAM_ACCOUNT_NAME");
			hash1.put("ATTRIB_LDAP_NAME","sAMAccountName");
			hash1.put("TABLE_NAME","ADSMUserGeneralDetails");
			hash1.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.sam_name");

			attribList.add(hash1);
			
			HashMap hash2 = new HashMap();
			hash2.put("RELATIONAL_TYPE",0);
			hash2.put("ATTRIB_ID",2);
			hash2.put("ATTRIB_COLUMN_NAME","DOMAIN_NAME");
			hash2.put("ATTRIB_LDAP_NAME","domainName");
			hash2.put("TABLE_NAME","ADSMUserGeneralDetails");
			hash2.put("ATTRIB_DISP_NAME","admp.common.attrib_disp_name.domain_name");
			attribList.add(hash2);
			
			Hashtable requestProperties = new Hashtable();
			requestProperties.put("RANGE", 0);
			requestProperties.put("FROM_INDEX", 1l);
			requestProperties.put("attributeId", 11001);
			requestProperties.put("ascending", "true");
			// A fresh empty table is passed because multi-valued attributes are not used here.
			ArrayList<HashMap> resultList = getRequestResultRows(requestProperties, attribList, new Hashtable(),CommonUtil.ADMIN_LOGIN_ID);
			for(HashMap result : resultList) {

				JSONObject resultData = new JSONObject();

				for(HashMap column : attribList) {
					
					// With org.json, putting a null value removes the key, so a row missing an
					// attribute leaves that key out.
					resultData.put(column.get("ATTRIB_LDAP_NAME").toString(),result.get(column.get("ATTRIB_ID")));
				}
			
				objectDetailsList.put(resultData);
			}



		} catch(Exception e) {

			e.printStackTrace();

		}

		return objectDetailsList;
	}
	/**
	 * Produces one inner array per result row with one object per column. VALUE is taken first
	 * from the row by ATTRIB_ID, then from that object's multi-valued list, and is "-" otherwise.
	 */
	private static JSONArray convertResultDetails(ArrayList<HashMap> resultList, ArrayList<HashMap> columnList, Hashtable multipleValuesSids,AdventNetResourceBundle rb) {

		JSONArray resultDetailList = new JSONArray();

		
		WFAttributeHandler.getInstance();
		WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, ReportsUtil.TABLE_KEY,null);

		try {

			for(HashMap result : resultList) {

				String objectGUID = (String)result.get("OBJECT_GUID");
				// multipleValueProps is null when the object has no multi-valued entries, which
				// sends every unmatched column to "-".
				Hashtable multipleValueProps = (Hashtable)multipleValuesSids.get(objectGUID);
				JSONArray resultDetail = new JSONArray();

				for(HashMap column : columnList) {

					JSONObject resultData = new JSONObject();

					resultData.put("LDAP_NAME",column.get("ATTRIB_LDAP_NAME"));
					resultData.put("DISPLAY_NAME",rb.getString((String)column.get("ATTRIB_DISP_NAME")));

					if (result.containsKey(column.get("ATTRIB_ID"))){
						resultData.put("VALUE",result.get(column.get("ATTRIB_ID")));
					} else if(multipleValueProps != null) {

						ArrayList multipleValuesList = (ArrayList)multipleValueProps.get(column.get("ATTRIB_ID"));
						
						if (multipleValuesList != null) {
							
							JSONArray multipleValueArray = new JSONArray();

							// The list is copied element by element, so VALUE becomes a JSON array
							// rather than a single value.
							for(Object value : multipleValuesList) {
								multipleValueArray.put(value);
							}
							resultData.put("VALUE",multipleValueArray);

						} else
						{
							resultData.put("VALUE","-");
						}
						
					} else {
						
						resultData.put("VALUE","-");
					}

					resultDetail.put(resultData);
				}
				resultDetailList.put(resultDetail);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return resultDetailList;
	}
	/**
	 * Acts only when paramName is "Container" and ignores every other name. For the listed object
	 * create and modify actions, the new container is written into the layout's creation details
	 * and into each bulk entry's OU_NAME field. For any other action, it sets SERVER_VALUE on the
	 * multi-input row whose CLIENT_VALUE is "Container".
	 */
	public void updateInputValues(String paramName, String paramValue) {

		try {

			if(paramName.equals("Container")) {
				
				if ((requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) == 0)) {

					HashMap resultMap = getRequestUserCreationDetails();

					String domainName = (String)resultMap.get("DOMAIN_NAME");
					Long userCreationID = (Long)resultMap.get("USER_CREATION_ID");
					Long layoutId = (Long)resultMap.get("LAYOUT_ID");

					FcLayoutUpdateHandler.updateObjectCreationIdDetails(userCreationID, domainName, paramValue, layoutId);

					// The template category and object index ids identify which bulk field entries
					// get the new OU_NAME.
					Long templateCategoryId = FcLayoutViewHandler.getTemplateCategoryId(layoutId);
					ArrayList<Long> objectIndexIds = FcLayoutViewHandler.getObjectIndexIds(userCreationID);

					FcLayoutUpdateHandler.updateBulkMgmtFieldEntries(objectIndexIds, templateCategoryId, "OU_NAME", paramValue);
				} else {

					// Is 0 if the lookup failed, which matches no real input row.
					Long singleInputId = getSingleInputId();
					
					Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID"), singleInputId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput", "CLIENT_VALUE"), paramName, QueryConstants.EQUAL));
					DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput", criteria);
					Row row = dataObject.getFirstRow("ReqMonitorTaskMultiInput");
					row.set("SERVER_VALUE", paramValue);
					// updateRow only marks the row as changed inside the DataObject. The
					// persistence update call is what writes the change to storage.
					dataObject.updateRow(row);
					CommonUtil.getPersistence().update(dataObject);
				}
			}

		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads TASK_SINGLE_INPUT_ID from the first ReqMonitorTaskInputDetails row for this task. It
	 * returns 0 if any step throws.
	 */
	private Long getSingleInputId() {
		Long inputId = 0l;
		try {

			Criteria criteria = new Criteria(Column.getColumn("ReqMonitorTaskInputDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ReqMonitorTaskInputDetails", criteria);
			Row row = dataObject.getFirstRow("ReqMonitorTaskInputDetails");
			inputId = (Long)row.get("TASK_SINGLE_INPUT_ID");

		} catch (Exception e){
			e.printStackTrace();
		}
		return inputId;
	}
	/**
	 * Scans every action, so when several revert durations are present the last matching one wins.
	 * Returns an empty string when none of the three revert names appears.
	 */
	public static String getRevertDuration(ArrayList<Properties> additionalExeActions, AdventNetResourceBundle rb) {

		String revertDuration = "";
		
		for(Properties prop : additionalExeActions) {

			String actionName = prop.getProperty("actionName");
			
			if (actionName.equals("REVERT_GROUP_MEMBERSHIP_DURATION") || actionName.equals("REVERT_PERMISSION_DURATION") || actionName.equals("REVERT_ENABLE_USER_DURATION")) {
				revertDuration = WorkFlowUtil.getDurationDescription(prop.getProperty("value"),rb);
			}
		}
		return revertDuration;
	}

	
	/**
	 * The key starts as ReportsUtil.TABLE_KEY. O365 management or revoke actions switch it to
	 * GROUP_ID for group actions and to O365_TABLE_KEY for the rest. reportId matters only for the
	 * send-notification check.
	 */
	public String getObjectTableKey(Integer reportId) {
		String tableKey = ReportsUtil.TABLE_KEY;
		if (WorkFlowUtil.isO365MgmtAction(requestActionId) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
			if (Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(requestActionId) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(requestActionId)) {
				tableKey = "GROUP_ID";
			} else {
				tableKey = ReportsUtil.O365_TABLE_KEY;
			}
		}
		// This check runs last, so a notification for an O365 report always ends with
		// O365_TABLE_KEY.
		if (requestActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID) && Arrays.asList(ReportsUtil.o365reports).contains(reportId)) {
			tableKey = ReportsUtil.O365_TABLE_KEY;
		}
		return tableKey;
	}
}
