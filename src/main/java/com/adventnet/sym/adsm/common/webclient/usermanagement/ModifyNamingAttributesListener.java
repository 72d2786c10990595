/*
 * Builds the naming attributes to change for each selected object in a bulk run, using the
 * layout's components. setNativeProps resolves each component's value and checks that the OU
 * permits that action. It then collects writes into a set list and a separate full-name list, and
 * records validation and permission errors on the object's properties. Objects left with nothing
 * to write are moved to failedObjectsList. postADActions later folds the full-name entries into
 * the set list before doPostActions.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.layout.FcValidation;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.formats.FormatClientUtil;
import com.manageengine.ads.fw.common.templates.TemplateComponent;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;

import org.json.JSONObject;

public class ModifyNamingAttributesListener extends BulkMgmtListener
{

  @SuppressWarnings("unchecked")
public void setNativeProps()
  {
    // Removing through the iterator lets failed objects leave modifyObjectsList during the loop
    // without a ConcurrentModificationException.
    for(Iterator it = modifyObjectsList.iterator(); it.hasNext();){ //Loop to handle multiple objects for modification
      Properties objProps = (Properties)it.next();
      String dnValue = getDN(objProps);
      // Keeps each denied action's label key once, in the order first met, for the combined OU
      // permission message.
      LinkedHashSet<String> ouAuthFailedActions = new LinkedHashSet<String>();
      Properties adAttributeDetails = new Properties();
      ArrayList setAttributeList = new ArrayList();
      ArrayList fullNameAttribute = new ArrayList();
      try
      {
        StringBuilder actionSpecifErrorMessage = new StringBuilder();
        for (TemplateComponent component : componentContainer.values())
        {
          Boolean isOUDelegated = false;
          if (component.isEnabled() && component.isVisible)
          {
            String componentName = component.getComponentName();
            if(component.getValue() == null)
            {
              continue;
            }
            String value = "";
            // Every component except userPrincipalName holds a numeric format id, and an empty id
            // skips the component. Otherwise the id is parsed and expanded against this object. A
            // non-numeric id throws into the outer catch, so the object gets no
            // adAttributeDetails.
            if(!componentName.equalsIgnoreCase("userPrincipalName")){
              value = (String) component.getValue();
              if(value.isEmpty()){
                continue;
              }
              value = FormatClientUtil.getFormatValue(new Long(value),objProps,domainName,"");
            }
            // A formatted value that is null, empty, "." or ".." is rejected with a per-component
            // message and nothing is written for it.
            if(!componentName.equalsIgnoreCase("userPrincipalName") && (value == null || value.equalsIgnoreCase("") || value.equals(".") || value.equals("..")))
            {
              actionSpecifErrorMessage.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.empty_string") , componentName));
              continue;
            }

            // Each branch checks OU delegation with its own id. A denial only records the action
            // label, so other components can still succeed.
            if(componentName.equalsIgnoreCase("name"))
              {
                isOUDelegated = isOUDelegated(dnValue, 1205L);
                if(isOUDelegated){
                  // The full name is escaped before it is stored and before it updates the
                  // object's DN. It is kept in fullNameAttribute, not setAttributeList.
                  value = CommonUtil.escapeString(value, UserMgmtUtil.USERNAME_ESCAPE_CHARECTERS);
                  Properties p = new Properties();
                  p.put("ATTRIB_VALUE", value);
                  p.put("ATTRIB_LDAP_NAME", "fullName");
                  fullNameAttribute.add(p);
                  addUpdatedDNToProp(objProps,value);
                }else{
                  ouAuthFailedActions.add("admp.mgmt.fc_layout.field_name_full_name");
                }
              }
            else if(componentName.equalsIgnoreCase("userPrincipalName"))
            {
              isOUDelegated = isOUDelegated(dnValue, 1206L);
              if(isOUDelegated){
                // An empty logon-name component is skipped without error. Otherwise the formatted
                // name and domain are joined, so name "a" and domain "b" give "a@b".
                if(!component.isEmptyValue()){
                  JSONObject formattedLogonName =getFormattedLogonName(component,objProps);
                  String name=(String)formattedLogonName.get("name");
                  if(name!=null && !name.equalsIgnoreCase("") && !name.equals(".") && !name.equals("..")){
                      String domain=(String)formattedLogonName.get("domain");
                      String logonNameValue=name+"@"+domain;
                      setAttributeList.add(getAttributeProps("userPrincipalName", logonNameValue));
                  }
                  else
                      actionSpecifErrorMessage.append(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.empty_string") , componentName));
                }
              }else{
                ouAuthFailedActions.add("admp.deleg.hdt_deleg.cre_role.action_name.logon_name");
              }
            }
            else if(componentName.equalsIgnoreCase("sAMAccountName"))
              {
                isOUDelegated = isOUDelegated(dnValue, 1207L);
                if(isOUDelegated){
                  // When validation returns no message, the value is kept and cut to its first 20
                  // characters, so a 25-character value keeps only characters 1 to 20. Otherwise
                  // the message is collected.
                  String validationErrorMsg = FcValidation.doSamAccountNameValidation("sAMAccountName", value,rb);
                  if(validationErrorMsg == ""){
                    if(value.length() >= 20) {
                      value = value.substring(0,20);
                    }
                    setAttributeList.add(getAttributeProps("sAMAccountName",value));
                  }
                  else{
                    actionSpecifErrorMessage.append(validationErrorMsg);
                  }
                }else{
                  ouAuthFailedActions.add("admp.deleg.hdt_deleg.cre_role.action_name.logon_name_pre_win_2000");
                }
              }
              else
              {
                // Any component name other than the three above is written as displayName.
                isOUDelegated = isOUDelegated(dnValue, 1204L);
                if(isOUDelegated){
                  setAttributeList.add(getAttributeProps("displayName", value));
                }else{
                  ouAuthFailedActions.add("admp.mgmt.fc_layout.field_name_display_name");
                }
              }
            }
          }
        if(actionSpecifErrorMessage.length() != 0){
          objProps.put("actionSpecifErrorMessage", actionSpecifErrorMessage.toString());
          }
        if(!ouAuthFailedActions.isEmpty()) {
          fillOUAuthErrorMessage(objProps,ouAuthFailedActions);
        }
        // An object whose components were all skipped, invalid or denied goes to failedObjectsList
        // with the messages gathered above.
        if(setAttributeList.isEmpty() && fullNameAttribute.isEmpty())
        {
          failedObjectsList.add(objProps);
          it.remove();
          continue;
        }
        if(!setAttributeList.isEmpty())
          adAttributeDetails.put("setAttributeList", setAttributeList);
        if(!fullNameAttribute.isEmpty()){
          adAttributeDetails.put("fullNameAttribute", fullNameAttribute);
        }
        objProps.put("adAttributeDetails",adAttributeDetails);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public void postADActions(Properties prop)
  {
    Properties adAttributeDetails = (Properties)prop.get("adAttributeDetails");
    ArrayList setAttributeList = (ArrayList) adAttributeDetails.get("setAttributeList");
    ArrayList fullNameAttribute =  (ArrayList) adAttributeDetails.get("fullNameAttribute");
    // setNativeProps may store only fullNameAttribute, so a missing set list is created and stored
    // back. The full-name entries are then appended after any other attributes.
    if(setAttributeList == null){
      setAttributeList = new ArrayList();
      adAttributeDetails.put("setAttributeList", setAttributeList);
    }
    if(fullNameAttribute != null && !fullNameAttribute.isEmpty()){
      setAttributeList.addAll(fullNameAttribute);
    }

    doPostActions(prop, adAttributeDetails);
  }

}
