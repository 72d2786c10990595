/*
 * Serves the notification-template admin screens as a Struts DispatchAction with two families of
 * handlers. Methods that take an ActionMapping either set request attributes and forward to a
 * named view, or write JSON themselves and return null; same-named overloads that take only the
 * request and response build a JSON answer. Many handlers first check delegation rights through
 * ClientAuthorizationUtil, then pass listing, lookup, saving, deleting and usage checks to
 * NotificationTemplateHandler, turning the integer status codes it returns into messages from the
 * request's resource bundle. Saving checks name uniqueness and module change before any write. The
 * shared state is the lazily created singleton and the viewColumnList field.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers that share a name, such as saveTemplate, editTemplate, deleteTemplate, listTemplates
 * and getRecipientLists, are told apart only by their parameter lists. DispatchAction resolves a
 * request parameter to a method taking ActionMapping, ActionForm, HttpServletRequest and
 * HttpServletResponse, so only the ActionForward variants are reachable that way. The void
 * variants must be invoked directly, for example through getInstance.
 */
public class NotificationTemplateAction extends DispatchAction{
	/**
	 * Column descriptors for the default "NotificationTemplate" custom view, reassigned on every
	 * call to either listTemplates variant. Each entry is a HashMap read for COLUMN_NAME,
	 * DISPLAY_NAME and IS_SORT. Other handlers fetch the list fresh from ColumnConfiguration
	 * instead of reading this field.
	 */
	ArrayList viewColumnList =null;
	private static Logger logger = Logger.getLogger(NotificationProfileAction.class.getName());
    /**
     * volatile is what makes double-checked locking work: a thread that sees a non-null value
     * outside the synchronized block is guaranteed to see a fully constructed object.
     */
    private static volatile NotificationTemplateAction instance = null;
    /**
     * Returns one lazily created shared instance. The unsynchronized first check keeps later calls
     * from taking the lock once the instance exists.
     */
    public static NotificationTemplateAction getInstance(){
        if (instance == null)
        {
            synchronized (NotificationTemplateAction.class)
            {
                // Checked again under the lock because two threads can both pass the outer check.
                // Only the first one to enter may construct the instance.
                if (instance == null)
                {
                    instance = new NotificationTemplateAction();
                }
            }
        }
        return instance;
    }
    
    /**
     * Forward-based entry for the template grid page. Access is gated on the notification profile
     * action id rather than the template action id, and a refusal forwards to the 403 page instead
     * of writing JSON. On success the column list is placed in the "columnList" request attribute
     * for the "notificationTemplates" view.
     */
    public ActionForward listTemplates(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID)){
            return new ActionForward("/403Error.do");
        }
        // The default custom-view id of "NotificationTemplate" is the key for the grid's column
        // configuration. The same lookup is repeated in listTemplatesRows, listTemplateRows and
        // the JSON listTemplates, so a change to the view name must be made in all of them.
        Long cvId=ColumnConfiguration.getDefaultCvId("NotificationTemplate");
    	viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
        request.setAttribute("columnList", viewColumnList);
        return mapping.findForward("notificationTemplates");
    }
    
    /**
     * Creates or updates a template from a JSON "params" string and answers with JSON holding
     * statusCode and statusMessage. Either the template action right or the workflow configuration
     * right is enough. A refusal writes {"isAuthorized": false} and returns null so Struts
     * performs no forward. The name-uniqueness and module-change checks must both pass before
     * addTemplateDetails is reached.
     */
    public ActionForward saveTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
    	{
    		response.setContentType("application/json");
    		ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
    		return null;
    	}
    	// params must parse as a JSON object holding at least templateName, templateId and
    	// moduleCategory. org.json's get throws JSONException for a missing key, and that
    	// exception propagates out of this method because there is no try block here.
    	String params                	= request.getParameter("params");
    	// Boolean.parseBoolean yields false for an absent parameter or any text other than "true"
    	// in any letter case, so consent is opt-in.
    	boolean consentProvided         = Boolean.parseBoolean(request.getParameter("consentProvided"));
    	logger.log(Level.INFO,"Template creation params: "+params);
    	// Login id of the acting administrator, taken from the session and handed to
    	// addTemplateDetails along with the consent flag.
    	Long sessionLoginId 		  	= (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
    	AdventNetResourceBundle rb 		= ResourceBundleMgr.getInstance().getBundle(request);
    	
    	Integer statusCode 			  = 0;
    	String statusMessage		  = "";
    	logger.log(Level.INFO," check template Name Called");
    	JSONObject json   			  = new JSONObject(params);
        String templateName     = (String)json.get("templateName");  
    	// In this variant templateId must arrive as a JSON string: a numeric JSON value would fail
    	// the String cast with ClassCastException. The value 0 marks a new template, as the checks
    	// below treat it.
    	Long currentTemplateId  =	Long.valueOf((String)json.get("templateId"));
        // Id of any existing template that already carries the requested name. The code treats 0
        // as "no such template", so for a brand-new name the duplicate test below cannot fire.
        Long templateId   = NotificationTemplateHandler.getTemplateId(templateName);
        
        // Stays true for new templates. It is cleared only when an existing template would move to
        // another module while still in use.
        Boolean isChangeModuleAllowed   = Boolean.TRUE;
        String moduleCategory   = (String)json.get("moduleCategory");
        
	    // Only existing templates can be blocked from changing module. The stored MODULE_NAME is
	    // compared with the requested category ignoring case. isTemplateInUse returns 0 when the
	    // template is unused and one of the DELETE_*_FAILURE codes otherwise, as
	    // isdeleteTemplateAllowed shows, so any non-zero result blocks the change. Example: a
	    // template stored as "Management" and saved as "workflow" while used in a profile is
	    // rejected.
	    if(!currentTemplateId.equals(0L)){
	    	JSONObject templateDetails	= NotificationTemplateHandler.getTemplateDetails(currentTemplateId,rb);
	    	// getTemplateDetails must return a MODULE_NAME key. Without it, get throws
	    	// JSONException before any save happens.
	    	String moduleName	 = (String)templateDetails.get("MODULE_NAME");
	    	System.out.print("moduleName::"+moduleName);
	    	if(!moduleName.equalsIgnoreCase(moduleCategory)
	    			&& !NotificationTemplateHandler.isTemplateInUse(currentTemplateId).equals(0)){
	    		isChangeModuleAllowed	= Boolean.FALSE;
	    	}
	    }
       
        //workflow templates are saved without a format
        if(moduleCategory.equalsIgnoreCase("Workflow") && json.has("format")){
        	// The removal happens before the duplicate and module checks and before
        	// addTemplateDetails, so the handler never receives a format for a category matching
        	// "Workflow" in any letter case.
        	json.remove("format");
        }

        // && binds tighter than ||, so this reads: the name belongs to a different template, or
        // the module change is blocked. Example: editing template 7 to a name owned by template 9
        // gives 9 != 0 and 9 != 7, a duplicate. Keeping template 7's own name gives 7 == 7, so
        // saving proceeds.
        if(!templateId.equals(0L) && !templateId.equals(currentTemplateId) || !isChangeModuleAllowed){
        	
        	// Reaching here with isChangeModuleAllowed still true means the duplicate-name test
        	// alone triggered. When both conditions hold, the module-change code wins because this
        	// test fails and the next branch runs.
        	if(isChangeModuleAllowed){
	        	statusCode		     = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
	      		statusMessage     	 = rb.getString("admp.admin.notificationTemplate.duplicate_template_name");
        	}else if(!isChangeModuleAllowed){
        		statusCode		     = NotificationConstants.CANNOT_CHANGE_MODULE_NAME;
        		statusMessage     	 = rb.getString("admp.admin.notificationTemplate.cannot_change_module");
        	}
        }
        else{
        	
            //creating or updating the notification template
            statusCode   = NotificationTemplateHandler.addTemplateDetails(json,consentProvided,sessionLoginId,rb);
            // Maps addTemplateDetails' result to a message. A code outside these five is still
            // returned as statusCode, but statusMessage stays the empty string set at the top.
            if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_FAILURE))
            {
	          	statusMessage  = rb.getString("admp.admin.notificationTemplate.editTemplate_failure");  
       		}
            else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_FAILURE))
            {
            	statusMessage  = rb.getString("admp.admin.notificationTemplate.createTemplate_failure");            
      		}
            else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS))
            {
           		statusMessage  = rb.getString("admp.admin.notificationTemplate.editTemplate_partially_updated");            
      		}
            else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_SUCCESS))
            {
           		statusMessage  = rb.getString("admp.admin.notificationTemplate.editTemplate_success");            
      		} 
            else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_SUCCESS))
            {
           		statusMessage  = rb.getString("admp.admin.notificationTemplate.createTemplate_success");            
      		}   
            logger.log(Level.INFO,"Template creation : "+statusMessage);
        }
        
        // The JSON body is written straight to the response writer and null is returned, so Struts
        // does not forward after the body has been written.
        JSONObject jsonObj 			  = new JSONObject();
        jsonObj.put("statusCode", statusCode);
        jsonObj.put("statusMessage", statusMessage);
        response.setContentType("application/json");
        PrintWriter writer = response.getWriter();
        writer.print(jsonObj.toString());
        return null;
    }

    
    /**
     * Row data for the forward-based grid: the handler receives the request itself together with a
     * freshly loaded column list and the bundle. The "templatesList" view then renders whatever
     * the handler left on the request.
     */
    public ActionForward listTemplatesRows(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	NotificationTemplateHandler.getTemplateList(request,ColumnConfiguration.getViewColumnList(ColumnConfiguration.getDefaultCvId("NotificationTemplate")),ResourceBundleMgr.getInstance().getBundle(request));
        return mapping.findForward("templatesList");
    }
    
    /**
     * Reports whether a template could be deleted without deleting anything: the in-use code from
     * isTemplateInUse is mapped to a message. Code 0 (not in use) matches no branch and yields an
     * empty message. Most messages are the bare "used in" text. Orchestration and report codes
     * prefix the generic delete-failure text. No content type is set here before writing.
     */
    public ActionForward isdeleteTemplateAllowed(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
	 	// new Long(String) throws NumberFormatException for a missing or non-numeric id. The
	 	// exception propagates because this method has no try block.
	 	Long templateId				= new Long(request.getParameter("templateId"));
	 	Integer statusCode		    = NotificationTemplateHandler.isTemplateInUse(templateId);
    	PrintWriter writer 			= response.getWriter();
    	String statusMessage 		= "";
    	if(statusCode.equals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE)){
    		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_profile");
    	}
    	else if(statusCode.equals(NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE)){
    		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_automation");
    	}
    	else if(statusCode.equals(NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE)){
    		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_workflow");
    	}
    	else if(statusCode.equals(NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE)){
    		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_sla");
		}
    	else if(statusCode.equals(NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE)) {
    		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration");
		}
    	else if(statusCode.equals(NotificationConstants.DELETE_REPORT_TEMPLATE_FAILURE)){
    		// A report failure is described with the generic failure text followed by the message
    		// stating that a default template cannot be deleted.
    		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("server.usermanagement.UserTemplateHandler.illegal_operation_default_template_cannot_be_deleted");
    	}
    	// templateId is echoed back so the caller can match this answer to the template row it
    	// asked about.
    	JSONObject json	= new JSONObject();
		json.put("templateId", templateId);
		json.put("statusMessage", statusMessage);
		json.put("statusCode", statusCode);
		
		writer.print(json);
    	return null;
    }
    
    /**
     * Forward-style delete. statusCode starts at 0 and is only replaced when a templateId
     * parameter is present. If no branch below matches, statusMessage stays null; org.json's put
     * removes a key whose value is null, so the answer then carries statusCode without any
     * statusMessage key.
     */
    public ActionForward deleteTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
        {
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
            return null;
        }
        logger.log(Level.INFO,"Going to delete Layout");
        request.getLocale();
		AdventNetResourceBundle rb 	 = ResourceBundleMgr.getInstance().getBundle(request);
        String statusMessage = null;
        Integer statusCode =0;
        try
        {
            String templateId = request.getParameter("templateId");
            if(templateId != null)
            {
            	// A non-numeric id throws NumberFormatException here. The catch below only prints
            	// the trace, so the method returns null without writing any response body.
            	statusCode = NotificationTemplateHandler.deleteTemplate(new Long(templateId));
            }
            // Every failure message in this method is the generic delete-failure text followed by
            // the specific "used in" reason. The void deleteTemplate sends the bare reason for
            // most codes.
            if(statusCode.equals(NotificationConstants.DELETE_TEMPLATE_SUCCESS)){
            	statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_success");
            }
            else if(statusCode.equals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE)){
            	statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_profile");
            }
            else if(statusCode.equals(NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_automation");
        	}
            else if(statusCode.equals(NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_workflow");
        	}
            else if(statusCode.equals(NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE)) {
            	statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration");

            }
            else if(statusCode.equals(NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE)) {
            	statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_sla");
            }
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("statusCode", statusCode);
            jsonObj.put("statusMessage", statusMessage);
            response.setContentType("application/json");
            PrintWriter writer = response.getWriter();
            writer.print(jsonObj.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }          
            
        return null;
    }
    
    /**
     * Prepares the forward-based create/edit page by setting request attributes for the
     * "createEditTemplate" view. A missing or empty templateId means create mode, with empty
     * details. The workflow flag only changes which recipient macros are offered; it does not gate
     * access.
     */
    public ActionForward editTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
    	HttpSession session 		= request.getSession();
    	AdventNetResourceBundle rb	= ResourceBundleMgr.getInstance().getBundle(request);
    	Boolean isWorkflowConfigured = false;
    	if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
    		isWorkflowConfigured	= true;
    	}
    	
    	Long loginId				= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    	JSONObject templateDetails	= null;
    	String templateId			= request.getParameter("templateId");
    	if(templateId != null && !templateId.equals("")){
    		logger.log(Level.INFO,"Editing template Started ");
    		templateDetails			= NotificationTemplateHandler.getTemplateDetails(Long.valueOf(templateId),rb);
    	}
    	else{
    		templateDetails			= new JSONObject();
    	}
    	// The cancel, save and module hints are copied through only when sent, so the page can
    	// tell an absent hint from an empty one.
    	if(request.getParameter("cancelMethod") != null){
    		request.setAttribute("cancelMethod", request.getParameter("cancelMethod"));
    	}
    	if(request.getParameter("saveMethod") != null){
    		request.setAttribute("saveMethod", request.getParameter("saveMethod"));
    	}
    	if(request.getParameter("moduleName") != null){
    		request.setAttribute("moduleName", request.getParameter("moduleName"));
    	}
    	request.setAttribute("templateDetails", templateDetails);
    	
    	// to check whether the module can be changed, if the template is used in any other modules
    	Boolean isChangeModuleAllowed   = Boolean.TRUE;
    	
    	// On this page the module switch is disabled outright for any template that is in use.
    	// saveTemplate instead compares the old and new module and rejects only an actual change.
    	if(templateId != null && !templateId.equals("") && !NotificationTemplateHandler.isTemplateInUse(Long.valueOf(templateId)).equals(0)){
    		isChangeModuleAllowed		= Boolean.FALSE;
    	}
    	request.setAttribute("isChangeModuleAllowed", isChangeModuleAllowed);
    	
    	// null is passed where getRecipientLists passes the user's typed recipient text, so these
    	// lists are built without a search term.
    	request.setAttribute("recipientList", NotificationTemplateHandler.getRecipientList(loginId, rb,null));
    	request.setAttribute("recipientMacroList", NotificationTemplateHandler.getRecipientMacroList(loginId, rb,null,isWorkflowConfigured));
    	request.setAttribute("macroList", NotificationTemplateHandler.getMacrosList());
    	request.setAttribute("recipientSMSMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(null));
    	return mapping.findForward("createEditTemplate");
    }
    
    /**
     * Feeds the recipient autofill view. A "to" or "cc" flag returns email recipient macros for
     * the requested module category plus matching recipients. An "sms" flag returns SMS macros
     * instead. With no flag set, the view is forwarded with none of these attributes. params is
     * parsed before the flags are checked, so it must be valid JSON even then.
     */
    public ActionForward getRecipientLists(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws Exception{
    	HttpSession session			= request.getSession();
    	AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    	Long loginId				= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    	JSONObject params = new JSONObject(request.getParameter("params"));
    	// Boolean.valueOf(String) is true only for "true" in any letter case, so any other value
    	// counts as not requested. Email flags are checked before "sms", so "to" or "cc" wins when
    	// several are sent.
    	if((request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString())) || (request.getParameter("cc") != null && Boolean.valueOf(request.getParameter("cc").toString()))){
	    	Boolean isWorkflowConfigured = false;
	    	if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
	    		isWorkflowConfigured	= true;
	    	}
    		Hashtable recipientMacroList = NotificationTemplateHandler.getRecipientMacroList(loginId, rb,params.getString("recipient"),isWorkflowConfigured);
	    	// The macro table is keyed by module category. An unknown category gives null from
	    	// Hashtable.get, and setting a request attribute to null removes it, so the view then
	    	// sees no macro list.
	    	request.setAttribute("recipientMacroList", (JSONArray)recipientMacroList.get(params.getString("moduleCategory")));
	    	request.setAttribute("autoFillRecipientList", NotificationTemplateHandler.getRecipientList(loginId, rb,params.getString("recipient")));
	    	request.setAttribute("moduleCategory", params.getString("moduleCategory"));
	    	// The autofill id names the field being completed: "to" wins when both email flags are
	    	// true, otherwise the CC id is used.
	    	if(request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString()))
	    		request.setAttribute("autofillId", NotificationConstants.EMAIL_AUTO_FILL_ID);
	    	else
	    		request.setAttribute("autofillId", NotificationConstants.EMAIL_CC_AUTO_FILL_ID);
		}
		else if(request.getParameter("sms") != null && Boolean.valueOf(request.getParameter("sms").toString())){
			// getRecipientSMSMacroList is given the typed recipient text as its filter.
			request.setAttribute("recipientSMSMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(params.getString("recipient")));
			request.setAttribute("autofillId", NotificationConstants.SMS_AUTO_FILL_ID);
		}
    	return mapping.findForward("autoFillRecipients");
    }
    
    /**
     * Paged template search for the JSON client, with a fixed page size of 5. An absent or
     * JSON-null pageNumber means page 1, and an absent or null searchText means an empty search.
     * Any exception is printed and nothing is written.
     */
    public ActionForward searchTemplate(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try
        {
            HttpSession session			  	=	request.getSession();
            Long loginId					= (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
            AdventNetResourceBundle rb      = ResourceBundleMgr.getInstance().getBundle(request);
            String paramStr					= request.getParameter("params");
            JSONObject params				= new JSONObject(paramStr);
            
			int pageNumber         = 1;
			if(!params.isNull("pageNumber")){
				pageNumber     =  params.getInt("pageNumber");
			}
			JSONObject  list	   = null;
			String searchText 	= "";
			if(!params.isNull("searchText")){
				searchText = (String)params.get("searchText");
			}			
            int range		= 5;
			// The start index is 1-based: page 3 with range 5 gives (3 - 1) * 5 + 1 = 11, so rows
			// 11 to 15 are requested.
			int startIndex 			= (pageNumber - 1) * range + 1;
			list					 = NotificationTemplateHandler.listTemplates(searchText, startIndex, range, rb);
            response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(list.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Template search for a picker limited to one format: templateFormatId is parsed as an Integer
     * and becomes a criteria on MgmtNotifyTemplates.FORMAT_ID. A missing or non-numeric id throws
     * NumberFormatException, which the catch prints, and nothing is written.
     */
    public ActionForward searchTemplateFromPopup(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try
        {
            HttpSession session			  		=	request.getSession();
            Long loginId						= (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
            AdventNetResourceBundle rb      	= ResourceBundleMgr.getInstance().getBundle(request);
            String searchStr					= request.getParameter("searchString");
            String templateFormatId				= request.getParameter("templateFormatId");
            Criteria crit 						= new Criteria( Column.getColumn("MgmtNotifyTemplates", "FORMAT_ID"), Integer.valueOf((templateFormatId)),0);
            
			JSONObject  list	   = null;
            // -1 is passed for both the range and the start index instead of page bounds. Its
            // meaning belongs to listTemplates in the handler.
            int range		= -1;
			int startIndex 			= -1;
			
			list = NotificationTemplateHandler.listTemplates(searchStr, crit,startIndex, range,rb);
			
			// templateFormatId is echoed back so the caller can match the result to the format it
			// asked for.
			list.put("templateFormatId", templateFormatId);
            response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(list.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the grid's metadata: column definitions, paging defaults, sort order and a
     * server-settings alert. resultList is an empty array and totalCount is 0. listTemplateRows is
     * the method in this class that returns row data. An unauthorized caller still receives JSON,
     * through the same writer at the end, holding only isAuthorized false.
     */
    public void listTemplates(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try
        {
    		JSONObject responseObj 	= new JSONObject();
    		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    		HttpSession session			   = request.getSession();
        	Long loginId 				   = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        	
            if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_PROFILE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
            {
               responseObj.put("isAuthorized", false);
            }
            else
            {
            	responseObj.put("isAuthorized", true);
            	responseObj.put("resultList", new JSONArray());
	            responseObj.put("multiValueList", new JSONObject());
	            // Two finer-grained rights are reported separately so the client can hide template
	            // editing and mail/mobile attribute controls on its own.
	            responseObj.put("isAuthorizedForNotificationTemplate", ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID));
	            responseObj.put("isAuthorizedForMailAndMobileAttributes", ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.NOTIFICATION_TEMPLATE_MAIL_MOBILE_ATTRIBUTES_ACTION_ID));

	        	Long cvId=ColumnConfiguration.getDefaultCvId("NotificationTemplate");
	            viewColumnList = ColumnConfiguration.getViewColumnList(cvId);
	            // A synthetic "actions" column always comes first at 10% width. Each configured
	            // column then follows with a fixed width: 15% for FORMAT_ID and MODULE_NAME, which
	            // also get dropdown SEARCH_VALUES, and 30% for any other. Widths are not scaled to
	            // a total: NAME, FORMAT_ID and MODULE_NAME would give 10 + 30 + 15 + 15 = 70%.
	            JSONArray cols = new JSONArray();
	        	JSONObject col = new JSONObject();
	        	col.put("columnName","actions");
				col.put("columnDispName",rb.getString("admp.admin.custom_settgs.ldap_attrbs.text_actions"));
				col.put("colWidth", "10%");
				cols.put(col);	
	        	for(int i=0;i<viewColumnList.size();i++){
					HashMap columnProp = (HashMap) viewColumnList.get(i);
					col = new JSONObject();
					String columnName = (String)columnProp.get("COLUMN_NAME");
					col.put("columnName",columnName);
					// DISPLAY_NAME holds a resource key and is resolved through the bundle, so the
					// header follows the request's locale.
					col.put("columnDispName",rb.getString((String)columnProp.get("DISPLAY_NAME")));
					col.put("IS_SORT",(Boolean) columnProp.get("IS_SORT"));
					col.put("SHOW_SEARCH", true);
					if(columnName.equalsIgnoreCase("FORMAT_ID")){
						col.put("colWidth", "15%");
						col.put("SEARCH_VALUES", getFormatTypes(rb));
					}else if(columnName.equalsIgnoreCase("MODULE_NAME")){
						col.put("colWidth", "15%");
						col.put("SEARCH_VALUES", getModules(rb));
					}
					else{
						col.put("colWidth", "30%");
					}			
					cols.put(col);
				}
				responseObj.put("cols", cols);
				JSONObject jsonObj = new JSONObject();
	            // The paging block starts on the first page. toIndex and range both equal the
	            // login's default page size, and rangeList lists the sizes the user may pick.
	            ArrayList rangeList = NavigateRangeUtil.getRangeListForModule("NotificationTemplate");
	            Integer range  = NavigateRangeUtil.getDefaultRange("NotificationTemplate", loginId);
	            jsonObj.put("startIndex", 1);
	            jsonObj.put("toIndex", range);
	            jsonObj.put("rangeList", new JSONArray(rangeList));
	            jsonObj.put("range", range);
	            jsonObj.put("isMiniNav", false);
	            jsonObj.put("totalCount", 0);
	            jsonObj.put("isNavigate", false);
	            responseObj.put("pageNavigateData",jsonObj);
	            // Default sort is by template name with sortingOrder true.
	            responseObj.put("sortCol", "MGMT_NOTIFY_TEMPLATE_NAME");
	            responseObj.put("sortingOrder", true);
	            
	    		boolean isMailServerConfigured	= false;
	    		boolean isSMSServerConfigured	= false; 
	    		// Mail counts as configured only when a MAIL_SERVER property exists and is
	    		// non-empty. SMS counts as configured only when the settings exist and
	    		// API_SETTINGS is present and not JSON null.
	    		Properties prop					= MailServerUtil.getMailProps();
	    		String mailserver				= "";
	    		if(prop!=null && (String) prop.get("MAIL_SERVER")!=null ){
	    			mailserver = (String) prop.get("MAIL_SERVER");
	    		}
	    		JSONObject smsSettings  = SMSServerUtil.getSMSSettings();
	    		if(mailserver!=null && !mailserver.equals("")){
	    			isMailServerConfigured	= true;
	    		}
	    		if(smsSettings!=null && !smsSettings.isNull("API_SETTINGS")){
	    			isSMSServerConfigured	= true;
	    		}
	            
	    		JSONObject serverSettingsAlert = new JSONObject();
	    		String serverSettingsAlertMsg		= "";
	    		String actionArg					= "mail";
	    		serverSettingsAlert.put("status", "warning");
				// Picks the warning. Both servers configured hides it with an empty message. Only
				// SMS configured asks for mail settings, with actionArg "mail". Only mail
				// configured asks for SMS settings, with actionArg "sms". Neither configured gives
				// the combined message and actionArg stays "mail". status is "warning" in every
				// case.
				if(isMailServerConfigured && isSMSServerConfigured){
					serverSettingsAlertMsg			= "";
					serverSettingsAlert.put("show", false);
				}
				else
				{
					if(!isMailServerConfigured && isSMSServerConfigured){
						serverSettingsAlertMsg		= rb.getString("admp.admin.gen_settgs.server.text.configure_mail_server_settings");
						serverSettingsAlert.put("show", true);
					}else if(!isSMSServerConfigured && isMailServerConfigured){
						serverSettingsAlertMsg		= rb.getString("admp.admin.server_settings.configure_sms_server_settings");
						serverSettingsAlert.put("show", true);
						actionArg = "sms";
					}
					else{
						serverSettingsAlertMsg		= rb.getString("admp.admin.server_settings.configure_server_settings");
						serverSettingsAlert.put("show", true);
					}
				}
				
	    		// The link to server settings is added only for users delegated that area, and
	    		// only when there is a message to extend.
	    		boolean isServerSettingsDelegated = ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.SERVER_ACTION_ID);
	    		 
				if(isServerSettingsDelegated && !serverSettingsAlertMsg.equalsIgnoreCase("") ){
		    		serverSettingsAlertMsg += " "+rb.getString("admp.admin.server_settings.configuration.ember_link");
		    		serverSettingsAlert.put("actionText", rb.getString("admp.common.text.here"));
		    		serverSettingsAlert.put("actionArg", actionArg);
		    		serverSettingsAlert.put("callbackAction", "showServerSettings");
				}
				serverSettingsAlert.put("message",serverSettingsAlertMsg);
				responseObj.put("serverSettingsAlert", serverSettingsAlert);
            }
            response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            // Closing the writer ends the response body, so nothing else can be appended after
            // this point.
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Dropdown values for filtering by format: a placeholder with an empty value and the "select"
     * label, then 1, 2 and 3 labelled with the email, SMS and "both" keys. The placeholder value
     * is a string while the others are numbers.
     */
    private JSONArray getFormatTypes(AdventNetResourceBundle rb) throws Exception{
    	JSONArray searchValues = new JSONArray();
		JSONObject searchVal = new JSONObject();
		searchVal.put("value","");
		searchVal.put("label",rb.getString("admp.admin.custom_settgs.naming_formt.attribvalue_select"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value",1);
		searchVal.put("label",rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_email"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value",2);
		searchVal.put("label",rb.getString("admp.admin.notificationTemplate.format.sms"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value",3);
		searchVal.put("label",rb.getString("admp.admin.notification_template.create_template.both"));
		searchValues.put(searchVal);
		
		return searchValues;
    }
    
    /**
     * Dropdown values for filtering by module: a placeholder with an empty value, then six
     * category strings. These strings are the same forms that saveTemplate compares, ignoring
     * case, against a template's stored MODULE_NAME.
     */
    private JSONArray getModules(AdventNetResourceBundle rb) throws Exception{
		JSONArray searchValues = new JSONArray();
		JSONObject searchVal = new JSONObject();
		searchVal.put("value","");
		searchVal.put("label",rb.getString("admp.admin.custom_settgs.naming_formt.attribvalue_select"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value","Management");
		searchVal.put("label",rb.getString("admp.admin.notification_template.create_template.module_category.management"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value","Automation");
		searchVal.put("label",rb.getString("admp.tab.automation"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value","Workflow");
		searchVal.put("label",rb.getString("admp.tab.workflow"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value","Reports");
		searchVal.put("label",rb.getString("admp.notification.module_name.report"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value","Scheduler");
		searchVal.put("label",rb.getString("admp.reports.schedule_reports.scheduler.scheduler"));
		searchValues.put(searchVal);
		
		searchVal = new JSONObject();
		searchVal.put("value","Orchestration");
		searchVal.put("label",rb.getString("admp.common.text.orchestration"));
		searchValues.put(searchVal);
		
		return searchValues;
    }
    
    /**
     * Returns one page of grid rows. The client's JSON params, the column list, the login id and
     * the bundle go to the handler, which builds the whole response object. A refusal answers
     * {"isAuthorized": false}, and any exception is printed with nothing written.
     */
    public void listTemplateRows(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	try
        {
    		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
            {
    			response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
    		
    		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    		HttpSession session			   = request.getSession();
        	Long loginId 				   = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        	JSONObject reqParams		  	 = new JSONObject(request.getParameter("params"));
        	
            JSONObject responseObj = NotificationTemplateHandler.getTemplateList(reqParams,ColumnConfiguration.getViewColumnList(ColumnConfiguration.getDefaultCvId("NotificationTemplate")),loginId,rb);
        	response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
        
    
    /**
     * JSON delete. Authorization is checked inside the try, so exceptions from that check are also
     * only printed. statusMessage starts as the empty string, so an unmatched code still produces
     * a statusMessage key. Profile, automation, workflow and SLA failures send the bare reason;
     * orchestration and report failures prefix the generic failure text.
     */
    public void deleteTemplate(HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO,"Going to delete Layout");
        AdventNetResourceBundle rb 	 = ResourceBundleMgr.getInstance().getBundle(request);
        String statusMessage = "";
        try
        {
        	if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
            {
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
                return;
            }
        	
        	// A missing or non-numeric id throws NumberFormatException, which the catch prints,
        	// and no body is written.
        	Long templateId = new Long(request.getParameter("templateId"));
        	Integer statusCode = NotificationTemplateHandler.deleteTemplate(templateId);
        	if(statusCode.equals(NotificationConstants.DELETE_TEMPLATE_SUCCESS)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_success");
        	}
        	else if(statusCode.equals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_profile");
        	}
        	else if(statusCode.equals(NotificationConstants.DELETE_AUTOMATION_TEMPLATE_FAILURE)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_automation");
        	}
        	else if(statusCode.equals(NotificationConstants.DELETE_WORKFLOW_TEMPLATE_FAILURE)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_workflow");
        	}
			else if(statusCode.equals(NotificationConstants.DELETE_SLA_TEMPLATE_FAILURE)){
        		statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_sla");
        	}
			else if(statusCode.equals(NotificationConstants.DELETE_ORCHESTRATION_TEMPLATE_FAILURE)) {
				statusMessage = rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure") + rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure.used_in_orchestration");
			}
			else if(statusCode.equals(NotificationConstants.DELETE_REPORT_TEMPLATE_FAILURE)){
				statusMessage			= rb.getString("admp.admin.notificationTemplate.deleteTemplate_failure")+rb.getString("server.usermanagement.UserTemplateHandler.illegal_operation_default_template_cannot_be_deleted");
			}
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("statusCode", statusCode);
			jsonObj.put("statusMessage", statusMessage);
			response.setContentType("application/json");
			PrintWriter writer = response.getWriter();
			writer.print(jsonObj.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }          
            
    }
    
    /**
     * Lists the templates of the modules named in the "moduleName" parameter, which must be a JSON
     * array, grouped into email, sms and both arrays. Subjects and contents are stored as resource
     * keys: each is resolved through the bundle, then passed through replaceRBKeysWithMacros with
     * the workflow macro list. No authorization gate is applied; rights are only reported as
     * flags.
     */
    public void getTemplateSelectionDetails(HttpServletRequest request, HttpServletResponse response){
    	JSONObject responseObj = new JSONObject();
    	try{
    		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    		HttpSession session			   = request.getSession();
        	Long loginId 				   = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        	JSONArray moduleNames		  = new JSONArray(request.getParameter("moduleName"));
        	ArrayList<NotificationTemplate> notificationTemplates = NotificationTemplateHandler.getTemplateList(moduleNames,rb);
        	ArrayList macrosList		= WFNotificationUtil.getMacrosList();
        	boolean isCreateTemplateAuthorized = ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID);
        	JSONArray emailTemplates	= new JSONArray();
        	JSONArray smsTemplates		= new JSONArray();
        	JSONArray bothTemplates		= new JSONArray();
        	for(int i=0; i<notificationTemplates.size(); i++){
        		NotificationTemplate notificationTemplate = notificationTemplates.get(i);
        		// The predicates are tested in order, so a template goes into the first group it
        		// matches and is never listed twice. A template matching none of them is left out
        		// of the response.
        		if(notificationTemplate.isEmailTemplate()){
        			JSONObject template = notificationTemplate.serializeToJsonObject();
        			template.put("subject",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getSubject()),macrosList,rb));
        			template.put("content",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()),macrosList,rb));
        			emailTemplates.put(template);
        		}else if(notificationTemplate.isSMSTemplate()){
        			// SMS templates get only their content rewritten, since no subject is set for
        			// them here.
        			JSONObject template = notificationTemplate.serializeToJsonObject();
        			template.put("content",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()),macrosList,rb));
        			smsTemplates.put(template);
        		}else if(notificationTemplate.isBothTemplate()){
        			JSONObject template = notificationTemplate.serializeToJsonObject();
        			template.put("subject",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getSubject()),macrosList,rb));
        			template.put("content",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()),macrosList,rb));
        			bothTemplates.put(template);
        		}
        	}
        	responseObj.put("isCreateTemplateAuthorized", isCreateTemplateAuthorized);
        	responseObj.put("email", emailTemplates);
        	responseObj.put("sms", smsTemplates);
        	responseObj.put("both", bothTemplates);
            responseObj.put("isAuthorizedForNotificationTemplate", ClientAuthorizationUtil.isAuthorized(request,AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID));
        	response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Preview of one template. The id is wrapped in a one-element array to reuse the list lookup.
     * When the lookup finds nothing, the answer is {} with no template key. A missing or
     * non-numeric id throws NumberFormatException, which the catch prints, and nothing is written.
     */
    public void getTemplatePreviewDetails(HttpServletRequest request, HttpServletResponse response){
    	JSONObject responseObj = new JSONObject();
    	try{
    		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
            {
    			responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
    			ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
    		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    		HttpSession session			   = request.getSession();
        	Long loginId 				   = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        	Long[] templateIds			  = new Long[1];
        	templateIds[0]				= Long.valueOf(request.getParameter("templateId"));
        	ArrayList<NotificationTemplate> notificationTemplates = NotificationTemplateHandler.getTemplateList(templateIds,rb);
        	ArrayList macrosList		= WFNotificationUtil.getMacrosList();
        	if(notificationTemplates.size() > 0){
    			NotificationTemplate notificationTemplate = notificationTemplates.get(0);
    			JSONObject template = notificationTemplate.serializeToJsonObject();
    			Integer templateFormatId = template.getInt("templateFormatId");
    			// Format 2 is the value getFormatTypes labels with the SMS key; no subject is
    			// rewritten for it. Formats 1 and 3 get their subject resolved and macro-replaced
    			// the same way as the content.
    			if(templateFormatId != 2){
    				template.put("subject",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getSubject()),macrosList,rb));
    			}
    			template.put("content",WFNotificationUtil.replaceRBKeysWithMacros(rb.getString(notificationTemplate.getContent()),macrosList,rb));
    			responseObj.put("template", template);
    		}
        	response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * JSON counterpart of the edit page, returning everything the editor needs in one object:
     * template details, the module-change flag, recipient and macro lists, webhook macros and
     * per-domain mail/mobile attributes. Here "0" or an absent templateId means create mode. A
     * session without a login id is answered as unauthorized even when the rights check passed.
     */
    public void editTemplate(HttpServletRequest request, HttpServletResponse response){
    	JSONObject responseObj = new JSONObject();
    	try{
    		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
            {
    			responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
    			ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
    		responseObj.put("isAuthorized", true);
        	// isMailMobileAuthorized only tells the client whether to offer attribute editing. The
        	// attribute data below is sent either way.
        	if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID)){
        		responseObj.put("isMailMobileAuthorized", false);
        	}else{
        		responseObj.put("isMailMobileAuthorized", true);
        	}
        	HttpSession session = request.getSession();
    		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
    		Long loginId = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
    		if(loginId == null){
    			JSONObject unauthorizedObj = new JSONObject();
    			unauthorizedObj.put("isAuthorized", false);
    			response.setContentType("application/json");
    			ClientUtil.writeJSONResponse(response, unauthorizedObj);
    			return;
    		}
    		Boolean isWorkflowConfigured = false;
        	if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
        		isWorkflowConfigured	= true;
        	}
    		JSONObject templateDetails = null;
        	String templateId			= request.getParameter("templateId");
        	if(templateId != null && !templateId.equals("0")){
        		logger.log(Level.INFO,"Editing template Started ");
        		templateDetails			= NotificationTemplateHandler.getTemplateDetails(Long.valueOf(templateId),rb);
        	}
        	else{
        		templateDetails			= new JSONObject();
        	}
        	if(request.getParameter("cancelMethod") != null){
        		responseObj.put("cancelMethod", request.getParameter("cancelMethod"));
        	}
        	if(request.getParameter("saveMethod") != null){
        		responseObj.put("saveMethod", request.getParameter("saveMethod"));
        	}
        	if(request.getParameter("moduleName") != null){
        		responseObj.put("moduleName", request.getParameter("moduleName"));
        	}
        	responseObj.put("templateDetails", templateDetails);
        	
        	// to check whether the module can be changed, if the template is used in any other modules
        	Boolean isChangeModuleAllowed   = Boolean.TRUE;
        	
        	// The module switch is disabled whenever the existing template is in use anywhere, the
        	// same rule as the forward-based editor.
        	if(templateId != null && !templateId.equals("0") && !NotificationTemplateHandler.isTemplateInUse(Long.valueOf(templateId)).equals(0)){
        		isChangeModuleAllowed		= Boolean.FALSE;
        	}
        	//to get notification attributes starts
        	DataObject attributeDataObj 		= NotificationTemplateHandler.getMailMobileAttributeDataObj();
    		// For each domain configured for this login, the matching attribute rows are filtered
    		// out of the single DataObject fetched above and split by ATTRIBUTE_TYPE. Rows equal
    		// to SMS_TYPE_ID go to SMS and every other type goes to EMAIL. Only name and type are
    		// sent here; showRecipientNotificationProperty also sends priority and the selection
    		// flags. The result is shaped {domain: {EMAIL: [...], SMS: [...]}}.
    		ArrayList configuredDomainList 		= HDTDomainHandler.getDomainNamesList(loginId);
    		JSONObject attributObj 				= new JSONObject();
    		for(int i=0;i<configuredDomainList.size();i++){
    			String domainName 				= (String) configuredDomainList.get(i);
    			Criteria crit 					= new Criteria(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"), new String[] {domainName}, 8);
        		Iterator iter 					= attributeDataObj.getRows("ADSMMailMobileAttributes",crit);
        		JSONObject attributdetailsObj 	= new JSONObject();
        		ArrayList emailList 			= new ArrayList();
        		ArrayList smsList 				= new ArrayList();
        		while( iter.hasNext() ) {
        			Row r 					= (Row)iter.next();
        			Properties prop 		= new Properties ();
        			prop.put("ATTRIBUTE_NAME", (String)r.get("ATTRIBUTE_NAME"));
        			prop.put("ATTRIBUTE_TYPE", (Integer)r.get("ATTRIBUTE_TYPE"));
        			if(((Integer)r.get("ATTRIBUTE_TYPE")).equals(NotificationConstants.SMS_TYPE_ID)){
        				smsList.add(prop);
        			}else{
            			emailList.add(prop);
            		}
        			
        		}
        		attributdetailsObj.put("EMAIL", FcJSONUtility.listToJSONArray(emailList));
        		attributdetailsObj.put("SMS", FcJSONUtility.listToJSONArray(smsList));
        		attributObj.put(domainName, attributdetailsObj);
    		}
    		responseObj.put("EmailMobileData", attributObj);
    		ArrayList domainList = new ArrayList();
    		// DOMAIN_DETAILS repeats each domain name as both value and label, the shape of the
    		// dropdown entries used elsewhere in this class.
    		for(int i=0;i<configuredDomainList.size();i++){
    			String value = (String) configuredDomainList.get(i);
    			Properties prop 		= new Properties ();
    			prop.put("value", value);
    			prop.put("label", value);
    			domainList.add(prop);
    		}
    		responseObj.put("DOMAIN_DETAILS", FcJSONUtility.listToJSONArray(domainList));
    		//to get notification attributes ends
        	responseObj.put("isChangeModuleAllowed", isChangeModuleAllowed);
        	
        	responseObj.put("recipientList", NotificationTemplateHandler.getRecipientList(loginId, rb,null));
        	// The macro tables come back as maps and are converted with mapToJSONObject, while the
        	// forward-based editor puts them on the request as they are.
        	responseObj.put("recipientMacroList", FcJSONUtility.mapToJSONObject(NotificationTemplateHandler.getRecipientMacroList(loginId, rb,null,isWorkflowConfigured)));
        	responseObj.put("macroList", FcJSONUtility.mapToJSONObject(NotificationTemplateHandler.getMacrosList()));
        	responseObj.put("recipientSMSMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(null));
        	// Webhook macros are requested for "USER" with an empty string array and the bundle.
        	responseObj.put("webhookMacros", WebhookHandler.getWebhookMacros("USER", false,new String[0],rb));
        	response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * JSON counterpart of the forward-based saveTemplate, with the same order: name lookup, then
     * the module-change check, then addTemplateDetails only if both pass. Unlike that variant, any
     * exception, including a missing params key, is caught and printed and nothing is written.
     */
    public void saveTemplate(HttpServletRequest request, HttpServletResponse response){
    	JSONObject responseObj = new JSONObject();
    	try{
    		if(!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.NOTIFICATION_TEMPLATE_ACTION_ID) && !ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID))
            {
    			responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
    			ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
    		String params                	= request.getParameter("params");
        	boolean consentProvided         = Boolean.parseBoolean(request.getParameter("consentProvided"));
        	logger.log(Level.INFO,"Template creation params: "+params);
        	Long sessionLoginId 		  	= (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
        	AdventNetResourceBundle rb 		= ResourceBundleMgr.getInstance().getBundle(request);
        	
        	Integer statusCode 			  = 0;
        	String statusMessage		  = "";
        	logger.log(Level.INFO," check template Name Called");
        	JSONObject json   			  = new JSONObject(params);
            String templateName     = (String)json.get("templateName");  
        	// getLong accepts either a JSON number or a numeric string, so this variant takes
        	// templateId in both forms. 0 still means a new template.
        	Long currentTemplateId  =	json.getLong("templateId");
            Long templateId   = NotificationTemplateHandler.getTemplateId(templateName);
            
            Boolean isChangeModuleAllowed   = Boolean.TRUE;
            String moduleCategory   = (String)json.get("moduleCategory");
            
    	    if(!currentTemplateId.equals(0L)){
    	    	JSONObject templateDetails	= NotificationTemplateHandler.getTemplateDetails(currentTemplateId,rb);
    	    	String moduleName	 = (String)templateDetails.get("MODULE_NAME");
    	    	System.out.print("moduleName::"+moduleName);
    	    	if(!moduleName.equalsIgnoreCase(moduleCategory)
    	    			&& !NotificationTemplateHandler.isTemplateInUse(currentTemplateId).equals(0)){
    	    		isChangeModuleAllowed	= Boolean.FALSE;
    	    	}
    	    }

            // Same precedence as the forward-based save: (name held by another template) ||
            // (module change blocked). Example: creating a new template (id 0) under a name that
            // template 4 already uses gives 4 != 0 and 4 != 0, so DUPLICATE_TEMPLATE_NAME is
            // returned and nothing is written to the database.
            if(!templateId.equals(0L) && !templateId.equals(currentTemplateId) || !isChangeModuleAllowed){
            	
            	if(isChangeModuleAllowed){
    	        	statusCode		     = NotificationConstants.DUPLICATE_TEMPLATE_NAME;
    	      		statusMessage     	 = rb.getString("admp.admin.notificationTemplate.duplicate_template_name");
            	}else if(!isChangeModuleAllowed){
            		statusCode		     = NotificationConstants.CANNOT_CHANGE_MODULE_NAME;
            		statusMessage     	 = rb.getString("admp.admin.notificationTemplate.cannot_change_module");
            	}
            }
            else{
            	
                //creating or updating the notification template
                statusCode   = NotificationTemplateHandler.addTemplateDetails(json,consentProvided,sessionLoginId,rb);
                // Unmatched codes are returned with the empty statusMessage set at the top.
                if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_FAILURE))
                {
    	          	statusMessage  = rb.getString("admp.admin.notificationTemplate.editTemplate_failure");  
           		}
                else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_FAILURE))
                {
                	statusMessage  = rb.getString("admp.admin.notificationTemplate.createTemplate_failure");            
          		}
                else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_PARTIAL_SUCCESS))
                {
               		statusMessage  = rb.getString("admp.admin.notificationTemplate.editTemplate_partially_updated");            
          		}
                else if(statusCode.equals(NotificationConstants.EDIT_TEMPLATE_SUCCESS))
                {
               		statusMessage  = rb.getString("admp.admin.notificationTemplate.editTemplate_success");            
          		} 
                else if(statusCode.equals(NotificationConstants.CREATE_TEMPLATE_SUCCESS))
                {
               		statusMessage  = rb.getString("admp.admin.notificationTemplate.createTemplate_success");            
          		}   
                logger.log(Level.INFO,"Template creation : "+statusMessage);
            }
            
            // Because responseObj is built fresh for each request, this branch's body carries only
            // statusCode and statusMessage and no isAuthorized key.
            responseObj.put("statusCode", statusCode);
            responseObj.put("statusMessage", statusMessage);
            response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Loads the mail and mobile attribute settings for the attribute editor. Access requires the
     * mail/mobile attributes right alone. Each entry carries name, type, PRIORITY, IS_SELECTED and
     * IS_PREDEFINED, under ATTRIBUTE_DETAILS keyed by domain. This is the shape
     * saveRecipientNotificationProperty expects back.
     */
    public void showRecipientNotificationProperty(HttpServletRequest request, HttpServletResponse response){
    	JSONObject responseObj = new JSONObject();
    	try{
    		if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID)){
        		responseObj.put("isAuthorized", false);
        		response.setContentType("application/json");
        		ClientUtil.writeJSONResponse(response, responseObj);
                return;
        	}
    		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    		HttpSession session			   = request.getSession();
        	Long loginId 				   = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        	DataObject attributeDataObj 		= NotificationTemplateHandler.getMailMobileAttributeDataObj();
    		ArrayList configuredDomainList 		= HDTDomainHandler.getDomainNamesList(loginId);
    		JSONObject attributObj 				= new JSONObject();
    		for(int i=0;i<configuredDomainList.size();i++){
    			String domainName 				= (String) configuredDomainList.get(i);
    			Criteria crit 					= new Criteria(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"), new String[] {domainName}, 8);
        		Iterator iter 					= attributeDataObj.getRows("ADSMMailMobileAttributes",crit);
        		JSONObject attributdetailsObj 	= new JSONObject();
        		ArrayList emailList 			= new ArrayList();
        		ArrayList smsList 				= new ArrayList();
        		while( iter.hasNext() ) {
        			Row r 					= (Row)iter.next();
        			Properties prop 		= new Properties ();
        			prop.put("ATTRIBUTE_NAME", (String)r.get("ATTRIBUTE_NAME"));
        			prop.put("ATTRIBUTE_TYPE", (Integer)r.get("ATTRIBUTE_TYPE"));
        			prop.put("PRIORITY", (Integer)r.get("PRIORITY"));
        			prop.put("IS_SELECTED", (Boolean)r.get("IS_SELECTED"));
        			prop.put("IS_PREDEFINED", (Boolean)r.get("IS_PREDEFINED"));
        			if(((Integer)r.get("ATTRIBUTE_TYPE")).equals(NotificationConstants.SMS_TYPE_ID)){
        				smsList.add(prop);
        			}else{
            			emailList.add(prop);
            		}
        			
        		}
        		attributdetailsObj.put("EMAIL", FcJSONUtility.listToJSONArray(emailList));
        		attributdetailsObj.put("SMS", FcJSONUtility.listToJSONArray(smsList));
        		attributObj.put(domainName, attributdetailsObj);
    		}
    		responseObj.put("ATTRIBUTE_DETAILS", attributObj);
    		ArrayList domainList = new ArrayList();
    		for(int i=0;i<configuredDomainList.size();i++){
    			String value = (String) configuredDomainList.get(i);
    			Properties prop 		= new Properties ();
    			prop.put("value", value);
    			prop.put("label", value);
    			domainList.add(prop);
    		}
    		responseObj.put("DOMAIN_DETAILS", FcJSONUtility.listToJSONArray(domainList));
    		response.setContentType("application/json");
            PrintWriter writer  = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * Replaces the stored attribute list of every domain configured for this login with the
     * submitted one. Each domain's existing rows are deleted and rebuilt from the EMAIL and SMS
     * arrays, and a single update call persists the deletes and adds together. On success
     * statusCode is always 0. Any exception is printed and the status is set to 500.
     */
    public void saveRecipientNotificationProperty(HttpServletRequest request, HttpServletResponse response){
    	JSONObject responseObj = new JSONObject();
    	Integer statusCode = 0;
    	try{
    		if(!ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.NOTIFICATION_MAIL_MOBILE_ATTRIBUTES_ACTION_ID)){
        		responseObj.put("isAuthorized", false);
        		response.setContentType("application/json");
        		ClientUtil.writeJSONResponse(response, responseObj);
                return;
        	}
    		AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    		HttpSession session			   = request.getSession();
        	Long loginId 				   = (Long)(session.getAttribute("ADMP_SESSION_LOGIN_ID"));
        	String attributeDetails			= request.getParameter("ATTRIBUTE_DETAILS");
        	JSONObject attributeDetailsObj	= new JSONObject(attributeDetails);
        	ArrayList configuredDomainList 		= HDTDomainHandler.getDomainNamesList(loginId);
        	// The table is loaded once before the loop so every domain's edits collect in one
        	// DataObject and reach the database in the single update below.
        	DataObject dataObj = CommonUtil.getPersistence().get("ADSMMailMobileAttributes", (Criteria) null);
        	for(int i=0;i<configuredDomainList.size();i++){
    			String domainName 				= (String) configuredDomainList.get(i);
    			// Each configured domain must appear in ATTRIBUTE_DETAILS with EMAIL and SMS
    			// arrays; a missing key throws JSONException and the whole save fails with 500.
    			// Domains outside this login's list are never deleted or rewritten.
    			JSONObject attrDetails 			= (JSONObject) attributeDetailsObj.get(domainName);
    			JSONArray emailAttributes		= (JSONArray) attrDetails.get("EMAIL");
    			JSONArray mobileAttributes		= (JSONArray) attrDetails.get("SMS");
    			Criteria criteria= new Criteria(Column.getColumn("ADSMMailMobileAttributes", "DOMAIN_NAME"), domainName, 0);
    			// Deleting before re-adding means entries left out of the submitted arrays are
    			// dropped. Submitting empty arrays clears that domain's rows.
    			dataObj.deleteRows("ADSMMailMobileAttributes",criteria);
    			for(int j=0;j<emailAttributes.length();j++){
    				JSONObject attrObj = (JSONObject) emailAttributes.get(j);
    				String attrName = (String) attrObj.get("ATTRIBUTE_NAME");
    				// The (Boolean) casts require real JSON booleans; a string such as "true"
    				// fails with ClassCastException and the save returns 500.
    				boolean isSelected = (Boolean) attrObj.get("IS_SELECTED");
    				boolean isPredefined = (Boolean) attrObj.get("IS_PREDEFINED");
    				Row newRow = new Row("ADSMMailMobileAttributes");
    				newRow.set("ATTRIBUTE_NAME", attrName);
    				// EMAIL entries are stored with type 1 and SMS entries with type 2.
    				newRow.set("ATTRIBUTE_TYPE", 1);
    				newRow.set("DOMAIN_NAME", domainName);
    				// Priority follows array order, starting at 1: submitting EMAIL as [A, B, C]
    				// stores A = 1, B = 2 and C = 3. Reordering on the client is therefore how
    				// priority is changed, and the EMAIL and SMS lists are numbered independently.
    				newRow.set("PRIORITY", (j+1));
    				newRow.set("IS_SELECTED", isSelected);
    				newRow.set("IS_PREDEFINED", isPredefined);
    				dataObj.addRow(newRow);
    			}
    			
    			for(int j=0;j<mobileAttributes.length();j++){
    				JSONObject attrObj = (JSONObject) mobileAttributes.get(j);
    				String attrName = (String) attrObj.get("ATTRIBUTE_NAME");
    				boolean isSelected = (Boolean) attrObj.get("IS_SELECTED");
    				boolean isPredefined = (Boolean) attrObj.get("IS_PREDEFINED");
    				Row newRow = new Row("ADSMMailMobileAttributes");
    				newRow.set("ATTRIBUTE_NAME", attrName);
    				newRow.set("ATTRIBUTE_TYPE", 2);
    				newRow.set("DOMAIN_NAME", domainName);
    				newRow.set("PRIORITY", (j+1));
    				newRow.set("IS_SELECTED", isSelected);
    				newRow.set("IS_PREDEFINED", isPredefined);
    				dataObj.addRow(newRow);
    			}
    		}
        	// Nothing reaches the database until this call, so an exception earlier in the loop
        	// leaves the stored rows unchanged.
        	CommonUtil.getPersistence().update(dataObj);
        	responseObj.put("statusCode", statusCode);
        	responseObj.put("statusMessage", rb.getString("admp.admin.notification_profile.notificationProfile_mail_mobile_attributes_save"));
        	response.setContentType("application/json");
        	PrintWriter writer  = response.getWriter();
        	writer.print(responseObj.toString());
        	writer.close();
    	}catch(Exception e){
    		e.printStackTrace();
    		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    	}
    }
    
    /**
     * JSON counterpart of the forward-based getRecipientLists, with the same flag rules and "to"
     * preferred over "cc". In the SMS branch the SMS macros are returned under the key
     * recipientMacroList, not recipientSMSMacroList. With no flag set, the answer is {}. There is
     * no try block, so exceptions reach the caller.
     */
    public void getRecipientLists(HttpServletRequest request, HttpServletResponse response) throws Exception{
    	JSONObject responseObj = new JSONObject();
    	HttpSession session			= request.getSession();
    	AdventNetResourceBundle rb 	= ResourceBundleMgr.getInstance().getBundle(request);
    	Long loginId				= (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
    	JSONObject params = new JSONObject(request.getParameter("params"));
    	if((request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString())) || (request.getParameter("cc") != null && Boolean.valueOf(request.getParameter("cc").toString()))){
	    	Boolean isWorkflowConfigured = false;
	    	if(ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.WF_CONFIG_ACTION_ID)){
	    		isWorkflowConfigured	= true;
	    	}
    		Hashtable recipientMacroList = NotificationTemplateHandler.getRecipientMacroList(loginId, rb,params.getString("recipient"),isWorkflowConfigured);
	    	// An unknown category yields null from the table, and org.json's put then removes the
	    	// key, so the answer simply has no recipientMacroList.
	    	responseObj.put("recipientMacroList", (JSONArray)recipientMacroList.get(params.getString("moduleCategory")));
	    	responseObj.put("autoFillRecipientList", NotificationTemplateHandler.getRecipientList(loginId, rb,params.getString("recipient")));
	    	responseObj.put("moduleCategory", params.getString("moduleCategory"));
	    	if(request.getParameter("to") != null && Boolean.valueOf(request.getParameter("to").toString()))
	    		responseObj.put("autofillId", NotificationConstants.EMAIL_AUTO_FILL_ID);
	    	else
	    		responseObj.put("autofillId", NotificationConstants.EMAIL_CC_AUTO_FILL_ID);
		}
		else if(request.getParameter("sms") != null && Boolean.valueOf(request.getParameter("sms").toString())){
			responseObj.put("recipientMacroList", NotificationTemplateHandler.getRecipientSMSMacroList(params.getString("recipient")));
			responseObj.put("autofillId", NotificationConstants.SMS_AUTO_FILL_ID);
		}
    	response.setContentType("application/json");
    	PrintWriter writer  = response.getWriter();
    	writer.print(responseObj.toString());
    	writer.close();
    }

}
