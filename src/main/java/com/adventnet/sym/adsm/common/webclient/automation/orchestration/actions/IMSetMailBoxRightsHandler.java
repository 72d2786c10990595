/*
 * Applies one mailbox permission entry for an orchestration block. It reads the permission name,
 * allow/deny type and scope from the block input and turns the permission and scope into stored
 * numeric values. It takes the trustee from a selected-user JSON, or from the target's manager,
 * and passes a one-element list to one of two ADHandler rights calls, picked by a check on the
 * mail server. Everything depends on state from the base class: init must run first to fill
 * actionProps, domainName, dn, rb and macroParser, and windUp(status) runs last on every path to
 * report executionStatus and executionStatusMsg.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.webclient.util.DeleteUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Class used to execute IMSetMailBoxRightsHandler of orchestration blocks
 */
public class IMSetMailBoxRightsHandler extends ADMPIMBlockAction {
    
    public IMSetMailBoxRightsHandler(){
    }

    @Override
    public void execute(HashMap input, Properties status) {
        try {   
            // init must come before everything else because it fills the inherited fields used
            // below; a LocalizedException thrown by it lands in the first catch, and its message
            // becomes the status message.
            init(input, status, this.getClass().getName());
            // Tags this run's audit entries with the set-mailbox-rights report type.
            reportID = ReportsUtil.SET_MAILBOX_RIGHTS;
            macroParser.getAuditObjId();
            Properties exchangeServerProp = (Properties)actionProps.get("ExchangeServer");
            // A missing ExchangeServer property set ends the block at once through the
            // LocalizedException catch, with the no-mailbox message.
            if(exchangeServerProp == null) {
                throw new LocalizedException("admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox");
            }
            String homeMDB = (String) exchangeServerProp.get("homeMDB");
            // A null homeMDB skips all rights work and only sets the no-mailbox message in the
            // else branch; executionStatus is not touched on that path.
            if (homeMDB != null) {
                String mailServer = DeleteUtil.getMailServer(domainName, homeMDB);
                // The result decides which rights call runs at the end: false uses
                // setMailBoxRights, true fetches server details and uses setMailBoxRights2007.
                boolean usePowershell = ExchangeUtil.checkExchange2007(mailServer);
                ArrayList mbrRights = new ArrayList();
                Properties prop = new Properties();
                // The "type" input must be a numeric string; 0 maps to the allow text and any
                // other number to the deny text, so "1" gives deny. A non-numeric value throws
                // NumberFormatException, which the generic catch turns into the generic failure
                // message.
                prop.put(UserPermissionsUtil.ACE_TYPE, Long.parseLong((String) input.get("type")));
                String aceType =  (Long.parseLong((String) input.get("type")) == 0) ? 
                        rb.getString("admp.native.reports.ntfs_reports.permissions.accesstype_allow") : rb.getString("admp.native.reports.ntfs_reports.permissions.accesstype_deny");
                prop.put(UserPermissionsUtil.ACE_TYPE_STRING, aceType);
                String permission = (String)input.get("permission");
                String applies = (String)input.get("applies");
                String permissionType =  "mailBox";
                // Finds the numeric access mask for the permission name among mailBox rows, and
                // only the first matching row is used. If nothing matches, prop simply lacks
                // ACCESS_MASK and ACCESS_MASK_STRING and the rights call still proceeds.
                Criteria criteria = new Criteria(new Column(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.OBJECT_TYPE), permissionType, 0);
                criteria = criteria.and(new Criteria(new Column(UserPermissionsUtil.ACCESS_MASK_TABLE, UserPermissionsUtil.ACCESS_MASK_STRING), permission, 0));
                SelectQuery query = new SelectQueryImpl(new Table(UserPermissionsUtil.ACCESS_MASK_TABLE));
                query.setCriteria(criteria);
                query.addSelectColumn(new Column(UserPermissionsUtil.ACCESS_MASK_TABLE, "*"));
                DataObject accessMask = CommonUtil.getPersistence().get(query);
                if(accessMask != null && !accessMask.isEmpty()){
                    Row row = accessMask.getFirstRow(UserPermissionsUtil.ACCESS_MASK_TABLE);
                    Long accessMaskValue = (Long) row.get(UserPermissionsUtil.ACCESS_MASK);
                    prop.put(UserPermissionsUtil.ACCESS_MASK, accessMaskValue);
                    prop.put(UserPermissionsUtil.ACCESS_MASK_STRING, rb.getString(permission));
                }
                // Same lookup pattern for the inheritance flag of the chosen scope; the accessMask
                // variable is reused to hold this second result.
                criteria = new Criteria(new Column(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.OBJECT_TYPE), permissionType, 0);
                criteria = criteria.and(new Criteria(new Column(UserPermissionsUtil.INHERIT_FLAG_TABLE, UserPermissionsUtil.APPLIES_TO_STRING), applies, 0));
                query = new SelectQueryImpl(new Table(UserPermissionsUtil.INHERIT_FLAG_TABLE));
                query.setCriteria(criteria);
                query.addSelectColumn(new Column(UserPermissionsUtil.INHERIT_FLAG_TABLE, "*"));
                accessMask = CommonUtil.getPersistence().get(query);
                if(accessMask != null && !accessMask.isEmpty()){
                    Row row = accessMask.getFirstRow(UserPermissionsUtil.INHERIT_FLAG_TABLE);
                    Long accessMaskValue = (Long) row.get(UserPermissionsUtil.INHERIT_TYPE_FLAG);
                    prop.put(UserPermissionsUtil.INHERIT_TYPE_FLAG, accessMaskValue);
                    prop.put(UserPermissionsUtil.APPLIES_TO_STRING, rb.getString(applies));
                }
                // mail_box_user is a JSON string whose selectedList object is keyed by
                // distinguished name; only the first key from the iterator is used, and an empty
                // list throws NoSuchElementException, which ends in the generic failure message.
                JSONObject user = new JSONObject((String) input.get("mail_box_user"));
                String distinguishedName   = user.getJSONObject("selectedList").keys().next();
                // The selected domain is used only for the SID lookup. The mail server and both
                // rights calls use the inherited domainName field of the target object.
                String userDomainName  = (String)user.get("selectedDomain");
                // A value wrapped in percent signs is a macro; only %manager% is resolved here,
                // and any other wrapped value passes unchanged to the SID lookup.
                if(distinguishedName.startsWith("%") && distinguishedName.endsWith("%")) {
                    switch(distinguishedName) {
                        case "%manager%" :
                            distinguishedName = getManager();
                            // A "-" value is treated the same as no manager, and both abort with
                            // the no-match message naming the manager attribute.
                            if(distinguishedName == null || distinguishedName.equalsIgnoreCase("-")){
                                throw new LocalizedException(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.no_match_value_for_attributes_data"), new Object[] {"manager"}));
                            }
                            break;
                    }
                }
                String sidString = UserMgmtUtil.getSIDFromDN(userDomainName, distinguishedName);
                
                prop.put("OBJECT_NAME", distinguishedName);
                prop.put("DN", sidString);
                prop.put("SID", sidString);
                mbrRights.add(prop);
                // The same four values are recorded twice: under label keys in blockAuditProps,
                // and as ATTRIB_LDAP_NAME/ATTRIB_VALUE pairs in auditAttributesList, where the
                // labels are first resolved through rb.
                blockAuditProps.put("reports.folder_acls.permission", rb.getString(permission));
                blockAuditProps.put("reports.folder_acls.applies_to", rb.getString(applies));
                blockAuditProps.put("reports.list_permissions.type", aceType);
		blockAuditProps.put("admp.orchestration.action.set_permission", distinguishedName);
                Properties auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("reports.folder_acls.permission"));
                auditProp.put("ATTRIB_VALUE", rb.getString(permission));
                auditAttributesList.add(auditProp);
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("reports.folder_acls.applies_to"));
                auditProp.put("ATTRIB_VALUE", rb.getString(applies));
                auditAttributesList.add(auditProp);
                auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("reports.list_permissions.type"));
                auditProp.put("ATTRIB_VALUE", aceType);
                auditAttributesList.add(auditProp);
		auditProp = new Properties();
                auditProp.put("ATTRIB_LDAP_NAME", rb.getString("admp.orchestration.action.set_permission"));
                auditProp.put("ATTRIB_VALUE", distinguishedName);
                auditAttributesList.add(auditProp);
                // Only the second branch sets executionStatusMsg from the message key the call
                // returns; the first branch leaves the message as it was.
                if (!usePowershell) {
                    ADHandler.setMailBoxRights(domainName,executedBy,mbrRights,dn);
                } else {
                    Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName,mailServer);
                    String statMessage = ADHandler.setMailBoxRights2007(domainName,executedBy,mbrRights,dn,exchangeServerDetails, true);
                    executionStatusMsg = rb.getString(statMessage);
                }
                // An empty message counts as success, which sets status 2 and the success key; a
                // non-empty message leaves executionStatus unchanged and keeps that text.
                if(executionStatusMsg.length() == 0){
                    executionStatus = 2;
                    executionStatusMsg = "groupmanagement.messages.successfully_modified";
                }
            } else {
                executionStatusMsg = "admp.mgmt.user_mgmt.move_delete_homefolders.statmsg.unable_delete_user_no_mailbox";
            }
        } catch (LocalizedException ex) {
            // A LocalizedException message becomes the status message as it is, while any other
            // exception maps to a generic key; neither catch sets executionStatus.
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE,"Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        }
        // Reached on success and failure alike, since both catches absorb every exception.
        windUp(status);
    }

    /**
     * Gets the target's manager by asking macroParser to fill a single "manager" macro, then reads
     * the details entry keyed by sAMAccountName from getNameVsDetails. It returns null when that
     * entry has no manager value, which execute checks. Any exception, including a missing entry
     * for the account, is rethrown as a LocalizedException with the no-match message, so execute
     * shows it as the status message.
     */
    public String getManager () throws Exception{
        try {
            String distinguishedName = null;
            Macro manager = new Macro("manager");
            ArrayList<Macro> macroList = new ArrayList<Macro>();
            macroList.add(manager);
            macroParser.fillObjPropforMacros(macroList,false);
            Hashtable userDetails = macroParser.getNameVsDetails();
            userDetails = (Hashtable) userDetails.get(sAMAccountName);
            distinguishedName =  (String) userDetails.get("manager");
            return distinguishedName;
        } catch (Exception e) {
            throw new LocalizedException(MessageFormat.format(rb.getString("admp.mgmt.external.datasourcetype.statmsg.no_match_value_for_attributes_data"), new Object[] {"manager"}));
        }
    }
}
