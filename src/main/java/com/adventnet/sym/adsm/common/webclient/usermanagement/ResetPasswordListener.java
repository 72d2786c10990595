/*
 * Handles the reset password bulk action for report 1019 in two ways. modifyUser works on one user
 * at a time: it checks delegation for each chosen option, sets the password in AD, applies the
 * must-change, cannot-change and never-expires flags, and on a successful set may repeat the reset
 * in Google Apps and Office 365 and invalidate tickets, then writes an audit entry. The template
 * path splits the work: setNativeProps turns the PASSWORD and UAC_OPTIONS components into
 * attribute lists stored on each object, and postADActions finishes each object using its
 * isResetPasswordSuccess flag. Both paths add delegation action ids to actionIdList, which
 * getActionIdList returns.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.iam.GAppsUtil;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.security.PasswordGenerator;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.BulkMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.DBObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DeprovisionUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.bulkMgmt.BulkMgmtHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.gapps.GappsMgmtUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;
import com.manageengine.ads.fw.common.templates.TemplateComponent;
import com.manageengine.ads.fw.common.templates.TemplateUIComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class listens to the events from the User Management - Reset Password Option in UI
 */
public class ResetPasswordListener extends BulkMgmtListener
{
    /**
     * Extended-right details, fetched in modifyUser the first time a cannot-change-password update
     * is applied and then reused for every later user handled by this listener instance, so the
     * lookup runs once per instance rather than once per user.
     */
    ArrayList extendedRightProps = null;

    public ResetPasswordListener()
    {
        // Sets the inherited cks array to the single key resetPasswordOption and reportId to 1019;
        // setCSVRows passes this reportId on to DBObjectUtil.modifyUserDetails.
        cks = new String[] {"resetPasswordOption"};
        reportId = new Integer(1019);
        isLayoutBulkMgmt = true;
    }
    
    /**
    *If value for the property key is  Null or --  returns true.
    * @param props containing KeyValue pair.
    * @param str indicates the key.
    * @return boolean.
    */
    private boolean checkUIOptions(HashMap props, String str)
    {
            // The value is cast to String, so a non-string value under the key throws
            // ClassCastException. Example: a missing key gives true, "--" gives true, and "abc"
            // gives false.
            String val = (String)props.get(str);
            if((val == null) || val.equals("--"))
            {
                return true;
            }
            return false;
    }
    
    /**
    * This method returns the new password to be set.
    * @param props bean properties
    * @param samAccountName sAMAccountName
    * @param domainName domain name
    * @param loginId Login Id
    * @return String
    */
    private String getPassword(BeanMap props, String samAccountName, String domainName, Long loginId)
    {
        // Starts as the empty string, so an unrecognised resetPassword value, or any exception in
        // the branches below, yields an empty password rather than null.
        String password="";
        try
        {
                // A missing resetPassword property makes equals throw NullPointerException, which
                // the catch below swallows, leaving the empty password.
                String resetPassword = props.getProperty("resetPassword");
                if(resetPassword.equals("sameAsUser"))
                {
                        password=samAccountName;
                }
                else if(resetPassword.equals("text"))
                {
                        password=props.getProperty("password");
                }
                else if(resetPassword.equals("generate"))
                {
                     // A new PasswordPolicy is filled by setPolicyDetails on every call before the
                     // generator reads it, so no policy object is shared between calls.
                     PasswordPolicy pwdPolicy = new PasswordPolicy();
                     pwdPolicy.setPolicyDetails();
                     password=PasswordGenerator.generatePassword(pwdPolicy, rb);
                }
                else if(resetPassword.equals("leaveBlank"))
                {
                        password="";
                }
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
        return password;         

    }
    /**
    * This method is responsible for modifying the User attributes in Native AD.
    * @param result contain the user details
    * @param attributeList List of attributes
    * @param bean Report bean
    * @param layoutProps Layout properties
    * @param domainName domain name
    * @param loginId Login Id
    * @return String Modification Status
    */
    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps,
                                String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj)
    {
         // Pulls the SID, DN and logon name from the row by attribute ids 1144, 1004 and 1006 and
         // hands them to the overload below, which does all the work.
         String sid = getValue(result, 1144);
         String dn = getValue(result, 1004);
         String samAccountName = getValue(result, 1006);
         return modifyUser(result, attributeList,bean,layoutProps,domainName,loginId,sid,dn,samAccountName,audit_info,auditDataObj);
    }
    
     /**
      * Applies each reset password option found in layoutProps to one user and returns the status
      * text for that user. The password is set first through its own call; the flag options run
      * only if that set did not fail, and the accepted ones are written together in one AD modify.
      * Cloud resets, ticket invalidation and the audit entry follow. Errors are folded into the
      * returned message instead of being thrown.
      */
     public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps,
                                String domainName, Long loginId , String sid, String dn, String samAccountName ,Hashtable audit_info, DataObject auditDataObj)
    {
        // Without action 1012 for this domain nothing is attempted, no audit entry is written and
        // only the access-denied text is returned.
        if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[] {1012L}))
        {
                return rb.getString("admp.mgmt.common.statmsg.access_denied");
        }
        // message collects the status shown to the operator, while authErrorMsg gathers a
        // comma-separated list of options the operator is not delegated for, appended to the
        // message near the end.
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg=new StringBuffer();
        try
        {
                // isSuccess becomes true only when the AD password set returns normally; it gates
                // the stored-password update and every cloud and ticket step below.
                boolean isSuccess=false;
                boolean changePasswordAtNextLogin = false;;
                // -1 means the never-expires option was not applied; 1 or 0 is set below and
                // passed to the Office 365 reset.
                int pwdNeverExpires = -1;
                String password = null;
                ArrayList setAttributeList = new ArrayList();
                ArrayList modifyAttributeList = new ArrayList();
                ArrayList winNTProviderList = new ArrayList();
                // Reset per user so the ids gathered below describe only this call;
                // getActionIdList returns this list.
                actionIdList = new ArrayList();
                // A row without OBJECT_GUID throws NullPointerException here, which the outer
                // catch only prints, so the call returns an empty message.
                String guid = result.get("OBJECT_GUID").toString();
                ArrayList logAttributeList = new ArrayList();
                ModifyUserListener listener = (ModifyUserListener)bean.getListener();
                boolean pwdSet = false;
                String cantChangePassword = "";
                // The reset itself is optional: when resetPasswordProps is absent, only the flag
                // options below run and pwdSet stays false.
                if(layoutProps.get("resetPasswordProps") != null)   //UI option
                {
                        Properties passwordProps = (Properties)layoutProps.get("resetPasswordProps");
                        // A read-only option counts as authorized even without the action
                        // permission, but the DN must still fall inside the OUs delegated for that
                        // action.
                        boolean isReadOnly = (Boolean)passwordProps.get("isReadOnly");
                        String passwordType = (String)passwordProps.get("passwordType");
                        Long actionId = 0l;
                        // Maps the password type to the delegation action checked for it:
                        // sameUserName and generate have their own ids, and every other type,
                        // including a typed or blank one, is checked against the typed-password
                        // action.
                        if(passwordType.equals("sameUserName")){
                            actionId =FcExecuteActionConstants.LOGONNAME_PWD_ACTIONID;
                        }
                        else if(passwordType.equals("generate")){
                            actionId =FcExecuteActionConstants.GEN_PWD_ACTIONID;
                        }
                        else
                       {
                            actionId =FcExecuteActionConstants.TYPE_PWD_ACTIONID;
                       }
                       boolean isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName,
                                       actionId.longValue()) || isReadOnly;
                       HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, actionId, authObject);
                       if (isAuthorized && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) 
                       {
                            // pwdSet records that a set was attempted, whether or not AD accepts
                            // it, so the flag section can tell a reset that was not requested from
                            // one that failed.
                            pwdSet = true;
                             if(passwordType.equals("sameUserName"))
                                {

                                        password=samAccountName;

                                }
                                else if(passwordType.equals("generate"))
                                {
                                        PasswordPolicy pwdPolicy = new PasswordPolicy();
                                        pwdPolicy.setPolicyDetails();
                                        password=PasswordGenerator.generatePassword(pwdPolicy, rb);
                                }
                                else
                                {
                                    // Any type other than the two above takes the password entered
                                    // in the form, which may be empty.
                                    password=(String)passwordProps.get("password");
                                }
                                // The chosen password is stored in the caller's audit_info before
                                // the AD call, so it is there even if the set fails.
                                audit_info.put("password", password);
                                String inputSource=(String)bean.get("inputSource"); //checking whether it is CSV or Report
                                try
                                {
                                        // On failure the message is replaced with the error prefix
                                        // plus the cause; that prefix is what the check before the
                                        // flag section searches for.
                                        ADHandlerForMgmt.setPassword(domainName, loginId, sid, dn, password);
                                        isSuccess=true;
                                        message=new StringBuffer(rb.getString("admp.workflow.commitrequest.statmsg.success_resetpwd"));
                                }
                                catch(LocalizedException le)
                                {
                                        message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd")+le.getMessage(rb));
                                }
                                catch(Exception ex)
                                {
                                        message=new StringBuffer(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd")+ex.getMessage());
                                }
                                // CSV input records the password and status on the CSV row whether
                                // the set worked or not; report input updates the stored password
                                // only after a successful set.
                                if(inputSource!=null && inputSource.equalsIgnoreCase("csv"))
                                {
                                        AddUserHandler.getInstance().updateCSVUserDetails(result, (String)bean.get("keyLdapName"),generationId, password, message.toString());
                                }
                                else if(isSuccess)
                                {
                                        UserHandler.updatePassword(domainName, sid, password);

                                }
                                
                                // handle audit
                                Properties logProp = new Properties();
                                logProp.put("ATTRIB_LDAP_NAME","password");
                                logProp.put("ATTRIB_VALUE", password);
                                logAttributeList.add(logProp);
                                Properties pwdType = new Properties();
                                pwdType.put("ATTRIB_LDAP_NAME",rb.getString("admp.common.attrib_disp_name.pwd_type"));

                                if(passwordType.equals("sameUserName"))
                                {
                                        pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.same_as_logon_name"));
                                }
                                else if (passwordType.equals("generate"))
                                {
                                        pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.user_mgmt.reset_pwd.input.generate_pwd"));
                                }
                                else if(passwordType.equals("blankPwd"))
                                {
                                        pwdType.put("ATTRIB_VALUE", rb.getString("admp.mgmt.fc_layout_common.text_blank_password"));
                                 }
                                 else
                                 {
                                      pwdType.put("ATTRIB_VALUE",rb.getString("admp.mgmt.fc_layout_common.text_own_password"));
                                 }

                                 logAttributeList.add(pwdType);

                           }
                               else
                               {
                                   // Denied options are joined with ", ", so two denials read as
                                   // "first, second".
                                   if( !authErrorMsg.toString().isEmpty() )
                                   {
                                      authErrorMsg.append(", ");
                                   }
                                   authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd"));
                               }
                               // The action ids are recorded whether or not the check passed, each
                               // followed by 1012; every option repeats this, so 1012 can appear
                               // several times.
                               actionIdList.add(DelegationUtil.RESET_PASSWORD_ACTIONID.toString());
                               actionIdList.add("1012");
                            }

                             // && binds tighter than ||, so this reads !pwdSet || (no error text
                             // && pwdSet): the flag options are skipped only when a reset was
                             // attempted and its message holds the error prefix. Example: a failed
                             // set leaves the prefix in message, so no flag changes; with no reset
                             // requested, the flags are still applied.
                             if (!pwdSet || message.toString().indexOf(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.error_while_changing_pwd"))== -1 && pwdSet)
                             {
                                if(layoutProps.get("mustChangePassword") != null)   //UI option
                                {
                                    // Action 1201 is checked here and, when denied, reported under
                                    // the next-logon action name.
                                    HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1201L, authObject);
                                    Long mustChangePassword = (Long)layoutProps.get("mustChangePassword");
                                    // Unboxing requires mustChangePasswordReadOnly to be present
                                    // whenever mustChangePassword is, or this throws
                                    // NullPointerException.
                                    boolean isReadOnly = (Boolean)(layoutProps.get("mustChangePasswordReadOnly"));
                                    boolean isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName,
                                                    1201L) || isReadOnly;
                                    if (isAuthorized && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))  {
                                        Properties p=new Properties();
                                        // pwdLastSet goes through data handler type 10 as a single
                                        // value and is collected in setAttributeList.
                                        p.put("DATA_HANDLER_TYPE",new Long(10));
                                        p.put("ATTRIB_VALUE_COUNT",new Long(1));
                                        p.put("ATTRIB_LDAP_NAME","pwdLastSet");

                                        Properties logProp = new Properties();
                                        logProp.put("ATTRIB_LDAP_NAME","pwdLastSet");
                                        // Only 0 requests a change at next logon. That clashes
                                        // with a user who already cannot change the password or
                                        // whose password never expires, so AD is checked for each,
                                        // except where this same request also sets that option.
                                        if(mustChangePassword.compareTo(Long.valueOf(0)) == 0)
                                        {
                                              logProp.put("ATTRIB_VALUE",new Long(0));
                                              changePasswordAtNextLogin = true;
                                              try
                                              {
                                                  //check if cantChangePassword and passwordneverexpires is enabled
                                                  logger.log(Level.INFO,"check native : checkCantChangePassword : UI OPTION "+(layoutProps.get( "cantChangePassword" )==null));
                                                  logger.log(Level.INFO,"check native : checkPasswordNeverExpires : UI OPTION "+(layoutProps.get( "passwordNeverExpires" )==null));

                                                  if(layoutProps.get( "cantChangePassword" )==null &&ADHandlerForMgmt.checkCantChangePassword(domainName, loginId, samAccountName, dn))
                                                  {
                                                        logger.log(Level.INFO,"check native : checkCantChangePassword is true");
                                                        // Throwing inside the try sends the clash into the
                                                        // catch, which drops the pwdLastSet change, clears
                                                        // changePasswordAtNextLogin and appends the text to
                                                        // message.
                                                        throw new Exception(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.user_cant_change_pwd_set_to_this_user"));
                                                  }
                                                  else if(layoutProps.get( "passwordNeverExpires" )==null &&ADHandlerForMgmt.checkPasswordNeverExpires(domainName, loginId, sid, dn))
                                                  {
                                                        throw new Exception(rb.getString("admp.user_mgmt.hdt_reset_pwd.statmsg.pwd_never_expires_set_so_cannot_set_change_pwd_next_logon"));
                                                  }
                                                  p.put("ATTRIB_VALUE",mustChangePassword);
                                                  setAttributeList.add(p);
                                              }
                                              catch(Exception e)
                                              {
                                                  changePasswordAtNextLogin = false;
                                                  e.printStackTrace();
                                                  message = message.append(new StringBuffer(e.getMessage()));
                                              }
                                        }
                                        else
                                        {
                                              // Any other value, for example -1, is written as
                                              // given with no clash check.
                                              logProp.put("ATTRIB_VALUE",mustChangePassword);
                                              p.put("ATTRIB_VALUE",mustChangePassword);
                                              setAttributeList.add(p);
                                        }
                                        // The log entry is added in both branches, also when the
                                        // clash check rejected the change.
                                        logAttributeList.add(logProp);
                                   }
                                   else
                                   {
                                       if( !authErrorMsg.toString().isEmpty() )
                                       {
                                          authErrorMsg.append(", ");
                                       }
                                       authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_change_pwd_nxt_logon"));
                                   }
                                   actionIdList.add(DelegationUtil.USER_MUST_CHANGE_PASSWORD_NEXT_LOGIN_ACTION_ID.toString());
                                   actionIdList.add("1012");
                                }
                            //cantChangePassword
                            if(layoutProps.get("cantChangePassword") != null)   //UI option
                            {
                                boolean isReadOnly = (Boolean)(layoutProps.get("cantChangePasswordReadOnly"));
                                boolean isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName,
                                                1202L) || isReadOnly;
                                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1202L, authObject);
                                if (isAuthorized && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction)) {
                                    Properties p=new Properties();
                                    // userFlags goes through handler type 3 and is collected in
                                    // winNTProviderList. The AD modify call below does not receive
                                    // that list; the flag is applied afterwards through
                                    // setUserCannotChangePass.
                                    p.put("DATA_HANDLER_TYPE",new Long(3));
                                    p.put("ATTRIB_VALUE_COUNT",new Long(1));
                                    p.put("ATTRIB_LDAP_NAME","userFlags");
                                    cantChangePassword = (String)layoutProps.get("cantChangePassword");
                                    Properties logProp = new Properties();
                                    logProp.put("ATTRIB_LDAP_NAME", "userFlags");
                                    // String.valueOf(0x40) is "64"; only that value sets the flag.
                                    // It is refused if AD shows the user must change the password
                                    // at next logon and this request does not also set
                                    // mustChangePassword.
                                    if(cantChangePassword.equals(String.valueOf(0x40)))
                                    {
                                         logProp.put("ATTRIB_VALUE", String.valueOf(0x40));
                                         try
                                         {
                                              if(layoutProps.get("mustChangePassword") == null && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn))
                                              {
                                                    throw new Exception(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.user_must_change_pwd_next_logon_set_to_this_user_select_this_option_no_and_click_apply"));
                                              }
                                              p.put("ATTRIB_VALUE",cantChangePassword);
                                              winNTProviderList.add(p);

                                         }
                                         catch(Exception e)
                                         {
                                              message = message.append(new StringBuffer(e.getMessage()));
                                         }
                                    }
                                    else
                                    {
                                         logProp.put("ATTRIB_VALUE", cantChangePassword);
                                         // Any other value is passed as ATTRIB_AND_VALUE, a mask,
                                         // instead of ATTRIB_VALUE.
                                         p.put("ATTRIB_AND_VALUE",cantChangePassword);
                                         winNTProviderList.add(p);
				         
                                    }
                                    logAttributeList.add(logProp);
                                }
                                else
                                {
                                    if( !authErrorMsg.toString().isEmpty() )
                                    {
                                        authErrorMsg.append(", ");
                                    }
                                    authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.user_cant_chng_pwd"));
                                }
                                actionIdList.add(DelegationUtil.USER_CANNOT_CHANGE_PASSWORD_ACTION_ID.toString());
                                actionIdList.add("1012");
                            }
                            if(layoutProps.get("passwordNeverExpires") != null)
                            {
                                HashMap ouAndExcludeMapForAction = HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1203L, authObject);
                                // This option carries its own Properties with ATTRIB_VALUE,
                                // ATTRIB_AND_VALUE and a Boolean checked entry, which must be
                                // present or unboxing throws.
                                Properties uacProps = (Properties)layoutProps.get("passwordNeverExpires");
                                boolean isReadOnly = (Boolean)(layoutProps.get("passwordNeverExpiresReadOnly"));
                                boolean isAuthorized = ClientUtil.checkAuthorization(domainVsIds, domainName,
                                                1203L) || isReadOnly;
                                if (isAuthorized && HelpdeskUtil.isAuthorizedObject(dn, ouAndExcludeMapForAction))
                                {
                                    String attribValue = (String) uacProps.get("ATTRIB_VALUE");
                                    String attribAndValue = (String) uacProps.get("ATTRIB_AND_VALUE");
                                    boolean checked = (Boolean)uacProps.get("checked");
                                    Properties p=new Properties();
                                    // userAccountControl uses handler type 7 and goes in
                                    // modifyAttributeList, unlike pwdLastSet, which goes in
                                    // setAttributeList.
                                    p.put("DATA_HANDLER_TYPE", new Long(7));
                                    p.put("ATTRIB_VALUE_COUNT",new Long(1));
                                    p.put("ATTRIB_LDAP_NAME", "userAccountControl");
                                    Properties logProp = new Properties();
                                    logProp.put("ATTRIB_LDAP_NAME", "userAccountControl");
                                    if(checked) //passwordNeverExpires is true
                                    {
                                        logProp.put("ATTRIB_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                                        logProp.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                                        try
                                        {
                                            // Same clash rule as cannot-change: a never-expiring
                                            // password is refused while the user must change at
                                            // next logon, unless mustChangePassword is part of
                                            // this request.
                                            if(layoutProps.get("mustChangePassword") == null && ADHandlerForMgmt.checkUserMustChangePassword(domainName, loginId, sid, dn))
                                            {
                                                throw new Exception(rb.getString("admp.mgmt.user_mgmt.reset_pwd.statmsg.user_must_change_pwd_next_logon_set_to_this_user_select_this_option_no_and_click_apply"));
                                            }
                                            p.put("ATTRIB_VALUE",attribValue);
                                            p.put("ATTRIB_AND_VALUE",attribAndValue);
                                            p.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                                            modifyAttributeList.add(p);
                                            pwdNeverExpires = 1; // passed on to the Office 365 password reset
                                        }
                                        catch(Exception e)
                                        {
                                            message = message.append(new StringBuffer(e.getMessage()));
                                        }
                                    }
                                    else  //passwordNeverExpires is false
                                    {
                                        // Clearing never-expires needs no clash check.
                                        logProp.put("ATTRIB_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false")));
                                        logProp.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false")));
                                        p.put("ATTRIB_VALUE",attribValue);
                                        p.put("ATTRIB_AND_VALUE",attribAndValue);
                                        p.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false")));
                                        modifyAttributeList.add(p);
                                        pwdNeverExpires = 0; // passed on to the Office 365 password reset
                                    }
                                    logAttributeList.add(logProp);
                                }
                                else
                                {
                                    if( !authErrorMsg.toString().isEmpty() )
                                    {
                                        authErrorMsg.append(", ");
                                    }
                                    authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.pwd_never_expires"));
                                }
                                actionIdList.add(DelegationUtil.PASSWORD_NEVER_EXPIRES_ACTION_ID.toString());
                                actionIdList.add("1012");
                            }
                           }
			logger.log(Level.INFO, "Modify User, Domain : "+domainName+" SID : "+sid+" AttributeList : "+setAttributeList+" modifyAttributeList : "+modifyAttributeList+" Win NT List : "+winNTProviderList);
                        // The AD modify runs only if some flag change was accepted; a
                        // password-only request ends its AD work with the set call above.
                        if(setAttributeList.size() != 0 || modifyAttributeList.size() != 0 || winNTProviderList.size() != 0 )
                        {
                                try
                                {
                                        // Removing password changes the caller's attributeList
                                        // itself, and the same list object is then kept in
                                        // toBeExecutedAttributeList.
                                        if(attributeList.contains("password"))
                                            attributeList.remove("password");
                                    toBeExecutedAttributeList = attributeList;
                                    // setAttributeList and modifyAttributeList are written in one
                                    // call, with a new empty list passed as the third list.
                                    ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,samAccountName,setAttributeList,modifyAttributeList,new ArrayList(),attributeList, null );
                                    // apply the "user cannot change password" extended right
                                    if(!cantChangePassword.equals("") && winNTProviderList.size() > 0){
                                            boolean cantChangePasswordBool = false;
                                            if(cantChangePassword.equals(String.valueOf(0x40))) cantChangePasswordBool = true;
                                            if(extendedRightProps == null){
                                                // Fetched once per listener instance with a fixed
                                                // identifier string and cached in the field.
                                                extendedRightProps = ADHandler.getExtendedRights(domainName,loginId,"{BF967ABA-0DE6-11D0-A285-00AA003049E2}");
                                            }
                                            UserMgmtUtil.setUserCannotChangePass(cantChangePasswordBool, true, domainName, loginId, dn, samAccountName, extendedRightProps);
                                    }

                                    // When the flag value is "64", pwdLastSet is written as -1 in
                                    // a second modify. A failure there is only printed and leaves
                                    // the status message unchanged.
                                    if(cantChangePassword.equals(String.valueOf(0x40))){
                                            // set pwdLastSet to -1 once "user cannot change password" is applied
                                            ArrayList l=new ArrayList();
                                            Properties p=new Properties();
                                            p.put("DATA_HANDLER_TYPE",new Long(10));
                                            p.put("ATTRIB_VALUE_COUNT",new Long(1));
                                            p.put("ATTRIB_LDAP_NAME","pwdLastSet");
                                            p.put("ATTRIB_VALUE",new Long(-1L));
                                            l.add(p);
                                            try{
                                                ADHandlerForMgmt.modifyUser(domainName,loginId,sid,dn,samAccountName,l,new ArrayList(),new ArrayList(),attributeList, null );
                                            }
                                            catch(Exception ex){
                                                System.out.println("RPL:::Error in updating the pwdLastSet ");
                                                ex.printStackTrace();
                                            }
                                    }
                                }
                                catch(LocalizedException le)
                                {
                                        // A failure in the main modify replaces everything in
                                        // message so far, including any clash text, with the
                                        // modified-with-error prefix and the cause.
                                        message = new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+le.getMessage(rb));
                                }
                                catch(Exception e)
                                {
                                        message=new StringBuffer(rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+e.getMessage());
                                }
                        }
                        // Denied options are reported after the AD result, using the comma-joined
                        // list built above.
                        if( !authErrorMsg.toString().isEmpty() )
                        {
                            message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
                        }
                        // An empty message means there was no reset text, no error and no denial,
                        // so the generic success text is used.
                        if(message.length() == 0)
                        {
                            message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
                        }
                        
                        /* To Check if Reset Password in Google Apps is to be done */
                        if( isSuccess == true )
                        {
                        	HashMap<String,String> policyMap = DeprovisionUtil.getResetPasswordPolicyMap(domainName);
                        	
                        	// Each step below is switched by its own key in the domain's reset
                        	// password policy; a missing key parses as false.
                        	if(Boolean.valueOf(policyMap.get("reset_password_google_apps")).booleanValue() == true )
                        	{
	                        	// The user is matched in Google Apps through its AD GUID; without
	                        	// an object id or a domain id the step is skipped and only logged.
	                        	String objectId = GAppsUtil.getObjectId(guid);
	                        	if(objectId != null && !objectId.isEmpty())
	                        	{
	                        		Long gappDomainId = GAppsUtil.getGappsDomainId(objectId);
	                    			if( gappDomainId != null )
	                    			{
		                    			logger.log(Level.INFO,"Start: Reset Password in Google Apps");
		                    			
		                        		// The same password and next-logon choice as in AD are
		                        		// passed on, and the outcome is appended as a success or
		                        		// failure sentence.
		                        		if(GappsMgmtUtil.resetPassword(gappDomainId, loginId, objectId, password, changePasswordAtNextLogin))
		                        		{
		                    				logger.log(Level.INFO,"Password reset successful in Google Apps");
		                        			message.append(" "+rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_successful"));
		                        		}
		                        		else
		                        		{
		                        			message.append(" "+rb.getString("admp.mgmt.user_mgmt.reset_password_google_apps.statmsg_failure"));
		                    				logger.log(Level.INFO,"Could not reset password in Google Apps");
		                        		}
	                    			}
	                    			else
	                    			{
	                    				logger.log(Level.INFO,"gappDomainId: NULL value returned for the selected Google Workspace user, Please refresh the google workspace users report.");
	                    			}
	                        	}
                        	}
                        	
                            // Start : Resetting password in Office 365 accounts.
                            if(Boolean.valueOf(policyMap.get("reset_password_in_o365")).booleanValue() == true )
                            {
                                // pwdNeverExpires is -1, 0 or 1 as set above, and the text
                                // returned by the Office 365 reset is appended to message.
                                message.append(DeleteUtil.resetO365UserPwd(domainName, loginId, guid, password, changePasswordAtNextLogin, pwdNeverExpires, rb));
                            }        

                            if(Boolean.valueOf(policyMap.get("invalidate_authtokens")))
                            {
                                // Tickets are found through the helpdesk login that matches the
                                // logon name and the domain's flat name; -1 means there is no such
                                // login, so nothing is invalidated.
                                String domainFlatName = DomainUtil.getDomainDetails(domainName).getProperty("DOMAIN_FLAT_NAME");
                                Long loginIdOfHdt = HelpdeskUtil.getHDTLoginId(samAccountName, domainFlatName);

                                if(loginIdOfHdt != -1L)
                                {
                                    TicketHandler ticketHandler = TicketHandler.getInstance();
                                    ticketHandler.invalidateTickets(loginIdOfHdt);
                                }
                            }
                        }
                        
                        /* Audit Message for Reset Password Management */
                   TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.reset_pwd.mgmtname.reset_password"),samAccountName,domainName,
                                                                   logAttributeList,null,null,message.toString(),
                                                                   (Long)audit_info.get("object_id"),
                                                                   auditDataObj,
                                                                   rb);
        }
        catch(Exception e)
        {
                // Any unexpected exception ends the work here; the message built so far is
                // returned, and the audit call may not have run.
                e.printStackTrace();
        }
        return message.toString();
    }

    
    /**
     * After the base class fills the request, each result row is passed through
     * DBObjectUtil.modifyUserDetails with reportId and the key LDAP name, and the returned list
     * replaces the request's result attribute.
     */
    @Override
    public void setCSVRows(HttpServletRequest request, ReportBean bean, String operation)
    {
            super.setCSVRows(request, bean,operation);
            ArrayList<Hashtable> userDetailsList = (ArrayList)request.getAttribute("result");
            ArrayList<Hashtable> modifiedUserDetailsList = DBObjectUtil.modifyUserDetails(userDetailsList,reportId, (String)bean.get("keyLdapName"));
            request.setAttribute("result",modifiedUserDetailsList);
    }
    /**
     * Returns the delegation ids gathered by modifyUser or setNativeProps. This is the live field
     * itself, and it may hold repeats such as several 1012 entries.
     */
    protected List<String> getActionIdList(){
        return actionIdList;
    }
    /**
     * Returns the modified-columns list for the report, dropping the column with attribute id 1047
     * when report 1019's form does not mark field 40001 with bulk-modification value 2.
     * fillDependentColumns adds this same attribute id for an enabled PASSWORD component.
     */
    @Override
    public ArrayList getModifiedViewColumns(Integer reportId, HttpServletRequest request)
    {
        boolean isResetPasswordChecked = true;
        if(reportId.intValue() == 1019)
        {
            if(request != null)
            {
                HttpSession session = request.getSession();
                // The form bean must already be in the session; a null bean throws
                // NullPointerException when its layout is read.
                FcExecuteFormBean executeFormBeanObject = (FcExecuteFormBean)session.getAttribute("FcExecuteFormBean");
                FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                for (Enumeration<FcLayoutField> e = fcFormDataContainer.elements();e.hasMoreElements();)
                {
                    FcLayoutField templateField = e.nextElement();
                    Long fieldId = templateField.getFieldId();
                    // Both lookups use the same container, so fromClientField is the field for
                    // this id in the layout just loaded.
                    FcLayoutField fromClientField = fcFormDataContainer.get(templateField.getFieldId());
                    // Any value other than 2 for field 40001 counts as unchecked, and the scan
                    // stops at that field.
                    if(fieldId == 40001 && fromClientField.getIsEnabledForBulkModification() != 2)
                    {
                        isResetPasswordChecked = false;
                        break;
                    }
                }
            }
        }
        ArrayList modifiedList = ReportAttributeHandler.getInstance().getModifiedColumns(reportId);
        int removeIndex = 0;
        if(!isResetPasswordChecked)
        {
            // Finds the position of the first column whose ATTRIB_ID is 1047 and stops there.
            for(int i=0; i<modifiedList.size(); i++)
            {
                Properties prop = (Properties)modifiedList.get(i);
                Integer attribId = (Integer)prop.get("ATTRIB_ID");
                if(attribId.equals(1047))
               {
                    removeIndex = i;
                    break;
               }
            }
            modifiedList.remove(removeIndex);
            return modifiedList;
        }
        return modifiedList;
    }
    /**
     * Method populates individual native AD properties for each object
     *
     */
    @Override
    public void setNativeProps()
    {
        // Builds the AD changes the template requests for each object in modifyObjectsList.
        // PASSWORD puts the password on the object; UAC_OPTIONS fills setAttributeList,
        // modifyAttributeList and winNTProviderList; and values needed later by postADActions go
        // in otherAttributeList. Each option applies only where the object's DN passes the
        // delegation check for its action, and objects left with no change move to
        // failedObjectsList.
        String PASSWORD = "PASSWORD";
        String UAC_OPTIONS = "UAC_OPTIONS";
        try
        {
            ArrayList<Properties> totalList=new ArrayList<>();
            totalList.addAll(modifyObjectsList);
            totalList.addAll(failedObjectsList);
            // The iterator is used directly so objects can be removed from modifyObjectsList while
            // looping.
            for (Iterator<Properties> iterator = modifyObjectsList.iterator(); iterator.hasNext();)
            {
                Properties objProp=iterator.next();
                String dnValue = getDN(objProp);
                // Keeps the message keys of denied options in insertion order, without repeats.
                LinkedHashSet<String> ouAuthFailedActions=new LinkedHashSet<>();
                Properties adAttributeDetails=new Properties();
                ArrayList setAttributeList = new ArrayList();
                ArrayList modifyAttributeList = new ArrayList();
                ArrayList winNTProviderList = new ArrayList();
                ArrayList otherAttributeList = new ArrayList();
                // Collects passwordType, changePasswordAtNextLogin and pwdNeverExpires for this
                // object; postADActions reads them back as String, boolean and int.
                Properties otherAttributeProp = new Properties();
                for(TemplateComponent component : componentContainer.values())
                {
                    Boolean isOUDelegated=false;
                    String componentName = component.getComponentName();
                    if(componentName.equals(PASSWORD) && component.isEnabled() && component.isVisible)
                    {   
                        // The component value is a JSON object whose TYPE and VALUE keys give the
                        // password kind and, for a typed password, its text.
                        HashMap valueMap = new HashMap(new org.json.JSONObject(component.getValue()).toMap());
                        String passwordType = (String)valueMap.get("TYPE");
                        String password = (String)valueMap.get("VALUE");
                        PasswordPolicy pwdPolicy = null;
        
                        // The policy is loaded only for random passwords, and once for each object
                        // and component because this sits inside both loops.
                        if(passwordType.equals("randomPassword"))
                        {
                            pwdPolicy = new PasswordPolicy();
                            pwdPolicy.setPolicyDetails();
                        }
                        if(passwordType.equals("sameAsUserLogon"))
                        {
                            // Each type is checked against its own delegation action for this DN,
                            // and the logon name (attribute 1006) or the generated password is
                            // computed only when that check passes.
                            isOUDelegated = isOUDelegated(dnValue,FcExecuteActionConstants.LOGONNAME_PWD_ACTIONID);
                            if(isOUDelegated)
                            {
                                password = getValue(objProp,1006);
                            }else{isOUDelegated = false;}
                        }
                        else if(passwordType.equals("randomPassword"))
                        {
                            isOUDelegated = isOUDelegated(dnValue,FcExecuteActionConstants.GEN_PWD_ACTIONID);
                            if(isOUDelegated)
                            {
                                password = PasswordGenerator.generatePassword(pwdPolicy, rb);
                            }else{isOUDelegated = false;}
                        }
                        else if(passwordType.equals("ownPasswordPlain"))
                        {
                            // Typed and blank passwords keep VALUE as read, which may be empty or
                            // missing.
                            isOUDelegated = isOUDelegated(dnValue,FcExecuteActionConstants.TYPE_PWD_ACTIONID);
                        }
                        else if(passwordType.equals("blankPassword"))
                        {
                            isOUDelegated = isOUDelegated(dnValue,FcExecuteActionConstants.BLANK_PWD_ACTIONID);
                        }
                        // An unknown TYPE leaves isOUDelegated false, so it is reported as a
                        // denied reset.
                        if(isOUDelegated)
                        {
                            // A null password is stored as "". The later checks in this method and
                            // in postADActions test for this key to tell whether the object has a
                            // reset.
                            objProp.put("password", password==null?"":password);
                            otherAttributeProp.put("passwordType", passwordType);
                            // The ids 1277 and 1012 are recorded only when the check passes,
                            // unlike modifyUser, which records ids either way.
                            actionIdList.add("1277");
                            actionIdList.add("1012");
                        }
                        else
                        {
                            ouAuthFailedActions.add("admp.deleg.hdt_deleg.cre_role.action_name.reset_pwd");
                        }
                    }
                    else if(componentName.equals(UAC_OPTIONS) && component.isEnabled() && component.isVisible)
                    {
                        for (TemplateUIComponent uiComponent : component.getAllUIComponents())
                        {
                            String value = uiComponent.getValue();
                            isOUDelegated = false;
                            // Hidden entries and entries with an empty value are ignored, so only
                            // options the operator set produce changes.
                            if(!value.isEmpty()  && uiComponent.isVisible)
                            {
                                String paramName = uiComponent.paramName;
                                switch (paramName) {
                                    case "CHANGE_PWD_NEXT_LOGON":
                                        isOUDelegated = isOUDelegated(dnValue,1201L);
                                        if(isOUDelegated)
                                        {
                                            // "true" in any case maps to pwdLastSet 0 and anything
                                            // else maps to -1; for example "TRUE" gives 0 and
                                            // "false" gives -1.
                                            Long mustChangePassword = value.equalsIgnoreCase("true")?0l:-1l;
                                            Properties prop=new Properties();
                                            prop.put("DATA_HANDLER_TYPE",new Long(10));
                                            prop.put("ATTRIB_VALUE_COUNT",new Long(1));
                                            prop.put("ATTRIB_LDAP_NAME","pwdLastSet");
                                            prop.put("ATTRIB_VALUE",mustChangePassword);
                                            // Stored as a Boolean for the IAM reset in
                                            // postADActions.
                                            otherAttributeProp.put("changePasswordAtNextLogin", (mustChangePassword == 0));
                                            setAttributeList.add(prop);
                                            actionIdList.add("1201");
                                            actionIdList.add("1012");
                                        }
                                        else
                                        {
                                            ouAuthFailedActions.add("admp.deleg.hdt_deleg.cre_role.action_name.user_change_pwd_nxt_logon");
                                        }       
                                        break;
                                    case "CAN_NOT_CHANGE_PWD":
                                        isOUDelegated = isOUDelegated(dnValue,1202L);
                                        if(isOUDelegated)
                                        {
                                            // -0x41 is the bitwise complement of 0x40, with every
                                            // bit set except 0x40, so it goes in as
                                            // ATTRIB_AND_VALUE while 0x40 goes in as ATTRIB_VALUE.
                                            // Example: flags 0x241 AND -0x41 gives 0x201.
                                            int hexVal = value.equalsIgnoreCase("true")?0x40:-0x41;
                                            String userFlags = String.valueOf(hexVal);
                                            Properties prop =new Properties();
                                            prop.put("DATA_HANDLER_TYPE",new Long(3));
                                            prop.put("ATTRIB_VALUE_COUNT",new Long(1));
                                            prop.put("ATTRIB_LDAP_NAME","userFlags");
                                            prop.put(hexVal == 0x40 ? "ATTRIB_VALUE" : "ATTRIB_AND_VALUE",userFlags);
                                            winNTProviderList.add(prop);
                                            actionIdList.add("1202");
                                            actionIdList.add("1012");
                                            
                                        }
                                        else
                                        {
                                            ouAuthFailedActions.add("admp.deleg.hdt_deleg.cre_role.action_name.user_cant_chng_pwd");
                                        }
                                        break;
                                    case "PWD_NEV_EXP":
                                        isOUDelegated = isOUDelegated(dnValue,1203L);
                                        if(isOUDelegated)
                                        {
                                            Properties prop = new Properties();
                                            int userAccountControl = 0;
                                            // true sends value 65536 (0x10000) with mask
                                            // 0x0fffffff. false sends value 0 with mask
                                            // 0x0ffeffff, which is the same mask with bit 0x10000
                                            // cleared; for example 0x10200 AND 0x0ffeffff gives
                                            // 0x200.
                                            int andUserAccountControl = 0x0fffffff;
                                            if(value.equalsIgnoreCase("true"))
                                            {
                                                userAccountControl = userAccountControl | 65536;
                                                prop.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.true")));
                                            }
                                            else
                                            {
                                                andUserAccountControl = andUserAccountControl & 0x0ffeffff;
                                                prop.put("ATTRIB_UAC_VALUE",MessageFormat.format(rb.getString("admp.auditing.uac_password_never_expire_flag"), rb.getString("admp.common.attribvalue.false")));
                                            }
                                            prop.put("ATTRIB_VALUE",String.valueOf(userAccountControl));
                                            prop.put("ATTRIB_AND_VALUE",String.valueOf(andUserAccountControl));
                                            prop.put("DATA_HANDLER_TYPE",new Long(7));
                                            prop.put("ATTRIB_VALUE_COUNT",new Long(1));
                                            prop.put("ATTRIB_LDAP_NAME","userAccountControl");
                                            // Stored as Integer 1 or 0 for the IAM reset, where 1
                                            // means never expires.
                                            int pwdNeverExpires = value.equalsIgnoreCase("true")?1:0;
                                            otherAttributeProp.put("pwdNeverExpires", pwdNeverExpires);
                                            modifyAttributeList.add(prop);
                                            actionIdList.add("1203");
                                            actionIdList.add("1012");
                                        }
                                        else
                                        {
                                            ouAuthFailedActions.add("admp.deleg.hdt_deleg.cre_role.action_name.pwd_never_expires");
                                        }
                                        break;
                                }
                                
                            }
                        }
                    }
                }
                // Denied options are reported on the object even when its other options went
                // through.
                if(!ouAuthFailedActions.isEmpty())
                {
                    fillOUAuthErrorMessage(objProp, ouAuthFailedActions);
                }
                
                if(!otherAttributeProp.isEmpty())
                {
                    otherAttributeList.add(otherAttributeProp);
                }
                // An object with a password or any attribute change keeps its lists in
                // adAttributeDetails, with only non-empty lists stored; otherAttributeList alone
                // does not qualify.
                if(objProp.containsKey("password") || !setAttributeList.isEmpty() || !modifyAttributeList.isEmpty() || !winNTProviderList.isEmpty())
                {
                    if(!setAttributeList.isEmpty())
                    {
                        adAttributeDetails.put("setAttributeList", setAttributeList);
                    }
                    if(!modifyAttributeList.isEmpty())
                    {
                        adAttributeDetails.put("modifyAttributeList", modifyAttributeList);
                    }
                    if(!winNTProviderList.isEmpty())
                    {
                        adAttributeDetails.put("winNTProviderList", winNTProviderList);
                    }
                    if(!otherAttributeList.isEmpty())
                    {
                        adAttributeDetails.put("otherAttributeList", otherAttributeList);
                    }
                    objProp.put("adAttributeDetails", adAttributeDetails);
                }
                else
                {
                    // Nothing applies to this object, so it moves to failedObjectsList and is
                    // removed from modifyObjectsList through the iterator.
                    failedObjectsList.add(objProp);
                    iterator.remove();
                }
            }
        }catch(Exception e){e.printStackTrace();}
    }
    /**
     * Method populates the dependent columns required
     * @param  columns List referenced to store the columns
     *
     */
    @Override
    public void fillDependentColumns( ArrayList columns )
    {
        // Adds the column for attribute 1047 once per enabled PASSWORD component; unlike
        // setNativeProps, visibility is not checked here.
        if( componentContainer != null )
        {
            for(TemplateComponent component : componentContainer.values())
            {
                String componentName = component.getComponentName();
                if(componentName.equals("PASSWORD") && component.isEnabled())
                {
                        Properties passwordAttributeProp = ReportAttributeHandler.getAttributeProp(1047);
                        columns.add(passwordAttributeProp);
                }
            }
       }
    }
    @Override
    public HashMap<String,Object> getDependantParams()
    {
        // The three PasswordUtil settings are always included; the password type and the dropdown
        // flag are added only when componentContainer is set.
        HashMap<String,Object> inputParams=new HashMap();
        inputParams.put("isHidePassword",PasswordUtil.getHidePasswordValue());
        inputParams.put("isSavePassword",PasswordUtil.getSavePasswordValue());
        inputParams.put("isHideRandomPassword",PasswordUtil.getHideRandomPasswordValue());
        if(componentContainer!= null)
        {
            // Defaults to true, so with no PASSWORD component, a disabled one or no TYPE, the
            // dropdown depends only on the hide-random setting.
            boolean isRandomPasswordSelected = true;
            for(TemplateComponent component : componentContainer.values())
            {
                String componentName = component.getComponentName();
                if(!componentName.equals("PASSWORD")){continue;}
                HashMap valueMap = new HashMap(new org.json.JSONObject(component.getValue()).toMap());
                String type = (String)valueMap.get("TYPE");
                if(component.isEnabled() && type != null)
                {
                    isRandomPasswordSelected = type.equalsIgnoreCase("randomPassword");
                }
                if(type != null)
                {
                    inputParams.put("passwordType",type);
                }
                // Only the first PASSWORD component is examined.
                break;
            }
            // Example: with hide-random off, TYPE randomPassword gives true and TYPE
            // ownPasswordPlain gives false.
            inputParams.put("isShowPassInDropdown",(!PasswordUtil.getHideRandomPasswordValue() && isRandomPasswordSelected));
        }
        return inputParams;
    }
    /**
     * Method executes doPostActions where it populates error message for individual objects and route it to corresponding list
     * @param prop object properties
     *
     */
    @Override
    public void postADActions(Properties prop)
    {
         // Expects the adAttributeDetails that setNativeProps stored; if it is missing, the next
         // line throws NullPointerException.
         Properties adAttributeDetails = (Properties)prop.get("adAttributeDetails");
         ArrayList setAttributeList = (ArrayList)adAttributeDetails.get("setAttributeList");
         ArrayList modifyAttributeList = (ArrayList)adAttributeDetails.get("modifyAttributeList");
         ArrayList winNTProviderList = (ArrayList)adAttributeDetails.get("winNTProviderList");
         ArrayList otherAttributeList = (ArrayList)adAttributeDetails.get("otherAttributeList");
         // The flag arrives as the text "true" or "false"; a missing flag counts as a failed
         // reset.
         boolean isResetPasswordSuccess = prop.get("isResetPasswordSuccess") != null && Boolean.parseBoolean((String)prop.get("isResetPasswordSuccess"));
         // Objects without a password key go straight to doPostActions with their lists untouched.
         if(prop.containsKey("password"))
         {
             String password = (String)prop.get("password");
             String passwordType = "";
             Properties iamResetPwdFalgsValues = new Properties();
             // setNativeProps adds at most one Properties to otherAttributeList, so index 0 holds
             // all the saved values.
             if(otherAttributeList != null && !otherAttributeList.isEmpty())
             {
                 iamResetPwdFalgsValues = (Properties)otherAttributeList.get(0);
                 passwordType = (String) iamResetPwdFalgsValues.getOrDefault("passwordType", "");
             }
             if(isResetPasswordSuccess)
             {
                String sid = getValue(prop,1144);
                // The stored password is updated only after AD reported the reset as done.
                UserHandler.updatePassword(domainName, sid, password);
                
                /*Reset Password in IAM Apps*/
                if(!iamResetPwdFalgsValues.isEmpty())
                {
                   String guid = (String)prop.get("OBJECT_GUID");
                   String samAccountName = getValue(prop, 1006);
                   // Reuses any per-object error buffer so the IAM result is appended to the text
                   // already there, then stores the buffer back under the same key.
                   StringBuffer message = prop.containsKey("actionSpecifErrorMessage") ? (StringBuffer)prop.get("actionSpecifErrorMessage") : new StringBuffer();
                   boolean changePasswordAtNextLogin = false;
                   // Defaults match modifyUser: no next-logon change, and -1 for never-expires not
                   // applied.
                   int pwdNeverExpires = -1;
                   if(iamResetPwdFalgsValues.containsKey("changePasswordAtNextLogin"))
                   {
                       changePasswordAtNextLogin = (boolean)iamResetPwdFalgsValues.get("changePasswordAtNextLogin");
                   }
                   if(iamResetPwdFalgsValues.containsKey("pwdNeverExpires"))
                   {
                       pwdNeverExpires = (int)iamResetPwdFalgsValues.get("pwdNeverExpires");
                   }
                   BulkMgmtHandler.doResetPasswordForIAMApps(guid,password,loginId,samAccountName,domainName,message,changePasswordAtNextLogin,pwdNeverExpires,rb);                 
                   prop.put("actionSpecifErrorMessage",message);    
                } 
             }
             else
             {
                  // A failed reset clears the attribute lists in place. They are the same objects
                  // held in adAttributeDetails, so doPostActions receives them empty.
                  if(setAttributeList!=null)
                  {
                      setAttributeList.clear();
                  }
                  if(modifyAttributeList!=null)
                  {
                      modifyAttributeList.clear();
                  }
                  if(winNTProviderList!=null)
                  {
                      winNTProviderList.clear();
                  }
             }
             // Audit entries for the password and its type are appended to setAttributeList in
             // both outcomes, creating and storing the list if the object had none.
             Properties passwordPropAudit = new Properties();
             passwordPropAudit.put("ATTRIB_LDAP_NAME","password");
             passwordPropAudit.put("ATTRIB_VALUE", password);  
             Properties passwordTypeAuditProp = BulkMgmtUtil.getPasswordTypeAuditProp(passwordType, rb);
             if(setAttributeList == null)
             {
                 setAttributeList = new ArrayList();
                 adAttributeDetails.put("setAttributeList", setAttributeList);
             }
             setAttributeList.add(passwordPropAudit);
             setAttributeList.add(passwordTypeAuditProp);
         }
         // Runs for every object, whether or not it had a password.
         doPostActions(prop, adAttributeDetails);
    }
}
