/*
 * Checks and converts REST API calls for workflow self-service actions into the parameter object
 * used to raise a workflow request. It also reads back request listings and per-user execution
 * results. isParametersPresent checks the PARAMS payload for the given REQUEST_ACTION.
 * getActionParams then parses PARAMS again and turns it into label/value entries under
 * inputValue.multipleInput. For MODIFY_USER_ATTRIBUTES it first calls importMUAAndGetInputDetails,
 * which stores the user data through AddUserHandler and returns a userCreationId. getAllRequests
 * and getRequestDetails wrap WorkFlow.getAllRequests and add WFViewRequest details to each entry,
 * isValidDuration checks a duration against its type, and getWFExecuteDetails walks the
 * request-to-task-result joins.
 */
package com.adventnet.sym.adsm.common.webclient.api.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIErrorHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without an instance; it takes its API error
 * handling from ADMPAPIErrorHandler.
 */
public class WorkflowAPIUtil extends ADMPAPIErrorHandler
{
	/**
	 * Each caught exception in this class is logged here at INFO with an empty message before it
	 * is rethrown as a coded exception or swallowed.
	 */
	private static Logger out = Logger.getLogger("APILogger");

	public static final String MODIFY_USER_ATTRIBUTES = "MODIFY_USER_ATTRIBUTES";
	public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
	public static final String ADD_GROUP = "ADD_GROUP";
	public static final String REMOVE_GROUP = "REMOVE_GROUP";
	public static final String RESET_PASSWORD = "RESET_PASSWORD";
	public static final String UNLOCK_ACCOUNT = "UNLOCK_ACCOUNT";
	
	/**
	 * Allow-list checked by isParametersPresent; an action outside it skips every payload check
	 * there and still passes.
	 */
	public static final String REQUEST_ACTIONS[] = 
	{
			MODIFY_USER_ATTRIBUTES,
			CHANGE_PASSWORD,
			ADD_GROUP,
			REMOVE_GROUP,
			RESET_PASSWORD,
			UNLOCK_ACCOUNT
	};

	public static String ADSMRequestActionDetails = "ADSMRequestActionDetails";
	public static String ADSMRequestActionInputs = "ADSMRequestActionInputs";

	/**
	 * Returns true or throws, and never returns false. A missing or unlisted REQUEST_ACTION
	 * returns true with no checks. Key checks use JSONObject.has, which is case-sensitive, so
	 * MODIFY_USER_ATTRIBUTES needs the exact key SAMACCOUNTNAME.
	 */
	public static boolean isParametersPresent(HttpServletRequest request) throws Exception
	{
		// Any failure inside, including a PARAMS value that is null or not valid JSON, ends in the
		// catch, which rethrows the same code "00000007". Callers cannot tell malformed JSON from
		// a missing key.
		try
		{
			String requestAction = request.getParameter("REQUEST_ACTION");
			if(requestAction != null && Arrays.asList(REQUEST_ACTIONS).contains(requestAction))
			{
				 // Only the exact string "true" selects the array form. A group action sent
				 // without it has PARAMS parsed as an object below, so an array payload is then
				 // rejected with "00000007".
				 if("true".equals(request.getParameter("IS_MULTI_VALUED")))
				{
					// Every element must be a JSON object for ADD_GROUP and REMOVE_GROUP, and must
					// carry both GROUP_SID and GROUP_NAME; the first element missing either stops
					// the check.
					JSONArray urlParams = new JSONArray(request.getParameter("PARAMS")); 
					
					if(requestAction.equals(ADD_GROUP) || requestAction.equals(REMOVE_GROUP))
					{
						for(int i = 0; i < urlParams.length(); i++)
						{
							JSONObject urlParam = urlParams.getJSONObject(i);
							
							String attributes[] = {"GROUP_SID","GROUP_NAME"};
							for(String attribute : attributes)
							{
								if(!urlParam.has(attribute))
								{
									throw new Exception("00000007");
								}
							}
						}
					}
				}
				else
				{
					// RESET_PASSWORD and UNLOCK_ACCOUNT only need PARAMS to parse as an object;
					// any keys are accepted for them.
					JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
					
					if(requestAction.equals(CHANGE_PASSWORD))
					{
						String attributes[] = {"PASSWORD"};
						for(String attribute : attributes)
						{
							if(!urlParams.has(attribute))
							{
								throw new Exception("00000007");
							}
						}
					}
					else if(requestAction.equals(MODIFY_USER_ATTRIBUTES))
					{
						String attributes[] = {"SAMACCOUNTNAME"};
						for(String attribute : attributes)
						{
							if(!urlParams.has(attribute))
							{
								throw new Exception("00000007");
							}
						}
					}
				}
			}
			return true;
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "",e);
			throw new Exception("00000007");
		}
	}

	/**
	 * Expects the request to have passed isParametersPresent, but reads PARAMS again with throwing
	 * getters, so a missing key still fails here. Any exception becomes "00001005". The result
	 * carries mode, requestAction (the workflow action ID), domainName, categoryId, priority,
	 * inputValue, guidList, loginId, subject and description.
	 */
	public static JSONObject getActionParams (HttpServletRequest request) throws Exception
	{
	
		JSONObject params = new JSONObject();

		try
		{
			Long actionId = null;
			String inputName = null;
			// The bundle is chosen per request and supplies the subject and description for every
			// action except CHANGE_PASSWORD.
			AdventNetResourceBundle rb = com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray multipleInput = new JSONArray();
			String subject = null;
			String description = null;
			String priority = null;
			String mode = null;
			
			String requestAction = request.getParameter("REQUEST_ACTION");

			
			Long loginId = ADMPAPIUtil.getLoginId(request);
			String domainName  = request.getParameter("domainName");
			// The domainName sent by the client is replaced by the DOMAIN_NAME that DomainHandler
			// returns, and that value is used for storage and for the result.
			JSONObject domainDetails = DomainHandler.getDomainDetails(domainName);
			domainName = domainDetails.getString("DOMAIN_NAME");
			String guid = ADMPAPIUtil.getGUID(request);
			// The target list always holds exactly one GUID, the one ADMPAPIUtil takes from the
			// request.
			ArrayList guidList = new ArrayList();
			guidList.add(guid);
			
			// Only CHANGE_PASSWORD uses the client's subject and description. The priority read
			// here is not used, because the result's priority is fixed to 1 below.
			subject = request.getParameter("subject");
			description = request.getParameter("description");
			priority = request.getParameter("priority");
			mode = request.getParameter("mode");
				
			// A null REQUEST_ACTION throws here and becomes "00001005". An action no branch
			// matches leaves actionId and inputName null and multipleInput empty.
			if(requestAction.equals(MODIFY_USER_ATTRIBUTES))
			{
				JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
				
				actionId = WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID;
				// The empty input name goes with entries built and persisted by
				// importMUAAndGetInputDetails; the userCreationId from that call links this
				// request to the stored user details.
				inputName = "";
				
				JSONObject inputDetails = WorkflowAPIUtil.importMUAAndGetInputDetails(loginId,domainName,urlParams);
				
				params.put("userCreationId", inputDetails.getLong("userCreationId"));
				multipleInput = inputDetails.getJSONArray("multipleInput");
				
				params.put("subject", rb.getString("admp.workflow.actions.sspwf.modifyUser.subject"));
				params.put("description", rb.getString("admp.workflow.actions.sspwf.modifyUser.description"));
				
			}
			else if(requestAction.equals(CHANGE_PASSWORD))
			{
				JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
				
				// Any JSON value is turned into text, so a boolean true becomes "true"; when the
				// key is absent the flag defaults to "false".
				String isUMCPEnabled = (urlParams.has("IS_UMCP_ENABLED")? urlParams.get("IS_UMCP_ENABLED").toString() : "false");

				actionId = WorkFlowUtil.PASSWORD_ACTION_ID;
				inputName = "Password";
				JSONObject fieldObj = new JSONObject();
				fieldObj.put("label","Password");
				fieldObj.put("value",urlParams.getString("PASSWORD"));
				fieldObj.put("isSelected","false");
				multipleInput.put(fieldObj);
			
				fieldObj = new JSONObject();
				fieldObj.put("label","UserMustChangePwd");
				fieldObj.put("value",isUMCPEnabled);
				fieldObj.put("isSelected","false");
				multipleInput.put(fieldObj);
				
				params.put("subject", subject);
				params.put("description", description);
					
			}
			else if(requestAction.equals(RESET_PASSWORD))
			{
				JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
				
				actionId = WorkFlowUtil.SSP_WF_APPROVAL_PASSWORD_ACTION_ID;
				inputName = "Approval";
								
				// Each PARAMS key becomes one entry whose label is the key and whose value is the
				// raw JSON value, which is not forced to a string.
				for (Iterator it = urlParams.keys(); it.hasNext();)
				{
					JSONObject fieldObj = new JSONObject();
					String key = (String)it.next();
					fieldObj.put("label",key);
					fieldObj.put("value",urlParams.get(key));
					fieldObj.put("isSelected","false");
					multipleInput.put(fieldObj);
				}
				
				params.put("subject", rb.getString("admp.workflow.actions.sspwf.resetPassword.subject"));
				params.put("description", rb.getString("admp.workflow.actions.sspwf.resetPassword.description"));
			}
			else if(requestAction.equals(UNLOCK_ACCOUNT))
			{
				JSONObject urlParams = new JSONObject(request.getParameter("PARAMS"));
				
				actionId = WorkFlowUtil.SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID;
				inputName = "Approval";
								
				for (Iterator it = urlParams.keys(); it.hasNext();)
				{
					JSONObject fieldObj = new JSONObject();
					String key = (String)it.next();
					fieldObj.put("label",key);
					fieldObj.put("value",urlParams.get(key));
					fieldObj.put("isSelected","false");
					multipleInput.put(fieldObj);
				}
				
				params.put("subject", rb.getString("admp.workflow.actions.sspwf.unlockAccount.subject"));
				params.put("description", rb.getString("admp.workflow.actions.sspwf.unlockAccount.description"));
			}
			else if(requestAction.equals(ADD_GROUP))
			{
				JSONArray urlParams = new JSONArray(request.getParameter("PARAMS"));
				actionId = WorkFlowUtil.ADDTO_GROUP_ACTION_ID;
				inputName = "addToGroup";
				
				// One entry per group, with the group name as label and the SID as value. For
				// example, [{"GROUP_NAME":"Sales","GROUP_SID":"S-1-x"}] gives a single entry
				// labelled Sales.
				for(int i = 0; i < urlParams.length(); i++)
				{
					JSONObject urlParam = urlParams.getJSONObject(i);
					JSONObject fieldObj = new JSONObject();
					
					fieldObj.put("label",urlParam.getString("GROUP_NAME"));
					fieldObj.put("value",urlParam.getString("GROUP_SID"));
					fieldObj.put("isSelected","false");
					multipleInput.put(fieldObj);
				}
				
				params.put("subject", rb.getString("admp.workflow.actions.sspwf.addToGroup.subject"));
				params.put("description", rb.getString("admp.workflow.actions.sspwf.addToGroup.description"));
			}
			else if(requestAction.equals(REMOVE_GROUP))
			{
				JSONArray urlParams = new JSONArray(request.getParameter("PARAMS"));
				actionId = WorkFlowUtil.REMOVEFROM_GROUP_ACTION_ID;
				inputName = "removeFromGroup";
				
				for(int i = 0; i < urlParams.length(); i++)
				{
					JSONObject urlParam = urlParams.getJSONObject(i);
					JSONObject fieldObj = new JSONObject();
					
					fieldObj.put("label",urlParam.getString("GROUP_NAME"));
					fieldObj.put("value",urlParam.getString("GROUP_SID"));
					fieldObj.put("isSelected","false");
					multipleInput.put(fieldObj);
				}
				
				// After the listed groups, a fixed entry isRemoveAllGroup with value "false" is
				// appended, so it is always the last element.
				JSONObject fieldObj = new JSONObject();
				fieldObj.put("label","isRemoveAllGroup");
				fieldObj.put("value","false");
				fieldObj.put("isSelected","false");
				multipleInput.put(fieldObj);
				
				params.put("subject", rb.getString("admp.workflow.actions.sspwf.removeFromGroup.subject"));
				params.put("description", rb.getString("admp.workflow.actions.sspwf.removeFromGroup.description"));
			}

			// Every action's entries are wrapped as one multiple-valued input. The empty value and
			// the singleInputId of "-1" mean no single value is carried.
			JSONObject inputValue = new JSONObject();
			inputValue.put("name",inputName);
			inputValue.put("value","");
			inputValue.put("isMultiple","true");
			inputValue.put("singleInputId","-1");
			inputValue.put("multipleInput", multipleInput);
			
			params.put("mode", mode);
			params.put("requestAction", actionId);
			params.put("domainName", domainName);
			// categoryId and priority are constants here, whatever the caller sent.
			params.put("categoryId", 1);
			params.put("priority", 1);
			params.put("inputValue", inputValue);
			params.put("guidList", guidList);
			params.put("loginId", loginId);
			
			return params;
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "",e);
			throw new Exception("00001005");
		}


	}

	/**
	 * Makes two passes over the PARAMS keys. The first sorts each key by its LDAP-name lookup into
	 * known non-custom attributes (their IDs are collected) or other keys. The second pass takes
	 * each value and stores it as a user detail or as a custom value. Example, reading keys in
	 * iteration order: sAMAccountName with ID 10 and title with ID 20 give totalAttributes
	 * "10;20", validSelectedValues "10" and validSelected "20". Any failure becomes "00000007".
	 */
	public static JSONObject importMUAAndGetInputDetails(Long loginId,String domainName,JSONObject params) throws Exception
	{

		JSONObject inputDetails = new JSONObject();

		try
		{
			ArrayList<Hashtable> attributeList = new ArrayList<Hashtable>();
			ArrayList<Hashtable> userDetailsList = new ArrayList<Hashtable>();
			ArrayList customAttributeList = new ArrayList();
			ArrayList unKnownAttribtesList = new ArrayList();
			Hashtable userDetails = new <Hashtable>Hashtable();
			ArrayList customList = new ArrayList();
			String attributeIds = "";
			String customAttributeIds = "";
			String samAccAttribId = "";
			String attribIdstobeUpdated = "";
			
			for(Iterator paramList = params.keys(); paramList.hasNext();)
			{
				Object attributeKey = paramList.next();
				Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",attributeKey);
				
				// The custom test runs before the emptiness test, so ATTRIB_ID is read from the
				// lookup result even for a key that found no attribute.
				boolean isCustom = AddUserHandler.getInstance().isCustomAttribute(((Integer)attributesdetails.get("ATTRIB_ID")));

				if(!attributesdetails.isEmpty() && !isCustom)
				{
					// Hashtable equality keeps an attribute collected through an earlier key from
					// being added or counted again.
					if(!attributeList.contains(attributesdetails))
					{
						attributeList.add(attributesdetails);
						
						String attribId = ((Integer)attributesdetails.get("ATTRIB_ID")).toString();
						
						attributeIds = attributeIds + (attributeIds.equals("") ? attribId : ";"+attribId);
						
						// The sAMAccountName ID is kept apart from the IDs to update, so it
						// appears only in totalAttributes and validSelectedValues.
						if(attributeKey.toString().equalsIgnoreCase("sAMAccountName"))
						{
							samAccAttribId = attribId;
						}
						else
						{
							attribIdstobeUpdated = attribIdstobeUpdated + (attribIdstobeUpdated.equals("") ? attribId : ";"+attribId);

						}
					}
				}
				else
				{
					if(!unKnownAttribtesList.contains(attributeKey))
					{
						unKnownAttribtesList.add(attributeKey);
						// customAttributeIds holds the semicolon-joined LDAP key names here, not
						// numeric IDs.
						customAttributeIds = customAttributeIds + (customAttributeIds.equals("") ? attributeKey.toString() : ";"+attributeKey.toString());
					}
				}
			}
			
			
			// The second pass must follow the first, because it depends on the finished
			// unknown-key list and attributeList.
			for(Iterator paramList = params.keys(); paramList.hasNext();)
			{
				String attributeKey = (String)paramList.next();
				String attributeValue = params.getString(attributeKey);

				if(unKnownAttribtesList.contains(attributeKey))
				{
					Hashtable attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME",attributeKey);
					Boolean isMultiValue = AddUserHandler.getInstance().isCustomMultiValueAttribute(((Integer)attributesdetails.get("ATTRIB_ID")),attributeKey,"modification");
					
					// A multi-valued custom attribute is split on ";" into a list, so "a;b"
					// becomes [a, b] inside a Hashtable. A single value is stored unsplit in a
					// Properties object.
					if(isMultiValue)
					{
						String multiValue[] = attributeValue.split(";");
						ArrayList multiList = new ArrayList<String> (Arrays.asList(multiValue));
						
						Hashtable properties = new Hashtable();
						properties.put("CUSTOM_ATTRIB_NAME",attributeKey);
						properties.put("CUSTOM_ATTRIB_VALUE",multiList);
						customList.add(properties);
					}
					else
					{
						Properties properties = new Properties();
						properties.setProperty("CUSTOM_ATTRIB_NAME",attributeKey);
						properties.setProperty("CUSTOM_ATTRIB_VALUE",attributeValue);
						customList.add(properties);
					}
				}
				else
				{
					// Known keys are matched to their metadata by LDAP name, ignoring case, and
					// stored under the attribute's column name. A RELATIONAL_TYPE of 1 wraps the
					// value in a one-element list, and any other type stores the plain string.
					for(Hashtable hashtable : attributeList)
					{
						String ldapName = (String)hashtable.get("ATTRIB_LDAP_NAME");
						Integer relationalType = (Integer)hashtable.get("RELATIONAL_TYPE");

						if (relationalType == 1)
						{
							ArrayList list = new ArrayList();
							list.add(attributeValue);
							if(ldapName.equalsIgnoreCase(attributeKey))
							{
								userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"),list);
							}
						}
						else
						{
							if(ldapName.equalsIgnoreCase(attributeKey))
							{
								userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"),attributeValue);
							}
						}
					}
				}
			}
			
			// The list always gets exactly this one map, possibly empty, so the block guarded
			// below always runs and a user-list record is always created.
			userDetailsList.add(userDetails);
			customAttributeList.add(customList);

			Long userCreationId = null;

			if(!userDetailsList.isEmpty())
			{
				// The user list is created first so that its generated ID can key the detail rows.
				// The container is the domain's default, found from its default naming context.
				String defaultContainerName = com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil.getDefaultContainerName(DomainUtil.getDefaultNamingContext(domainName),new ArrayList());
			
				userCreationId = AddUserHandler.getInstance().addNewUserList("",domainName,defaultContainerName,0L,loginId);
				AddUserHandler.getInstance().addUserDetailsList(userCreationId,userDetailsList,attributeList,customAttributeList);
			}
			
			inputDetails.put("userCreationId",userCreationId);
			
			// Four entries with fixed labels are returned, in this order: the IDs to update, the
			// sAMAccountName ID, all known IDs, and the custom key names.
			JSONArray multipleInput = new JSONArray();
			JSONObject fieldObj = new JSONObject();
				
			fieldObj.put("label","validSelected");
			fieldObj.put("value",attribIdstobeUpdated);
			fieldObj.put("isSelected","false");
			multipleInput.put(fieldObj);
				
			fieldObj = new JSONObject();
			fieldObj.put("label","validSelectedValues");
			fieldObj.put("value",samAccAttribId);
			fieldObj.put("isSelected","false");
			multipleInput.put(fieldObj);
			
			fieldObj = new JSONObject();
			fieldObj.put("label","totalAttributes");
			fieldObj.put("value",attributeIds);
			fieldObj.put("isSelected","false");
			multipleInput.put(fieldObj);
			
			fieldObj = new JSONObject();
			fieldObj.put("label","customAttributes");
			fieldObj.put("value",customAttributeIds);
			fieldObj.put("isSelected","false");
			multipleInput.put(fieldObj);
			
			inputDetails.put("multipleInput", multipleInput);
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "",e);
			throw new Exception("00000007");
		}
		return inputDetails;
	}
	
	/**
	 * Builds one page of workflow requests from the PARAMS object. Defaults apply to absent keys:
	 * attributeId 11001, ascending true, searchFilter "0", startIndex 1 and toIndex 25. Any
	 * failure, including missing or invalid PARAMS, becomes "00000007".
	 */
	public static JSONObject getAllRequests(HttpServletRequest request,AdventNetResourceBundle rb) throws Exception
	{
		JSONObject result = new JSONObject();
		try
		{
			Long loginId = ADMPAPIUtil.getLoginId(request);
			JSONObject params = new JSONObject(request.getParameter("PARAMS"));
			
			String requestId = params.has("requestId") ? params.get("requestId").toString() : null;
			int attributeId = params.has("attributeId") ? params.getInt("attributeId") : 11001;
			boolean ascending = params.has("ascending") ? params.getBoolean("ascending") : true; 
			String searchFilter = params.has("searchFilter") ? params.get("searchFilter").toString() : "0";
			int startIndex = params.has("startIndex") ? params.getInt("startIndex") : 1; 
			int toIndex = params.has("toIndex") ? params.getInt("toIndex") : 25;
			JSONArray requestActions = params.has("requestActions") ? params.getJSONArray("requestActions") : null;
			Long requestMode = params.has("mode") ? params.getLong("mode") : null;

			Long[] requestActionArray = null;
			
			// An empty requestActions array is treated like an absent one, so null is passed on
			// and no action filter is built.
			if(requestActions != null && requestActions.length() > 0)
			{
				requestActionArray = new Long[requestActions.length()];
				for(int i = 0; i < requestActions.length(); i++)
				{
					requestActionArray[i] = requestActions.getLong(i);
				}
			}
			
			JSONObject requestDetailsList = WorkFlow.getAllRequests(startIndex, toIndex, searchFilter,WFAttributeHandler.getInstance().listRequestsAllColumns(), attributeId, ascending, loginId, requestId, rb,false, requestActionArray, true, true,requestMode);
			
			JSONArray requestDetails = requestDetailsList.getJSONArray("REQUEST_LIST");
			result.put("REQUEST_COUNT", requestDetailsList.getInt("REQUEST_COUNT"));
			// The list starts as an empty array so that accumulate below appends to it. One result
			// therefore still gives an array, and zero results give an empty array.
			result.put("REQUEST_LIST", new JSONArray());
			
			for(int i=0; i< requestDetails.length(); i++)
			{
				JSONObject requestDetail = requestDetails.getJSONObject(i);
				
				Long reqId = requestDetail.getLong("REQUEST_ID");
				// A WFViewRequest is built for each row, and its task details are refreshed before
				// they are read. The raw row is nested under REQUEST_DETAILS in the returned
				// object.
				WFViewRequest wfViewRequest = new WFViewRequest(reqId,rb);
				wfViewRequest.updateWFTaskDetails();
				result.accumulate("REQUEST_LIST", wfViewRequest.getRequestDetails(rb).put("REQUEST_DETAILS", requestDetail));

			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "",e);
			throw new Exception("00000007");
		}

		return result;
	}
	
	/**
	 * Looks up a single request with the same workflow call used for listing, but with its own
	 * fixed arguments, and uses only the first match. Errors are logged and swallowed, so an empty
	 * JSONObject means the request was not found or the lookup failed.
	 */
	public static JSONObject getRequestDetails(Long loginId,String requestId,AdventNetResourceBundle rb) throws Exception
	{
		JSONObject result = new JSONObject();
		try
		{
			JSONObject requestDetailsList = WorkFlow.getAllRequests(-1, 0, "0",WFAttributeHandler.getInstance().listRequestsAllColumns(), 11001, true, loginId, requestId, rb, true, null, true, true, null);
			
			JSONArray requestDetails = requestDetailsList.getJSONArray("REQUEST_LIST");
			
			if(requestDetails.length() > 0)
			{
				JSONObject requestDetail = requestDetails.getJSONObject(0);
				Long reqId = requestDetail.getLong("REQUEST_ID");
				WFViewRequest wfViewRequest = new WFViewRequest(reqId,rb);
				
				wfViewRequest.updateWFTaskDetails();

				result = wfViewRequest.getRequestDetails(rb).put("REQUEST_DETAILS", requestDetail);
			}
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "",e);
		}
		return result;
	}


	/**
	 * Returns null when the duration is valid and an error string otherwise. Some branches return
	 * localized text from rb, while others return the bare resource key. Accepted values: minutes
	 * "30", hours "1" or "2", days "1", ndays an integer from 1 to 99999, and date a strict
	 * timestamp that is not in the past. For ndays, "0" and "100000" give the range error and
	 * "abc" gives the numeric error.
	 */
	public static String isValidDuration(String duration,String durationType, AdventNetResourceBundle rb)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// With lenient parsing off, an out-of-range field such as month 13 is rejected instead of
		// rolling over into a later date.
		sdf.setLenient(false);
		String errMessage = null;
		
		if(durationType == null)
		{
			errMessage = rb.getString("admp.restapi.error.duration_type_mismatch");
			return errMessage;
		}
		
		if(duration == null)
		{
			errMessage = rb.getString("admp.restapi.error.null_duration_date_format");
			return errMessage;
		}
		
		if(durationType.equalsIgnoreCase("minutes"))
		{
			if(!duration.equalsIgnoreCase("30"))
				errMessage = "admp.restapi.error.duration_type_minutes_error";
		}
		else if(durationType.equalsIgnoreCase("hours"))
		{
			if(!(duration.equalsIgnoreCase("1") || duration.equalsIgnoreCase("2")))
				errMessage = "admp.restapi.error.duration_type_hour_error";
		}
		else if(durationType.equalsIgnoreCase("days"))
		{
			if(!(duration.equalsIgnoreCase("1")))
				errMessage = "admp.restapi.error.duration_type_day_error";
		}
		else if(durationType.equalsIgnoreCase("ndays"))
		{
			try
			{
				int nDays = Integer.parseInt(duration);
				if(nDays<=0 || nDays>99999)
					errMessage = "admp.restapi.error.duration_type_nday_error";
			}
			catch(Exception e)
			{
				errMessage = "admp.restapi.error.duration_type_nday_numerical_error";
			}
		}
		else if(durationType.equalsIgnoreCase("date"))
		{
			try
			{		
				Date date = sdf.parse(duration);
				Date currentDate = new Date();
				// The check is against the time of the call, so a date that has already passed
				// fails, while the current second or any later time passes.
				if(date.before(currentDate))
					errMessage = "admp.restapi.error.duration_past_date_value_error";
			}
			catch(Exception e)
			{
				errMessage = rb.getString("admp.api.mgmt.invalid_datetime_format_mentioned");
			}
		}
		else
		{
			errMessage = rb.getString("admp.restapi.error.duration_type_mismatch");
		}
		return errMessage;

	}
	
	/**
	 * Follows the request's link from ADSMRequestDetails through the monitor map, task set and
	 * task to the task results, then to the user's general details by OBJECT_GUID. Rows are
	 * filtered by the given request ID and by the task's REQUEST_ACTION, and the method returns
	 * one status entry per result row.
	 */
	public static JSONArray getWFExecuteDetails(Long requestID,Long actionId) throws DataAccessException
	{
		JSONArray jsonArray=new JSONArray();
		
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMRequestDetails"));
		sq.addJoin(new Join(new Table("ADSMRequestDetails"),new Table("ADSMRequestsToReqMonitorMap"), new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
		sq.addJoin(new Join(new Table("ADSMRequestsToReqMonitorMap"),new Table("ADSMReqMonitorTaskSet"), new String[]{"REQ_MONITOR_ID"}, new String[]{"REQ_MONITOR_ID"}, 2));
		sq.addJoin(new Join(new Table("ADSMReqMonitorTaskSet"),new Table("ADSMReqMonitorTask"), new String[]{"REQ_MONITOR_TASKSET_ID"}, new String[]{"REQ_MONITOR_TASKSET_ID"}, 2));
		sq.addJoin(new Join(new Table("ADSMReqMonitorTask"),new Table("ReqMonitorTaskResultDetails"), new String[]{"REQ_MONITOR_TASK_ID"}, new String[]{"REQ_MONITOR_TASK_ID"}, 2));
		sq.addJoin(new Join(new Table("ReqMonitorTaskResultDetails"),new Table("ADSMUserGeneralDetails"), new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, 2));
		
		Criteria criteria1 = new Criteria(Column.getColumn("ADSMRequestDetails", "REQUEST_ID"),requestID,0);
		Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"),actionId,0));
		
		
		// Selecting every column loads rows from all joined tables into the DataObject, which the
		// per-result getRow lookup below depends on.
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(criteria2);
		
		DataObject dataObject = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(sq);

		Iterator<?> itr = dataObject.getRows("ReqMonitorTaskResultDetails");
		
		while(itr.hasNext())
		{
			Row taskDetails = (Row)itr.next();
			// The user row is found through the join from this result row and supplies the account
			// name.
			Row generalDetails = dataObject.getRow("ADSMUserGeneralDetails", taskDetails);
			JSONObject jsonObject=new JSONObject();
			
			jsonObject.put("statusMessage", taskDetails.get("MESSAGE"));
			// Success is reported as the strings "1" and "0", not as a boolean.
			boolean status = (Boolean)taskDetails.get("IS_SUCCESS");
			if(status)
			{
				jsonObject.put("status", "1");
			}
			else
			{
				jsonObject.put("status", "0");
			}
			jsonObject.put("sAMAccountName", generalDetails.get("SAM_ACCOUNT_NAME"));
			
			jsonArray.put(jsonObject);
		}
		return jsonArray;
		
	}
}
