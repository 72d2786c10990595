/*
 * Converts mailbox-enabled users between mailbox types by running an Exchange PowerShell cmdlet
 * for each selected object. getSearchQuery builds the LDAP filter that lists candidate users.
 * setTaskCommonValues loads the Exchange server details into a field once per task, and modifyUser
 * passes them on for every object it converts. modifyUser maps the layout's numeric choice to a
 * type name and picks Set-Mailbox or Set-RemoteMailbox from the object's recipient type. It then
 * audits the result whether the cmdlet succeeded or failed.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.powershell.PowerShellCommand;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

public class MailBoxConversion extends com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener {
  /**
   * Indexed by the layout's one-based mailboxConversion value: "1" gives Shared and "4" gives
   * Equipment. The chosen name is passed as the cmdlet's Type parameter and recorded in the audit.
   */
  private static final String[]  MAILBOX_TYPE = {"Shared","Regular","Room","Equipment"};

  /**
   * Starts as an empty Properties that setTaskCommonValues replaces, so that method must run
   * before modifyUser, or modifyUser passes the empty object to executePowershellCMD.
   */
  private Properties exchangeServerDetails = new Properties();
  public MailBoxConversion() {
    reportId = new Integer(1040);
    isLayoutBulkMgmt = true;
  }

  public String getSearchQuery(String searchString,ReportBean bean) {
    // Accepts users that have both homeMDB and msExchHomeServerName, or that have targetAddress.
    // The recipientType clause then limits msExchRecipientTypeDetails to the listed values, and
    // the first four of those are the ones modifyUser sends to Set-Mailbox.
    String mailType = "(|(&(homeMDB=*)(msExchHomeServerName=*))(&(targetAddress=*)((!(homeMDB=*))(!(msExchHomeServerName=*)))))";
    String recipientType = "(|(msExchRecipientTypeDetails=1)(msExchRecipientTypeDetails=4)(msExchRecipientTypeDetails=16)(msExchRecipientTypeDetails=32)(msExchRecipientTypeDetails=2147483648)(msExchRecipientTypeDetails=34359738368)(msExchRecipientTypeDetails=8589934592)(msExchRecipientTypeDetails=17179869184))";
    StringBuffer str = new StringBuffer();
    str.append("(&(objectCategory=person)(objectClass=user)(mailnickname=*)")
       .append(mailType).append(recipientType);
    // Each comma-separated term is escaped and matched as a substring against every search
    // attribute and mailnickname inside one OR clause. For "ann,bob" with searchAttributes [cn]
    // this adds (|(cn=*ann*)(mailnickname=*ann*)(cn=*bob*)(mailnickname=*bob*)). A null or empty
    // search string leaves only the base clauses.
    if(searchString!=null && !searchString.equals("")) {
      StringTokenizer token= new StringTokenizer(searchString,",");
      str.append("(|");
      while(token.hasMoreTokens()) {
        String s = escapeFilterValue((String)token.nextElement());
        if(searchAttributes != null) {
          for(int i = 0; i < searchAttributes.size(); i++) {
            str.append("(" + searchAttributes.get(i) + "=*" + s + "*)");
          }
        }
        str.append("(mailnickname=*"+s+"*)");
      }
      str.append(")");
    }
    str.append(")");
    logger.log(Level.INFO, "searchString in MailboxRightsListener : "+str );
    return str.toString();
  }

  /**
   * Replaces backslash, asterisk, parentheses and NUL with their two-digit hex escapes, so user
   * text is matched literally instead of acting as a wildcard or closing a clause. For example,
   * "a*b" becomes "a\2ab".
   */
  private static String escapeFilterValue(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void setTaskCommonValues(ReportBean bean) {
    exchangeServerDetails = ExchangeUtil.getExchangeServerDetailsForAdminGroup(domainName, null, loginId);
  }

  public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj) 
  {
    StringBuffer message = new StringBuffer();
    ArrayList setAttributeList = new ArrayList();
    try
    {
      // A denied domain returns the access-denied text straight away, before any audit entry is
      // written.
      if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{
            1128L
            })) {
        return rb.getString("client.DomainAction.access_is_denied");
      }
      String mailBoxType = (String)layoutProps.get("mailboxConversion");
      // A non-numeric, null or out-of-range value throws here, outside the inner try. The outer
      // catch then prints the trace and the method returns an empty message without auditing.
      mailBoxType = MAILBOX_TYPE[Integer.valueOf(mailBoxType)-1];
      Properties p =  new Properties();
      p.put("ATTRIB_LDAP_NAME", "mailboxType");
      p.put("ATTRIB_VALUE",mailBoxType);
      setAttributeList.add(p);
      try
      {
        String objectGUID = (String)result.get("OBJECT_GUID");
        String objDN = getValue(result,1004);
        // Keeps only the text between the braces, so "{1a2b}" becomes "1a2b". A GUID without
        // braces makes substring throw, and the inner catch turns that into an error message.
        objectGUID = objectGUID.substring(objectGUID.indexOf("{")+1,objectGUID.indexOf("}"));
        String recipientType = getValue(result,1215);
        // on-premise mailbox recipient types use Set-Mailbox, the rest are remote mailboxes
        PowerShellCommand powerShellCommand = new PowerShellCommand("Set-RemoteMailbox");
        if(recipientType.equals("1") || recipientType.equals("4") || recipientType.equals("16") || recipientType.equals("32"))
        {
          powerShellCommand = new PowerShellCommand("Set-Mailbox");
        }
        powerShellCommand.setIdentity(objectGUID);
        powerShellCommand.addParameter("Type",mailBoxType);
        String statMessage = ADHandler.executePowershellCMD(domainName,loginId,objDN,powerShellCommand,exchangeServerDetails);
        // The returned status is a resource key; when its localized text is empty, the success
        // text is used instead.
        message.append(rb.getString(statMessage));
        if(message.length()==0)
          message.append(rb.getString("admp.common.text.success"));
      }
      catch(LocalizedException le)
      {
        message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred")+" "+le.getMessage(rb));
      }catch(Exception e)
      {
        message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.cre_single_user.statmsg.error_occurred")+" "+e.getMessage());
      }
      // Runs after both success and failure. setAttributeList records the chosen mailboxType, and
      // the message carries either the status or the error text.
      TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mgmtname.mailbox_conversion"),getValue(result,1010),domainName,setAttributeList,new ArrayList(),new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return message.toString();
  }
}
