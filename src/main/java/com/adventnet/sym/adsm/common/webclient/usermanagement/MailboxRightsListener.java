/*
 * Applies the mailbox permission list built by MailboxRightsAction to each selected user that has
 * a mailbox. init picks up the session's MailboxRightsForm, postADActions hands it to the
 * inherited postFormActions, and modifyUser reads the MBR_ACL entries from its bean's props. For
 * each user it copies every entry and resolves its DN or SID for the chosen path. It then writes
 * the rights through ADHandler.setMailBoxRights, or through setMailBoxRights2007 with the mail
 * server's details when checkExchange2007 returns true. A permissions summary and the outcome are
 * then audited.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

public class MailboxRightsListener extends ModifyUserListener {
  /** The mailbox rights form of the session, whose list (props MBR_ACL) MailboxRightsAction builds. */
  private ReportBean rightsForm = new ReportBean();

  public MailboxRightsListener(){
	  reportId = new Integer(1029);
  }

  @Override
  public void init(HttpServletRequest request, Row r) {
    super.init(request, r);
    // The attribute is used only when it is a ReportBean; otherwise the empty bean created with
    // the field is kept.
    Object form = request.getSession().getAttribute("MailboxRightsForm");
    if(form instanceof ReportBean)
      rightsForm = (ReportBean)form;
  }

  /** The report's bulk run: each object gets the form's rights through modifyUser. */
  @Override
  public void postADActions(Properties prop) {
    postFormActions(prop, rightsForm, null);
  }
	  
  public String getSearchQuery(String searchString,ReportBean bean) {
	  StringBuffer str = new StringBuffer();
    // Unlike the conversion query, this one lists only users that have both homeMDB and
    // msExchHomeServerName.
    str.append("(&(objectCategory=person)(objectClass=user)(mailnickname=*)(homeMDB=*)(msExchHomeServerName=*)");
    // Search terms are handled as in MailBoxConversion.getSearchQuery: each escaped
    // comma-separated term becomes substring matches on the search attributes and mailnickname
    // inside one OR clause.
    if(searchString!=null && !searchString.equals("")) {
      StringTokenizer token= new StringTokenizer(searchString,",");
      str.append("(|");
       while(token.hasMoreTokens()) {
        String s = escapeFilterValue((String)token.nextElement());
         if(searchAttributes != null){
          for(int i=0; i < searchAttributes.size(); i++) {
            str.append("(" + searchAttributes.get(i)+"=*" +s+"*)");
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
   * Uses the same escaping as MailBoxConversion: backslash, asterisk, parentheses and NUL become
   * hex escapes, so "(x)" becomes "\28x\29".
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


  public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj) 
  {
  	StringBuffer message = new StringBuffer();
  	try
  	{
      // A denied domain returns at once, without an audit entry.
      if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1059L})) {
          return rb.getString("admp.mgmt.common.statmsg.access_denied");
      }
      getValue(result,1144);
      String distinguishedName = getValue(result,1004);
      String mailServer = getValue(result,1101);
      isPostMgmtActionSyncNeeded = false;
        BeanMap props = (BeanMap)bean.get("props");
        ArrayList<Hashtable> modifyAttributeList = new ArrayList<Hashtable>();
        Hashtable prop = new Hashtable();
        // prop is added to the list before it is filled. The list keeps the reference, so the
        // permission summary put into prop at the end is what gets audited.
        modifyAttributeList.add(prop);
        StringBuilder permissions = new StringBuilder();
      try{
      
          // A user without a mail server fails with the no-mailbox text. The general catch formats
          // it as an error, and it is then audited with an empty summary.
          if(mailServer == null || mailServer.equalsIgnoreCase("")) // if there is no exchange
          throw new Exception(rb.getString("admp.mgmt.user_mgmt.mailbox_rights.statmsg.no_mailbox_exists"));

        boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
        ArrayList mbrRights = (ArrayList)props.get("MBR_ACL");
        ArrayList mbrRightsTemp = new ArrayList();
          // An absent or empty list likewise ends in an audited error, and nothing is sent to the
          // server.
          if(mbrRights == null || mbrRights.isEmpty())
          throw new Exception(rb.getString("admp.mgmt.user_mgmt.mailbox_rights.statmsg.no_permissions_available"));
          Iterator it = mbrRights.iterator();
        while(it.hasNext())
        {
                Properties properties = (Properties)it.next();
                // Entries are cloned and the resolved DN goes into the copy. The shared form list
                // therefore keeps %userName% and the original DN for the next user processed.
                Properties tempProp = (Properties)properties.clone();
                String objectDN = properties.getProperty("DN");
                String objectSID = properties.getProperty("SID");
          // Without PowerShell, the placeholder becomes this user's escaped DN; with it, the fixed
          // SID is placed in both DN and OBJECT_NAME.
          if(objectDN.equalsIgnoreCase("%userName%"))
          {
            if(!usePowershell) 
              tempProp.put("DN",CommonUtil.escapeDN(distinguishedName));
              else {
                //When handling Exchange 2007, place the SID in the OBJECT_NAME attribute
                tempProp.put("DN","S-1-5-10");
                tempProp.put("OBJECT_NAME","S-1-5-10");
              }
          }
          else
          {
            if(!usePowershell) 
              tempProp.put("DN",CommonUtil.escapeDN(objectDN));
            else {
              // On the PowerShell path, an explicit principal is identified by its SID rather than
              // its DN.
              tempProp.put("DN",objectSID);
            }
          }
          mbrRightsTemp.add(tempProp);
          // Each entry adds one audit line of the form "[ name , access , applies to ,
          // auto-mapping , allow or deny ]". The line is taken from the original entry, so
          // %userName% appears as the placeholder.
          permissions.append("[ ");
          permissions.append(properties.getProperty("OBJECT_NAME"));
          permissions.append(" , ");
          permissions.append(properties.getProperty("ACCESS_MASK_STRING"));
          permissions.append(" , ");
          permissions.append(properties.getProperty("APPLIES_TO_STRING"));
          permissions.append(" , ");
          permissions.append(properties.get("ISAUTOMAPPING"));
          permissions.append(" , ");
          permissions.append(properties.getProperty("ACE_TYPE_STRING"));
          permissions.append(" ]\n");

        }
        // modify it
        logger.log(Level.INFO,"Setting Mailbox Rights for :"+distinguishedName+" & Rights : "+mbrRightsTemp);
          // The result of the non-PowerShell call is not read, so the message stays empty and the
          // success text below is used.
          if(!usePowershell)
            ADHandler.setMailBoxRights(domainName,loginId,mbrRightsTemp,distinguishedName);
          else
          {
            Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
            String statMessage=ADHandler.setMailBoxRights2007(domainName,loginId,mbrRightsTemp,distinguishedName,exchangeServerDetails,true);
            // The 2007 call returns a resource key whose localized text becomes the message; an
            // empty text also falls back to success.
            message.append(rb.getString(statMessage));
          }
      if(message.length() == 0)
        message.append(rb.getString("groupmanagement.messages.successfully_modified"));
    }
    catch(LocalizedException le)
    {
          le.printStackTrace();
    	  // LocalizedException text is localized through rb and placed into the unable-to-modify
    	  // pattern. Any other exception puts its raw message into the generic error pattern.
    	  message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb)));
    }
    catch(Exception e)
    {
    	  message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.common.statmsg.error_occured"), e.getMessage()));
    }
      prop.put("ATTRIB_LDAP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_single_user.attribname_permissions"));
      prop.put("ATTRIB_VALUE", permissions.toString());
      TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.mailbox_rights.mgmtname.mailbox_rights"),getValue(result,1006),domainName,new ArrayList(),modifyAttributeList,new ArrayList(),message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
  }
  catch(Exception e)
	{
	  e.printStackTrace();
	}
	return message.toString();
  }
}
