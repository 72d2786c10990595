/*
 * Sets whether directory objects allow inherited permissions, either for one object through
 * modifyUser or in bulk through setNativeProps and postADActions. A "true"/"false" choice becomes
 * a numeric inheritFlag of 0 or 4096, and that number is what gets written. The original text is
 * kept beside it for auditing. In the bulk path, setNativeProps stores both lists in the native
 * properties, and postADActions later passes the text list on as the set attribute list.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.manageengine.ads.fw.common.templates.TemplateComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class
    ModifyInheritablePermissionsListener extends BulkMgmtListener {

  /**
   * Makes allowInheritable the only entry in cks, sets report id 1023 and turns on layout-driven
   * bulk management.
   */
  public ModifyInheritablePermissionsListener() {
    cks         = new String[]{"allowInheritable"};
    reportId    = new Integer(1023);
    isLayoutBulkMgmt = true;
  }

  public String modifyUser( Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName,
      Long loginId, Hashtable audit_info, DataObject auditDataObj) {

    // If the domain check fails, the access-denied text is returned at once, so nothing is changed
    // and nothing is audited.
    if(!ClientUtil.checkAuthorization(domainVsIds, domainName, new long[]{1042L}))
      return rb.getString("admp.mgmt.common.statmsg.access_denied");

    StringBuffer message = new StringBuffer();

    try {

      if( ClientUtil.checkAuthorization(domainVsIds,
            domainName, new long[]{1042L})) {

        int inheritFlag = 0;
        String sid  = getValue(result, 1144);
        String dn   = getValue(result, 1004);
        isPostMgmtActionSyncNeeded  = false;
        ModifyUserListener listener = (ModifyUserListener)bean.getListener();
        // A missing allowInheritable property defaults to "true", so an absent setting gives flag
        // 0 instead of a NullPointerException.
        String allowInheritance = (String)(layoutProps.get("allowInheritable"))==null ?
                                        "true" : (String) layoutProps.get("allowInheritable");

        // Inheritance allowed maps to flag 0, otherwise 4096
        if(allowInheritance.equalsIgnoreCase("true"))
        {
          inheritFlag = 0;
        }
        else
        {
          inheritFlag = 4096;
        }
        logger.log(Level.INFO," MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" DNAME : "+dn+" Flag : "+inheritFlag);

        try {

          // The DN is passed both raw and escaped. Any failure is turned into the localized
          // unable-to-modify text instead of propagating.
          ADHandlerForMgmt.modifyInheritanceFlag(domainName, loginId, sid, dn, CommonUtil. escapeDN(dn), inheritFlag);

          if(message.length() == 0) {
            message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
          }
          else
            message.insert(0, rb.getString("admp.mgmt.common.statmsg.successfully_modified_error")+ " : ");
        }
        catch(LocalizedException le)
        {
          // A LocalizedException is rendered through the resource bundle, while any other
          // exception falls back to its raw message.
          message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), le.getMessage(rb)));
        }
        catch(Exception e)
        {
          message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), e.getMessage()));
        }

        // The audit runs after both success and failure. It records the requested text value
        // rather than the numeric flag, together with the final status message.
        TechAuditAPI.getInstance().auditSingleAttributeModification(loginId,
                  rb.getString("admp.mgmt.user_mgmt.inherit_perms.mgmtname.inherit_perms"), getValue(result, 1010),
                  domainName, "inheritFlag",
                  allowInheritance, message.toString(), rb.getString("admp.mgmt.user_mgmt.mgmtcategory.user_modification"),
                  (Long)audit_info.get("object_id"), auditDataObj, rb);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }

    // If an exception escapes before any status is set, for example from the listener cast, the
    // returned text is empty.
    return message.toString();
  }

  public void setNativeProps()
  {

    Properties adAttributeDetails = new Properties();
    ArrayList modifyInheritancePermissionAttributeList = new ArrayList();
    ArrayList auditPropList = new ArrayList();
    try
    {
      int inheritFlag = 0;
      // Each enabled, visible component with a non-null value adds one entry. The comparison
      // ignores case, so "TRUE" gives 0 and any other text, such as "no", gives 4096.
      for (TemplateComponent component : componentContainer.values())
      {
        if (component.isEnabled() && component.isVisible)
        {
          if (component.getValue() == null)
          {
            continue;
          }
          String value = (String) component.getValue();
          if (value.equalsIgnoreCase("true"))
          {
            inheritFlag = 0;
          }
          else
          {
            inheritFlag = 4096;
          }
          // Both lists grow in step: one entry carries the numeric flag for the write, and the
          // matching entry carries the original text for auditing.
          Properties prop = new Properties();
          prop.put("ATTRIB_LDAP_NAME", "inheritFlag");
          prop.put("ATTRIB_VALUE", inheritFlag);
          Properties auditProp = new Properties();
          auditProp.put("ATTRIB_LDAP_NAME", "inheritFlag");
          auditProp.put("ATTRIB_VALUE", value);
          modifyInheritancePermissionAttributeList.add(prop);
          auditPropList.add(auditProp);
        }
      }
      adAttributeDetails.put("modifyInheritancePermissionAttributeList", modifyInheritancePermissionAttributeList);
      adAttributeDetails.put("auditPropList", auditPropList);
      addNativePropsToObject(adAttributeDetails);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

    public void postADActions(Properties prop) {
        Properties adAttributeDetails = (Properties)prop.get("adAttributeDetails");
        // Works on the result of getClonedADAttributeDetails, then places the text entries under
        // setAttributeList before doPostActions runs.
        adAttributeDetails    = getClonedADAttributeDetails(adAttributeDetails);
        ArrayList setAttributeList = (ArrayList) adAttributeDetails.get("auditPropList");
        adAttributeDetails.put("setAttributeList", setAttributeList);
        doPostActions(prop, adAttributeDetails);
    }
}
