/*
 * Sends the notification templates chosen for a workflow block. execute reads template ids and
 * per-template overrides from the block's JSON input, and expands macros in each template's
 * content, subject and recipient lists through parseMacroForNotificationTemplate. It then prepares
 * the macro parser's per-object details and adds the object's manager to them. These details feed
 * a MgmtNotificationMacro together with an audit storage directory, and a NotificationTrigger
 * built from that macro is started with the templates. init must run first, because later steps
 * read the action properties, resource bundle and macro parser it sets up, and windUp closes the
 * block after success or a caught exception.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.admin.notification.MgmtNotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationProfileHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class IMNotificationHandler extends ADMPIMBlockAction {

    @Override
    public void execute(HashMap input, Properties status) {
        // Cleared before init runs, so init already sees it turned off.
        this.delegationAuditEnabled = false;
        try {
            try {
                init(input, status, this.getClass().getName());
            } catch (LocalizedException le) {
                // A LocalizedException from init is only logged, and the block goes on with
                // whatever state init left.
                sIMFLogger.log(Level.INFO, "Exception - " + le.getMessage());
            }

            Properties properties = MailServerUtil.getMailProps();
            String host = (String) properties.get("MAIL_SERVER");
            // Notifications need a configured mail server; a missing or empty MAIL_SERVER raises a
            // LocalizedException whose message key becomes the status message in the first catch.
            if (host == null || host.isEmpty()) {
                throw new LocalizedException("admp.admin.server_settings.configure_server_settings");
            }

            ArrayList macroNames = new ArrayList();
            // The input JSON holds "notificationIds", an array of template ids as strings, and
            // "notificationData", an object keyed by template id that holds edited template
            // fields; a non-numeric id makes Long.valueOf throw, which ends in the generic catch.
            JSONObject dBlockInput = new JSONObject((String)actionProps.get("notificationTemplateIds"));
            JSONArray selectedNotificationIds = dBlockInput.getJSONArray("notificationIds");
            JSONObject selectedNotificationData = dBlockInput.getJSONObject("notificationData");

            ArrayList<NotificationTemplate> associatedTemplates = new ArrayList<>();
            ArrayList associatedTemplateNames = new ArrayList();
            for (Object notificationIdStr : selectedNotificationIds) {
                Long templateId = Long.valueOf((String)notificationIdStr);
                JSONObject templateDetails = NotificationTemplateHandler.getTemplateDetails(templateId, rb);
                Integer templateFormatId = templateDetails.getInt("FORMAT_ID");
                // Expands macros in the stored template in place; the stored format id is reused
                // for the override below, so an override is expanded as email, SMS or both
                // according to the stored template.
                parseMacroForNotificationTemplate(templateDetails, templateFormatId);
                NotificationTemplate notificationTemplate = new NotificationTemplate(templateId, templateDetails);
                if (selectedNotificationData.has(String.valueOf(templateId))) {
                    JSONObject notificationData = selectedNotificationData.getJSONObject(String.valueOf(templateId));
                    parseMacroForNotificationTemplate(notificationData, templateFormatId);
                    // When an override exists for this id, the template is rebuilt from both the
                    // stored details and the expanded override.
                    notificationTemplate = new NotificationTemplate(templateId, templateDetails, notificationData);
                }
                associatedTemplates.add(notificationTemplate);
                // Names are resolved through the resource bundle and later joined with commas into
                // the block's audit properties.
                associatedTemplateNames.add(rb.getString(notificationTemplate.getName()));
            }

            // Macros are synced before init, and the getters below read the state that init fills
            // in.
            macroParser.syncMacros(macroNames);
            macroParser.init();
            Long auditObjectId = macroParser.getAuditObjId();
            Integer objectId = macroParser.getObjectType();
            // A null map is replaced by an empty one so the manager entry can still be added.
            Hashtable nameVsDetails = macroParser.getNameVsDetails() != null ? macroParser.getNameVsDetails()
                                                                             : new Hashtable();

            String managerName = (String) macroParser.getObjData().get("MANAGER");
            String managerDomain = (String) macroParser.getObjData().get("DOMAIN_NAME");
            if (managerName != null) {
                // The manager's account name is turned into a distinguished name; an empty DN
                // falls back to the raw manager value, so the "manager" detail holds one or the
                // other.
                String managerDn = OrchestrationUtil.getDNFromSamAccountNameForUser(managerName, managerDomain);
                String samAccountName = (String) macroParser.getObjData().get("SAM_ACCOUNT_NAME");
                Hashtable details = (Hashtable) nameVsDetails.get(samAccountName);
                String manager = "";
                if(managerDn.length() > 0) {
                    manager = managerDn;
                } else {
                    manager = managerName;
                }
                if(details == null) {
                    // An object without an existing details entry gets a new one to hold the
                    // manager.
                    details = new Hashtable();
                }
                details.put("manager", manager);
                nameVsDetails.put(sAMAccountName, details);
                macroParser.setNameVsDetails(nameVsDetails);
            }

            ArrayList<Long> auditObjectIdList = new ArrayList<Long>();
            auditObjectIdList.add(auditObjectId);

            // Builds the storage root from server.home: the first backslash, "bin", backslash and
            // any two characters are replaced, so "C:\app\bin\.." becomes "C:\app\audit-data",
            // then "\Notification" is appended; a path without that match is only extended.
            String filePath = new File(System.getProperty("server.home")).getAbsolutePath();
            filePath = filePath.replaceFirst("\\\\bin\\\\..", "\\\\audit-data");
            filePath = filePath + File.separator + "Notification";
            // Each executing technician gets a directory named "Technician_" plus executedBy under
            // that root.
            String storageDir = NotificationProfileHandler.createNotificationDirectory("Technician_"+executedBy, filePath);
            Hashtable auditDO = new Hashtable();
            auditDO.put("auditDO", actionProps.get("auditDataObj"));
            auditDO.put("objectId", objectId);
            auditDO.put("auditObjectIdList", auditObjectIdList);
            auditDO.put("list", nameVsDetails);
            auditDO.put("storageDir", storageDir);
            NotificationMacro macro = new MgmtNotificationMacro();
            // The macro receives the audit data object, the object type, the single audit object
            // id, the per-object detail map and the storage directory under these keys.
            macro.init(auditDO);

            String actionName = (String) macroParser.getAuditData().get("ACTION_NAME");
            // The fallback action key applies only when ACTION_NAME is absent and the object is
            // not an AD object; for an AD object a null action name is passed on.
            if(actionName == null && !macroParser.getIsADObject()){
                actionName = "admp.workflow.createrequest.advanced_management";
            }
            NotificationTrigger trigger = new NotificationTrigger(this.domainName, this.rb, macroParser.getLoginId(), macro, "Management", actionName);
            // Templates and the audit module name are set on the trigger before start is called.
            trigger.setNotificationTemplates(associatedTemplates, true);
            trigger.setAuditModuleName("Orchestration");
            trigger.start();

            // On success the audit records the resolved template names, for example "A,B" for two
            // templates; the status message stays a resource key here.
            blockAuditProps.put("admp.admin.notification_profile.profile_name.heading_notification_template",StringUtils.join(associatedTemplateNames, ','));
            this.executionStatusMsg = "admp.auto.mgmt_profile.orchestration_template.notification_execution_success";
            this.executionStatus = 2;
        } catch (LocalizedException ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            this.executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - " + ex.getMessage());
            this.executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        this.windUp(status);
    }

    /**
     * Expands macros in a template JSON in place, depending on the format id. For email or both
     * formats, content is HTML-unescaped, expanded and masked for secured macros, and subject is
     * expanded raw and masked. customEmails and ccCustomEmails, empty when absent, pass through
     * parseMacro as JSON text and must still parse as a JSON array afterwards. For SMS or both,
     * smsContent is used if present, else content, along with mobileNos. With both format and no
     * smsContent, the SMS step re-expands the content the email step already wrote, and other
     * format ids leave the object unchanged.
     */
    private void parseMacroForNotificationTemplate(JSONObject templateDetails, Integer templateFormatId) {
        if (templateFormatId.equals(NotificationConstants.EMAIL_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {
            String content = templateDetails.getString("content");
            String data=null;
            Document document = Jsoup.parse(content);
            // The body text of the parsed HTML goes through parseMacro first; its return value is
            // not used.
            parseMacro(document.body().text(), true, true);
            String unescapedContent = StrUtil.getHTMLUnescapedForMobileWFInput(content);
            data = parseMacro(unescapedContent,Boolean.valueOf(false));
            data = macroParser.maskSecuredMacro(data);
            templateDetails.put("content", data);
            
            String subject = templateDetails.get("subject").toString();
            document = Jsoup.parse(subject);
            parseMacro(document.body().text(), true, true);
            data =  parseMacro(subject,Boolean.valueOf(false));
            data = macroParser.maskSecuredMacro(data);
            templateDetails.put("subject", data);
            
            JSONArray customEmails = templateDetails.optJSONArray("customEmails", new JSONArray());
            String parsedCustomEmails = parseMacro(customEmails.toString());
            templateDetails.put("customEmails", new JSONArray(parsedCustomEmails));
            
            JSONArray ccCustomEmails = templateDetails.optJSONArray("ccCustomEmails", new JSONArray());
            String parsedCcCustomEmails = parseMacro(ccCustomEmails.toString());
            templateDetails.put("ccCustomEmails", new JSONArray(parsedCcCustomEmails));
        }
        if (templateFormatId.equals(NotificationConstants.SMS_FORMAT_ID) || templateFormatId.equals(NotificationConstants.BOTH_FORMAT_ID)) {
            String content = templateDetails.has("smsContent") ? templateDetails.getString("smsContent") : templateDetails.getString("content");
            Document document = Jsoup.parse(content);
            String data= null;
            parseMacro(document.body().text(), true, true);
            String unescapedContent = StrUtil.getHTMLUnescapedForMobileWFInput(content);
            data = parseMacro(unescapedContent,Boolean.valueOf(false));
            data= macroParser.maskSecuredMacro(data);
            // The result is written back to the key the content was read from.
            templateDetails.put((templateDetails.has("smsContent") ? "smsContent" : "content"), data);

            JSONArray mobileNos = templateDetails.optJSONArray("mobileNos", new JSONArray());
            String parsedMobileNos = parseMacro(mobileNos.toString());
            templateDetails.put("mobileNos", new JSONArray(parsedMobileNos));
        }
    }
}
