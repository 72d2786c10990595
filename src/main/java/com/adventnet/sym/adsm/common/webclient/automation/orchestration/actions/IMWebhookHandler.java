/*
 * Calls one or more configured webhooks for the current orchestration target and records each
 * outcome. For each selected id it builds a Webhook, with block-level data overriding the stored
 * definition. It resolves macros in the URL, headers, parameters and body through macroParser, may
 * add app authentication to the parameters or headers, sends the request through
 * WebhookHandler.getResponse, and writes a masked audit entry. The per-call results go to
 * dBlockSharedProps under webhookResult, and afterwards a mix of success and failure gives status
 * 5, only successes give 2 and only failures give 3.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.server.automation.orchestration.WebhookHandler;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMAuthorization;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMImpl;
import com.adventnet.sym.adsm.common.webclient.integration.ADMPExternalHCMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class used to execute IMWebhookHandler of orchestration blocks
 */
public class IMWebhookHandler extends ADMPIMBlockAction {

    public IMWebhookHandler(){
    }

    @Override
    public void execute(HashMap input, Properties status) {
        // Delegation auditing is switched off for this block; each call is instead audited below
        // through WebhookHandler.addWebhookAudit.
        delegationAuditEnabled = false;
        JSONArray templateExecutionList = new JSONArray();
        // This failure message stays when no call changes it, for example when the selection list
        // is empty.
        this.executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_failed";
        boolean hasSuccess = false;
        boolean hasFail = false;
        try {
            try {
                // A LocalizedException from init is only logged, so the webhooks still run; any
                // other exception from init goes to the outer generic catch.
                init(input, status, this.getClass().getName());
            } catch (LocalizedException le) {
                sIMFLogger.log(Level.INFO, "Exception - " + le.getMessage());
            }
            // fetch macro values and construct webhook object
            JSONObject dBlockInput = new JSONObject((String) actionProps.get("webhookIds"));
            JSONArray selectedWebhookIds = dBlockInput.getJSONArray("webhookIds");
            JSONObject selectedWebhookData = dBlockInput.getJSONObject("webhookData");
            for (Object webhookIdStr : selectedWebhookIds) {
                // Each id must be a string. Any exception in this loop skips the remaining ids and
                // the storing of results below, but the summary after the catches still uses the
                // flags set so far.
                Long webhookId = Long.valueOf((String)webhookIdStr);
                Webhook webhook = new Webhook(webhookId);
                // When block data exists for the id, it replaces the stored URL, headers,
                // parameters, method, type and body; messageBody is optional, and a missing
                // required field throws from getString.
                if(selectedWebhookData.has(String.valueOf(webhookId))) {
                    JSONObject webhookData = selectedWebhookData.getJSONObject(String.valueOf(webhookId));
                    webhook = new Webhook(webhookId, webhookData.getString("targetURL"), new JSONArray(webhookData.getString("headersJSON")), new JSONArray(webhookData.getString("parametersJSON")), webhookData.getString("httpMethod"), webhookData.getString("messageType"), webhookData.optString("messageBody"));
                }
                String webhookName = webhook.getName();
                ArrayList macroList = webhook.getAllMacros();
                // sync macros and fetch macro values
                ArrayList macroNames = webhook.getAllMacroNames();
                // The order matters: set the source, sync macro names, init, share previous
                // blocks' props, then fill values; the parseMacro calls below read the values
                // filled here.
                macroParser.setSourceAndModule(webhookName, "admp.auto.mgmt_profile.webhook_template.webhook", input);
                macroParser.syncMacros(macroNames);
                macroParser.init();
                
                // To get macro values from shared props & to fetch & pass the macro values from previous templates to the current template
                macroParser.setSharedProps(sharedProps);
                
                macroParser.fillObjPropforMacros(macroList,true);
                
                JSONObject certDetailsObj = new JSONObject();
                String messageType = webhook.getMessageType();
                String url = macroParser.parseMacro(webhook.getURL(),false);
                JSONArray givenHeaders = WebhookHandler.getMacroReplacedJSONArray(webhook.getHeaders(), macroParser, false);
                JSONArray givenParameters = WebhookHandler.getMacroReplacedJSONArray(webhook.getParameters(), macroParser, false);
                // For x-www-form-urlencoded the body is a JSON array of entries, each
                // macro-replaced and serialized back to a string; every other type treats the body
                // as one template string.
                String message = messageType.equalsIgnoreCase("x-www-form-urlencoded") ? WebhookHandler.getMacroReplacedJSONArray(new JSONArray(webhook.getMessage()), macroParser, false).toString() :  macroParser.parseMacro(webhook.getMessage(),false);
                macroParser.parseMacro(webhook.getMessage(),false);
                String method = webhook.getMethod();
                
                // 400 is what the audit records when the request throws before a status code is
                // read.
                Integer statusCode = 400;
                String responseMessage = "";
                Long startTime = System.currentTimeMillis();
                Long appId = webhook.getAppId();
                // The NAME/VALUE arrays become JSON objects keyed by NAME, so an auth entry added
                // below replaces a same-named header or parameter.
                JSONObject headers = FcJSONUtility.convertJsonArrayToJsonObject(givenHeaders, "NAME", "VALUE");
                JSONObject parameters = FcJSONUtility.convertJsonArrayToJsonObject(givenParameters, "NAME", "VALUE");
                JSONObject authJsonObject = new JSONObject();
                authJsonObject.put("method", method);
                authJsonObject.put("messageBody", message);
                authJsonObject.put("endpointUrl", url);
                authJsonObject.put("parameter", givenParameters);
                // An appId of 0 means no linked app. Otherwise the access token is checked,
                // certificate details are loaded, and auth fields are merged into the parameters
                // or headers according to addTo; any other addTo value adds nothing.
                if(appId != 0) {
                    Long appInstanceId = ADMPExternalHCMUtil.getAppInstanceIdForAppId(appId);
                    ADMPExternalHCMUtil.checkAndUpdateAccessTokn(appId, appInstanceId);
                    certDetailsObj = ADMPExternalHCMUtil.getCertDetails(appId);
                    JSONObject authDetails = ADMPExternalHCMImpl.getAuthDetails(appInstanceId, false);
                    JSONObject authFields = authDetails.getJSONObject("authFields");
                    if(authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("parameter")){
                        JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId, authDetails, macroParser, authJsonObject);
                        for (String key : parsedObj.keySet()) {
                            parameters.put(key, parsedObj.get(key));
                        }
                    }
                    else if(authFields.has("addTo") && authFields.getString("addTo").equalsIgnoreCase("header")){
                        JSONObject parsedObj = ADMPExternalHCMAuthorization.getParsedAuthObject(appInstanceId, authDetails, macroParser, authJsonObject);
                        for (String key : parsedObj.keySet()) {
                            headers.put(key, parsedObj.get(key));
                        }
                    }
                }
                
                String responseStr = "";
                
                try {
                    JSONObject response = WebhookHandler.getResponse(url, headers, parameters, method, messageType, message, rb, certDetailsObj);
                    responseStr = response.toString();
                    statusCode = response.getInt("STATUS_CODE");
                    responseMessage = response.has("RESPONSE_MSG") ? response.getString("RESPONSE_MSG") : "";
                    // Only 2xx counts as success, so 204 succeeds and 302 fails; the status set
                    // here is per call and is overridden by the summary after the loop.
                    if(statusCode >= 200 && statusCode < 300) {
                        this.executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_success";
                        this.executionStatus = 2;                        
                        hasSuccess = true;
                    } else {
                        this.executionStatus = 3;
                        hasFail = true;
                    }
                } catch(Exception ex) {
                    // Any request error counts as a failure, with response text "failed" and
                    // status code 400.
                    ex.printStackTrace();
                    responseStr = "failed";
                    this.executionStatus = 3;
                    hasFail = true;
                }
                // construct & add audit info
                JSONObject auditJson = new JSONObject();
                auditJson.put("WEBHOOK_ID", webhookId);
                auditJson.put("WEBHOOK_NAME", webhookName);
                // Secured macro values are masked before auditing, and the headers also pass
                // through getMaskedHeadersForAudit.
                auditJson.put("URL", macroParser.maskSecuredMacro(url));
                auditJson.put("Method", method);
                auditJson.put("HEADERS", WebhookHandler.getMaskedHeadersForAudit(macroParser.maskSecuredMacro(headers)));
                auditJson.put("PARAMETERS", macroParser.maskSecuredMacro(parameters));
                auditJson.put("MESSAGE_TYPE", messageType);
                auditJson.put("MESSAGE", macroParser.maskSecuredMacro(message));
                auditJson.put("ORCHESTRATION_TEMPLATE_NAME", rb.getString("admp.auto.mgmt_profile.orchestration_template") + " -> " + input.get("orchestrationTemplateName"));
                auditJson.put("OBJECT_TYPE", (objectType==1) ? rb.getString("admp.common.text.users"): rb.getString("admp.common.text.groups"));                
                auditJson.put("OBJECT_NAME", sAMAccountName);
                // With no objectGUID, the object name comes from the third-party data's unique
                // column instead of sAMAccountName.
                if(objectGUID == null){
                    String uniqueColumn   = macroParser.getUniqueColumnName();
                    String objectName = String.valueOf(macroParser.getThirdPartyData().get(uniqueColumn));
                    auditJson.put("OBJECT_NAME", objectName);
                }
                auditJson.put("RESPONSE_STATUS_CODE", statusCode);
                auditJson.put("RESPONSE_STATUS_MESSAGE", responseMessage);
                auditJson.put("RESPONSE", responseStr);
                templateExecutionList.put(auditJson);
                // The status passed here is this call's own result, 2 or 3, not the block's
                // summary.
                WebhookHandler.addWebhookAudit(webhookId, startTime, this.executionStatus, auditJson);
                sIMFLogger.log(Level.INFO, "Audit Info: for :: " + this.dBlockName + " - " + auditJson);
            }
            // Stored for later blocks; reached only when every selected webhook was processed
            // without an exception.
            dBlockSharedProps.put("webhookResult", templateExecutionList);
            blockAuditProps.put("admp.webhook.audit.webhook_execution_details", templateExecutionList.toString());
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            // A LocalizedException message becomes the status message; the summary below replaces
            // it if any call already succeeded or failed.
            this.executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            this.executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        // Worked example: three calls returning 200, 500 and 201 give status 5 with the partial
        // message; all 2xx give 2; all failing give 3. If no call ran, the default or catch
        // message stays.
        if(hasSuccess && hasFail){
            this.executionStatus = 5;
            this.executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_partial";
        } else{
            if(hasSuccess){
                this.executionStatus = 2;
                this.executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.webhook_execution_success";
            }
            if(hasFail) {
                this.executionStatus = 3;
                this.executionStatusMsg = "admp.orchestration.webhook.webhook_execution_failed";
            }
        }
        windUp(status);
    }  
}
