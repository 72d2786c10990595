package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.hcm.ADMPExternalDSCache;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationAdminAuditHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.O365Util;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.manageengine.ads.fw.incident.imworkflow.IMDataTemplate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WFTask {
  Long requestActionId = null;
  Long reqMonitorTaskId = 1L;
  String reqActionInputValue = "";
  String reqActionInputDisplayValue = "";
  Long reqCVCDataId = null;
  ArrayList<Properties> additionalExeActions = null;
  Integer reportSubcategory = null;
  
  private Long requestId = 1L;
  ArrayList<AdmpInput> inputList = new ArrayList<>();
  int LICENSELIST_TRIM_SIZE = 1;
  int OBJECTLIST_TRIM_SIZE  = 4;
  
  private Long requestMode = 0l;
  private boolean hidePassword = PasswordUtil.getHidePasswordValue() || !PasswordUtil.getSavePasswordValue();
  
  public HashMap setActionInputValue(AdventNetResourceBundle rb){
    StringBuilder actionInputValue = new StringBuilder();
    StringBuilder actionInputDisplayValue = new StringBuilder();
    
    boolean flag = false;
    HashMap inputValuesMap = new HashMap();
   
    ArrayList<String> modifyGroupNameList = new ArrayList<>();
    boolean isRemoveFromGroup = false;
    boolean isRemoveAllLicences = false;
    String o365Licenses = null;
    
    for(int index = 0; index < WorkFlowUtil.MOVE_OBJECT_ACTION_IDS.length; index++ ) {
        if(requestActionId.equals(WorkFlowUtil.MOVE_OBJECT_ACTION_IDS[index]) && !flag){
    
            for(AdmpInput admpInput : inputList){
                if(admpInput.getIsMultiple()){
                    ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
                    for(FcOption fcOPtion : multiInputDetailsMap){
                        if(fcOPtion.getLabel().equals("Container")){
                            actionInputValue.append("<span class=\"flLeft blacktxtbold\">");
                            actionInputValue.append(rb.getString("admp.workflow.requests.text.container") + " : </span>");
                            actionInputValue.append("<span class=\"flLeft blacktxt\" id=\"ouSelection\">");
                            actionInputValue.append(EscapeUtil.htmlEscape(fcOPtion.getValue()));
                            actionInputValue.append("</span>");
                            
                            actionInputDisplayValue.append(fcOPtion.getValue());

                            flag = true;
                        }
                    }
                }else{
                    if(admpInput.getName().equals("Container")){
                        actionInputValue.append("<span class=\"blacktxtbold\">");
                        actionInputValue.append(rb.getString("admp.workflow.requests.text.container") + " : </span>");
                        actionInputValue.append(EscapeUtil.htmlEscape(admpInput.getValue()));
                        
                        actionInputDisplayValue.append(admpInput.getValue());
                     
                        flag = true;
                    }
                }
            }
        }
    }
    
    if(!flag){
        
        /* for Add NTFS Folder Permission the folders, users, permissions and revert duration are read from the request details */
        if(requestActionId.equals(WorkFlowUtil.ADD_FOLDER_PERMISSION_ACTION_ID)){
            ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
            ArrayList<Properties> resultList = WorkFlowUtil.getCVCPropList(reqCVCDataId,reqMonitorTaskId,reportSubcategory,rb);
            
            ArrayList<String> folderStr = new ArrayList<>();
            ArrayList<String> usersStr = new ArrayList<>();
            ArrayList<String> permStr = new ArrayList<>();
            for(Properties prop : resultList) {
                String folderPath = (String)prop.get("FOLDER_PATH");
                String accountName = (String)prop.get("ACCOUNT_NAME");
                String accesssMask = (String)prop.get("ACCESS_MASK");
                
                if(!folderStr.contains(folderPath)) {
                    folderStr.add(folderPath);
                }
                if(!usersStr.contains(accountName)) { 
                    usersStr.add(accountName);
                }
                if(!permStr.contains(accesssMask)) {
                    permStr.add(accesssMask);
                }
            }
            String revertDuration = getRevertDuration(additionalExeActions, rb);
            
            actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.folders") + " : ");
            actionInputDisplayValue.append(folderStr.toString());
            actionInputDisplayValue.append(" ,");
            actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.users") + " : ");
            actionInputDisplayValue.append(usersStr.toString());
            actionInputDisplayValue.append(" ,");
            actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.permissions") + " : ");
            actionInputDisplayValue.append(permStr.toString());
            actionInputDisplayValue.append(" ,");
            actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes") + " : ");
            actionInputDisplayValue.append(revertDuration);
            
        }
        
        //Formatting InputDetails
        
        for(AdmpInput admpInput : inputList){
            //For create and modify requests show the template and container used
            if(requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0 ||requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0){
                HashMap resultMap = getRequestUserCreationDetails();
        
                actionInputValue.append("<span class=\"blacktxtbold\">");
                actionInputValue.append(rb.getString("admp.workflow.requests.text.template") + " : </span>");
                String templateName = (String) resultMap.get("TEMPLATE_NAME");
                if(templateName == null){
                    templateName = rb.getString("admp.workflow.viewrequest.user_request_no_template_selected");
                }else{
                    templateName = rb.getString(templateName);
                }
                actionInputValue.append(templateName);
                
                actionInputDisplayValue.append(rb.getString("admp.workflow.requests.text.template") + " : ");
                actionInputDisplayValue.append(templateName);
                actionInputValue.append(".\n");
                
                actionInputValue.append(rb.getString("admp.workflow.requests.text.container") + " : </span>");
                String containerName = (String) resultMap.get("CONTAINER_NAME");
                if(containerName == null){
                    containerName = "-";
                }
                actionInputValue.append(EscapeUtil.htmlEscape(containerName));
                
                actionInputDisplayValue.append("\n"+rb.getString("admp.workflow.requests.text.container") + " : ");
                actionInputDisplayValue.append(containerName);
    
                break;
            }else if(admpInput.getIsMultiple()){
                ArrayList<FcOption> multiInputDetailsMap = admpInput.getMultipleInput();
                if(requestActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0){
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(fcOption.getLabel().equalsIgnoreCase("Password") && !fcOption.getValue().equals("")){
                            String pwd = fcOption.getValue();
                            if(hidePassword){
                                pwd = CommonUtil.getMaskValue();
                            }
                            pwd = EscapeUtil.htmlEscape(pwd);
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString("admp.common.attrib_disp_name.password") + " : "+pwd+"</div>");
                            
                            actionInputDisplayValue.append(fcOption.getLabel() + " : "+pwd);
                            actionInputDisplayValue.append("\n");
                            
                        }else if(fcOption.getLabel().equalsIgnoreCase("PasswordType")){
                            if(fcOption.getValue().equals("generatePassword")){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.random_password_selected"));
                            }
                        }else if(fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd")){
                            if(Boolean.parseBoolean(fcOption.getValue())){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.pwd_change_at_next_logon"));
                                
                            }else{
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.need_not_change_pwd_at_next_logon"));
                            }
                            actionInputDisplayValue.append("\n");
                        }else if(fcOption.getLabel().equalsIgnoreCase("CantChangePwd")){
                            if(Boolean.parseBoolean(fcOption.getValue())){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_cant_change_password")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.user_cant_change_password"));
                            }else{
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.user_can_change_password")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.user_can_change_password"));
                            }
                            actionInputDisplayValue.append("\n");
                        }else if(fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires")){
                            if(Boolean.parseBoolean(fcOption.getValue())){
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_never_expires")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.password_never_expires"));
                            }else{
                                actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.password_will_expires")+"</div>");
                                
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.password_will_expires"));
                            }
                        }
                    }
                    actionInputValue.append("<div class=\"clearboth\"></div>");
                }else if(requestActionId.compareTo(WorkFlowUtil.DELETE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.DISABLE_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.ENABLE_USER_ACTION_ID) == 0){
                    String value = "";
                    int configId = 0;
                    String dataSourceType = "";
                    String reports = "";
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(fcOption.getLabel().equalsIgnoreCase("dbConfigId") && !fcOption.getValue().isEmpty()){
                            configId = Integer.parseInt(fcOption.getValue());
                        }else if(fcOption.getLabel().equalsIgnoreCase("dataSourceType") && !fcOption.getValue().isEmpty()){
                            dataSourceType = fcOption.getValue().toString();
                        }else if(fcOption.getLabel().equalsIgnoreCase("addReportObjs")){
                            reports = fcOption.getValue();
                        }
                    }
                    if(configId != 0){
                        try{
                            // the data source class is looked up by name to read the configuration name
                            Class<?> className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.DBDataSourceUtil");
                            String appendString = rb.getString("admp.admin.db_integration.external_db");
                            if(dataSourceType.equalsIgnoreCase("workday") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.WorkdayInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.workday_config");
                            }else if(dataSourceType.equalsIgnoreCase("zPeople") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.ZPeopleInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.zpeople_config");
                            }else if(dataSourceType.equalsIgnoreCase("ultipro") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.UltiproInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.ultipro_config");
                            }else if(dataSourceType.equalsIgnoreCase("bambooHR") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.BambooHRInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.ultipro_config");
                            }else if(dataSourceType.equalsIgnoreCase("integratedCSV") && !ADMPExternalDSCache.isCustomApplication(dataSourceType)){
                                className = Class.forName("com.adventnet.sym.adsm.common.webclient.integration.CSVInputDataSource");
                                appendString = rb.getString("admp.admin.db_integration.integrated_csv_config");
                            }
                            Method getConfigDetailsMethod = className.getMethod("getConfigDetails", int.class);
                            value = value + "\"" + (String) ((Hashtable) getConfigDetailsMethod.invoke(null, Integer.valueOf(configId))).get("CONFIG_NAME") + "\" " + appendString;
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(!reports.isEmpty()){
                        if(!value.isEmpty()){
                            value = value + ", ";
                        }
                        value = value + "\"" + reports + "\" " + rb.getString("reports.main.title");
                    }
                    if(value.trim().isEmpty()){
                        value = rb.getString("reports.report_tree_component.reports");
                    }
                    if(requestMode.longValue() == 1L){
                        actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+rb.getString("admp.auto.user.delete.request.details.data_source") + " : " + value + "</div>");
                        actionInputDisplayValue.append(rb.getString("admp.auto.user.delete.request.details.data_source") + " : " + value);
                        actionInputDisplayValue.append("\n");
                    }
                    ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
                    String revertDuration = getRevertDuration(additionalExeActions, rb);
                    if(!revertDuration.equals("")){
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes")+ " : ");
                        actionInputDisplayValue.append(revertDuration);
                    }
                } else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) == 0){
                    actionInputValue.append("<span class=\"blacktxtbold\">");
                    actionInputValue.append(rb.getString("admp.auto.create_auto.text.attrib_tobe_updated") + " : </span>");
                    
                    String attribString = "";
                    String customAttribString ="";
                    for(FcOption fcoption : multiInputDetailsMap){
                        if(fcoption.getLabel().equalsIgnoreCase("validSelected")){
                            attribString = fcoption.getValue();
                        }
                        if(fcoption.getLabel().equalsIgnoreCase("customAttributes")){
                            customAttribString = fcoption.getValue();
                        }
                    }
                    String[] attribArray = attribString.split(";");
                    ArrayList<String> validSelectedAttribList = new ArrayList<>();
    		    if(!attribArray[0].isEmpty()){
                        validSelectedAttribList = ReportAttributesUtil.getAttributeNameList(attribArray, "ATTRIB_LDAP_NAME");
    		    }
                    if(!customAttribString.equals("")) {
                        String[] customAttribArray = customAttribString.split(";");
                        for(String customAttribName : customAttribArray) {
                            validSelectedAttribList.add(customAttribName);
                        }
                    }
                    String toUpdateAttribString = StrUtil.getStringWithSpace(validSelectedAttribList);
                    
                    actionInputValue.append(toUpdateAttribString);
                }else if(requestActionId.compareTo(WorkFlowUtil.DISABLE_DELETE_MAILBOX_ACTION_ID) == 0){
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(!fcOption.getValue().equals("")){
                            String text = rb.getString("admp.workflow.view_request.text.disable_mailbox");
                            if(fcOption.getValue().equalsIgnoreCase("disconnect")){
                                text = rb.getString("admp.workflow.view_request.text.disconnect_mailbox");
                            }else if(fcOption.getValue().equalsIgnoreCase("delete")){
                                text = rb.getString("admp.workflow.view_request.text.disable_mailbox");
                            }
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+text+"</div>");

                            actionInputDisplayValue.append(text);
                        }
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.MOVE_FOLDER_ACTION_ID) == 0){
                    String val = "";
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(!fcOption.getValue().equals("")){
                            String text = fcOption.getLabel();
                            if(text.equalsIgnoreCase("retain")){
                                if(fcOption.getValue().equalsIgnoreCase("true")){
                                    val = val + " "+rb.getString("admp.mgmt.user_mgmt.move_homefolders.input.retain_copy");
                                }
                            }else{
                                val = val + EscapeUtil.htmlEscape(fcOption.getValue());
                            }
                        }
                    }
                    actionInputValue.append("<div class=\"flLeft PaddingRight10 \">"+val+"</div>");
                    
                    actionInputDisplayValue.append(val);
                } else if(requestActionId.compareTo(WorkFlowUtil.CREATE_MAILBOX_ACTION_ID) == 0){
                    String[] concateMsg = {"admp.deleg.hdt_deleg.cre_role.action_name.mail_alias_name", "admp.mgmt.user_mgmt.cre_single_user.heading_exchange_server", "admp.mgmt.user_mgmt.cre_single_user.input_mailbox_store"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("mailFormat")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[0]) + "</b> : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.mail_alias_name") + "   : " + val);
                            actionInputDisplayValue.append("\n");
                        } else if (label.equalsIgnoreCase("serverName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[1]) + "</b> : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.heading_exchange_server") + " :" + val);
                            actionInputDisplayValue.append("\n");
                        } else if (label.equalsIgnoreCase("mailBoxStore")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[2]) + "</b> : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.cre_template.input_mailbox_store") + "      : " + val);
                            actionInputDisplayValue.append("\n");
                        }

                    }
                }else if (requestActionId.compareTo(WorkFlowUtil.ENABLE_AUTO_REPLY_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.O365_AUTO_REPLY_ID) == 0){
                    String[] concateMsg = {"jsp.UserManagement.UserAdmin.auto_reply", "admp.mgmt.user_automation.auto_reply.outside_msg_enabled","admp.mgmt.user_automation.auto_reply.inputs.scheduled_reply"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("IsSendAutoReply")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            String valStr = "";
                            if(val.equalsIgnoreCase("send")){
                                valStr = rb.getString("admp.common.button.send");
                            }else if(val.equalsIgnoreCase("dontSend")){
                                valStr = rb.getString("admp.common.button.dont_send");
                            }
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + rb.getString(concateMsg[0]) + " : " + valStr + "</div>");
                            actionInputDisplayValue.append(rb.getString(concateMsg[0]) + "   : " + val);  
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("IsSendOutsideMsg")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + rb.getString(concateMsg[1]) + " : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString(concateMsg[1]) + " :" + val);  
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("IsAutoReplyTimeBased")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \">" + rb.getString(concateMsg[2]) + " : " + val + "</div>");
                            actionInputDisplayValue.append(rb.getString(concateMsg[2]) + "      : " + val); 
                            actionInputDisplayValue.append("\n");
                        } else if (label.equalsIgnoreCase("IsSendExcludeSenders")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.auto_reply.send_exclude_contacts")+" : ");
                            if(val.equalsIgnoreCase("true")){
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.yes"));
                            }else{
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.user_mgmt.common.input.no"));
                            }
                            actionInputDisplayValue.append("\n"); 
                        }
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_PHOTO_ACTION_ID) == 0) {
                    String[] concateMsg = {"admp.workflow.createrequest.manage_photos_select_format", "admp.workflow.createrequest.manage_photos_select_attribute"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("format")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[0]) + "</b> " + val + "</div>");
                        } else if (label.equalsIgnoreCase("attributeName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>" + rb.getString(concateMsg[1]) + "</b> " + val + "</div>");
                        }
                    }
                    actionInputDisplayValue.append(val);
                }else if(requestActionId.compareTo(Long.valueOf(6001L)) == 0){
                    String label = "";
                    if(multiInputDetailsMap.size() == 1) {
                        for(FcOption fcOption : multiInputDetailsMap){
                            IMDataTemplate orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption.getValue().toString()));
                            label = EscapeUtil.htmlEscape(rb.getString(orchestrationTemplate.getTemplateName()));
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.orchestration_template") + "</b> "+label+"</div>");

                            actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.orchestration_template")+ " : " + label);
                        }
                    }else {
                        for(FcOption fcOption : multiInputDetailsMap){
                            if(fcOption.getLabel().equalsIgnoreCase("orchestration_template_id")) {
                                IMDataTemplate orchestrationTemplate = new IMDataTemplate(Long.valueOf(fcOption.getValue().toString()));
                                label = EscapeUtil.htmlEscape(rb.getString(orchestrationTemplate.getTemplateName()));
                                actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.orchestration_template") + "</b> "+label+"</div>");
                                actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.orchestration_template")+ " : " + label);
                            }
                        }  
                       
                    }
                }else if(requestActionId.compareTo(Long.valueOf(6002L)) == 0){
                    String label = "";
                    FcOption fcOption = multiInputDetailsMap.get(0);
                    String webhookName = OrchestrationAdminAuditHandler.getWebhookName(fcOption.getValue().toString());
                    label = EscapeUtil.htmlEscape(webhookName);
                    if(label.equals("")){
                        fcOption.setValue("0");
                    }
                    actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.auto.mgmt_profile.webhook_template.webhook_template_name") + "</b> "+label+"</div>");

                    actionInputDisplayValue.append(rb.getString("admp.auto.mgmt_profile.webhook_template.webhook_template_name")+ " : " + label);
                    
                }else if(requestActionId.equals(WorkFlowUtil.REMOVE_O365_LICENSES_ID) || requestActionId.equals(WorkFlowUtil.ASSIGN_O365_LICENSES_ID)){
                  
                    for(FcOption fcoption : multiInputDetailsMap){
                        if(fcoption.getLabel().equalsIgnoreCase("selectedO365Licenses")){
                            o365Licenses = fcoption.getValue();
                        }
                        else if(fcoption.getLabel().equalsIgnoreCase("isRemoveAllO365License")){
                            isRemoveAllLicences = Boolean.valueOf(fcoption.getValue());
                        }
                    }
                    if(isRemoveAllLicences){
                        actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));
                    actionInputDisplayValue.append(rb.getString("admp.auto.create_auto.text.clear_all_licenses"));
                    } else{
                        try {
                            
                        ArrayList<String> licenseList = new ArrayList<>();
                        JSONObject inputJsonObj = new JSONObject(o365Licenses);
                        JSONArray licArray = inputJsonObj.getJSONArray("accountSKUDetailsList");
                        for(int i = 0; i < licArray.length(); i++){
                            JSONObject licJson = licArray.getJSONObject(i);
                            if(licJson.getBoolean("IS_SELECTED")){
                                licenseList.add(licJson.getString("ACCOUNT_SKU_DISP_VAL"));
                            }
                        } 
                        actionInputValue.append(StrUtil.getStringFromList(licenseList, LICENSELIST_TRIM_SIZE));
                        actionInputDisplayValue.append(StrUtil.getSemicolonSepString(licenseList));
                        if(licenseList.size() > LICENSELIST_TRIM_SIZE)
                        {
                            actionInputValue.append(" ...");
                        }
                            
                        } catch (Exception e) {
                        e.printStackTrace();
                    }
                    } 
                }
                else if(requestActionId.equals(WorkFlowUtil.SSP_WF_APPROVAL_PASSWORD_ACTION_ID) || requestActionId.equals(WorkFlowUtil.SSP_WF_APPROVAL_UNLOCK_USER_ACTION_ID)){
                  
                    ArrayList<String> attribssp = new ArrayList<>(); 
                    for(FcOption fcOption : multiInputDetailsMap){
                        attribssp.add(fcOption.getLabel());
                    }
                    actionInputValue.append(StrUtil.getSemicommaSepString(attribssp));
                    actionInputDisplayValue.append(StrUtil.getSemicommaSepString(attribssp));
                }
                else if(requestActionId.equals(WorkFlowUtil.ACCOUNT_EXPIRES_ACTION_ID)){
                    String type = "";
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(fcOption.getLabel().equalsIgnoreCase("type")){
                            type = fcOption.getValue();
                        }else if(fcOption.getLabel().equalsIgnoreCase("value")){
                            String value = fcOption.getValue();
                            if(type.equalsIgnoreCase("NDays")){
                                HashMap<String,String> map = new HashMap<>();
                                map.put("-1", "admp.mgmt.user_mgmt.enab_dis_users.input.never");
                                map.put("0", "admp.common.matching_criteria.today");
                                map.put("1", "admp.common.matching_criteria.tomorrow");
                                map.put("7", "admp.common.matching_criteria.next_7_days");
                                map.put("30", "admp.common.matching_criteria.next_30_days");
                                if(map.containsKey(value)){
                                    actionInputDisplayValue.append(rb.getString("admp.common.attrib_disp_name.account_expiry_time") + " : " + rb.getString(map.get(value)));
                                }else{
                                    actionInputDisplayValue.append(rb.getString("admp.common.matching_criteria.next_no_of_days") + ": " +value + " "+ rb.getString("admp.mgmt.user_mgmt.cre_single_user.text_account_expires_days"));
                                }
                                
                            }else{
                                actionInputDisplayValue.append(rb.getString("admp.common.matching_criteria.custom_date_with_time")+ " : " + value);
                            }
                            
                        }
                    }
                }
                
                else if(requestActionId.equals(WorkFlowUtil.ENABLE_LITIGATION_HOLD_ID)){
                    String[] concateMsg = {"admp.report.o365.lit_hold_owner", "admp.report.o365.lit_hold_duration"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("litigationHoldOwnerName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[0]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("litigationHoldDuration")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[1]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }else if(requestActionId.equals(WorkFlowUtil.ENABLE_LYNC_ACTION_ID)){
                    String[] concateMsg = {"admp.deleg.hdt_deleg.cre_role.action_name.lync_server", "admp.admin.custom_settgs.naming_formt.text.sip_format"};
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("lyncServerName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[0]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("sipFormat")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString(concateMsg[1]) + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }
                else if (requestActionId.equals(WorkFlowUtil.DISABLE_DELETE_REMOTE_MAILBOX_ACTION_ID)) {
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("disableRemoteMailbox")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            if(Boolean.valueOf(val)) {
                               actionInputDisplayValue
                                .append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_disable_common") + " : " +Boolean.valueOf(true) );
                            }else {
                               actionInputDisplayValue
                               .append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_delete_common") + " : " +Boolean.valueOf(true) );
                            }
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("archiveMailbox")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.office_365_archive_disable") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }
                else if(requestActionId.equals(WorkFlowUtil.M365_MAIL_FORWARDING_ACTION_ID)){
                    String val = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.equalsIgnoreCase("forwardToOption")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_to_option") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("forwardAddressName")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.forward_address") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        } else if (label.equalsIgnoreCase("deliverToMailboxAndForward")) {
                            val = EscapeUtil.htmlEscape(fcOption.getValue());
                            actionInputDisplayValue.append(rb.getString("admp.workflow.create_request.m365_mail_forward.audit.deliver_to_mailbox_and_forward") + " : " + val);
                            actionInputDisplayValue.append(",\n");
                        }
                    }
                }
                else if (Arrays.asList(WorkFlowUtil.SET_FOLDER_PERMISSIONS_IDS).contains(requestActionId) || Arrays.asList(WorkFlowUtil.REMOVE_FOLDER_PERMISSIONS_IDS).contains(requestActionId)) {
                    for (FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if (label.contains("permission_")) {
                            JSONObject trustee = new JSONObject(fcOption.getValue());
                            String aceType = trustee.getString("aceTypeId");
                            if(aceType.equalsIgnoreCase("0")) {
                                aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow");
                            } else {
                                aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny");
                            }
                            String folderStr = trustee.get("selectedFolders").toString();
                            JSONObject folderJson = new JSONObject(folderStr);
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.folders") + " : ");
                            actionInputDisplayValue.append(folderJson.keySet());
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_applies_to") + " : ");
                            actionInputDisplayValue.append(trustee.get("appliesToString").toString());
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission") + " : ");
                            actionInputDisplayValue.append(trustee.get("permissionString").toString());
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type") + " : ");
                            actionInputDisplayValue.append(aceType);
                            actionInputDisplayValue.append(".\n");
                        }
                    }
                }
                else if( requestActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0){
                    if(admpInput.getValue().equalsIgnoreCase("1") || (admpInput.getMultipleInput().size() > 0 && admpInput.getMultipleInput().get(0).getValue().equalsIgnoreCase("1"))){
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");
                                
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));
                    }else{
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");
                        
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list"));
                    }
                } else if( requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_PROTOCOLS) == 0) {
                       ArrayList<String> enabledProtocols = new ArrayList<>();
                       ArrayList<String> disabledProtocols = new ArrayList<>();
                       for(FcOption protocols : multiInputDetailsMap){
                           if(protocols.getIsSelected() && !protocols.getLabel().equalsIgnoreCase("addReportObjs") && !protocols.getLabel().equalsIgnoreCase("dataSourceType")) {
                               if(protocols.getValue().equalsIgnoreCase("1")) {
                                   enabledProtocols.add(protocols.getLabel());
                               }else if(protocols.getValue().equalsIgnoreCase("0")){ 
                                   disabledProtocols.add(protocols.getLabel());
                               }
                           }
                       }
                       if(!enabledProtocols.isEmpty()){
                           actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.enabled_protocols")+enabledProtocols.toString().replace("[", "").replace("]", ""));
                           actionInputDisplayValue.append(".\n");
                       }
                       if(!disabledProtocols.isEmpty()){
                           actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.disabled_protocols")+disabledProtocols.toString().replace("[", "").replace("]", ""));
                           actionInputDisplayValue.append(".\n");
                       }
                } else if( requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_DELEGATION) == 0) {
                    
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if(!(label.contains("addReportObjs") || label.contains("dataSourceType") || label.contains("isAddCurrentRecords") || label.contains("integAdvncCriteriaId") || label.contains("dbConfigId")) ) {
                            JSONArray inputList = new JSONArray(fcOption.getValue());
                            JSONObject grpObj = inputList.getJSONObject(0);
                            JSONObject userObj = inputList.getJSONObject(1);
                            actionInputDisplayValue.append(label+" - ");
                            if(!grpObj.getJSONObject("label").isEmpty()) {
                                Set<String> grpKeys = grpObj.getJSONObject("label").keySet();
                                ArrayList<String> groups = new ArrayList<>();
                                for(String key : grpKeys) {
                                    groups.add(grpObj.getJSONObject("label").getString(key));
                                }
                                actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_groups")+groups.toString().replace("[", "").replace("]", ""));
                                actionInputDisplayValue.append(".\n");
                            }
                            if(!userObj.getJSONObject("label").isEmpty()) {
                                Set<String> userKeys = userObj.getJSONObject("label").keySet();
                                ArrayList<String> users = new ArrayList<>();
                                for(String key : userKeys) {
                                    users.add(userObj.getJSONObject("label").getString(key));
                                }
                                actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_users")+users.toString().replace("[", "").replace("]", ""));
                                actionInputDisplayValue.append(".\n");
                            }
                        }
                    }
                }else if( requestActionId.compareTo(WorkFlowUtil.O365_MAILBOX_PERMISSION_CHANGE) == 0) {
                       Boolean autoMappingSelected = false;
                       Boolean autoMappingValue = false;
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        if(label.equalsIgnoreCase("autoMappingDisable")) {
                            autoMappingSelected = fcOption.getIsSelected();
                            autoMappingValue = Boolean.valueOf(fcOption.getValue());
                        }else {
                            if(label.contains("mailboxPermission_")) {
                                JSONObject trustee = new JSONObject(fcOption.getValue());
                                String aceType = trustee.getString("type");
                                if(aceType.equalsIgnoreCase("0")) {
                                    aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.allow");
                                } else {
                                    aceType = rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type.deny");
                                }
                                JSONObject permissions = trustee.getJSONObject("permissions");
                                JSONArray selectedPermissionIds = trustee.getJSONArray("permId");
                                String permissionStr = "";
                                for(int i = 0; i < selectedPermissionIds.length(); i++ ) {
                                    if(i != selectedPermissionIds.length()-1){
                                        permissionStr = permissionStr + permissions.getString(selectedPermissionIds.getString(i))+", ";
                                    }else {
                                        permissionStr = permissionStr + permissions.getString(selectedPermissionIds.getString(i));
                                    }
                                }
                                
                                JSONObject users = trustee.getJSONObject("users");
                                String userStr = "";
                                String[] usersKeys = (String[]) users.keySet().toArray(new  String[0]);
                                for(int i = 0; i < usersKeys.length; i++) {
                                    if(i != usersKeys.length-1) {
                                        userStr = userStr + users.getString(usersKeys[i])+", ";
                                    }else {
                                        userStr = userStr + users.getString(usersKeys[i]);
                                    }
                                }

                                actionInputDisplayValue.append(rb.getString("admp.popup.common.tabname_users")+ " : ");
                                actionInputDisplayValue.append(userStr);
                                actionInputDisplayValue.append(", ");
                                actionInputDisplayValue.append(rb.getString("reports.attributes.permissions")+ " : ");
                                actionInputDisplayValue.append(permissionStr);
                                actionInputDisplayValue.append(", ");
                                actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission_type") + " : ");
                                actionInputDisplayValue.append(aceType);
                                actionInputDisplayValue.append(".\n");
                            }
                        }
                    }
                    
                    if(autoMappingSelected && autoMappingValue){
                        actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.auto-mapping-disabled"));
                    }
                    
                }else if( requestActionId.compareTo(WorkFlowUtil.CREATE_M36_ACCOUNT_FOR_EXISTING_AD_USER) == 0) {
                    for(FcOption fcOption : multiInputDetailsMap) {
                        String label = fcOption.getLabel();
                        String val = fcOption.getValue();
                        if(label.equalsIgnoreCase("isDirSyncEnabled")) {
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.workflow.export.is_Dir_Sync_Enabled")+"</b>"+" : "+ EscapeUtil.htmlEscape(val)+"</div>");
                            actionInputDisplayValue.append(rb.getString("isDirSyncEnabled")+ " :" + val);
                        }else if(label.equalsIgnoreCase("o365Domain")) {
                            actionInputValue.append("<div class=\"flLeft PaddingRight10 \"><b>"+rb.getString("admp.workflow.export.o365_Domain")+"</b>"+" : "+ EscapeUtil.htmlEscape(val)+"</div>");
                            actionInputDisplayValue.append(" ,");
                            actionInputDisplayValue.append(rb.getString("O365Domain")+ " :" + val);
                        }
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.MODIFY_MANAGED_BY_OF_COMPUTERS) == 0) {
                    for(FcOption fcOption : multiInputDetailsMap) {
                        actionInputValue.append(EscapeUtil.htmlEscape(fcOption.getValue()));
                        actionInputDisplayValue.append(fcOption.getLabel());
                    }
                }else if(requestActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)){
                    ArrayList<String> templateList = new ArrayList<>();
                    for(FcOption fcOption : multiInputDetailsMap){
                        if(admpInput.getName().equalsIgnoreCase("selectedTemplateNames") && !fcOption.getLabel().equalsIgnoreCase("dataSourceType") 
                            && !fcOption.getLabel().equalsIgnoreCase("isAddCurrentRecords") && !fcOption.getLabel().equalsIgnoreCase("dbConfigId")
                            && !fcOption.getLabel().equalsIgnoreCase("integAdvncCriteriaId") && !fcOption.getLabel().equalsIgnoreCase("addReportObjs")){
                             String serverValue = fcOption.getValue();
                             templateList.add(serverValue);
                        }
                    }
                    if(!templateList.isEmpty()){
                        actionInputDisplayValue.append(rb.getString("admp.workflow.requests.text.template") );
                        actionInputDisplayValue.append(": ");
                        actionInputDisplayValue.append(StrUtil.getSemicommaSepString(templateList));
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.NTFS_PERMISSION_USER_ACTION_ID) == 0 ){
                    ArrayList<String> folderList = new ArrayList<String>();
                    String permissionString = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())) {
                            JSONObject permissionDetails = new JSONObject(fcOption.getValue());
                            permissionString = permissionDetails.getString("permissionString");
                        }else {
                            folderList.add(fcOption.getLabel());
                        }
                    }
                    actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.folders")+ " : ");
                    actionInputDisplayValue.append(folderList.toString().replace("[", "").replace("]", ""));
                    actionInputDisplayValue.append(".\n");
                    actionInputDisplayValue.append(rb.getString("admp.mgmt.fileserver.perm_mgmt.permission")+ " : ");
                    actionInputDisplayValue.append(permissionString);
                    actionInputDisplayValue.append(".\n");
                }else if(requestActionId.compareTo(WorkFlowUtil.M365_EXCH_MAILBOX_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_EXCH_MAILBOX_GROUP_ACTION_ID)  == 0) {
                    ArrayList<String> mailboxList = new ArrayList<String>();
                    String permissionString = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())) {
                            JSONObject permissionDetails = new JSONObject(fcOption.getValue());
                            permissionString = permissionDetails.getString("permissionString");
                        }else {
                            mailboxList.add(fcOption.getLabel());
                        }
                    }
                    actionInputDisplayValue.append(rb.getString("usermgmt.setFolderPermissions.MailBoxRights")+" : ");
                    actionInputDisplayValue.append(permissionString);
                    actionInputDisplayValue.append(", ");
                    actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_mailboxes")+ " : ");
                    actionInputDisplayValue.append(mailboxList.toString().replace("[", "").replace("]", ""));
                }else if(requestActionId.compareTo(WorkFlowUtil.EXCH_MAILBOX_RIGHTS_GROUP_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.EXCH_MAILBOX_RIGHTS_USER_ACTION_ID)  == 0) {
                    ArrayList<String> mailboxList = new ArrayList<String>();
                    String permissionString = "";
                    for (FcOption fcOption : multiInputDetailsMap) {
                        if(fcOption.getLabel().equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(fcOption.getValue())) {
                            JSONObject permissionDetails = new JSONObject(fcOption.getValue());
                            permissionString = permissionDetails.getString("permissionString");
                        }else {
                            mailboxList.add(fcOption.getLabel());
                        }
                    }
                    actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_mailboxes")+ " : ");
                    actionInputDisplayValue.append(mailboxList.toString().replace("[", "").replace("]", ""));
                    actionInputDisplayValue.append(", ");
                    actionInputDisplayValue.append(rb.getString("usermgmt.setFolderPermissions.MailBoxRights")+" : ");
                    actionInputDisplayValue.append(permissionString);
                    
                }else if(requestActionId.compareTo(WorkFlowUtil.M365_ROLES_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_ROLES_GROUP_ACTION_ID) == 0){
                    ArrayList<String> rolesList = new ArrayList<String>();
                    String roleAssignmentTypeObj="";
                    for (FcOption fcOption : multiInputDetailsMap) {
                    if(fcOption.getLabel().equalsIgnoreCase("roleAssignmentTypeObj")){
                            Map<String,String> assignmentType = new HashMap<>();
                            assignmentType.put("all",rb.getString("admp.auto.acc.m365_role.all_active_and_eligible"));
                            assignmentType.put("eligible",rb.getString("admp.auto.acc.m365_role.eligible_only"));
                            assignmentType.put("active",rb.getString("admp.auto.acc.m365_role.active_only"));
                            JSONObject assignmentDetails = new JSONObject(fcOption.getValue());
                            roleAssignmentTypeObj = assignmentType.get(assignmentDetails.getString("roleAssignmentType"));
                        } else {
                        rolesList.add(fcOption.getLabel());
                    }
                    }
                    actionInputDisplayValue.append(rb.getString("jspf.view_admp_roles.roles")+ " : ");
                    actionInputDisplayValue.append(rolesList.toString().replace("[", "").replace("]", ""));
                    actionInputDisplayValue.append(".\n");
                    actionInputDisplayValue.append(rb.getString("admp.auto.acc.m365_role_assignment_type")+ " : ");
                    actionInputDisplayValue.append(roleAssignmentTypeObj);
                    actionInputDisplayValue.append(".\n");
                }else if(requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_USER_ACTION_ID) == 0 || requestActionId.compareTo(WorkFlowUtil.M365_APPLICATIONS_GROUP_ACTION_ID) == 0){
                    ArrayList<FcOption> fcOptionList = multiInputDetailsMap;
                    ArrayList<String> m365AppNameList = new ArrayList<>();
                    for (FcOption fcOption : fcOptionList) {
                        m365AppNameList.add(fcOption.getLabel());
                    }
                    if(!m365AppNameList.isEmpty()){
                        actionInputValue.append(EscapeUtil.htmlEscape(m365AppNameList.toString()));
                        actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_apps")+ " : ");
                        actionInputDisplayValue.append(StrUtil.getSemicolonSepString(m365AppNameList)); 
                    }
                    
                }else if(requestActionId.compareTo(WorkFlowUtil.REMOVE_M365_ROLES_ACTION_ID) == 0){
                    actionInputDisplayValue.append(rb.getString("admp.auto.automation.text.selected_roles")).append(" : ");
                    actionInputDisplayValue.append(rb.getString(O365Util.getDisplayValueForM365RolesInput(admpInput)));
                }
                else{
                                                                               
                  ArrayList<FcOption> fcOptionList = multiInputDetailsMap;
                    ArrayList<Properties> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionDetails(requestId,true,rb);
                    String revertDuration = getRevertDuration(additionalExeActions, rb);
                
                
                for(FcOption fcOption : fcOptionList){
				 if(!(fcOption.getLabel().equals("addReportObjs") || fcOption.getLabel().equals("dataSourceType") || fcOption.getLabel().equals("dbConfigId") || fcOption.getLabel().equals("integAdvncCriteriaId") || fcOption.getLabel().equals("isAddCurrentRecords"))){
			   if(fcOption.getLabel().equalsIgnoreCase("isRemoveAllGroup")){
				   isRemoveFromGroup = Boolean.parseBoolean(fcOption.getValue());
                                    }else{
                                           if(fcOption.getValue().startsWith("S-") && !(fcOption.getLabel().equals("dbConfigId") || fcOption.getLabel().equals("integAdvncCriteriaId")|| fcOption.getLabel().equals("isAddCurrentRecords")|| fcOption.getLabel().equals("dataSourceType")) )
					 {
                                                    modifyGroupNameList.add(fcOption.getLabel());
					 }
                                          
                                          
                                           if( (requestActionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.ADD_USER_TO_O365_GROUP) || requestActionId.equals(WorkFlowUtil.REMOVE_USER_FROM_O365_GROUP) || requestActionId.equals(WorkFlowUtil.REMOVE_GROUP_FROM_O365_GROUP) || requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_USER_ACTION_ID) || requestActionId.equals(WorkFlowUtil.M365_GROUP_MEMBERSHIP_GROUP_ACTION_ID) || requestActionId.equals(WorkFlowUtil.ADD_GROUP_TO_O365_GROUP))){
                                                    modifyGroupNameList.add(fcOption.getLabel());
                                           }
                                    }
				 }
                }
                   if(isRemoveFromGroup){
                           actionInputValue.append(rb.getString("admp.auto.create_auto.text.clear_existing_membership"));
                           actionInputDisplayValue.append(rb.getString("admp.auto.create_auto.text.clear_existing_membership"));
                   }else{
                            modifyGroupNameList.remove("REVERT_GROUP_MEMBERSHIP_DURATION");
                            if(!modifyGroupNameList.isEmpty()){
                                            if(requestActionId.equals(WorkFlowUtil.M365_TEAM_CHANNEL_USER_ACTION_ID)){
                                                actionInputValue.append(StrUtil.getStringFromList(modifyGroupNameList, OBJECTLIST_TRIM_SIZE));    
                                                actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_channels") + " : ");
                                            } else {
                                                actionInputValue.append(StrUtil.getStringFromList(modifyGroupNameList, OBJECTLIST_TRIM_SIZE));

                                                actionInputDisplayValue.append(rb.getString("admp.workflow.createrequest.selected_groups")+" : ");
                                            }
                                            
                                            actionInputDisplayValue.append(StrUtil.getSemicolonSepString(modifyGroupNameList));
                                            
                                            if(modifyGroupNameList.size() > OBJECTLIST_TRIM_SIZE) {
                                                actionInputValue.append(" ...");
                                            }
                             }
                            if(!revertDuration.equals("")){
                                actionInputDisplayValue.append(" ,");
                                actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.input_details.revert_changes")+ " : ");
                                actionInputDisplayValue.append(revertDuration);
                        }
                    }
                }
            }else{
                if(requestActionId.compareTo(WorkFlowUtil.PASSWORD_ACTION_ID) == 0){
                    String password = admpInput.getValue();
                    if(hidePassword){
                        password = CommonUtil.getMaskValue();
                    }
                    password = EscapeUtil.htmlEscape(password);
                    actionInputValue.append(password);
                    actionInputDisplayValue.append(password);
                }else if( requestActionId.compareTo(WorkFlowUtil.HIDE_EXCHANGE_ADDR_LIST_ACTION_ID) == 0){
                    if(admpInput.getValue().equalsIgnoreCase("1")){
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list")+"</div>");
                                
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.enable_hide_from_address_list"));
                    }else{
                        actionInputValue.append("<div class=\"flLeft\">"+rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list")+"</div>");
                                
                        actionInputDisplayValue.append(rb.getString("admp.workflow.view_request.text.disable_hide_from_address_list"));
                    }
                }else if(requestActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0){
                    actionInputDisplayValue.append(admpInput.getName());  
                                 actionInputDisplayValue.append("-");
                    actionInputDisplayValue.append(admpInput.getValue()); 
                                 actionInputDisplayValue.append("\n");
                }else if(requestActionId.compareTo(Long.valueOf(6001L)) == 0){
                    // single orchestration inputs are not shown
                } 
                else{
                    actionInputValue.append(EscapeUtil.htmlEscape(admpInput.getValue()));
                    
                    actionInputDisplayValue.append(admpInput.getValue());
                } 
            }
        }
    }
    
    
    reqActionInputValue = actionInputValue.toString();
    reqActionInputDisplayValue = actionInputDisplayValue.toString();
    
    inputValuesMap.put("groupList", modifyGroupNameList);
    inputValuesMap.put("licenseList", o365Licenses);
    return inputValuesMap;
}
 
}
