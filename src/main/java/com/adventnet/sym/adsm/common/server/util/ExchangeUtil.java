/*
 * Lookups of the Exchange servers that the domain sync keeps (ADSMExchangeServers): a server's
 * details by name, the server of a mailbox store, the domain of a database availability group, the
 * servers a technician may create mailboxes on, whether a server is managed through its PowerShell
 * (Exchange 2007 and later); and the mailbox export requests made when accounts are deprovisioned
 * (ADSMMailboxExportRequests), whose state the Exchange server gives.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExchangeUtil {

	private static final Logger LOGGER = Logger.getLogger("ADHandlerLogger");

	private static final String SERVERS = "ADSMExchangeServers";
	private static final String EXPORTS = "ADSMMailboxExportRequests";

	private static Properties props(Row r) {
		Properties p = new Properties();
		for (String c : r.getColumns()) {
			if (r.get(c) != null) {
				p.put(c, r.get(c));
			}
		}
		return p;
	}

	private static Row server(Criteria c) {
		try {
			DataObject d = CommonUtil.getPersistence().get(SERVERS, c);
			return d.isEmpty() ? null : d.getFirstRow(SERVERS);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exchange servers not read", e);
			return null;
		}
	}

	/**
	 * The details of the domain's Exchange server (SERVER_NAME, SERVER_DN, LEGACY_EXCHANGE_DN, ...)
	 * given by its name, DN or legacy DN; empty when the sync does not know it.
	 */
	public static Properties getExchangeServerProperty(String domainName, String serverName) {
		if (serverName == null) {
			return new Properties();
		}
		String name = serverName.contains("/cn=") ? serverName.substring(serverName.lastIndexOf("/cn=") + 4) : serverName;
		Criteria c = new Criteria(Column.getColumn(SERVERS, "SERVER_NAME"), name, 0, false).or(new Criteria(Column.getColumn(SERVERS, "SERVER_DN"), serverName, 0, false)).or(new Criteria(Column.getColumn(SERVERS, "LEGACY_EXCHANGE_DN"), serverName, 0, false));
		if (domainName != null) {
			c = new Criteria(Column.getColumn(SERVERS, "DOMAIN_NAME"), domainName, 0, false).and(c);
		}
		Row r = server(c);
		return r == null ? new Properties() : props(r);
	}

	/** The first Exchange server of the domain (any administrative group). */
	public static Properties getExchangeServerDetailsForAdminGroup(String domainName, String adminGroup, Long loginId) {
		Criteria c = new Criteria(Column.getColumn(SERVERS, "DOMAIN_NAME"), domainName, 0, false);
		if (adminGroup != null) {
			c = c.and(new Criteria(Column.getColumn(SERVERS, "LEGACY_EXCHANGE_DN"), "*/ou=" + adminGroup + "/*", 2, false));
		}
		Row r = server(c);
		return r == null ? new Properties() : props(r);
	}

	/** The name of the server holding the mailbox store (its DN, homeMDB of a mailbox). */
	public static String getMailboxServer(String storeDN, String domainName) {
		Row r = server(new Criteria(Column.getColumn(SERVERS, "STORE_DN"), storeDN, 0, false));
		return r == null ? null : (String) r.get("SERVER_NAME");
	}

	/** The domain whose servers form the database availability group. */
	public static String getDomainForDag(String dagName) {
		Row r = server(new Criteria(Column.getColumn(SERVERS, "DAG_NAME"), dagName, 0, false));
		return r == null ? null : (String) r.get("DOMAIN_NAME");
	}

	/**
	 * The DNs of the domain's Exchange servers the technician may create mailboxes on: every
	 * server for a technician of the domain, none for another.
	 */
	public static ArrayList<String> getADSMLoginIdVsExchServerMapping(String domainName, Long loginId) {
		ArrayList<String> dns = new ArrayList<String>();
		try {
			if (!HelpdeskUtil.getDelegatedDomainNames(loginId).contains(domainName)) {
				return dns;
			}
			DataObject d = CommonUtil.getPersistence().get(SERVERS, new Criteria(Column.getColumn(SERVERS, "DOMAIN_NAME"), domainName, 0, false));
			Iterator it = d.getRows(SERVERS);
			while (it.hasNext()) {
				String dn = (String) ((Row) it.next()).get("SERVER_DN");
				if (dn != null && !dns.contains(dn)) {
					dns.add(dn);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exchange servers of " + domainName + " not read", e);
		}
		return dns;
	}

	/**
	 * Whether the server is managed through its PowerShell: Exchange 2007 (version 8) and later, as
	 * the server's version in the directory tells.
	 */
	public static boolean checkExchange2007(String serverName) {
		Row r = server(new Criteria(Column.getColumn(SERVERS, "SERVER_NAME"), serverName, 0, false).or(new Criteria(Column.getColumn(SERVERS, "SERVER_DN"), serverName, 0, false)));
		if (r == null) {
			return false;
		}
		try {
			Properties server = ADHandler.getObjectPropertiesWithMemberOfDN((String) r.get("DOMAIN_NAME"), CommonUtil.ADMIN_LOGIN_ID, (String) r.get("SERVER_DN"), new ArrayList(java.util.Arrays.asList("serialNumber")), true);
			ArrayList serial = (ArrayList) server.get("serialNumber");
			if (serial == null || serial.isEmpty()) {
				return false;
			}
			String v = serial.get(0).toString().replaceAll("^\\D*", "");
			return Integer.parseInt(v.substring(0, v.indexOf('.') > 0 ? v.indexOf('.') : v.length())) >= 8;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Version of " + serverName + " not read", e);
			return false;
		}
	}

	/** How many mailbox export requests there are for the domains. */
	public static int getExportRequestCount(ArrayList<String> domains) {
		try {
			if (domains == null || domains.isEmpty()) {
				return 0;
			}
			SelectQuery sq = new SelectQueryImpl(Table.getTable(EXPORTS));
			sq.addSelectColumn(Column.getColumn(null, "*").count());
			sq.setCriteria(new Criteria(Column.getColumn(EXPORTS, "DOMAIN_NAME"), domains.toArray(), 8, false));
			return DBUtil.getCount(sq);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Export requests not counted", e);
			return 0;
		}
	}

	/**
	 * One page (request parameters startIndex, range) of the mailbox export requests of the
	 * technician's domains, each with its state as its Exchange server reports it:
	 * {tableData: [...], totalCount}.
	 */
	public static JSONObject getExportRequests(HttpServletRequest request, Long loginId, AdventNetResourceBundle rb) {
		JSONObject result = new JSONObject();
		JSONArray rows = new JSONArray();
		try {
			int start = request.getParameter("startIndex") == null ? 1 : Integer.parseInt(request.getParameter("startIndex"));
			int range = request.getParameter("range") == null ? 25 : Integer.parseInt(request.getParameter("range"));
			ArrayList<String> domains = HelpdeskUtil.getDelegatedDomainNames(loginId);
			result.put("totalCount", getExportRequestCount(domains));
			if (!domains.isEmpty()) {
				SelectQuery sq = new SelectQueryImpl(Table.getTable(EXPORTS));
				sq.addSelectColumn(Column.getColumn(EXPORTS, "*"));
				sq.setCriteria(new Criteria(Column.getColumn(EXPORTS, "DOMAIN_NAME"), domains.toArray(), 8, false));
				sq.addSortColumn(new SortColumn(Column.getColumn(EXPORTS, "REQUESTED_TIME"), false));
				sq.setRange(new Range(Math.max(start, 1), range));
				DataObject d = CommonUtil.getPersistence().get(sq);
				Iterator it = d.getRows(EXPORTS);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					JSONObject o = new JSONObject();
					for (String c : r.getColumns()) {
						o.put(c, r.get(c) == null ? JSONObject.NULL : r.get(c));
					}
					o.put("STATUS", exportStatus(r, rb));
					rows.put(o);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Export requests not read", e);
		}
		result.put("tableData", rows);
		return result;
	}

	/** The export's state from its Exchange server; the stored state when the server does not answer. */
	private static String exportStatus(Row r, AdventNetResourceBundle rb) {
		String stored = r.get("STATUS") == null ? "" : r.get("STATUS").toString();
		try {
			Properties server = getExchangeServerProperty((String) r.get("DOMAIN_NAME"), (String) r.get("EXCHANGE_SERVER"));
			JSONArray output = ADHandler.exchangeCommand(server, "Get-MailboxExportRequest -Mailbox '" + String.valueOf(r.get("MAILBOX_DN")).replace("'", "''") + "'");
			return output.length() == 0 ? stored : output.getJSONObject(0).optString("Status", stored);
		} catch (Exception e) {
			return stored;
		}
	}
}
