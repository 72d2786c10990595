/*
 * Unlocks user accounts as bulk report 1021 by writing lockoutTime = 0. modifyUser does this per
 * row: it checks action 1015 and OU delegation, applies the change, then audits the result.
 * setNativeProps builds the same lockoutTime change for the bulk path, and postADActions passes
 * the stored attribute details to doPostActions.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

public class UnlockUsersListener extends BulkMgmtListener
{
	public UnlockUsersListener()
	{
		reportId = new Integer(1021);
	}
	/**
	 * Returns the access-denied text before doing any work when the login lacks action 1015 on the
	 * domain or the user's DN falls outside the delegated OUs for that action. Otherwise it
	 * returns the success or failure text, and an audit entry is written in either case.
	 */
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean,String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj)
	{
		String dn= getValue(result,1004);
		HashMap ouAndExcludeMapForAction=HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,1015L, authObject);
		if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1015L}) || !HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
			return rb.getString("admp.mgmt.common.statmsg.access_denied");		
		StringBuffer message = new StringBuffer();

		try
		{
			if(ClientUtil.checkAuthorization(domainVsIds,domainName,1015L))
			{
				ModifyUserListener listener = (ModifyUserListener)bean.getListener();
				BeanMap props = (BeanMap)bean.get("props");
				String sid = getValue(result,1144);
				String name = getValue(result, 1006);
				ArrayList setAttributeList = new ArrayList();
				ArrayList modifyAttributeList = new ArrayList();
				ArrayList winNTProviderList = new ArrayList();
				int userAccountControl=0;
				int andUserAccountControl = 0xFFFFFFF;
				// clear the lockout flag (0x10)
				andUserAccountControl= andUserAccountControl & 0xFFFFFEF;
				logger.log(Level.INFO,"userAccountControl : "+userAccountControl+" andUserAccountControl : "+andUserAccountControl);
				// The mask is 0xFFFFFFF & 0xFFFFFEF = 0xFFFFFEF, which differs from 0xFFFFFFF, so
				// this branch runs and the lockoutTime = 0 entry is always added. The modify and
				// WinNT lists stay empty.
				if(userAccountControl!=0 || andUserAccountControl!=0xFFFFFFF)
				{
					Properties lockoutTimeAttrib = new Properties();
					lockoutTimeAttrib.put("DATA_HANDLER_TYPE",new Long(10L));
					lockoutTimeAttrib.put("ATTRIB_VALUE_COUNT",new Long(1));
					lockoutTimeAttrib.put("ATTRIB_LDAP_NAME","lockoutTime");
					lockoutTimeAttrib.put("ATTRIB_VALUE",new Long(0));
					setAttributeList.add(lockoutTimeAttrib);				
				}
				logger.log(Level.INFO," MODIFY USER, DOMAIN :  "+domainName+" SID : "+sid+" ATTRIBUTELIST : "+setAttributeList+" MODIFY ATTRIBUTELIST : "+modifyAttributeList+" WIN NT LIST : "+winNTProviderList);
				try
				{
					// With no changes at all, the message is only the failure text and nothing is
					// written to the directory.
					if (setAttributeList.size() == 0 && modifyAttributeList.size() == 0 && winNTProviderList.size() == 0)
						message.insert(0,rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"));
					else
					{					
						ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, getValue(result, 1010), setAttributeList, modifyAttributeList, winNTProviderList,attributeList,null);
						// The message is still empty on this path, so the plain success text is
						// appended.
						if (message.length() == 0)
							message.append(rb.getString("admp.mgmt.common.statmsg.successfully_modified"));
						else
							message.insert(0,rb.getString("admp.mgmt.common.statmsg.successfully_modified_error"));
					}
				}
				catch(LocalizedException le)
				{
					le.printStackTrace();
					message = new StringBuffer(MessageFormat.format(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"),le.getMessage(rb)));
				}   
				catch(Exception e)
				{
					message = new StringBuffer(rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error")+e.getMessage());
				}
				TechAuditAPI.getInstance().auditUserModification(loginId,rb.getString("admp.mgmt.user_mgmt.unlock_users.mgmtname.unlock_users"),name,domainName,setAttributeList,modifyAttributeList,winNTProviderList,message.toString(),(Long)audit_info.get("object_id"),auditDataObj,rb);
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return message.toString();		
	}
	/**
	 * Prepares the bulk change shared by all selected users: one lockoutTime = 0 entry plus empty
	 * modify, WinNT and other lists. These are stored with addNativePropsToObject under the list
	 * names that the later steps look up.
	 */
	public void setNativeProps()
	{
		Properties adAttributeDetails = new Properties();
		ArrayList setAttributeList = new ArrayList();
		ArrayList modifyAttributeList = new ArrayList();
		ArrayList winNTProviderList = new ArrayList();
		ArrayList otherAttributeList = new ArrayList();
		

		Properties lockoutTimeAttrib = new Properties();
		lockoutTimeAttrib.put("DATA_HANDLER_TYPE",new Long(10L));
		lockoutTimeAttrib.put("ATTRIB_VALUE_COUNT",new Long(1));
		lockoutTimeAttrib.put("ATTRIB_LDAP_NAME","lockoutTime");
		lockoutTimeAttrib.put("ATTRIB_VALUE",new Long(0));
		setAttributeList.add(lockoutTimeAttrib);

		adAttributeDetails.put("setAttributeList",setAttributeList);
		adAttributeDetails.put("modifyAttributeList",modifyAttributeList);
		adAttributeDetails.put("winNTProviderList",winNTProviderList);
		adAttributeDetails.put("otherAttributeList",otherAttributeList);
		addNativePropsToObject(adAttributeDetails);
	}
	/**
	 * Reads back the adAttributeDetails stored by setNativeProps and hands them to doPostActions
	 * together with the object's properties.
	 */
	public void postADActions(Properties prop)
	{
		Properties adAttributeDetails = (Properties)prop.get("adAttributeDetails");
		doPostActions(prop,adAttributeDetails);
	}
}
