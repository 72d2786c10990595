/*
 * Turns bulk-request inputs for email, description, notes and manager into single-valued attribute
 * writes for every selected object, on top of the membership handling inherited from the parent.
 * setNativeProps runs the parent's setup first. It keeps only inputs whose action the listener's
 * auth object may perform in its domain and records those action IDs on the listener. It then
 * queues each object from getUserDNVsUserProps with the built list. postADActions handles results
 * with no userDn and a single-attribute detail set itself, and passes every other result to the
 * parent.
 */
package com.adventnet.sym.adsm.common.webclient.bulkMgmt;

import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

public class ModifyObjectOrganizationalAttributes extends ModifyObjectGroupAttributes {
    public ModifyObjectOrganizationalAttributes(long addToGroupActionId, long removeFromGroupActionId, long clearAllGroupMembershipActionId, BulkMgmtListener bulkMgmtListenerObj) {
        super(addToGroupActionId, removeFromGroupActionId, 0, clearAllGroupMembershipActionId, bulkMgmtListenerObj);
    }

    // builds the attribute modifications for the authorized actions and queues them for every selected object
    @Override
    public void setNativeProps()
    {
        super.setNativeProps();
        Properties adAttributeDetails = new Properties();
        ArrayList<Properties> setAttributeList = new ArrayList<Properties>();
        boolean isAuthorized = false;

        // A key that matches none of the four cases hits the default continue, which in Java
        // continues this loop and not just the switch, so that key adds nothing.
        for(String key : inputMap.keySet())
        {
            String ldapAttr = null;
            Long actionId = null;
            long dwControlCode = 3L;
            switch(key)
            {
                case "AD_EMAIL_TEXT_BOX":
                    ldapAttr = "mail";
                    actionId = MgmtActionIdConstants.GROUP_EMAIL_ACTION_ID;
                    break;

                case "AD_DESCRIPTION":
                    ldapAttr = "description";
                    actionId = MgmtActionIdConstants.GROUP_DESCRIPTION_ACTION_ID;
                    break;

                case "AD_NOTES":
                    ldapAttr = "info";
                    actionId = MgmtActionIdConstants.GROUP_NOTES_ACTION_ID;
                    break;

                case "SET_MANAGER_ADMP":
                    ldapAttr = "managedBy";
                    actionId = MgmtActionIdConstants.GROUP_MANAGER_ACTION_ID;
                    break;

                default:
                    continue;
            }

            // Each key is checked against its own action ID. A denied key is skipped without a
            // trace, while an allowed key's ID is recorded even when its value turns out empty.
            isAuthorized = HelpdeskUtil.isAuthorized(bulkMgmtListenerObj.getAuthObject(),bulkMgmtListenerObj.getDomainName(), actionId);
            
            if(isAuthorized == false)
            {
                continue;
            }
            else
            {
                bulkMgmtListenerObj.addToActionIdList(actionId);
            }
            
            String value = (String)inputMap.get(key);

            // an empty value clears the attribute
            if(value.isEmpty())
            {
                dwControlCode = 1L;
            }

            // For example, AD_NOTES set to "x" gives LDAP name info, control code 3 and one value
            // "x"; an empty string gives control code 1 instead.
            Properties nativeProps = new Properties();
            nativeProps.put("DATA_HANDLER_TYPE", 3L);
            nativeProps.put("ATTRIB_LDAP_NAME", ldapAttr);
            nativeProps.put("DW_CONTROL_CODE", dwControlCode);
            nativeProps.put("ATTRIB_VALUE_COUNT", new Long(1));
            nativeProps.put("ATTRIB_VALUE",value);

            setAttributeList.add(nativeProps);
        }

        // With no recognized, authorized input, nothing is queued and preModifyObjectsList is left
        // as it was.
        if(!setAttributeList.isEmpty())
        {

            adAttributeDetails.put("setAttributeList", setAttributeList);

            Map<String, Properties> userDNVsUserProps = super.getUserDNVsUserProps();

            for(String userDn : userDNVsUserProps.keySet())
            {
                Properties userProps = userDNVsUserProps.get(userDn);
                // Every object gets the same adAttributeDetails instance, so a later change to it
                // shows up for all of them.
                userProps.put("adAttributeDetails", adAttributeDetails);
                // add property object to preModifyObjectsList 
                bulkMgmtListenerObj.preModifyObjectsList.add(userProps);
            }

        }

    }      

    @Override
    public Properties postADActions(Properties prop)
    {
        String userDN = prop.getProperty("userDn");

        Properties adAttributeDetails = (Properties)prop.get("adAttributeDetails");
        // A missing detail set counts like a multi-attribute one, so the local branch needs both
        // no userDn and details without setMultipleAttributeList.
        boolean isSetMultipleAttributeList = (adAttributeDetails == null || adAttributeDetails.containsKey("setMultipleAttributeList"));

        if(userDN == null && !isSetMultipleAttributeList)
        {
            prop.put("IS_PROP_ID_NEEDED", true);
            bulkMgmtListenerObj.doPostActions(prop, adAttributeDetails);

            long objId = (Long) prop.get("AUDIT_OBJECT_ID");
            super.addToUserDNvsAuditObjId(prop.getProperty("distinguishedName"), objId);
            
            NativeError nativeError = (NativeError) prop.get("ErrorHandler");
            
            // Errors are filed under the audit object ID and the detail set's ATTRIB_LDAP_NAME,
            // looked up by relativeDistinguishedName.
            super.addToAuditObjIdVsErrorList(objId, adAttributeDetails.getProperty("ATTRIB_LDAP_NAME"), nativeError.getErrorList(prop.get("relativeDistinguishedName")));
            return prop;
        }

        
        // Results with a userDn or a multi-attribute detail set go to the parent's handling.
        return super.postADActions(prop);    
    }  
}
