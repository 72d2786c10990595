/*
 * Lists, restores and audits deleted directory users, contacts or groups, with reportId choosing
 * which of the three kinds every method works on. search takes its login and auth details from the
 * session, builds a deleted-object LDAP filter with getSearchQuery and starts an Action thread
 * that streams matches back to this listener. For each selected row, modifyUser checks license,
 * group-type and OU delegation, builds the restore DN, restores the object, refreshes cached
 * domain data and writes an audit record. checkAuthorization and isOUAuthorised judge access by
 * the object's lastKnownParent.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RecycleBinListener extends ModifyUserListener
{
	public RecycleBinListener()
	{
		this.reportId = 0;
	}
	/**
	 * Decides whether the deleted object with the given GUID is visible to this login by reading
	 * its lastKnownParent and matching it against the delegated OU list. A delegated OU/exclude
	 * map, when present, replaces the per-domain OU list. When no deleted object matches, or the
	 * parent DN holds the \0A marker, the method returns true without an OU check.
	 */
	public boolean checkAuthorization(String domainName,Long loginId,String guid)
	{
		boolean ret=true;
		ArrayList ouList = (ArrayList)authorizedDomainOUHash.get(domainName);
		
		if(ouAndExcludeMap!=null)
		{
			ouList=new ArrayList(ouAndExcludeMap.keySet());	
		}
		
		try
		{		
			ArrayList attribList = new ArrayList();
			attribList.add("lastKnownParent");
			// Keeps only the text between the first '{' and the last '}', so "{abc-123}" becomes
			// "abc-123".
			guid=guid.substring(guid.indexOf("{")+1,guid.lastIndexOf("}"));
		
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
			// The GUID is escaped before it goes into the name filter, so characters such as '*'
			// or '(' in it cannot change the filter's structure.
			ArrayList objList = ADHandler.getDeletedObjectsWithOutListener(domainDetails,attribList,"name="+"*"+escapeLdapFilterValue(guid));
		
			if(objList.isEmpty())
				return ret;
	
			Properties prop=(Properties)objList.get(0);
			String dn = (String)((ArrayList)prop.get("lastKnownParent")).get(0);
			
			int ind = dn.indexOf("\\0A");
			if(ind==-1)
			{
				ret = ClientAuthorizationUtil.isAuthorizedObject(dn,ouList);				
				return ret;
			}
			else
				dn="CN=Users,"+domainDetails.get("DEFAULT_NAMING_CONTEXT");
				
			return true;
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			
		}
		return false;
	}
	/**
	 * Describes where the manager link for the current report is stored: the base table,
	 * relational type 0 and a per-report column and attribute ID. For any other reportId only
	 * TABLE_NAME and RELATIONAL_TYPE are set.
	 */
	public Properties getManagerDnProps() 
	{
		Properties managerDnProps = new Properties();
		managerDnProps.put("TABLE_NAME",this.baseTableName);
		managerDnProps.put("RELATIONAL_TYPE",new Integer(0));
		if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS)){
			managerDnProps.put("ATTRIB_COLUMN_NAME","MANAGER_DN");
			managerDnProps.put("ATTRIB_ID",new Integer(1251)); // MANAGER DN ATTRIBUTE ID
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS)){
			managerDnProps.put("ATTRIB_COLUMN_NAME","MANAGER_DN");
			managerDnProps.put("ATTRIB_ID",new Integer(10071));
		}
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)){
			managerDnProps.put("ATTRIB_COLUMN_NAME","MANAGED_BY_DN");
			managerDnProps.put("ATTRIB_ID",new Integer(2065));
		}
		return managerDnProps;
	}
	/**
	 * Restores one deleted object from a result row and returns the status text shown to the user.
	 * Steps run in a fixed order: choose attribute IDs, messages and action ID for the report,
	 * check the license, replace a missing or deleted parent with CN=Users, check the group type
	 * for groups, check action and OU delegation, then restore and refresh. Early returns for
	 * license, group type or access leave no audit record. Once those checks pass, the audit call
	 * below always runs, with either the success or the failure text.
	 */
	public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, String domainName,Long loginId,Hashtable audit_info,DataObject auditDataObj) 
	{
		StringBuffer message = new StringBuffer();
		String deletedDN = "";
		String parentDN = "";
		String objectName = "";
		JSONObject auditDetails=new JSONObject();
		try
		{
			logger.log(Level.INFO,"Calling Modify User in the RecycleBinListener");
			String restoreSuccessMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_user";
			String restorefailedMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.unable_restore_user";	
			String restoreTypeMsg = "admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_users";
			try
			{
				// Users keep this action ID and the user message keys. Contacts and groups
				// overwrite the action ID, the messages and the license check with their own.
				Long actionId = 1068L;
				if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS))
				{
					deletedDN=getValue(result,1004);
					parentDN=getValue(result,1149);
					objectName = getValue(result,1006);	
				}
				else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS))
				{
					deletedDN=getValue(result,1004);
					parentDN=getValue(result,10051);
					objectName = getValue(result,10008);
					actionId = 1082L;
					restoreSuccessMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_contact";
					restorefailedMsg = "admp.mgmt.user_mgmt.recycle_bin.statmsg.unable_restore_contact";	
					restoreTypeMsg = "admp.mgmt.user_mgmt.recylce_bin.heading.restore_recycle_bin_contacts";
					if (!LicenseMgr.getInstance().isModuleLicensed("Contact Management"))
						this.isLicenseExceeded = true;
				}
				else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
				{
					deletedDN=getValue(result,2003);
					parentDN=getValue(result,2050);
					objectName = getValue(result,2043);
					actionId = 1087L;
					restoreSuccessMsg = "admp.mgmt.group_mgmt.recycle_bin.statmsg.successfully_restored_group";
					restorefailedMsg = "admp.mgmt.group_mgmt.recycle_bin.statmsg.unable_restore_group";		
					restoreTypeMsg = "admp.mgmt.group_mgmt.recylce_bin.heading.restore_recycle_bin_groups";	
					if (!LicenseMgr.getInstance().isModuleLicensed("Group Management"))
						this.isLicenseExceeded = true;
				}
				if(this.isLicenseExceeded)
					return rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.license_error");

				Boolean OUDeleted = false;
				String[] domain=(String [])bean.get("domains");
				String defaultNamingContext=domain[0];
				// A parent DN that is empty or holds the \0A marker cannot be a restore target. It
				// is then set to CN=Users under the first selected domain's naming context, and
				// OUDeleted skips the OU delegation check and picks the "restored in Users
				// container" message.
				int ind =parentDN.indexOf("\\0A");
				
				if(ind!=-1||parentDN.isEmpty())
				{
					OUDeleted=true;
					parentDN="CN=Users,"+defaultNamingContext;
				}
				// A technician limited to one group type may only restore groups of that type.
				// Group type values 2, 4 and 8 count as Distribution and every other value as
				// Security, and the comparison ignores case.
				if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS)) {
					String delegatedGroupType = HelpdeskUtil.getAuthorizedGroupType(loginId,domainName);
					if (!delegatedGroupType.equals("")) {
						String groupTypeVal=GroupHandler.getGroupType(deletedDN);
						String groupTypeString="";
						if(groupTypeVal.equals("4") || groupTypeVal.equals("2") || groupTypeVal.equals("8"))
							groupTypeString = "Distribution";
						else
							groupTypeString = "Security";   
						if(!delegatedGroupType.equalsIgnoreCase(groupTypeString))
							return rb.getString("admp.mgmt.common.statmsg.group_type_access_denied");						
					}
				}
				HashMap ouAndExcludeMapForAction=HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName,actionId,authObject);
				// Access is denied when the login lacks the action on this domain, or when the
				// target parent lies outside the delegated OUs. The OU half is skipped when the
				// object falls back to CN=Users.
				if(!ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{actionId.longValue()}) || (!OUDeleted && !HelpdeskUtil.isAuthorizedObject(parentDN,ouAndExcludeMapForAction,true)))
					return rb.getString("admp.mgmt.common.statmsg.access_denied");	
					
				int index = deletedDN.indexOf("\\0A");
				if( index == -1)
				{
					logger.log(Level.INFO,"Invalid Deleted DN");
					throw new Exception(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.invalid_dn"));
				}
				// The restore DN is the deleted DN's text before \0A plus the parent DN. For
				// example, "CN=A\0Axyz,CN=X,DC=d" with parent "OU=Sales,DC=d" gives
				// "CN=A,OU=Sales,DC=d". A deleted DN without the marker is rejected just above.
				String restoreDN = deletedDN.substring(0,index) + ","+parentDN ;
				logger.log(Level.INFO,"Restoring the Object, deletedDN: "+deletedDN+" to the destination: "+parentDN);
				auditDetails.putOpt("auditInfo", audit_info);
				auditDetails.put("objectDN", restoreDN);
				auditDetails.put("auditDataObject", auditDataObj);
				ADHandlerForMgmt.restoreDeletedObject(domainName,loginId,deletedDN,restoreDN,parentDN);
				// Refreshes the cached domain data of the restored kind. Any report that is
				// neither users nor groups refreshes contacts.
				if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS))
					DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"User"},false);
				else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
					DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"Group"},false);
				else
					DomainHandler.updateDomainDatas(domainName,loginId,new String[]{"CONTACT"},false);
				if(OUDeleted)
					message.append(rb.getString("admp.mgmt.user_mgmt.recycle_bin.statmsg.successfully_restored_in_users_container"));
				else
				message.append(rb.getString(restoreSuccessMsg));
			}
			catch(LocalizedException le)
			{
				le.printStackTrace();
				// The localized failure key is followed directly by the exception text, so the
				// user sees both the reason and the failing step.
				message = new StringBuffer(rb.getString(restorefailedMsg)+le.getMessage(rb));
			}
			catch(Exception e)
			{
				message = new StringBuffer(rb.getString(restorefailedMsg)+e.getMessage());
			}
			if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS))
			{
				TechAuditAPI.getInstance().auditDeleteUser(loginId,rb.getString(restoreTypeMsg),objectName,domainName,message.toString(),rb,auditDetails);
			}
			else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
			{
				TechAuditAPI.getInstance().auditDeleteGroup(loginId,rb.getString(restoreTypeMsg),objectName,domainName,message.toString(),rb,auditDetails);
			}
			else
			{
				TechAuditAPI.getInstance().auditDeleteContact(loginId,rb.getString(restoreTypeMsg),objectName,domainName,message.toString(),rb,auditDetails);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		logger.log(Level.INFO,"Returned Message is "+message.toString());
		return message.toString();
	}
	/**
	 * Starts one background search of deleted objects for the first selected domain. The
	 * isCompleted flag makes a call made while a search is running return without doing anything.
	 * Everything Action needs (login, auth object, domain, generation ID, synced attribute list
	 * and the filter) is stored on this listener before the thread starts.
	 */
	public void search(HttpServletRequest request,ReportBean bean)
	{
		HttpSession session  = request.getSession();		
		Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
		ADMPAuthObject authObject = (ADMPAuthObject)session.getAttribute("ADMP_AUTH_OBJECT");
		this.authObject=authObject;
		this.loginId=loginId;
		Action action = null;
		
		try
		{

			if(!this.isCompleted)
				return;
			this.isCompleted = false;
			this.continueAction = true;
			this.generationId =	ReportHandler.addReportGenerationDetails(reportId,desc,loginId);
			logger.log(Level.INFO,"Generation ID : "+this.generationId);

			ArrayList attributeList = getReportAttributeList();

			String searchString=request.getParameter("searchString");
			String[] domains = (String[])bean.get("domains");
			this.domainName = DomainUtil.getDomainNamefromDN(domains[0]);
			ArrayList domainList = new ArrayList();
			domainList.add(this.domainName);
				
			ArrayList containerList=getContainerList(request,bean);
			logger.log(Level.INFO,"The container list is : "+containerList);
			
			this.useTempTable = ReportHandler.useTableName(this.resultTableName);
			this.isBulkModification = Boolean.TRUE;
			
			// initiateSync returns the attribute list that is actually searched, so the Action
			// thread is built with this result rather than with the report list.
			attributeList=initiateSync(domainList,attributeList,Boolean.FALSE);
			logger.log(Level.INFO,"Form to Action : ");

			action = new RecycleBinListener.Action(loginId,domainName,attributeList,getSearchQuery(CommonUtil.escapeSpecialCharacters(searchString),bean),this);
			action.start();
		}
		catch(Exception ex)
		{
			this.isCompleted = true;
			ex.printStackTrace();	
		}
	}
	/**
	 * Builds the filter that locates one deleted object by a key attribute during CSV-driven
	 * processing. Users need an exact match, while contacts and groups match the value as a
	 * substring. The value is escaped first. An unknown reportId yields an empty string.
	 */
	public  String getCSVQuery(String keyLdapName, String keyLdapValue)
	{
		String csvQuery = "";
		keyLdapValue = escapeLdapFilterValue(keyLdapValue);
		if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS))
			csvQuery="(&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))("+keyLdapName+"="+keyLdapValue+"))";
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS))
			csvQuery="(&(isDeleted=TRUE)(objectClass=contact)(!(objectClass=computer))("+keyLdapName+"="+"*"+keyLdapValue+"*"+"))";
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
			csvQuery = "(&(isDeleted=TRUE)(objectClass=group)("+keyLdapName+"="+"*"+keyLdapValue+"*"+"))";
		return csvQuery;
	}
	/**
	 * Replaces backslash, '*', '(', ')' and NUL with a backslash and two hex digits, so "a*(b"
	 * becomes "a\2a\28b". Null passes through unchanged.
	 */
	private static String escapeLdapFilterValue(String value)
	{
		if(value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for(char c : value.toCharArray())
		{
			switch(c)
			{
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
	/**
	 * Builds the search filter from comma-separated terms, each matched as a substring on name
	 * and, except for contacts, on samAccountName. For users, "ann,bob" gives
	 * (&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))(|(samAccountName=*ann*)(name=*ann*)(samAccountName=*bob*)(name=*bob*))).
	 * A null or empty string leaves only the base filter, which the final ")" closes.
	 */
	public String getSearchQuery(String searchString,ReportBean bean)
	{
		StringBuffer query = new StringBuffer();
		if(reportId.equals(ReportsUtil.RESTORE_DELETED_USERS))
			query.append("(&(isDeleted=TRUE)(objectClass=user)(!(objectClass=computer))");
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS))
			query.append("(&(isDeleted=TRUE)(objectClass=contact)(!(objectClass=computer))");
		else if(reportId.equals(ReportsUtil.RESTORE_DELETED_GROUPS))
			query.append("(&(isDeleted=TRUE)(objectClass=group)");

		if(searchString!=null && !searchString.equals(""))
		{
			StringTokenizer token = new StringTokenizer(searchString,",");
			query.append("(|");
			while(token.hasMoreTokens())
			{
				String s = (String)token.nextElement();

				if(!reportId.equals(ReportsUtil.RESTORE_DELETED_CONTACTS))
				{
					query.append("(samAccountName="+"*"+s+"*"+")");
				}
				
				query.append("(name="+"*"+s+"*"+")");
			}
			query.append(")");
		}
		query.append(")");
		return query.toString();
	}

	/**
	 * Requires exactly one deleted object to match. No match raises the "not exist or access
	 * denied" message and several matches raise the duplicate message, so callers never act on an
	 * ambiguous result.
	 */
	protected Properties getAttributeValues(String domainName,String defaultNamingContext,Long loginId,ArrayList attributeList,String searchString)throws Exception
	{
		ArrayList values = null;		
		values = ADHandler.getDeletedObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,loginId),attributeList,searchString);

		logger.log(Level.FINE," Object Values : "+values +" for the search : "+searchString);
		if(values==null || values.size()==0)
		{
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.object_not_exist_access_denied"));
		}
		else if(values.size()>1)
		{
			throw new Exception(rb.getString("admp.mgmt.common.statmsg.duplicate_object_exists"));
		}
		else
		{
			return (Properties)values.get(0);
		}
	}
	
	/**
	 * Worker thread for search. As an inner class it writes the outer listener's errorMessage,
	 * guidList, addlResultIps and counters. Its own domainName and loginId fields hide the outer
	 * ones.
	 */
	protected class Action extends Thread
	{
		private String domainName = null;
		private NativeListener listener =null;
		private String searchString = null;
		private ArrayList attributeList = null;
		private Long loginId = null;

		public Action(Long loginId,String domainName,ArrayList attrib,String s,NativeListener li)
		{
			this.loginId = loginId;
			this.domainName = domainName;
			this.listener = li;
			this.searchString=s;
			this.attributeList=attrib;
			super.setName("RecycleBinActionThread");
		}
		public void run()
		{
			// Result state is reset and the queue registered before the search, so rows from an
			// earlier run cannot mix in.
			errorMessage = null;
			guidList = new ArrayList();
			registerQueue();
			try
			{
				setTableProps(domainName);
				QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
				// Every result row starts with a database-null MESSAGE until modifyUser fills in a
				// status.
				addlResultIps.put("MESSAGE",queryGen.getDBNullValue());
				ModifyUserListener.logger.log(Level.INFO,"Searching the SIDs for the String "+this.searchString+" from the domain "+this.domainName);

				ADHandler.getDeletedObjects(this.domainName,this.loginId,this.attributeList,searchString,this.listener);
				updateQueue();
			}
			catch(Exception e)
			{
				// A failed search is kept in errorMessage instead of being thrown. The counters
				// are still reset, completedAction still runs and the extra result inputs are
				// still cleared afterwards.
				errorMessage = e.getMessage();
				e.printStackTrace();
			}
			updatedCount=0;
			totalCount=0;
			completedAction();
			addlResultIps.clear();
		}
	}
	protected boolean isSyncSupportedReport(){
		return Boolean.FALSE;
	}
	
	/**
	 * Checks only the first lastKnownParent value against the OU delegation of the action that
	 * ReportsUtil maps to the given report.
	 */
	protected boolean isOUAuthorised(Properties prop,Integer reportId){
		
		ArrayList parentDNList = (ArrayList) prop.get("lastKnownParent");
		String parentDN=(String)parentDNList.get(0);
		
		Long actionId=ReportsUtil.getActionId(reportId);
		return HelpdeskUtil.isAuthorizedOU(this.domainName,this.loginId,parentDN,actionId,authObject);
	}
}
