package com.adventnet.sym.adsm.common.server.o365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.manageengine.o365.server.authentication.account.RoleHandler;
import com.manageengine.o365.server.reports.ReportsActionHandler;
import com.manageengine.o365.server.reports.ReportsJob;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Microsoft 365 side of AD users: the tenants linked to an AD domain (ADSMADVsM365Tenants),
 * the Microsoft 365 user that an AD user is synced to (its immutable id is the AD objectGUID in
 * base64), and the refresh of the tenants' users after AD users were created.
 */
public class O365CommandExecutor {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");

	private O365CommandExecutor() {
	}

	/** The immutable id Microsoft 365 keeps for an AD object: the base64 of its GUID's bytes (little-endian fields). */
	static String immutableId(String guid) {
		UUID u = UUID.fromString(guid.replace("{", "").replace("}", "").trim());
		ByteBuffer b = ByteBuffer.allocate(16);
		long msb = u.getMostSignificantBits();
		b.order(ByteOrder.LITTLE_ENDIAN).putInt((int) (msb >>> 32)).putShort((short) (msb >>> 16)).putShort((short) msb);
		b.order(ByteOrder.BIG_ENDIAN).putLong(u.getLeastSignificantBits());
		return Base64.getEncoder().encodeToString(b.array());
	}

	private static ArrayList<String> linkedTenants(String domainName) throws Exception {
		ArrayList<String> tenants = new ArrayList<String>();
		DataObject d = DataAccess.get("ADSMADVsM365Tenants", new Criteria(Column.getColumn("ADSMADVsM365Tenants", "AD_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		Iterator it = d.getRows("ADSMADVsM365Tenants");
		while (it.hasNext()) {
			tenants.add((String) ((Row) it.next()).get("WAAD_TENANT_ID"));
		}
		return tenants;
	}

	/**
	 * The Microsoft 365 user the AD user (domain, objectGUID) is synced to, in the tenants linked to
	 * the domain: {objectID, o365TenantID, m365AccountName, userPrincipalName}; empty when none.
	 */
	public static JSONObject getObjectIdForADUser(String domainName, String objectGUID, Long loginId) {
		JSONObject result = new JSONObject();
		if (objectGUID == null || objectGUID.isEmpty()) {
			return result;
		}
		try {
			String immutable = immutableId(objectGUID);
			for (String tenant : linkedTenants(domainName)) {
				Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenant);
				Long account = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
				if (account == null) {
					continue;
				}
				Criteria c = new Criteria(Column.getColumn("O365Users", "IMMUTABLE_ID"), immutable, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL));
				DataObject d = DataAccess.get("O365Users", c);
				if (!d.isEmpty()) {
					Row r = d.getFirstRow("O365Users");
					result.put("objectID", r.get("OBJECT_ID"));
					result.put("userPrincipalName", r.get("USER_PRINCIPAL_NAME"));
					result.put("o365TenantID", tenant);
					result.put("m365AccountName", tenant);
					return result;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Microsoft 365 user of " + objectGUID + " could not be found", e);
		}
		return result;
	}

	/**
	 * Refreshes the users of the tenants linked to the domain (their ALL_USERS report), so that
	 * users just created in AD and synced show with their Microsoft 365 ids; waits for the runs.
	 */
	public static void updateO365Objects(String domainName, Long loginId) {
		try {
			for (String tenant : linkedTenants(domainName)) {
				Long account = O365MgmtHandler.getOMPAccountIDFromWaadValue(O365MgmtHandler.getWaadDomainId(tenant));
				if (account == null) {
					continue;
				}
				for (ReportsJob job : ReportsActionHandler.runReports(new String[] { "ALL_USERS" }, account, RoleHandler.getDefaultAdminUserId())) {
					while (!job.isCompleted()) {
						Thread.sleep(100L);
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Microsoft 365 users of " + domainName + " could not be refreshed", e);
		}
	}
}
