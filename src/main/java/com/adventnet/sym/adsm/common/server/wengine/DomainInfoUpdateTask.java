/*
 * Runs as a scheduled task that refreshes per-domain directory data and then warns about mobile
 * auth tokens that will soon expire. executeTask first purges mailbox rows for forests with
 * several linked domains. It then walks the configured domains twice: the first pass updates other
 * objects, and the second rebuilds SID tables and clears member-of layout rows, before the layout
 * GUID/DN fix-ups and the delegated OU DN update run. Next it drops every mobile login token, on
 * all cluster nodes when clustering is on and always in the local cache. Unless turned off,
 * sendNotificationForAuthtoken then gathers each technician's expiring tokens and passes them to
 * sendMailToAdmin and sendMailToTechnicians, which both render them with getAuthtokenListAsTable.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.authentication.MobileLoginAuthCache;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.adsync.PostADSyncHandler;
import com.adventnet.sym.adsm.common.server.delegation.TechnicianHandler;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.notifications.ADMPNotificationUtil;
import com.adventnet.sym.adsm.common.server.util.ADMPAuthUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.manageengine.ads.fw.mail.MailHandler;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainInfoUpdateTask implements Task {

	private static Logger logger = Logger.getLogger("DomainLogger");

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		logger.log(Level.INFO, "Scheduling the Domain Other Objects Updating Task.....");
		try {
			Hashtable domains = DomainUtil.getConfiguredDomains();
			// Runs before the per-domain loops so the mailbox rows of multi-domain forests are
			// already gone when updateOtherObjects runs; its own failures are caught inside it and
			// do not stop the task.
			clearMailboxIfParentChildDomainConfigured();
			// Each domain has its own try, so a failing domain is printed and the remaining
			// domains are still updated.
			for (Enumeration e = domains.keys(); e.hasMoreElements();) {
				try {
					String dn = (String) e.nextElement();
					Properties p = (Properties) domains.get(dn);
					String domainName = p.getProperty("DOMAIN_NAME");
					DomainHandler.updateOtherObjects(domainName);
				} catch (final Exception ex) {
					ex.printStackTrace();
				}
			}
			logger.log(Level.INFO, "Scheduling the Domain Other Objects Updating Task completes.....");

			ADSyncUtil.updateOUObjectClass();
			// This second pass has no inner try, so an exception for one domain ends the whole run
			// through the outer catch. It skips the later domains and every token step.
			for (Enumeration e = domains.keys(); e.hasMoreElements();) {
				String dn = (String) e.nextElement();
				Properties p = (Properties) domains.get(dn);
				String domainName = p.getProperty("DOMAIN_NAME");
				// When the SID table for this domain is not yet updated (checked with report id
				// -1), it is rebuilt, and the ADSMADObjectsCount rows for this domain with
				// REPORT_ID -1 are deleted.
				boolean isSIDUpdated = SidTableUtil.isSidTableUpdated(domainName, -1);
				if (!isSIDUpdated) {
					SidTableUtil.modifySIDTable(domainName);
					Criteria c = new Criteria(Column.getColumn("ADSMADObjectsCount", "DOMAIN_NAME"), domainName, 0);
					c = c.and(new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), -1, 0));
					CommonUtil.getPersistence().delete(c);
				}
				// Runs for every domain whether or not the SID table changed, clearing the three
				// member-of layout value tables tied to ADSMGroupGeneralDetails.
				PostADSyncHandler.deleteFromLayoutValsTables(new String[]{"FcMemberOfVals", "FcConfigMemberOfWithPGVals",
						"FcConfigMemberOfVals"}, "ADSMGroupGeneralDetails", domainName);
			}
			// A false result triggers the full layout rebuild below and the removal of the stored
			// count rows for report 6001; updateDNsInLayoutTables after the block runs in both
			// cases.
			boolean isLayoutValsUpdated = ADSyncUtil.updateGUIDandDNForLayout();
			if (!isLayoutValsUpdated) {
				PostADSyncHandler.updateLayoutvalsTable();
				PostADSyncHandler.updateDNForMemberOfVals();
				PostADSyncHandler.updateObjectGUIDForManagerandContainerBulkVals();
				// The inner try keeps a failure while removing the 6001 count rows from stopping
				// the DN updates and token steps that follow.
				try {
					final Criteria criteria = new Criteria(Column.getColumn("ADSMADObjectsCount", "REPORT_ID"), Integer.valueOf(6001), 0);
					final DataObject dataObject = CommonUtil.getPersistence().get("ADSMADObjectsCount", criteria);
					if (!dataObject.isEmpty()) {
						CommonUtil.getPersistence().delete(criteria);
					}
				} catch (final Exception e2) {
					e2.printStackTrace();
				}
			}
			PostADSyncHandler.updateDNsInLayoutTables();

			/* Updating the dn for delegated ous. */
			PostADSyncHandler.updateDNForDelegatedOUs();
			// Other nodes are told to remove all tokens; the local cache is cleared right after in
			// every case, clustered or not.
			if (ClusterUtil.isClusteringEnabled()) {
				JSONObject clusterData = new JSONObject();
				clusterData.put("operation", "REMOVE_ALL_TOKEN");
				ClusterUtil.getClusterInstance().castMessageToAllNodes(
						"ADMP_UPDATE_MOBILE_LOGIN_CACHE", clusterData);
			}
			// Clearing all the Authcache
			MobileLoginAuthCache.getInstance().clearAuthCache();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			// A missing parameter leaves notifications on; any stored value other than "true"
			// (ignoring case) makes Boolean.valueOf return false and turns them off.
			String authNotif = ADSMPersUtil.getSyMParameter("AuthTokenNotification");
			Boolean authNotifBool;
			if (authNotif == null) {
				authNotifBool = true;
			} else {
				authNotifBool = Boolean.valueOf(authNotif);
			}
			if (authNotifBool) {
				sendNotificationForAuthtoken(rb);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Lists User-type technicians and collects, for each one, the auth tokens whose ValidDate lies
	 * between now and five days ahead. Mail goes to the admin and to those technicians only when
	 * at least one technician has such tokens. Any exception stops the whole notification and is
	 * printed.
	 */
	public void sendNotificationForAuthtoken(AdventNetResourceBundle rb) {
		try {
			ArrayList techniciansWithAuthtokensDetails = new ArrayList();
			// The filter mirrors a list-view request: empty search text and domain filter, User
			// types only, sorted ascending by FULL_NAME.
			JSONObject json = new JSONObject();
			json.put("searchText", "");
			json.put("isNavigate", false);
			json.put("sortColumn", "FULL_NAME");
			json.put("ascending", true);
			json.put("viewType", "listView");
			json.put("typeFilters", "User");
			json.put("domainFilters", "");
			ArrayList technicianDetails = TechnicianHandler.getAvailableTechnicianDetails(json, null, rb, null);
			ArrayList<Long> loginIds = new ArrayList<Long>();
			for (int i = 0; i < technicianDetails.size(); i++) {
				Hashtable technicianHashTable = (Hashtable) technicianDetails.get(i);
				String loginID = (String) technicianHashTable.get("LOGIN_ID");
				String domainname = (String) technicianHashTable.get("DOMAINNAME");
				String techName = (String) technicianHashTable.get("NAME");
				String techFullName = (String) technicianHashTable.get("FULL_NAME");
				// LOGIN_ID arrives as a string; a non-numeric value throws here and ends the loop
				// for all remaining technicians.
				Long techloginId = Long.parseLong(loginID);
				Long currentTime = System.currentTimeMillis();
				// The upper bound adds five days to DateTimeUtil's current date, and the lower
				// bound is the present instant. Tokens that have already expired, or that expire
				// more than five days out, are left out.
				Long fiveDaysTime = DateTimeUtil.getCurrentDateInMillis() + TimeUnit.DAYS.toMillis(5);
				// 7: less than, 5: greater than
				Criteria criteria = new Criteria(Column.getColumn("AdmpMobileAuthTokens", "ValidDate"),fiveDaysTime, 7);
				criteria = criteria.and(new Criteria(Column.getColumn("AdmpMobileAuthTokens", "ValidDate"), currentTime, 5));
				DataObject dataObj = ADMPAuthUtil.getAllAuthTicketRows(criteria, techloginId, "UNIQUE_ID", true);
				JSONArray authTokenList = new JSONArray();
				// Technicians with no token in the window get no entry, no login id and no mail.
				if (dataObj != null && !dataObj.isEmpty()) {
					HashMap technicianMailingDetails = new HashMap();
					Iterator rowIterator = dataObj.getRows("AdmpMobileAuthTokens");
					while (rowIterator.hasNext()) {
						Row row = (Row) rowIterator.next();
						JSONObject authTokenObj = new JSONObject();
						// ManageAuthTokens is loaded by reflection for every row, and its static
						// fillResultObject fills the JSON entry from the row, login id and bundle.
						// These entries give the AUTHTOKEN_NAME and ValidDate fields that
						// getAuthtokenListAsTable reads.
						Class objPropsClassName = Class.forName("com.adventnet.sym.adsm.security.webclient.ManageAuthTokens");
						Method getObjPropsMethod = objPropsClassName.getMethod("fillResultObject", new Class[]{JSONObject.class, Row.class, Long.class, AdventNetResourceBundle.class});
						getObjPropsMethod.invoke(null, new Object[]{authTokenObj, row, techloginId, rb});
						authTokenList.put(authTokenObj);
					}
					technicianMailingDetails.put("DOMAINNAME", domainname);
					technicianMailingDetails.put("authTokenList", authTokenList);
					technicianMailingDetails.put("NAME", techName);
					technicianMailingDetails.put("FULL_NAME", techFullName);
					technicianMailingDetails.put("loginId", techloginId);
					loginIds.add(techloginId);
					techniciansWithAuthtokensDetails.add(technicianMailingDetails);
				}
			}
			// The email lookup covers only technicians who had tokens in the window; a missing or
			// blank address is handled in sendMailToTechnicians.
			Hashtable<Long,String> loginIdVsEmailId = HelpdeskUtil.getEmailIdsOfTechnicians(loginIds);
			
			if(techniciansWithAuthtokensDetails.size()>0){
				sendMailToAdmin(techniciansWithAuthtokensDetails, rb);
				sendMailToTechnicians(techniciansWithAuthtokensDetails, loginIdVsEmailId, rb);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends each listed technician one mail with only their own token table, addressed to the
	 * email found for their login id. Entries whose address is absent, blank or just "-" are
	 * audited as not triggered, under the admin login id and the domain resolved from the flat
	 * name. Their login ids are then logged together at the end.
	 */
	public void sendMailToTechnicians(ArrayList<HashMap> techniciansWithAuthtokensDetails, Hashtable<Long,String> loginIdVsEmailId, AdventNetResourceBundle rb){
		try{
			List<Long> failedLoginIds = new ArrayList<Long>();
			
			String subject = rb.getString("admp.admin.authtoken_expiry_notification.subject_technician");
			for(int ite=0 ; ite<techniciansWithAuthtokensDetails.size() ; ite++){
				HashMap tech = techniciansWithAuthtokensDetails.get(ite);
				String domainName = (String)tech.get("DOMAINNAME");
				String techFullName = (String)tech.get("FULL_NAME");
				String techName = (String)tech.get("NAME");
				Long loginId = (Long)tech.get("loginId");
				if(loginIdVsEmailId.containsKey(loginId) && !loginIdVsEmailId.get(loginId).trim().isEmpty() && !loginIdVsEmailId.get(loginId).trim().equals("-")){
					String techMailId = loginIdVsEmailId.get(loginId);
					
					String salutationName = !com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil.ADMIN_LOGIN_ID.equals(loginId) ? "admp.mail.authtoken_expiry.salutation_name_admin" : "ads.mail.license.salutation_name";
					String message = MessageFormat.format(rb.getString("admp.admin.authtoken_expiry_notification.tech_message_body_1"),techFullName) +"<br><br>";
					// Names the technician as DOMAIN\name; the doubled backslash in the source
					// gives a single backslash in the mail.
					message += "<b>"+rb.getString("admp.admin.authtoken_expiry_notification.message_body_tech_header")+" - "+ domainName+"\\"+techName+":</b>"+"<br>";
					
					JSONArray authtokenList = (JSONArray)tech.get("authTokenList");
					message += this.getAuthtokenListAsTable(authtokenList, rb) + MessageFormat.format(rb.getString("admp.admin.authtoken_expiry_notification.message_body_2"),rb.getString(salutationName));
					logger.log(Level.INFO, "Send Authtoken Expiry Mail triggered for technician");
					ADMPNotificationUtil.sendNotificationMail(domainName, "admp.admin.authtoken_expiry_notification.template_name_technician", subject, message, techMailId, "admp.tab.ad_delegation", "admp.deleg.hdt_authtokens.heading.technician_authtokens", rb);
				}
				else{
					failedLoginIds.add(loginId);
					NotificationHistoryAuditUtil.auditNotificationNotTriggered("admp.admin.authtoken_expiry_notification.template_name_technician", NotificationHistoryAuditUtil.NOTIFICATION_FORMAT.EMAIL, "admp.tab.ad_delegation", com.adventnet.sym.adsm.common.server.admin.authentication.ADMPAuthUtil.ADMIN_LOGIN_ID.longValue(), DomainUtil.getDomainNameFromFlatName(domainName), "admp.deleg.hdt_authtokens.heading.technician_authtokens");
				}
			}
			logger.log(Level.INFO, "Send Authtoken Expiry Mail Failed for the below techs (Login Ids) due to missing mailids : "+failedLoginIds);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds an HTML table with a header row for token name and expiry date, then one row per JSON
	 * entry, followed by a line break. Token names are HTML-escaped, and ValidDate is inserted as
	 * fillResultObject formatted it. An empty array still yields the header row.
	 */
	public String getAuthtokenListAsTable(JSONArray authtokenList ,AdventNetResourceBundle rb){
		String authtokenTable = "<table border=\"1\" cellpadding=\"5\" cellspacing=\"5\" style=\"width:30%; border-collapse: collapse; font-size: 8pt; font-family: Verdana, arial, Helvetica, sans-serif;\">"+"<tr>"
				+"<th align=\"center\">" + rb.getString("admp.auth_token.text.token_name") + "</th>"+"<th align=\"center\">"+ rb.getString("admp.auth_token.table.column_name.expiry_date")+"</th>" +"</tr>";
		
		for(int i=0;i<authtokenList.length();i++){
			JSONObject authtokenDetails = authtokenList.getJSONObject(i);
			authtokenTable += "<tr>";
			if(authtokenDetails.optString("AUTHTOKEN_NAME")!=null){
				authtokenTable += "<td align=\"center\">"+ EscapeUtil.htmlEscape(authtokenDetails.optString("AUTHTOKEN_NAME")) +"</td>";
			} 
			else{
				authtokenTable += "<td align=\"center\">"+ authtokenDetails.optString("AuthToken") +"</td>";
			}
			authtokenTable += "<td align=\"center\">"+ authtokenDetails.optString("ValidDate") +"</td>";
			authtokenTable += "</tr>";
		}
		return authtokenTable +"</table>"+"<br>";
	}
	
	/**
	 * Sends one summary mail to ADMIN_MAIL_ID from the mail settings, listing every technician's
	 * tokens under a DOMAIN\name header; if ADMIN_MAIL_ID is missing, the recipient is empty. The
	 * domain argument is the localized authentication-domain label, not a directory domain.
	 */
	public void sendMailToAdmin(ArrayList<HashMap> techniciansWithAuthtokensDetails , AdventNetResourceBundle rb){
		try{
			JSONObject mailSettings = MailHandler.getMailSettings();
			String subject = rb.getString("admp.admin.authtoken_expiry_notification.subject_admin");
			String message = rb.getString("admp.admin.authtoken_expiry_notification.admin_message_body_1") +"<br><br>";
			for(int ite=0 ; ite<techniciansWithAuthtokensDetails.size() ; ite++){
				HashMap tech = techniciansWithAuthtokensDetails.get(ite);
				String domainName = (String)tech.get("DOMAINNAME");
				String techName = (String)tech.get("NAME");
				
				message += "<b>"+rb.getString("admp.admin.authtoken_expiry_notification.message_body_tech_header")+" - "+ domainName+"\\"+techName+":</b>"+"<br>";
				JSONArray authtokenList = (JSONArray)tech.get("authTokenList");
				message += this.getAuthtokenListAsTable(authtokenList, rb);
				
			}
			message += MessageFormat.format(rb.getString("admp.admin.authtoken_expiry_notification.message_body_2"),rb.getString("ads.mail.license.salutation_name"));
			logger.log(Level.INFO, "Send Authtoken Expiry Mail triggered for Admin");
			ADMPNotificationUtil.sendNotificationMail(rb.getString("admp.login.domain_name_admp_authentication"), "admp.admin.authtoken_expiry_notification.template_name_admin", subject, message, mailSettings.optString("ADMIN_MAIL_ID",""), "admp.tab.ad_delegation", "admp.deleg.hdt_authtokens.heading.technician_authtokens", rb);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		//do nothing
	}
	
	public String toString() {
		return "DomainInfoUpdateTask";
	}
	
	/**
	 * Deletes the ADSMMailBoxObjects rows of every domain in a forest with more than one linked
	 * domain; forests with a single domain keep their rows. When the cache holds no forest map, it
	 * is reinitialized once and read again.
	 */
	public void clearMailboxIfParentChildDomainConfigured() {
		try {
			Hashtable<Long, ArrayList<String>> getAllForestLinkedDomains = DomainInfoCache.getInstance().getAllForestLinkedDomains();
			if(getAllForestLinkedDomains == null) {
				DomainInfoCache.getInstance().reinitForestDetails();
				getAllForestLinkedDomains = DomainInfoCache.getInstance().getAllForestLinkedDomains();
			}
			
			for (Enumeration forestIds = getAllForestLinkedDomains.keys(); forestIds.hasMoreElements();) {
				Long forestID = (Long) forestIds.nextElement();
				ArrayList<String> linkedDomains = getAllForestLinkedDomains.get(forestID);
				if(linkedDomains.size() > 1) {
					logger.log(Level.INFO, "Removing All MailBox Objects for Forest ID : "+forestID+" - Forest Domains : "+linkedDomains);
					Column column = Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME");
					// 8: IN
					Criteria criteria = new Criteria(column, linkedDomains.toArray(), 8);
					CommonUtil.getPersistence().delete(criteria);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
