/*
 * Serves REST-style group management calls: each public method builds a listener from the servlet
 * request, checks authorization, runs the action and returns the listener's formatted result as a
 * JSON array string. The four add/remove entry points all funnel into addRemoveGroups, which runs
 * its checks in a fixed order: authorization, API limit, then the primary-group versus duration
 * conflict. After those checks it takes one of two paths. A direct bulk modification is driven
 * through MModifyGroupCommitListener. When a duration is given on an AddUsersToGroup URI, a
 * workflow request is raised instead and its execution details are returned. Whenever an AuthToken
 * parameter is present, an outcome string is recorded with AuthTokenUtil.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.webclient.api.ADMPAPIUtil;
import com.adventnet.sym.adsm.common.webclient.api.workflow.WorkflowAPIUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MGroupMgmtAPIcall {
	
	/**
	 * Action id handed to WorkflowAPIUtil.getWFExecuteDetails so the returned details are those of
	 * the add-users-to-group task of the created request.
	 */
	public static final Long ADD_USERS_TO_GROUP_ACTION_ID = 8L;
	
	/**
	 * Add and remove entry points share addRemoveGroups; the only thing the add variants do
	 * differently here is setting the "addToGroup" request attribute before delegating.
	 */
	public static String addUsersToGroup(HttpServletRequest request) throws Exception{
		request.setAttribute("addToGroup","true");
		return addRemoveGroups(request);
	}
	
	public static String removeUsersFromGroup(HttpServletRequest request) throws Exception{
		return addRemoveGroups(request);
	}
	
	public static String addComputersToGroup(HttpServletRequest request) throws Exception{
		request.setAttribute("addToGroup","true");
		return addRemoveGroups(request);
	}
	
	public static String removeComputersFromGroup(HttpServletRequest request) throws Exception{
		return addRemoveGroups(request);
	}
	
	/**
	 * Every failure path returns early with a one-element or per-object JSON array, and when an
	 * AuthToken parameter is present it records an audit entry first. The success path either
	 * returns the listener's formatted result or the workflow execution details, with per-user and
	 * per-group errors merged in.
	 */
	public static String addRemoveGroups(HttpServletRequest request) throws Exception{
		Locale locale = request.getLocale();
        boolean isInvalidPrimaryGrp = false;
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        rb = ResourceBundleMgr.getInstance().getBundle();
        JSONArray jsonArray = new JSONArray();
        JSONArray inputData = new JSONArray();
        Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
        MModifyGroupCommitListener modifyGroup = new MModifyGroupCommitListener(request);
		// Input records are read before any check, so the listener is populated even when the call
		// is later rejected.
		modifyGroup.getInputRecords();
		String auditStatusMessage = "";
		String authTokenUsed;
		authTokenUsed = request.getParameter("AuthToken");
		if (!modifyGroup.checkAuthorization()) {
			String message = AbstractListener.rb.getString("admp.mgmt.common.statmsg.access_denied");
			modifyGroup.fillResultFormat(message);
			jsonArray = modifyGroup.getFormattedResult();
			if(request.getParameter("AuthToken") != null) {
		    	AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), "failed", request.getRemoteHost(), request.getParameter("domainName"));
	        }
			return jsonArray.toString();
			
		}
		
		// The license or API-limit check runs only after the first authorization check has passed.
		if (modifyGroup.hasLicenseExceeded()) {
            String message = AbstractListener.rb.getString("admp.api.mgmt.api_limit_exceeded");
            modifyGroup.fillResultFormat(message);
            jsonArray = modifyGroup.getFormattedResult();
            return jsonArray.toString();
        }
		if (!modifyGroup.checkAuthorization()) {
			modifyGroup.fillResultFormat();
		    jsonArray = modifyGroup.getFormattedResult();
		    if(request.getParameter("AuthToken") != null) {
		    	AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), "failed", request.getRemoteHost(), request.getParameter("domainName"));
	        }
		    return jsonArray.toString();
		
		}
		
		String primaryGroup = request.getParameter("primaryGroup");
		String durationType = request.getParameter("durationType");
		String duration = request.getParameter("duration");
		String productName = request.getParameter("PRODUCT_NAME");
		String requestURI = request.getRequestURI();
		JSONObject errObj = new JSONObject();
		// Asking for a primary group together with a timed membership on the AddUsersToGroup URI
		// is rejected outright, before any user or group lookup.
		if (durationType != null && primaryGroup != null && requestURI.contains("AddUsersToGroup") ) {
			errObj.put("status", "0");
			errObj.put("statusMessage", MessageFormat.format(rb.getString("admp.restapi.error.move_user_to_group.having_both_primary_group_and_duration"), "Primary Group"));
			jsonArray.put(errObj);
			if(request.getParameter("AuthToken") != null) {
		    	AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), errObj.get("statusMessage").toString(), request.getRemoteHost(), request.getParameter("domainName"));
	        }
			return jsonArray.toString();
		} else {
			// A timed membership is raised as a workflow request instead of a direct change
			if ((durationType != null || duration != null) && requestURI.contains("AddUsersToGroup")) {
				// Delegation scope is first computed for the domain named in the request; it is
				// used to authorize the users, and is recomputed per group domain further down.
				ADMPAuthObject admpAuthObject = (ADMPAuthObject) request.getAttribute("ADMP_AUTH_OBJECT");
				HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(
						ADMPAPIUtil.getDomainName(request.getParameter("domainName")), MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID, admpAuthObject);
				Hashtable includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,
						ADMPAPIUtil.getDomainName(request.getParameter("domainName")), MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID, Boolean.valueOf(true),
						admpAuthObject);
				boolean reqCreated = false;
				boolean isCrossDomain = false;
				boolean errorUsersAdded = false;
				ArrayList unAuthGrp = new ArrayList<>();
				ArrayList invalidGrp = new ArrayList<>();
				ArrayList errorUsers = new ArrayList<>();
			
				// Only a login that is a workflow requester may raise the timed request; others
				// get a single status "0" entry.
				if( !WorkFlowUserHandler.isRequester(loginId)){
					errObj.put("status", "0");
					errObj.put("statusMessage",rb.getString("admp.restapi.error.workflow_request_creation.access_error"));
					jsonArray.put(errObj);
					if(request.getParameter("AuthToken") != null) {
				    	AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), errObj.get("statusMessage").toString(), request.getRemoteHost(), request.getParameter("domainName"));
			        }
					return jsonArray.toString();
			   }
				
				// Numeric durations are normalized through Integer, e.g. "007" becomes "7". A
				// non-numeric value throws NumberFormatException out of the method. A durationType
				// of "date" keeps the string untouched.
				if (durationType != null && !durationType.equalsIgnoreCase("date")) {	
					duration =Integer.valueOf(duration).toString();
				}
				
				String errMessage = WorkflowAPIUtil.isValidDuration(duration, durationType, rb);
				if (errMessage != null) {
					errObj.put("status", "0");
					errObj.put("statusMessage", rb.getString(errMessage));
					jsonArray.put(errObj);
					if(request.getParameter("AuthToken") != null) {
				    	AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), errObj.get("statusMessage").toString(), request.getRemoteHost(), request.getParameter("domainName"));
				    }
					return jsonArray.toString();
				}
				
				JSONArray acctArray = new JSONArray();
				String inputFormat = request.getParameter("inputFormat");
				// inputFormat must be a JSON array of user objects and addGroup a JSON array of
				// strings; malformed JSON throws before any request is created.
				JSONArray users = new JSONArray(inputFormat);
				JSONArray inputArray = new JSONArray();
				for (int i = 0; i < users.length(); i++) {
					JSONObject user = users.getJSONObject(i);
					Properties userDetails = modifyGroup.getUserDetails(user);
					// Each user is sorted into exactly one bucket. A lookup error becomes a
					// failure entry carrying the lookup's message. A user outside the delegated
					// OUs becomes a not-authorized entry naming its sAMAccountName. All other
					// users go into inputArray for the workflow request.
					if (userDetails.get("ERROR") == null) {
				        String userDN = userDetails.getProperty("DISTINGUISHED_NAME");				        
				        boolean isAuthorized = HelpdeskUtil.isAuthorizedObject(userDN, ouAndExcludeMapForAction);
				        if (!isAuthorized) {
					        JSONObject unAuthUser = new JSONObject();
					        unAuthUser.put("subject", rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
					        unAuthUser.put("status", "0");
					        unAuthUser.put("statusMessage", MessageFormat.format(rb.getString("admp.api.mgmt.fc_layout_error.object_is_not_authorized"), user.get("sAMAccountName")));
					        errorUsers.add(unAuthUser);
				        } else {
				        	inputArray.put(user);
				        }
					} else {
						JSONObject invalidUser = new JSONObject();
				        invalidUser.put("subject", rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
				        invalidUser.put("status", "0");
				        invalidUser.put("statusMessage", userDetails.get("ERROR"));
				        errorUsers.add(invalidUser);
					}	
				}
				String addGroupStr = request.getParameter("addGroup");
				JSONArray inputAddGrp = new JSONArray(addGroupStr);
				for (int i = 0; i < inputAddGrp.length(); i++) {
					JSONObject addGrp = new JSONObject();
					String domainNameFromUPN = null;
					// Group given as "name\domain"
					if (((String) inputAddGrp.get(i)).contains("\\")) {
						isCrossDomain = true;
						// The split takes a regex matching one backslash, so "Sales\emea" yields
						// sAMAccountName "Sales" and domainName "emea". The domain is also passed
						// to the group lookup, and isCrossDomain stays set for the rest of the
						// call.
						String[] arr = ((String) inputAddGrp.get(i)).split( "\\\\" );
						addGrp.put("domainName", arr[1]);
						addGrp.put("sAMAccountName", arr[0]);
						domainNameFromUPN = arr[1];
					} else {
						addGrp.put("sAMAccountName", inputAddGrp.get(i));
					}
					String groupName = addGrp.getString("sAMAccountName");
				    Properties grpDetails = modifyGroup.getGroupDetails("SAM_ACCOUNT_NAME", groupName, domainNameFromUPN);
				    // A null lookup result marks the group invalid. A result without a DN is still
				    // accepted when the given name itself parses as a DN, which is then used as
				    // the group DN. Otherwise the group is marked invalid and skipped.
				    if (grpDetails!= null) {
				    String grpDN = grpDetails.getProperty("DISTINGUISHED_NAME");
				    if (grpDN == null) {
				    	if (StrUtil.isValidDN(groupName)) {
				    		grpDN = groupName;
				    		} else {
				    			invalidGrp.add(groupName);
				    			continue;
				    		}
				    }
				    // Delegation maps are rebuilt from the group's own domain, taken from its DN,
				    // so each group is checked against the scope of the domain it lives in. This
				    // overwrites the maps used for the users.
				    String groupDomain = DomainUtil.getDomainNamefromDN(grpDN);
				    ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(
				    		groupDomain, MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID, admpAuthObject);
					 includeExcludeGroupOUMap = HelpdeskUtil.getIncludeExcludeGroupOUMap(loginId,
							 groupDomain, MgmtActionIdConstants.USER_ADDTOGROUP_ACTIONID, Boolean.valueOf(true),
							admpAuthObject);
					 
					 boolean isAuthorized = HelpdeskUtil.isAuthorizedGroup((ArrayList)includeExcludeGroupOUMap.get("INCLUDED_GROUPOU"),
								(ArrayList)includeExcludeGroupOUMap.get("EXCLUDED_GROUPOU"),
									ouAndExcludeMapForAction, loginId, grpDN);
				    if (!isAuthorized) {
				    	unAuthGrp.add(addGrp.getString("sAMAccountName"));
				    	} else {
				    		acctArray.put(addGrp);
				    		}
				    } else {
				    	invalidGrp.add(addGrp.getString("sAMAccountName"));
				    	}		    
				}
				
				// A workflow request is raised only when at least one authorized user and one
				// authorized group remain. Otherwise reqCreated stays false and only error entries
				// are returned.
				if (!inputArray.isEmpty() && !acctArray.isEmpty()) {
					MCreateWFRequestListener createRequest = new MCreateWFRequestListener(request);
				    HttpSession session = request.getSession();
				    // The auth object and login id are put on the session before the workflow
				    // request is committed.
				    session.setAttribute("ADMP_AUTH_OBJECT", admpAuthObject);
				    session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);
				    JSONObject jsObj = new JSONObject();
				    jsObj.put("RequestAction", "ADD_USERS_TO_GROUP");
				    jsObj.put("Subject", "Add to Group");
				    jsObj.put("accounts", inputArray);
				    jsObj.put("groups", acctArray);
				    jsObj.put("duration", duration);
				    jsObj.put("durationType", durationType.toLowerCase());
				    inputData.put(jsObj);
				    createRequest.commitMobileRequest(inputData);
				    // The request id is read from the request attribute after commitMobileRequest,
				    // so it holds whatever that call stored there.
				    Long requestId = (Long) request.getAttribute("requestId");
				    JSONArray createRequestArr = createRequest.getFormattedResult();
				    JSONObject obj = (JSONObject) createRequestArr.get(0);
				    // Only the first entry of the creation result decides success; a failed
				    // creation is returned as that single entry.
				    if("1".equals(obj.get("status"))) {
				    	reqCreated = true;
				    	WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
						String comment = MessageFormat.format(rb.getString("admp.restapi.add_user_to_group.workflow_request.comment"),"Add Users to Group",productName);
						wfViewRequest.setAdditionalExecutionActions(new ArrayList());
						wfViewRequest.commitRequestedTask(loginId, comment, rb, false, productName, authTokenUsed);
						// On success the response becomes the execution details of the new
						// request, replacing the empty array built so far.
						jsonArray = WorkflowAPIUtil.getWFExecuteDetails(requestId, ADD_USERS_TO_GROUP_ACTION_ID);
						if(isCrossDomain) {
							for (int i =0; i<jsonArray.length(); i++) {
								JSONObject result = jsonArray.getJSONObject(i);
								  // For cross-domain requests, any entry whose message contains
								  // the delayed-task audit text is rewritten to status "1" with
								  // the REST variant of that message. That message becomes the
								  // audit string.
								  if (result.getString("statusMessage").contains(rb.getString("admp.mgmt.delayed_task.audit_msg"))) {
									  result.remove("statusMessage");
									  result.remove("status");
									  result.put("status", "1");
									  result.put("statusMessage", rb.getString("admp.rest_api.mgmt.delayed_task.audit_msg"));
									  auditStatusMessage = result.getString("statusMessage");
								  } 
							}	
						}
				    } else {
				    	jsonArray.put(obj);
				    }
				
				}
				
			    // Group problems are reported in two ways. If the response already has entries,
			    // the user error entries are merged in and every entry gets the group lists
			    // appended. For example, with invalid groups [G1, G2] a message gains the
			    // not-found text followed by "[G1, G2]".
			    if (!unAuthGrp.isEmpty() || !invalidGrp.isEmpty()) {
					if (!jsonArray.isEmpty()) {
						List temp = jsonArray.toList();
						temp.addAll(errorUsers);
						jsonArray = new JSONArray(temp);
						// Marks the user errors as already merged so the block further down does
						// not append them a second time.
						errorUsersAdded = true;
						for (int i =0; i<jsonArray.length(); i++) {
							JSONObject user = jsonArray.getJSONObject(i);
							String statusMessage = user.getString("statusMessage");
				        
							if (!invalidGrp.isEmpty()) {
								statusMessage += rb.getString("admp.api.mgmt.cannot_find_matching_groups")  +
		                            invalidGrp.toString();
							}
				        
							if (!unAuthGrp.isEmpty()) {
					        statusMessage += rb.getString("admp.mgmt.not_authorized_groups_msg")  + 
					        					unAuthGrp.toString();
								}
							user.remove("statusMessage");
							user.put("statusMessage", statusMessage);
							auditStatusMessage = statusMessage;
						}
					}
					// With no request created, each authorized user gets its own status "0" entry
					// listing the unmatched and unauthorized groups. When there are no group
					// problems, this block is not reached and those users get no entry.
					if(!reqCreated) {
						for (int i=0; i< inputArray.length(); i++ ) {
							JSONObject validUser = new JSONObject();
							validUser.put("subject", rb.getString("admp.mgmt.user_mgmt.grp_attribs.input.add_to_group"));
							validUser.put("sAMAccountName", inputArray.getJSONObject(i).getString("sAMAccountName"));
					        validUser.put("status", "0");
					        String statusMessage = "";
							if (!invalidGrp.isEmpty()) {
								statusMessage += rb.getString("admp.api.mgmt.cannot_find_matching_groups");
		                            statusMessage += invalidGrp.toString();
							}
					        if (!unAuthGrp.isEmpty()) {
					        	statusMessage += rb.getString("admp.mgmt.not_authorized_groups_msg");
					        	statusMessage += unAuthGrp.toString();
								}
					        validUser.put("statusMessage", statusMessage);
					        jsonArray.put(validUser);
					        auditStatusMessage = statusMessage;
						}
					}
				}
				// Any user-level error forces the audit outcome to "failed", overriding any
				// message set above.
				if (!errorUsers.isEmpty()) {
					if (!errorUsersAdded) {
						List temp = jsonArray.toList();
						temp.addAll(errorUsers);
						jsonArray = new JSONArray(temp);
					}
					auditStatusMessage = "failed";
				}
			    // The audit string is the last message assigned above, or "" when nothing set one,
			    // such as a created request with no rewritten or error entries.
			    if(request.getParameter("AuthToken") != null) {
			    	AuthTokenUtil.fillAuthtokenAuditDetails(request.getParameter("AuthToken"), rb.getString("admp.auth_token.text.scope_modify_group"), rb.getString(ADMPAPIUtil.getModuleName(request)), auditStatusMessage, request.getRemoteHost(), request.getParameter("domainName"));
		        }
			} else {
				// Direct path with no duration. Object properties are fetched and native
				// properties set before failed lookups are audited. The bulk action runs next, and
				// a non-empty message from it is audited against the objects being modified. The
				// call waits for completion before reading the formatted result.
				modifyGroup.getObjectsProps();
				modifyGroup.setNativeProps();
				modifyGroup.auditFailedObjects(null, modifyGroup.failedObjectsList);
				String message = modifyGroup.doBulkMgmtAction();
				if (message != null && !message.isEmpty()) {
					modifyGroup.auditFailedObjects(message, modifyGroup.modifyObjectsList);
				}
				modifyGroup.completeADActions();
				modifyGroup.waitForCompletion();
				jsonArray = modifyGroup.getFormattedResult();
			}
		}
        
		return jsonArray.toString();
	}
	
    /**
     * The same authorize-then-commit pattern applies here: an unauthorized caller gets the
     * listener's default failure result and nothing is committed.
     */
    public static String createBulkGroup(HttpServletRequest request) throws Exception{
   	 	JSONArray jsonArray = new JSONArray();
        MCreateBulkGroupCommitListener createGroup = new MCreateBulkGroupCommitListener(request);
        if (!createGroup.checkAuthorization()) {
           createGroup.fillResultFormat();
           jsonArray = createGroup.getFormattedResult();
           return jsonArray.toString();
       }
       createGroup.commitMobileRequest();
       jsonArray = createGroup.getFormattedResult();
       return jsonArray.toString();
    }
   
    /**
     * Mirrors createBulkGroup for deletion; unlike it, this method declares no checked exception.
     */
    public static String deleteBulkGroup(HttpServletRequest request){
   	 	JSONArray jsonArray = new JSONArray();
        MDeleteBulkGroupCommitListener deleteGroup = new  MDeleteBulkGroupCommitListener(request);
        if (!deleteGroup.checkAuthorization()) {
           deleteGroup.fillResultFormat();
           jsonArray = deleteGroup.getFormattedResult();
           return jsonArray.toString();
       }
       deleteGroup.commitMobileRequest();
       jsonArray = deleteGroup.getFormattedResult();
       return jsonArray.toString();
    }
   
    public static String moveGroup(HttpServletRequest request){
   	 	JSONArray jsonArray = new JSONArray();
   	 	// These attributes are set before the listener is constructed, so they are already on the
   	 	// request when it is built.
   	 	request.setAttribute("templateCategoryId","302");
		request.setAttribute("mode","bulkMgmt");
        MMoveGroupCommitListener moveGroup = new  MMoveGroupCommitListener(request);
        if (!moveGroup.checkAuthorization()) {
           moveGroup.fillResultFormat();
           jsonArray = moveGroup.getFormattedResult();
           return jsonArray.toString();
       }
        moveGroup.commitMobileRequest();
       jsonArray = moveGroup.getFormattedResult();
       return jsonArray.toString();
    }
   /**
    * Members are listed only after authorization. The number of returned entries is then recorded
    * as an object count for the list-group-members feature under the calling login id.
    */
   public static String listGroupMembers(HttpServletRequest request){
   	 	JSONArray jsonArray = new JSONArray();
        MListGroupMembersListener listGroupMembers = new  MListGroupMembersListener(request);
        if (!listGroupMembers.checkAuthorization()) {
        	listGroupMembers.fillResultFormat();
        	jsonArray = listGroupMembers.getFormattedResult();
           return jsonArray.toString();
       }
        listGroupMembers.commitMobileRequest();
       jsonArray = listGroupMembers.getFormattedResult();
       Long loginId=(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
       ModuleFeatureCountsHandler.getInstance().updateFeatureCount("admp.mgmt.user_mgmt.mgmtname.list_group_members_api" , METrackerConstantsUtil.OBJECTS_COUNT ,new Long(jsonArray.length())  , loginId,false,false);
       return jsonArray.toString();
    }
   
}
