/*
 * Stand-in for the vendor's Microsoft 365 client library: one run of a Microsoft 365 report for an
 * account. The run reads the objects of the report's base table from Microsoft Graph (users with
 * their mailboxes and licences, groups with their members, teams with their members and channels,
 * conditional access policies, mailbox permissions) and stores them under a new generation
 * (O365ReportGenerationDetails), the account's rows of the earlier generations replaced. It runs
 * on its own thread; the job tells when it is done and its outcome message.
 */
package com.manageengine.o365.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.o365.server.restapi.RestAPIRequest;
import com.manageengine.o365.server.restapi.RestAPIUtil;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsJob implements Runnable {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	static final int STATUS_RUNNING = 1;
	static final int STATUS_COMPLETED = 2;
	static final int STATUS_FAILED = 3;

	private final Long reportId;
	private final String baseTable;
	private final Long accountId;
	private final Long genId;
	private volatile boolean completed;
	private volatile String message;

	ReportsJob(Long reportId, String baseTable, Long accountId, Long genId) {
		this.reportId = reportId;
		this.baseTable = baseTable;
		this.accountId = accountId;
		this.genId = genId;
	}

	public Long getGenId() {
		return genId;
	}

	/** The outcome: "" when the run succeeded, else the reason it failed; null while it runs. */
	public String getMessage() {
		return message;
	}

	public boolean isCompleted() {
		return completed;
	}

	@Override
	public void run() {
		int status = STATUS_COMPLETED;
		String outcome = "";
		try {
			RestAPIRequest users = RestAPIUtil.getRestAPIRequest("USERS", accountId);
			if (users == null) {
				throw new IllegalStateException("No Microsoft 365 account " + accountId);
			}
			String token = users.getTokenClass().getToken(users.getEndpoint());
			Loader loader = new Loader(users.getEndpoint(), token);
			for (String table : tablesOf(baseTable)) {
				DataAccess.delete(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			}
			DataObject rows = DataAccess.constructDataObject();
			loader.load(baseTable, rows);
			DataAccess.update(rows);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Report " + reportId + " of account " + accountId + " failed", e);
			status = STATUS_FAILED;
			outcome = String.valueOf(e.getMessage());
		}
		try {
			DataObject d = DataAccess.get("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "REPORT_GENERATION_ID"), genId, QueryConstants.EQUAL));
			Row r = d.getFirstRow("O365ReportGenerationDetails");
			r.set("STATUS", Integer.valueOf(status));
			r.set("MESSAGE", outcome);
			r.set("END_TIME", Long.valueOf(System.currentTimeMillis()));
			d.updateRow(r);
			DataAccess.update(d);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Generation " + genId + " could not be closed", e);
		}
		message = outcome;
		completed = true;
	}

	/** The tables a run of a base table fills. */
	static List<String> tablesOf(String baseTable) {
		switch (baseTable) {
		case "O365Users":
			return Arrays.asList("O365Users", "O365MailBoxes", "O365ServiceLicenseDetails");
		case "O365Groups":
			return Arrays.asList("O365Groups", "O365GroupMembers");
		case "O365TeamChannels":
		case "O365TeamChannelMembers":
		case "O365TeamMembers":
			return Arrays.asList("O365Teams", "O365TeamMembers", "O365TeamChannels", "O365TeamChannelMembers");
		default:
			return Arrays.asList(baseTable);
		}
	}

	/** Reads Graph and turns its objects into rows of the generation. */
	private final class Loader {
		private final String endpoint;
		private final String token;

		Loader(String endpoint, String token) {
			this.endpoint = endpoint;
			this.token = token;
		}

		private JSONArray get(String relative) throws Exception {
			RestAPIRequest r = RestAPIUtil.getRestAPIRequest("USERS", accountId);
			r.setUrl(endpoint + relative);
			JSONArray value = r.execute(token).optJSONArray("value");
			return value == null ? new JSONArray() : value;
		}

		private Row row(String table) {
			Row r = new Row(table);
			r.set("GENERATION_ID", genId);
			r.set("O365_ACCOUNT_ID", accountId);
			return r;
		}

		void load(String table, DataObject rows) throws Exception {
			switch (table) {
			case "O365Users":
				users(rows);
				break;
			case "O365Groups":
				groups(rows);
				break;
			case "O365TeamChannels":
			case "O365TeamChannelMembers":
			case "O365TeamMembers":
				teams(rows);
				break;
			case "O365ConditionalAccessPolicies":
				policies(rows);
				break;
			case "O365RecipientPermission":
				permissions(rows);
				break;
			default:
				throw new IllegalStateException("No loader for " + table);
			}
		}

		private void users(DataObject rows) throws Exception {
			JSONArray skus = get("/v1.0/subscribedSkus");
			JSONArray users = get("/v1.0/users");
			for (int i = 0; i < users.length(); i++) {
				JSONObject u = users.getJSONObject(i);
				String upn = u.optString("userPrincipalName");
				Row r = row("O365Users");
				r.set("OBJECT_ID", u.getString("id"));
				r.set("DISPLAY_NAME", u.optString("displayName"));
				r.set("USER_PRINCIPAL_NAME", upn);
				r.set("UPN_PREFIX", upn.indexOf('@') < 0 ? upn : upn.substring(0, upn.indexOf('@')));
				r.set("IDENTITY", u.optString("mailNickname", upn));
				r.set("MAIL", u.optString("mail"));
				r.set("DEPARTMENT", u.optString("department"));
				r.set("JOB_TITLE", u.optString("jobTitle"));
				r.set("ACCOUNT_ENABLED", Boolean.valueOf(u.optBoolean("accountEnabled", true)));
				r.set("IMMUTABLE_ID", u.isNull("onPremisesImmutableId") ? null : u.optString("onPremisesImmutableId"));
				r.set("IS_DIR_SYNCED", Boolean.valueOf(u.optBoolean("onPremisesSyncEnabled")));
				r.set("MANAGER_ID", u.optString("managerId", null));
				r.set("RECIPIENT_TYPE", u.optString("recipientTypeDetails", "User").equals("UserMailbox") ? "UserMailbox" : "User");
				r.set("RECIPIENT_TYPE_DETAILS", u.optString("recipientTypeDetails", "User"));
				JSONArray proxies = u.optJSONArray("proxyAddresses");
				r.set("PROXY_ADDRESSES", proxies == null ? "" : join(proxies));
				JSONObject signIn = u.optJSONObject("signInActivity");
				String last = signIn == null ? "" : signIn.optString("lastSignInDateTime");
				r.set("LAST_LOGON_TIME", last.isEmpty() ? null : Long.valueOf(java.time.Instant.parse(last).toEpochMilli()));
				JSONArray licences = u.optJSONArray("assignedLicenses");
				StringBuilder names = new StringBuilder();
				for (int j = 0; licences != null && j < licences.length(); j++) {
					JSONObject sku = sku(skus, licences.getJSONObject(j).getString("skuId"));
					String part = sku == null ? licences.getJSONObject(j).getString("skuId") : sku.optString("skuPartNumber");
					names.append(names.length() > 0 ? "," : "").append(part);
					JSONArray plans = sku == null ? new JSONArray() : sku.optJSONArray("servicePlans");
					for (int k = 0; plans != null && k < plans.length(); k++) {
						Row l = row("O365ServiceLicenseDetails");
						l.set("OBJECT_ID", u.getString("id"));
						l.set("SKU_ID", sku.getString("skuId"));
						l.set("SKU_PART_NUMBER", part);
						l.set("SERVICE_PLAN_NAME", plans.getJSONObject(k).optString("servicePlanName"));
						rows.addRow(l);
					}
				}
				r.set("LICENSE_DETAILS", names.toString());
				r.set("IS_LICENSED", Boolean.valueOf(names.length() > 0));
				r.set("IS_DELETED", Boolean.FALSE);
				rows.addRow(r);
				if ("UserMailbox".equals(u.optString("recipientTypeDetails"))) {
					Row m = row("O365MailBoxes");
					m.set("OBJECT_ID", u.getString("id"));
					m.set("EXT_OBJECT_ID", u.getString("id"));
					m.set("DISPLAY_NAME", u.optString("displayName"));
					m.set("PRIMARY_SMTP_ADDRESS", u.optString("mail"));
					m.set("RECIPIENT_TYPE_DETAILS", "UserMailbox");
					rows.addRow(m);
				}
			}
		}

		private JSONObject sku(JSONArray skus, String skuId) {
			for (int i = 0; i < skus.length(); i++) {
				if (skus.getJSONObject(i).getString("skuId").equalsIgnoreCase(skuId)) {
					return skus.getJSONObject(i);
				}
			}
			return null;
		}

		private void groups(DataObject rows) throws Exception {
			JSONArray groups = get("/v1.0/groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.getJSONObject(i);
				Row r = row("O365Groups");
				r.set("OBJECT_ID", g.getString("id"));
				r.set("GROUP_ID", g.getString("id"));
				r.set("DISPLAY_NAME", g.optString("displayName"));
				r.set("EMAIL_ADDRESS", g.isNull("mail") ? null : g.optString("mail"));
				r.set("IDENTITY", g.optString("mailNickname", g.optString("displayName")));
				JSONArray types = g.optJSONArray("groupTypes");
				boolean unified = types != null && types.toList().contains("Unified");
				r.set("GROUP_TYPE", unified ? "Microsoft365" : g.optBoolean("securityEnabled") ? (g.optBoolean("mailEnabled") ? "MailEnabledSecurity" : "Security") : "Distribution");
				r.set("RECIPIENT_TYPE_DETAILS", g.optString("recipientTypeDetails", unified ? "GroupMailbox" : "SecurityGroup"));
				r.set("IS_DIR_SYNCED", Boolean.valueOf(g.optBoolean("onPremisesSyncEnabled")));
				r.set("IS_DELETED", Boolean.FALSE);
				JSONArray owners = get("/v1.0/groups/" + g.getString("id") + "/owners");
				r.set("MANAGED_BY", owners.length() == 0 ? null : owners.getJSONObject(0).optString("userPrincipalName", owners.getJSONObject(0).optString("displayName")));
				rows.addRow(r);
				JSONArray members = get("/v1.0/groups/" + g.getString("id") + "/members");
				for (int j = 0; j < members.length(); j++) {
					JSONObject m = members.getJSONObject(j);
					Row mr = row("O365GroupMembers");
					mr.set("OBJECT_ID", g.getString("id"));
					mr.set("MEMBER_ID", m.getString("id"));
					mr.set("MEMBER_NAME", m.optString("displayName"));
					mr.set("IS_DELETED", Integer.valueOf(1));
					rows.addRow(mr);
				}
			}
		}

		private void teams(DataObject rows) throws Exception {
			JSONArray groups = get("/v1.0/groups");
			for (int i = 0; i < groups.length(); i++) {
				JSONObject g = groups.getJSONObject(i);
				if (g.optJSONArray("resourceProvisioningOptions") == null || !g.getJSONArray("resourceProvisioningOptions").toList().contains("Team")) {
					continue;
				}
				String teamId = g.getString("id");
				Row t = row("O365Teams");
				t.set("OBJECT_ID", teamId);
				t.set("DISPLAY_NAME", g.optString("displayName"));
				rows.addRow(t);
				JSONArray members = get("/v1.0/teams/" + teamId + "/members");
				for (int j = 0; j < members.length(); j++) {
					Row m = row("O365TeamMembers");
					m.set("TEAM_ID", teamId);
					m.set("OBJECT_ID", members.getJSONObject(j).optString("userId"));
					m.set("DISPLAY_NAME", members.getJSONObject(j).optString("displayName"));
					rows.addRow(m);
				}
				JSONArray channels = get("/v1.0/teams/" + teamId + "/channels");
				for (int j = 0; j < channels.length(); j++) {
					JSONObject c = channels.getJSONObject(j);
					Row cr = row("O365TeamChannels");
					cr.set("TEAM_ID", teamId);
					cr.set("OBJECT_ID", c.getString("id"));
					cr.set("DISPLAY_NAME", c.optString("displayName"));
					cr.set("MEMBERSHIP_TYPE", c.optString("membershipType"));
					rows.addRow(cr);
					JSONArray cm = get("/v1.0/teams/" + teamId + "/channels/" + c.getString("id") + "/members");
					for (int k = 0; k < cm.length(); k++) {
						Row mr = row("O365TeamChannelMembers");
						mr.set("TEAM_ID", teamId);
						mr.set("CHANNEL_ID", c.getString("id"));
						mr.set("OBJECT_ID", cm.getJSONObject(k).optString("userId"));
						mr.set("MEMBERSHIP_ID", cm.getJSONObject(k).getString("id"));
						mr.set("DISPLAY_NAME", cm.getJSONObject(k).optString("displayName"));
						rows.addRow(mr);
					}
				}
			}
		}

		private void policies(DataObject rows) throws Exception {
			JSONArray policies = get("/v1.0/identity/conditionalAccess/policies");
			for (int i = 0; i < policies.length(); i++) {
				JSONObject p = policies.getJSONObject(i);
				JSONObject users = p.getJSONObject("conditions").getJSONObject("users");
				Row r = row("O365ConditionalAccessPolicies");
				r.set("OBJECT_ID", p.getString("id"));
				r.set("HASH_ID", Long.valueOf(p.getString("id").hashCode()));
				r.set("DISPLAY_NAME", p.optString("displayName"));
				r.set("STATE", p.optString("state"));
				r.set("INCLUDED_USERS", join(users.optJSONArray("includeUsers")));
				r.set("EXCLUDED_USERS", emptyAsNull(join(users.optJSONArray("excludeUsers"))));
				r.set("INCLUDED_GROUPS", emptyAsNull(join(users.optJSONArray("includeGroups"))));
				r.set("EXCLUDED_GROUPS", emptyAsNull(join(users.optJSONArray("excludeGroups"))));
				rows.addRow(r);
			}
		}

		private void permissions(DataObject rows) throws Exception {
			JSONArray perms = get("/v1.0/admin/exchange/mailboxPermissions");
			for (int i = 0; i < perms.length(); i++) {
				JSONObject p = perms.getJSONObject(i);
				Row r = row("O365RecipientPermission");
				r.set("OBJECT_ID", p.getString("mailboxId"));
				r.set("TRUSTEE", p.optString("User"));
				r.set("ACCESS_RIGHTS", p.optString("AccessRights"));
				r.set("HASH_ID", Long.valueOf((p.getString("mailboxId") + "|" + p.optString("User") + "|" + p.optString("AccessRights")).hashCode()));
				rows.addRow(r);
			}
		}
	}

	private static String emptyAsNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	private static String join(JSONArray a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; a != null && i < a.length(); i++) {
			sb.append(i > 0 ? "," : "").append(a.get(i));
		}
		return sb.toString();
	}
}
