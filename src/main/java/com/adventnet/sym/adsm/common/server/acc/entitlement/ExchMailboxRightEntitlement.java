/*
 * Stores an access-certification entitlement on Exchange mailboxes as input rows, reads it back,
 * and turns it into one applicant record per trustee. The inputs are saved as rows keyed by the
 * entitlement mapping id: one row for each selected mailbox and one row holding the permission
 * choice as JSON. getEntitlementInputDetails rebuilds the selection from those rows for display.
 * getACCRequestEntitlementApplicants parses the request options, turns the chosen rights into
 * flags and names with getPermissionDetails, and loads the mailbox rows. It then gathers
 * applicants from up to three sources: the mailbox permission list from the Exchange server,
 * send-as ACEs on the mailbox object, and its publicDelegates attribute. Each source maps trustees
 * to object GUIDs and appends maps holding resource id, object id and serialized details to one
 * shared list.
 */
package com.adventnet.sym.adsm.common.server.acc.entitlement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ExchangeUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The methods that have try blocks catch every Exception and print it, so callers get an empty or
 * partly filled result instead of an exception.
 */
public class ExchMailboxRightEntitlement extends ACCEntitlement {

	/**
	 * Compared case-insensitively with each ACE's objectTypeGUID in getSendAsApplicants; only ACEs
	 * that match become send-as candidates.
	 */
	private static String SEND_AS_OBJECT_TYPE_GUID ="{AB721A54-1E2F-11D0-9819-00AA0040529B}";
    /**
     * ACEs whose trustee SID equals this value are left out of the send-as results, even when
     * their object type GUID matches.
     */
    private static String SELF_SID ="S-1-5-10";
	
    
    
	/**
	 * Writes one input row per selected mailbox, with the selectedEntitlements key as VALUE and
	 * its mapped string as NAME. It then writes one row named permissionDetails holding the
	 * additionalInput JSON. A missing selectedEntitlements or additionalInput key throws before
	 * any row is added, and the exception is only printed.
	 */
	@Override
	public void addEntitlementInputsDetails(DataObject dataObject, Row accToEntitlementRow, JSONObject entitlementDetails) {
		
		try 
		{
			JSONObject selectedMailbox =  entitlementDetails.getJSONObject("selectedEntitlements");
			JSONObject permissionDetails =  entitlementDetails.getJSONObject("additionalInput");		
			
			for (Iterator<String> iterator = selectedMailbox.keys(); iterator.hasNext();)
			{
				String mailboxName = iterator.next();
				
				Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
				// Every row shares the mapping id of the entitlement row, and that id is the only
				// key the reader filters on.
				row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
				row.set("NAME", selectedMailbox.getString(mailboxName));
				row.set("VALUE",mailboxName );	
				
				dataObject.addRow(row);
			}
				
			// This row is added even when no mailbox was selected, so the permission choice is
			// stored on its own.
			Row row = new Row(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE);
			row.set("ENTITLEMENT_MAPPING_ID", accToEntitlementRow.get("ENTITLEMENT_MAPPING_ID"));
			row.set("NAME", "permissionDetails");
			row.set("VALUE", permissionDetails.toString());
			
			dataObject.addRow(row);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Rebuilds the selection from the stored input rows. Mailbox rows go into selectedObjList as
	 * key to display name. The permissionDetails row is parsed back into JSON and placed under
	 * additionalInput, next to the option lists from fillAdditionalEntitlementInput. A short
	 * summary text is also built for display.
	 */
	@Override
	public JSONObject getEntitlementInputDetails(DataObject dataObject, Long entitlementMappingId)
	{
		JSONObject entitlementDetails = new JSONObject();		
		try
		{
			JSONObject entitlementInput = new JSONObject();		
			Criteria criteria = new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, "ENTITLEMENT_MAPPING_ID"), entitlementMappingId, 0);
			
			Iterator<Row> iterator = dataObject.getRows(ACCConstants.ADSM_ACC_ENTITLEMENT_INPUTS_TABLE, criteria);		
			
			int count = 0;
			boolean showmore = false;
			String selectedObjTxt = "";		
			JSONObject permissionDetails = new JSONObject();
			
			while (iterator.hasNext()) 
			{
				Row accEntitlementInputRow = iterator.next();
					
				String name = (String)accEntitlementInputRow.get("NAME");		//mailbox name
				String value = (String)accEntitlementInputRow.get("VALUE");		//mailbox dn
				
				// The permission row is recognised by its NAME only when its VALUE parses as a
				// JSON object; otherwise it falls through and is treated as a mailbox row.
				if(name.equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(value)) 
				{
					permissionDetails = new JSONObject(value);
					continue;
				}				
				
				// Stored as VALUE to NAME, which reverses the swap done when saving, so the key
				// matches the one that was in selectedEntitlements.
				entitlementInput.put(value, name);
				
				
				// Names 1 to 5 are joined with commas; from the sixth name on, only showmore is
				// set. Example: seven mailboxes give five names in the text and showmore true.
				if (count == 0)
				{
					selectedObjTxt = name;
				}
				else if(count < 5)
				{
					selectedObjTxt += ("," + name);
				}
				else
				{
					showmore = true;
				}		

				count ++;					
			}
			
			// Caps the summary at 45 characters. A 50-character text keeps its first 42 characters
			// and gains three dots, 45 in all, and showmore is set because part of the text is
			// hidden.
			if(selectedObjTxt.length()>45)
			{
				showmore = true;			
				selectedObjTxt = selectedObjTxt.substring(0, 42).concat("...");
			}
			
			
			// isSelected counts only mailbox rows; a stored permission row on its own leaves it
			// false.
			entitlementDetails.put("isSelected", !entitlementInput.isEmpty());	
			entitlementDetails.put("selectedObjList", entitlementInput);
			entitlementDetails.put("selectedObjTxt", selectedObjTxt);
			entitlementDetails.put("showmore", showmore);
			
			// The stored choice replaces the empty permissionDetails placeholder that
			// fillAdditionalEntitlementInput puts in.
			JSONObject additionalInput = fillAdditionalEntitlementInput();
			additionalInput.put("permissionDetails", permissionDetails);	
			entitlementDetails.put("additionalInput", additionalInput);
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return entitlementDetails;
	}
	
	
	/**
	 * Builds the option lists for the permission picker. The mailBox access masks from ACCUtil are
	 * split: the full-access mask goes under delegations and all others under permissions, each
	 * keyed by the mask as text. Send-as and send-on-behalf are then added as delegation entries
	 * that carry only a resource key, and anyRights carries its own mask.
	 */
	@Override
	public JSONObject fillAdditionalEntitlementInput()
	{
		JSONObject mbRights = new JSONObject();	
		try
		{		
			JSONObject perms = new JSONObject();
			JSONObject delegs = new JSONObject();
			
			ArrayList<JSONObject> accessMaskList = ACCUtil.getAccessMaskList("mailBox");
			
			for (JSONObject accessMaskObject : accessMaskList) 
			{
				Long accessMask = accessMaskObject.getLong("ACCESS_MASK");
				
				// Only the full-access mask moves to delegations; getPermissionDetails later turns
				// it into FullAccess whether it arrives as a permission id or a delegation id.
				if(ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION.equals(accessMask))
				{
					delegs.put(accessMask.toString(), accessMaskObject);
				}
				else
				{
					perms.put(accessMask.toString(), accessMaskObject);
				}				
			}
			
			mbRights.put("permissions", perms);	
			
			// These two entries have no ACCESS_MASK field; the key itself is the delegation id
			// that getPermissionDetails compares against.
			delegs.put(ACCConstants.ACC_EXCH_SEND_AS_DELEGATION.toString(), new JSONObject("{\"ACCESS_MASK_STRING\":\"admp.common.attrib_disp_name.send_as\"}") );
			delegs.put(ACCConstants.ACC_EXCH_SEND_ON_BEHALF_DELEGATION.toString(), new JSONObject("{\"ACCESS_MASK_STRING\":\"admp.common.attrib_disp_name.send_on_behalf\"}") );			
			mbRights.put("delegations", delegs);
			
			// The anyRights mask is written into the JSON as a string, not as a number.
			mbRights.put("anyRights", new JSONObject("{\"ACCESS_MASK_STRING\":\"admp.common.attrib_disp_name.any_rights\",\"ACCESS_MASK\":\""+ ACCConstants.ACC_EXCH_ANY_RIGHTS_PERMISSION +"\"}"));
			mbRights.put("permissionDetails", new JSONObject());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return mbRights;		
	}
	
	
   /**
    * Expands a request entitlement into applicant records. The request options carry mailbox DNs
    * plus one permissionDetails JSON option. The chosen rights decide which of the three
    * collectors run, and each collector appends to applicantDetails. Finally the list is narrowed
    * to the object GUIDs selected on accObject.
    */
   @Override
	public ArrayList<HashMap<String, String>> getACCRequestEntitlementApplicants(ACCObject accObject, AdmpInput admpInput)
	{

		ArrayList<HashMap<String, String>> applicantDetails = new ArrayList<HashMap<String, String>>();

		try 
		{
			JSONObject permissionDetails = new JSONObject();

			ArrayList<String> mailboxDNs = new ArrayList<String>();

			for (FcOption fcOption : admpInput.getMultipleInput()) 
			{
				String label = fcOption.getLabel();
				String value = fcOption.getValue();
				
				// Same recognition rule as when reading stored rows; every other option value is
				// taken as a mailbox DN.
				if(label.equalsIgnoreCase("permissionDetails") && FcJSONUtility.isJSONObject(value)) 
				{
					permissionDetails = new JSONObject(value);
					continue;
				}
				
				mailboxDNs.add(value);
			}				

			Long loginId = accObject.getCreatedBy();
			String domainName =	accObject.getDomainName();	
		
			// If getPermissionDetails failed, it returns an object without these keys. getBoolean
			// then throws, and this method returns an empty list.
			JSONObject permissionDetailsObj = getPermissionDetails(permissionDetails);
			boolean isAnyRightSelected = permissionDetailsObj.getBoolean("anyRights");
			boolean isSendAsEnabled = permissionDetailsObj.getBoolean("sendAs");
			boolean isSendOnBehalfEnabled = permissionDetailsObj.getBoolean("sendOnBehalf");
			ArrayList permissionNames = (ArrayList) FcJSONUtility.JSONArrayToList(permissionDetailsObj.getJSONArray("permissionNames"));
			
			// Both calls run before getMailboxDetailList and the user or group table lookups read
			// their data.
			ExchangeHandler.addMailBoxObjects(domainName, loginId, true, true);
			DomainHandler.updateDomainDatas(domainName, loginId, new String[]	{"User"}, true);			
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
						
			ArrayList<Properties> mailboxDetailList = getMailboxDetailList(mailboxDNs);

			// Each collector is skipped when none of the given DNs matched a mailbox row; the
			// permission collector also needs at least one right name.
			if(!permissionNames.isEmpty() && !mailboxDetailList.isEmpty())
			{
				getPermissionApplicants(applicantDetails, accObject, permissionNames, mailboxDetailList, !isAnyRightSelected,rb); // !isAnyRightSelected - selected for specific rights
			}
			if(isSendAsEnabled && (!mailboxDetailList.isEmpty()))
			{
				getSendAsApplicants(applicantDetails, accObject, mailboxDetailList,rb);  
			}
			if(isSendOnBehalfEnabled && (!mailboxDetailList.isEmpty()))
			{
				getSendOnBehalfApplicants(applicantDetails, accObject, mailboxDetailList,rb);
			}	
			
			// An empty selection keeps every applicant; otherwise, entries whose OBJECT_ID is not
			// among the selected GUIDs are dropped.
			Set<String> selectedGUIDs = new HashSet<String>(accObject.getSelectedGuids());

			if (!selectedGUIDs.isEmpty() && !applicantDetails.isEmpty()) 
			{
				for (int i = 0; i < applicantDetails.size(); i++) 
				{
					HashMap applicant = applicantDetails.get(i);

					if (!selectedGUIDs.contains((String)applicant.get("OBJECT_ID"))) 
					{
						// Stepping i back after a removal makes the next pass check the entry that
						// shifted into slot i. Example: for [A, B, C] with B unselected, B is
						// removed at i = 1, and C is then checked at i = 1.
						applicantDetails.remove(i);
						i--;
					}
				}
			}				
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return applicantDetails;
	}
   
   /**
    * Turns the UI choice into anyRights, sendAs, sendOnBehalf and permissionNames, the names
    * passed to the mailbox permission lookup. permissionId and delegationId arrive as strings that
    * hold JSON arrays of mask ids. When anyRights is set, both delegation flags are set and all
    * six names are listed.
    */
   public JSONObject getPermissionDetails(JSONObject permissionDetails) 
   {
		JSONObject permissionDetailsObj = new JSONObject();
	   
		try 
		{			
			JSONArray permissionIds =  new JSONArray((String)permissionDetails.get("permissionId"));
			JSONArray delegationIds =  new JSONArray((String)permissionDetails.get("delegationId"));
			
			Boolean isAnyRightSelected = permissionDetails.getBoolean("anyRights");
			Boolean isSendAs = false;
			Boolean isSendOnBehalf = false;
			ArrayList<String> permissionNames = new ArrayList();
			
			 if (!isAnyRightSelected) 
			 {
				for (int i = 0; i < delegationIds.length(); i++) 
				{					
					// A full-access id among the delegations is appended to permissionIds, so the
					// second loop turns it into FullAccess as if it had been picked as a
					// permission. Example: delegationId [full-access, send-as] with permissionId
					// [] gives sendAs true and names [FullAccess].
					if (delegationIds.getLong(i) == ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION) 
					{
						permissionIds.put(ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION);
					} 
					else if (delegationIds.getLong(i) == ACCConstants.ACC_EXCH_SEND_AS_DELEGATION) 
					{
						isSendAs = true;
					} 
					else if (delegationIds.getLong(i) == ACCConstants.ACC_EXCH_SEND_ON_BEHALF_DELEGATION) 
					{
						isSendOnBehalf = true;
					}
				}
				// Ids that match none of the six constants are ignored.
				for(int i = 0; i < permissionIds.length(); i++) 
				{		
					long permissionId = permissionIds.getLong(i);
					if (permissionId == ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION) 
					{
						permissionNames.add("FullAccess");
					} 
					else if (permissionId == ACCConstants.ACC_EXCH_EXTERNAL_ACCOUNT_PERMISSION) 
					{
						permissionNames.add("ExternalAccount");
					} 
					else if (permissionId == ACCConstants.ACC_EXCH_DELETE_ITEM_PERMISSION) 
					{
						permissionNames.add("DeleteItem");
					}
					else if (permissionId == ACCConstants.ACC_EXCH_READ_PERMISSION) 
					{
						permissionNames.add("ReadPermission");
					}
					else if (permissionId == ACCConstants.ACC_EXCH_CHANGE_PERMISSION) 
					{
						permissionNames.add("ChangePermission");
					}
					else if (permissionId == ACCConstants.ACC_EXCH_CHANGE_OWNER_PERMISSION) 
					{
						permissionNames.add("ChangeOwner");
					}
				}
			 }
			 else
			 {
				isSendAs= isSendOnBehalf = true;
				permissionNames.addAll(Arrays.asList("FullAccess","ExternalAccount","ReadPermission","ChangePermission" ,"DeleteItem", "ChangeOwner"));
			 }
			 permissionDetailsObj.put("anyRights", isAnyRightSelected);
			 permissionDetailsObj.put("sendAs", isSendAs);
			 permissionDetailsObj.put("sendOnBehalf", isSendOnBehalf);
			 // org.json stores a Collection as a JSONArray, which
			 // getACCRequestEntitlementApplicants reads back with getJSONArray.
			 permissionDetailsObj.put("permissionNames", permissionNames);
	    }
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return permissionDetailsObj;
	}
	
	
	
	/**
	 * Maps each trustee name found in the permission results to the OBJECT_GUID of its user or
	 * group row. A name may carry a prefix before a backslash; only the part after it is matched,
	 * against either SID_STRING or SAM_ACCOUNT_NAME. One query loads all candidates, then each
	 * name is resolved against the loaded data. The map is keyed by the full, unstripped name,
	 * because that is the name getPermissionApplicants looks up.
	 */
	public HashMap getObjectGuidForSecurityPrincipal(ArrayList<JSONObject> accessRightsList, String domainName, String tableName) 
	{
		HashMap securityPrincipalVsObjectGuid = new HashMap();
		
		try 
		{		
			ArrayList<String> securityPrincipalNames = new ArrayList();
			ArrayList<String> formattedObjectNames = new ArrayList();
			
			for (JSONObject mailboxAccessRights : accessRightsList) 
			{
				JSONArray accessRightObjects = mailboxAccessRights.getJSONArray("ACCESS_RIGHTS");				
				
				for (int i = 0; i < accessRightObjects.length(); i++) 
				{
					JSONObject accessRightsObject = accessRightObjects.getJSONObject(i);
					String securityPrincipalName = accessRightsObject.getString("Name");
					 
					// Example: DOMAIN\name is matched as name, while the full DOMAIN\name stays
					// the map key; a name without a backslash is used unchanged.
					int index = securityPrincipalName.indexOf("\\");
					String objectName = securityPrincipalName;
					// The two lists grow together and stay index-aligned, which the resolution
					// loop below relies on.
					securityPrincipalNames.add(objectName);
					
					if(index != -1) 
					{
						objectName  = securityPrincipalName.substring(index+1);
					}					
					formattedObjectNames.add(objectName);
				}				
			}		
		
			//criteria for sidstring and samaccountname 
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SID_STRING"), formattedObjectNames.toArray(), 8);
			criteria = criteria.or(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), formattedObjectNames.toArray(), 8));
			// The OR pair is then limited to domainName and to the IS_DELETED value given here, so
			// an account name that also exists in another domain resolves only within this one.
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0));
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, criteria);
	
			if (!dataObject.isEmpty()) 
			{								
				for (int i = 0; i < securityPrincipalNames.size(); i++) 
				{
					String securityPrincipalName = securityPrincipalNames.get(i);
					String formattedObjectName = formattedObjectNames.get(i);

					// Each name is resolved against the loaded rows only; a name that matches no
					// row gets no entry, and its entries are later skipped.
					Criteria crit = new Criteria(Column.getColumn(tableName, "SID_STRING"), formattedObjectName, 0);
					crit = crit .or(new Criteria(Column.getColumn(tableName, "SAM_ACCOUNT_NAME"), formattedObjectName, 0));					
					Row row = dataObject.getRow(tableName, crit);

					if (row != null) 
					{
						String objectGuid = row.getString("OBJECT_GUID");
						securityPrincipalVsObjectGuid.put(securityPrincipalName, objectGuid);
					}
				}
			}		
		} catch (Exception e) {
			e.printStackTrace();			
		}
		return securityPrincipalVsObjectGuid;	
	}
	
	
	/**
	 * Loads GUID, DN, mail server and name for the mailboxes whose DISTINGUISHED_NAME is in
	 * mailboxDNs, one Properties per matching row. DNs with no row are left out without notice, so
	 * the result can be shorter than the input.
	 */
	public ArrayList<Properties> getMailboxDetailList(ArrayList<String> mailboxDNs) 
	{
		ArrayList<Properties> mailboxDetailList = new ArrayList();
			
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMMailBoxObjects"));
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "OBJECT_GUID"));
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "MAIL_SERVER"));
			query.addSelectColumn(Column.getColumn("ADSMMailBoxObjects", "NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMMailBoxObjects", "DISTINGUISHED_NAME"), mailboxDNs.toArray(new String[0]), 8);
			query.setCriteria(criteria);

			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if (!dataObj.isEmpty()) 
			{
				Iterator it = dataObj.getRows("ADSMMailBoxObjects");	
				while (it.hasNext()) 
				{
					Row mailRow = (Row) it.next();
					Properties mailboxProp = new Properties();
						
						String name = mailRow.getString("NAME");
						mailboxProp.put("NAME", name);
						
						String mailServer = mailRow.getString("MAIL_SERVER");
						mailboxProp.put("MAIL_SERVER", mailServer);
						
						String distinguishedName = mailRow.getString("DISTINGUISHED_NAME");
						mailboxProp.put("DISTINGUISHED_NAME", distinguishedName);
						
						String objectGUID = mailRow.getString("OBJECT_GUID");
						mailboxProp.put("OBJECT_GUID", objectGUID);
						
						mailboxDetailList.add(mailboxProp);	
				}						
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailboxDetailList;
	}
	
	/**
	 * Asks the Exchange server of each mailbox for its permission entries limited to
	 * permissionNames. It then resolves each entry's trustee to an object GUID and adds one
	 * applicant per requested right the entry holds. A mailbox adds nothing when no server
	 * properties are found for it or when its result is empty.
	 */
	public void getPermissionApplicants(ArrayList<HashMap<String, String>> applicantDetails, ACCObject accObject, ArrayList permissionNames, ArrayList<Properties> mailboxDetailList, boolean requireAll, AdventNetResourceBundle rb)  //requireAll - is true only when specific permissions are selected. Otherwise it is false
	{
		try 
		{		
			Long loginId = accObject.getCreatedBy();		
			String domainName =	accObject.getDomainName();				
			// Trustees are resolved in the user table when the certified object type is the user
			// type, and in the group table otherwise; the other two collectors choose the same
			// way.
			String tableName = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
			
			ArrayList<JSONObject> accessRightsList = new ArrayList();
			
			for (Properties mailboxDetails : mailboxDetailList) 
			{	
				String mailServer = (String) mailboxDetails.get("MAIL_SERVER");
				String objectGuid = (String) mailboxDetails.get("OBJECT_GUID");
				String distinguishedName = (String) mailboxDetails.get("DISTINGUISHED_NAME");
				String resourceName = (String) mailboxDetails.get("NAME");

				Properties exchangeServerDetails = ExchangeUtil.getExchangeServerProperty(domainName, mailServer);
				if (!exchangeServerDetails.isEmpty()) 
				{
					// The result is JSON array text; each element supplies the Name, AccessRights,
					// Deny and IsInherited fields read below.
					String result = ADHandler.getMailBoxPermissionList(domainName, loginId, exchangeServerDetails, objectGuid, permissionNames, 2L, 0L, requireAll);
					
					if (!result.isEmpty()) 
					{
						JSONObject accessRightsObject = new JSONObject();						
						accessRightsObject.put("NAME", resourceName);
						accessRightsObject.put("DISTINGUISHED_NAME", distinguishedName);	
						accessRightsObject.put("ACCESS_RIGHTS", new JSONArray(result));	
						accessRightsList.add(accessRightsObject);				
					}
				}
			}
			
			// Resolved in one pass after all mailboxes are read, so the user or group table is
			// queried once for all trustees.
			HashMap securityPrincipalVsObjectGuid = getObjectGuidForSecurityPrincipal(accessRightsList, domainName, tableName);
			
			for (JSONObject mailboxAccessRights : accessRightsList) 
			{
				String resourceName = (String) mailboxAccessRights.get("NAME");
				String distinguishedName = (String) mailboxAccessRights.get("DISTINGUISHED_NAME");
				JSONArray accessRights = mailboxAccessRights.getJSONArray("ACCESS_RIGHTS");
	
				for (int i = 0; i < accessRights.length(); i++) 
				{
					JSONObject object = accessRights.getJSONObject(i);															
					ArrayList <String> permission = (ArrayList) FcJSONUtility.JSONArrayToList(object.getJSONArray("AccessRights") );
					
					// Drops rights that were not requested. Example: an entry listing FullAccess
					// and ReadPermission yields a single applicant when only FullAccess was
					// chosen.
					permission.retainAll(permissionNames);
					for (int j = 0; j < permission.size(); j++) 
					{ 
						JSONObject entitlementDetails = new JSONObject();
						// Deny is compared as text, so any value other than true, ignoring case,
						// counts as Allow.
						entitlementDetails.put("ACE_TYPE", object.getString("Deny").equalsIgnoreCase("true") ? "Deny" : "Allow");
						entitlementDetails.put("INHERITED_ACE", object.getString("IsInherited"));						
						
						String securityPricipalName = (String) object.get("Name");	
						String objectId = (String) securityPrincipalVsObjectGuid.get(securityPricipalName);
						// Entries whose trustee has no matching user or group row produce no
						// applicant.
						if (objectId != null) 
						{	
							String accessMaskString = "";
							long accessMask ;
							
							// Maps the right name to its mask constant and to the resource key for
							// its display text.
							switch(permission.get(j))
							{
								case "FullAccess" :
									accessMask = ACCConstants.ACC_EXCH_FULL_ACCESS_PERMISSION;
									accessMaskString = "admp.ad_mgmt.create_temp.mbox_rights.fullmailbox_access";
									break;
									
								case "ReadPermission" :
									accessMask = ACCConstants.ACC_EXCH_READ_PERMISSION;
									accessMaskString = "admp.ad_mgmt.create_temp.mbox_rights.read_permissions";									
									break;
									
								case "DeleteItem" :
									accessMask = ACCConstants.ACC_EXCH_DELETE_ITEM_PERMISSION;	
									accessMaskString = "admp.ad_mgmt.create_temp.mbox_rights.delete_mailbox";
									break;
									
									
								case "ChangePermission" :
									accessMask = ACCConstants.ACC_EXCH_CHANGE_PERMISSION;
									accessMaskString = "admp.ad_mgmt.create_temp.mbox_rights.change_permissions";
									break;
									
								case "ChangeOwner" :
									accessMask = ACCConstants.ACC_EXCH_CHANGE_OWNER_PERMISSION;
									accessMaskString = "admp.ad_mgmt.create_temp.mbox_rights.take_ownership";
									break;
									
								case "ExternalAccount" :
									accessMask = ACCConstants.ACC_EXCH_EXTERNAL_ACCOUNT_PERMISSION;								
									accessMaskString = "admp.ad_mgmt.create_temp.mbox_rights.external_account";
									break;
									
								default:
									accessMask = 0;

							}														
							entitlementDetails.put("ACCESS_MASK", accessMask);
							entitlementDetails.put("RESOURCE_NAME", resourceName);
							// The permission label is localised here, so the stored details hold
							// display text rather than the key.
							entitlementDetails.put("PERMISSION", rb.getString(accessMaskString));
																			
							HashMap<String, String> enitlementAndObjDetails = new HashMap<String, String>();
							// RESOURCE_ID is the mailbox DN and OBJECT_ID is the trustee GUID, the
							// same shape the other two collectors produce.
							enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, distinguishedName);
							enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, objectId);
							enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", entitlementDetails.toString());
							
							applicantDetails.add(enitlementAndObjDetails);		
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	
	 /**
	  * Collects send-as trustees from the ACL of each mailbox object. Every ACE whose object type
	  * GUID matches SEND_AS_OBJECT_TYPE_GUID, and whose trustee SID is not SELF_SID, becomes a
	  * candidate. The trustee SIDs are then resolved in one query, and candidates with no user or
	  * group row are dropped.
	  */
	 public void getSendAsApplicants(ArrayList<HashMap<String, String>> applicantDetails, ACCObject accObject, ArrayList<Properties> mailboxDetailList, AdventNetResourceBundle rb) 
	 {
		try 
		{		
			Set<String> sidStringList = new HashSet();
			ArrayList<JSONObject> sendAsDetailList = new ArrayList();

			Long loginId = accObject.getCreatedBy();
			String domainName = accObject.getDomainName();
			String tableName = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
		
			for (Properties mailboxDetails : mailboxDetailList) 
			{
				String distinguishedName = (String) mailboxDetails.get("DISTINGUISHED_NAME");
				String resourceName = (String) mailboxDetails.get("NAME");
				
				// A null ACL result skips this mailbox.
				Properties aclProp = ADHandler.getACLsFromDNWithoutLookup(domainName,loginId,distinguishedName);
				
				if (aclProp != null) 
				{
					ArrayList aceList = (ArrayList) aclProp.get("acls");
					if ((aceList != null) && (!aceList.isEmpty())) 
					{
						for (int index = 0; index < aceList.size(); index++) 
						{
							Properties aceProps = (Properties)aceList.get(index);
							String objectTypeGUID  = (String)aceProps.get("objectTypeGUID");
							
							if (SEND_AS_OBJECT_TYPE_GUID.equalsIgnoreCase(objectTypeGUID)) 
							{	
								String trusteeSid  = (String)aceProps.get("sid");
								
								if(!SELF_SID.equalsIgnoreCase(trusteeSid))
								{
									JSONObject sendAsProp = new JSONObject();
									// The ACE type text is itself used as the resource key for its
									// localised label.
									sendAsProp.put("ACE_TYPE", rb.getString((String)aceProps.get("aceType")));
									sendAsProp.put("INHERITED_ACE", aceProps.get("isInherited"));
									sendAsProp.put("ACCESS_MASK", ACCConstants.ACC_EXCH_SEND_AS_DELEGATION);
									sendAsProp.put("PERMISSION", rb.getString("admp.common.attrib_disp_name.send_as"));
									sendAsProp.put("RESOURCE_NAME", resourceName);
									sendAsProp.put("DISTINGUISHED_NAME", distinguishedName);
									
									// The DN and SID are kept only for the resolution step and are
									// removed before the details are serialised.
									sendAsProp.put("SID_STRING", trusteeSid);
									sendAsDetailList.add(sendAsProp);
									// A set, so a trustee found on several mailboxes is queried
									// once but still yields one applicant per matching ACE.
									sidStringList.add(trusteeSid);
								}
							}
						}
					}
				}
			}
			

			Criteria criteria = new Criteria(Column.getColumn(tableName, "SID_STRING"), sidStringList.toArray(), 8);
			DataObject	dataObject = CommonUtil.getPersistence().get(tableName, criteria);

			for (JSONObject sendAsDetail : sendAsDetailList) 
			{
				String sidString = sendAsDetail.getString("SID_STRING");
				criteria = new Criteria(Column.getColumn(tableName, "SID_STRING"), sidString, 0);
				// Reads from the rows already loaded and adds one applicant for each ACE that
				// resolved.
				Row r = dataObject.getRow(tableName, criteria);

				if (r != null) 
				{					
					String distinguishedName = sendAsDetail.getString("DISTINGUISHED_NAME");
					sendAsDetail.remove("DISTINGUISHED_NAME");
					sendAsDetail.remove("SID_STRING");
					
					HashMap<String, String> enitlementAndObjDetails = new HashMap<String, String>();
					enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, distinguishedName);
					enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, r.getString("OBJECT_GUID"));
					enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", sendAsDetail.toString());
					
					applicantDetails.add(enitlementAndObjDetails);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	 

	 /**
	  * Collects send-on-behalf trustees from the publicDelegates attribute of each mailbox, read
	  * through a GUID-based object path. All delegate DNs are resolved in one query. Each mailbox
	  * then filters those loaded rows by its own delegates and adds one applicant per delegate
	  * row. ACE_TYPE and INHERITED_ACE are left blank because no ACE is involved.
	  */
	 public void getSendOnBehalfApplicants(ArrayList<HashMap<String, String>> applicantDetails, ACCObject accObject, ArrayList<Properties> mailboxDetailList, AdventNetResourceBundle rb) 
	 {
			try 
			{		
				Set<String> distinguishedNameList = new HashSet();
				ArrayList<JSONObject> sendOnBehalfDetailList = new ArrayList();

				Long loginId = accObject.getCreatedBy();
				String domainName = accObject.getDomainName();
				String tableName = accObject.getObjectType().equals(LinkedAttributesUtil.USER_TYPE_ID) ? "ADSMUserGeneralDetails" : "ADSMGroupGeneralDetails";
			
				for (Properties mailboxDetails : mailboxDetailList) 
				{
					String objectGuid = (String) mailboxDetails.get("OBJECT_GUID");
					String distinguishedName = (String) mailboxDetails.get("DISTINGUISHED_NAME");
					String resourceName = (String) mailboxDetails.get("NAME");
					
					// Drops the first and last characters of the stored GUID before building the
					// path; example: {1234} gives <GUID=1234>.
					objectGuid = objectGuid.substring(1, objectGuid.length() - 1);
					String objDN= "<GUID=" + objectGuid + ">" ;

					Properties prop = ADHandler.getObjectPropertiesWithMemberOfDN(domainName, loginId, objDN, new ArrayList(Collections.singletonList("publicDelegates")), true, null);
					
					if (prop != null && !prop.isEmpty() ){	
						
						JSONObject sendOnBehalfProp = new JSONObject();
						sendOnBehalfProp.put("ACE_TYPE", "");
						sendOnBehalfProp.put("INHERITED_ACE", "");
						sendOnBehalfProp.put("RESOURCE_NAME", resourceName);
						sendOnBehalfProp.put("ACCESS_MASK", ACCConstants.ACC_EXCH_SEND_ON_BEHALF_DELEGATION);
						sendOnBehalfProp.put("PERMISSION", rb.getString("admp.common.attrib_disp_name.send_on_behalf"));
						sendOnBehalfProp.put("DISTINGUISHED_NAME", distinguishedName);
						
						ArrayList<String> distinguishedNames = (ArrayList) prop.get("publicDelegates");
						sendOnBehalfProp.put("PUBLIC_DELEGATES", distinguishedNames);
						// The union of all delegate DNs feeds the single batch query below.
						distinguishedNameList.addAll(distinguishedNames);
						sendOnBehalfDetailList.add(sendOnBehalfProp);
					}
				}

				Criteria criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), distinguishedNameList.toArray(new String[0]), 8);
				DataObject	dataObject = CommonUtil.getPersistence().get(tableName, criteria);

				for (JSONObject sendOnBehalfDetail : sendOnBehalfDetailList) 
				{		
					ArrayList publicDelegatesList =  (ArrayList) FcJSONUtility.JSONArrayToList(sendOnBehalfDetail.getJSONArray("PUBLIC_DELEGATES")) ;					
					// This criteria is applied to the rows already loaded, so each mailbox gets
					// only its own delegates.
					criteria = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"), publicDelegatesList.toArray(), 8);
					
					String distinguishedName = sendOnBehalfDetail.getString("DISTINGUISHED_NAME");
					// Removed before serialising so the stored details hold only display fields.
					sendOnBehalfDetail.remove("DISTINGUISHED_NAME");
					sendOnBehalfDetail.remove("PUBLIC_DELEGATES");
									
					Iterator iterator = dataObject.getRows(tableName, criteria);					
					while(iterator.hasNext()) 
					{
						Row r = (Row) iterator.next();
						
						HashMap<String, String> enitlementAndObjDetails = new HashMap<String, String>();
						enitlementAndObjDetails.put(ACCConstants.RESOURCE_ID, distinguishedName);
						enitlementAndObjDetails.put(ACCConstants.OBJECT_ID, r.getString("OBJECT_GUID"));
						enitlementAndObjDetails.put("ENTITLEMENT_DETAILS", sendOnBehalfDetail.toString());
						
						applicantDetails.add(enitlementAndObjDetails);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	@Override
	public JSONObject getApplicableEntitlement(String detailsTable, ArrayList<String> uniqIds, Long reqMonitorTaskId, ArrayList<String> selectedEntitlementsOnly) 
	{
		return null;
	}

	@Override
	public ArrayList<Hashtable<String, String>> getRevokeListAvailableForUniqId(String objectUniqId, Long reqMonitorTaskId, Integer objectTypeId, String searchTxt, boolean bulkRevoke, Long loginId) 
	{
		return null;
	}
}
