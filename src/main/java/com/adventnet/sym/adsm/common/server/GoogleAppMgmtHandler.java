package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.iam.GAppsAdminConfiguration;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Google Workspace accounts linked to the configured domains: an account is a linked domain
 * of the Google application (ADSMWAADDomainConfiguration with IAMAPP_ID 2) whose primary domain
 * (WAAD_TENANT_ID) is linked to AD domains in ADSMADVsM365Tenants, with its API settings in
 * ADSMGAppsConfiguration. After a domain's sync, the domain's users are matched to the account's
 * users by mail address, and the match kept in IAMObjectIds.
 */
public class GoogleAppMgmtHandler {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String ACCOUNTS = "ADSMWAADDomainConfiguration";
	private static final String LINKS = "ADSMADVsM365Tenants";
	private static final String IDS = "IAMObjectIds";

	private GoogleAppMgmtHandler() {
	}

	/**
	 * The Google Workspace account of each AD domain that has one: AD domain name to the
	 * account's settings (WAAD_DOMAIN_ID, DOMAIN_NAME, API_ROOT_URL, ACCESS_TOKEN, ...).
	 */
	public static HashMap getGSuiteDetailsForCache() {
		HashMap details = new HashMap();
		try {
			DataObject accounts = DataAccess.get(ACCOUNTS, new Criteria(Column.getColumn(ACCOUNTS, "IAMAPP_ID"), FcLayoutConstants.GOOGLE_APPS_APPID, QueryConstants.EQUAL));
			Iterator it = accounts.getRows(ACCOUNTS);
			while (it.hasNext()) {
				Row account = (Row) it.next();
				Properties config = GAppsAdminConfiguration.getGAppsConfigData((Long) account.get("WAAD_DOMAIN_ID"), CommonUtil.ADMIN_LOGIN_ID);
				if (config == null) {
					continue;
				}
				DataObject links = DataAccess.get(LINKS, new Criteria(Column.getColumn(LINKS, "WAAD_TENANT_ID"), account.get("WAAD_TENANT_ID"), QueryConstants.EQUAL));
				Iterator l = links.getRows(LINKS);
				while (l.hasNext()) {
					details.put(((Row) l.next()).get("AD_DOMAIN_NAME"), config);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Google Workspace accounts could not be read", e);
		}
		return details;
	}

	/**
	 * Matches the AD domain's users to the users of its Google Workspace account by mail address
	 * (the user's mail or logon name against the account user's primary address) and keeps each
	 * match (OBJECT_GUID to GAPPS_OBJECT_ID) in IAMObjectIds; users no longer matched lose theirs.
	 */
	public static void updateDomainData(String domainName) {
		Object config = getGSuiteDetailsForCache().get(domainName);
		if (config == null) {
			for (Object k : getGSuiteDetailsForCache().keySet()) {
				if (String.valueOf(k).equalsIgnoreCase(domainName)) {
					config = getGSuiteDetailsForCache().get(k);
				}
			}
		}
		if (config == null) {
			return;
		}
		Properties account = (Properties) config;
		try {
			Map<String, User> byMail = new HashMap<String, User>();
			Directory directory = GAppsAdminConfiguration.getDirectoryService(account);
			String pageToken = null;
			do {
				Users page = directory.users().list().setCustomer("my_customer").setMaxResults(500).setPageToken(pageToken).execute();
				if (page.getUsers() != null) {
					for (User u : page.getUsers()) {
						if (u.getPrimaryEmail() != null) {
							byMail.put(u.getPrimaryEmail().toLowerCase(Locale.ROOT), u);
						}
					}
				}
				pageToken = page.getNextPageToken();
			} while (pageToken != null);

			Long accountId = (Long) account.get("WAAD_DOMAIN_ID");
			DataObject users = DataAccess.get("ADSMUserGeneralDetails", new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
			DataObject ids = DataAccess.get(IDS, new Criteria(Column.getColumn(IDS, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
					.and(new Criteria(Column.getColumn(IDS, "WAAD_DOMAIN_ID"), accountId, QueryConstants.EQUAL)));
			Iterator it = users.getRows("ADSMUserGeneralDetails");
			while (it.hasNext()) {
				Row user = (Row) it.next();
				User match = null;
				for (String column : new String[] { "EMAIL_ADDRESS", "LOGON_NAME" }) {
					Object mail = user.get(column);
					if (match == null && mail != null) {
						match = byMail.get(mail.toString().toLowerCase(Locale.ROOT));
					}
				}
				String guid = (String) user.get("OBJECT_GUID");
				Row existing = ids.getRow(IDS, new Criteria(Column.getColumn(IDS, "OBJECT_GUID"), guid, QueryConstants.EQUAL));
				if (match == null || Integer.valueOf(0).equals(user.get("IS_DELETED"))) {
					if (existing != null) {
						ids.deleteRow(existing);
					}
					continue;
				}
				if (existing == null) {
					existing = new Row(IDS);
					existing.set("OBJECT_GUID", guid);
					existing.set("DOMAIN_NAME", domainName);
					existing.set("WAAD_DOMAIN_ID", accountId);
					existing.set("GAPPS_OBJECT_ID", match.getId());
					existing.set("GAPPS_EMAIL", match.getPrimaryEmail());
					ids.addRow(existing);
				} else {
					existing.set("GAPPS_OBJECT_ID", match.getId());
					existing.set("GAPPS_EMAIL", match.getPrimaryEmail());
					ids.updateRow(existing);
				}
			}
			DataAccess.update(ids);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Google Workspace users of " + domainName + " could not be matched", e);
		}
	}
}
