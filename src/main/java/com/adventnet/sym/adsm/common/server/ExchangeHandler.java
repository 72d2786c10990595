/*
 * The Exchange data that the domain sync reads from the directory: the Exchange servers of the
 * organisation (ADSMExchangeServers, with the quotas of their mailbox databases), the offline
 * address books (ADSMExchangeOfflineAddressLists) and the mailboxes (ADSMMailBoxObjects, through
 * MailBoxObjectListener); and the lookups of a mailbox's server and store.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExchangeHandler {

	private static final Logger LOGGER = Logger.getLogger("ADHandlerLogger");

	private static final String SERVERS = "ADSMExchangeServers";
	private static final String OALS = "ADSMExchangeOfflineAddressLists";
	private static final String MAILBOXES = "ADSMMailBoxObjects";

	private static String exchangeContainer(Properties details) {
		String config = details.getProperty("CONFIGURATION_NAMING_CONTEXT", "CN=Configuration," + details.getProperty("DEFAULT_NAMING_CONTEXT"));
		return "CN=Microsoft Exchange,CN=Services," + config;
	}

	private static String first(Properties row, String attribute) {
		ArrayList values = (ArrayList) row.get(attribute);
		return values == null || values.isEmpty() ? null : values.get(0).toString();
	}

	/**
	 * Reads the Exchange servers of the domain's organisation from the directory and replaces the
	 * domain's rows of ADSMExchangeServers: name, DN, legacy DN, database availability group and the
	 * store with its quotas (one row per mailbox database of the server, one row when it has none).
	 */
	public static void addExchangeServers(String domainName, Long loginId, boolean isDeleteOld) {
		try {
			Properties details = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			String base = exchangeContainer(details);
			ArrayList servers = ADHandler.getObjectsWithOutListener(details, base, new ArrayList(Arrays.asList("name", "distinguishedName", "legacyExchangeDN", "msExchMDBAvailabilityGroupLink", "serialNumber")), "(objectClass=msExchExchangeServer)");
			ArrayList stores = ADHandler.getObjectsWithOutListener(details, base, new ArrayList(Arrays.asList("distinguishedName", "msExchOwningServer", "mDBStorageQuota", "mDBOverQuotaLimit", "mDBOverHardQuotaLimit")), "(objectClass=msExchPrivateMDB)");
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (Object o : servers) {
				Properties server = (Properties) o;
				String serverDN = first(server, "distinguishedName");
				String dag = first(server, "msExchMDBAvailabilityGroupLink");
				List<Properties> own = new ArrayList<Properties>();
				for (Object s : stores) {
					if (serverDN.equalsIgnoreCase(first((Properties) s, "msExchOwningServer"))) {
						own.add((Properties) s);
					}
				}
				if (own.isEmpty()) {
					own.add(null);
				}
				for (Properties store : own) {
					Row r = new Row(SERVERS);
					r.set("DOMAIN_NAME", domainName);
					r.set("SERVER_DN", serverDN);
					r.set("SERVER_NAME", first(server, "name"));
					r.set("LEGACY_EXCHANGE_DN", first(server, "legacyExchangeDN"));
					r.set("DAG_NAME", dag == null ? null : dag.substring(dag.indexOf('=') + 1, dag.indexOf(',')));
					if (store != null) {
						r.set("STORE_DN", first(store, "distinguishedName"));
						r.set("WARNING_QUOTA", first(store, "mDBStorageQuota"));
						r.set("SEND_QUOTA", first(store, "mDBOverQuotaLimit"));
						r.set("RECEIVE_QUOTA", first(store, "mDBOverHardQuotaLimit"));
					}
					dataObject.addRow(r);
				}
			}
			if (isDeleteOld) {
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SERVERS, "DOMAIN_NAME"), domainName, 0));
			}
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Exchange servers of " + domainName + " not read", e);
		}
	}

	/** Reads the offline address books of the organisation and replaces the domain's rows. */
	public static void addExchangeOfflineAddressList(String domainName, Long loginId, boolean isDeleteOld) {
		try {
			Properties details = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			ArrayList oals = ADHandler.getObjectsWithOutListener(details, exchangeContainer(details), new ArrayList(Arrays.asList("name", "distinguishedName", "offLineABServer", "msExchOABDefault")), "(objectClass=msExchOAB)");
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (Object o : oals) {
				Properties oal = (Properties) o;
				Row r = new Row(OALS);
				r.set("DOMAIN_NAME", domainName);
				r.set("NAME", first(oal, "name"));
				r.set("DISTINGUISHED_NAME", first(oal, "distinguishedName"));
				r.set("SERVER_DN", first(oal, "offLineABServer"));
				r.set("IS_DEFAULT", Boolean.valueOf("TRUE".equalsIgnoreCase(first(oal, "msExchOABDefault"))));
				dataObject.addRow(r);
			}
			if (isDeleteOld) {
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(OALS, "DOMAIN_NAME"), domainName, 0));
			}
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Offline address lists of " + domainName + " not read", e);
		}
	}

	/** Reads the domain's mailboxes into ADSMMailBoxObjects (the old rows replaced when asked). */
	public static void addMailBoxObjects(String domainName, Long loginId, boolean isDeleteOld) {
		new MailBoxObjectListener(domainName).addMailBoxObjects(isDeleteOld, loginId);
	}

	/** As addMailBoxObjects; with isWait the call returns once the mailboxes are written. */
	public static void addMailBoxObjects(String domainName, Long loginId, boolean isDeleteOld, boolean isWait) {
		MailBoxObjectListener listener = new MailBoxObjectListener(domainName);
		listener.addMailBoxObjects(isDeleteOld, loginId);
		while (isWait && !listener.isCompleted()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	private static Row mailbox(String guid) throws Exception {
		String g = guid.replace("{", "").replace("}", "");
		DataObject d = CommonUtil.getPersistence().get(MAILBOXES, new Criteria(Column.getColumn(MAILBOXES, "OBJECT_GUID"), new String[] { g, "{" + g + "}" }, 8, false));
		return d.isEmpty() ? null : d.getFirstRow(MAILBOXES);
	}

	/** The name of the server holding the mailbox of the object with the GUID; null when it has none. */
	public static String getMailServer(String guid) {
		try {
			Row r = mailbox(guid);
			return r == null ? null : (String) r.get("MAIL_SERVER");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Mail server of " + guid + " not read", e);
			return null;
		}
	}

	/** The DN of the mailbox store (database) of the object with the GUID; "" when it has none. */
	public static String getMailBoxSoreFromGUID(String guid) {
		try {
			Row r = mailbox(guid);
			return r == null || r.get("HOME_MDB") == null ? "" : (String) r.get("HOME_MDB");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Mailbox store of " + guid + " not read", e);
			return "";
		}
	}
}
