package com.adventnet.sym.adsm.mobilesso;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The auth tokens (tickets) of the REST API and the mobile app, kept in AdmpMobileAuthTokens: one
 * row a token (UNIQUE_ID, AuthToken, LOGIN_ID of the technician it signs in, AUTHTOKEN_NAME,
 * SCOPES, TIME_GENERATED, TIME_LAST_ACCESSED, ValidDate (0: never expires), the generator's login
 * and name, the addresses it was generated from and last used from). Tokens once read are kept in
 * a cache by token; removing or invalidating a token drops it from both.
 */
public class TicketHandler {

	private static Logger logger = Logger.getLogger(TicketHandler.class.getName());

	public static final String TOKEN_TABLE = "AdmpMobileAuthTokens";

	private static volatile TicketHandler instance = null;

	private final Map<String, Ticket> ticketCache = new ConcurrentHashMap<String, Ticket>();

	private TicketHandler() {
	}

	public static TicketHandler getInstance() {
		if (instance == null) {
			synchronized (TicketHandler.class) {
				if (instance == null) {
					instance = new TicketHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Stores a new token for the technician (loginId) and answers it: 36 characters, generated at
	 * random. validDate: the time (ms) it is valid until, 0 for never.
	 */
	public String createAuthToken(Long loginId, String authTokenName, String scopes, long validDate, Long generatorLoginId, String generatorName, HttpServletRequest request) throws Exception {
		String authToken = UUID.randomUUID().toString();
		Row row = new Row(TOKEN_TABLE);
		row.set("LOGIN_ID", loginId);
		row.set("AuthToken", authToken);
		row.set("AUTHTOKEN_NAME", authTokenName);
		row.set("SCOPES", scopes);
		row.set("TIME_GENERATED", System.currentTimeMillis());
		row.set("TIME_LAST_ACCESSED", 0L);
		row.set("ValidDate", validDate);
		row.set("GENERATOR_LOGIN_ID", generatorLoginId);
		row.set("GENERATOR_NAME", generatorName);
		row.set("IP_ADDRESS_GENERATED", request == null ? null : request.getRemoteAddr());
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		CommonUtil.getPersistence().add(dataObject);
		return authToken;
	}

	/** The ticket of the token, from the cache or else from its row; null for an unknown token. */
	public Ticket getTicketFrmCache(String authToken) {
		if (authToken == null) {
			return null;
		}
		Ticket ticket = ticketCache.get(authToken);
		if (ticket != null) {
			return ticket;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, new Criteria(Column.getColumn(TOKEN_TABLE, "AuthToken"), authToken, QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				return null;
			}
			ticket = new Ticket(dataObject.getFirstRow(TOKEN_TABLE));
			ticketCache.put(authToken, ticket);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read an auth token", e);
		}
		return ticket;
	}

	/** Records the use of the ticket: the time, the caller's address and user agent. */
	public void updateTicket(HttpServletRequest request, Ticket ticket) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, new Criteria(Column.getColumn(TOKEN_TABLE, "AuthToken"), ticket.getAuthToken(), QueryConstants.EQUAL));
			if (dataObject.isEmpty()) {
				ticketCache.remove(ticket.getAuthToken());
				return;
			}
			Row row = dataObject.getFirstRow(TOKEN_TABLE);
			row.set("TIME_LAST_ACCESSED", System.currentTimeMillis());
			row.set("IP_ADDRESS_LAST_ACCESSED", request.getRemoteAddr());
			row.set("USER_AGENT_LAST_ACCESSED", request.getHeader("User-Agent"));
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot record the use of an auth token", e);
		}
	}

	/** Removes every token of the technician, as a reset of that technician's password requires. */
	public void invalidateTickets(Long loginId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(TOKEN_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, criteria);
			Iterator rows = dataObject.getRows(TOKEN_TABLE);
			while (rows.hasNext()) {
				ticketCache.remove((String) ((Row) rows.next()).get("AuthToken"));
			}
			CommonUtil.getPersistence().delete(criteria);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot invalidate the auth tokens of " + loginId, e);
		}
	}

	/** Removes the token whose UNIQUE_ID this is. */
	public static void removeAuthToken(String uniqueId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(TOKEN_TABLE, "UNIQUE_ID"), Long.valueOf(uniqueId.trim()), QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get(TOKEN_TABLE, criteria);
		if (!dataObject.isEmpty()) {
			getInstance().ticketCache.remove((String) dataObject.getFirstRow(TOKEN_TABLE).get("AuthToken"));
		}
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * The tokens that match the criteria (null: every token) and, unless loginId is the
	 * administrator's, belong to loginId, sorted by the column.
	 */
	public static DataObject getAllAuthTicketRows(Criteria criteria, Long loginId, String sortColumn, boolean ascending) throws Exception {
		SelectQuery query = getQuery(criteria, loginId);
		query.addSortColumn(new SortColumn(Column.getColumn(TOKEN_TABLE, sortColumn), ascending));
		return CommonUtil.getPersistence().get(query);
	}

	/** One page (startIndex from 1, range rows) of the tokens getAllAuthTicketRows answers. */
	public static DataObject getAuthTicketRows(Criteria criteria, Long loginId, Integer startIndex, Integer range, String sortColumn, Boolean ascending) throws Exception {
		SelectQuery query = getQuery(criteria, loginId);
		query.addSortColumn(new SortColumn(Column.getColumn(TOKEN_TABLE, sortColumn), ascending == null || ascending.booleanValue()));
		query.setRange(new Range(startIndex, range));
		return CommonUtil.getPersistence().get(query);
	}

	/** How many tokens getAllAuthTicketRows answers. */
	public static Integer getAuthTicketCount(Criteria criteria, Long loginId) throws Exception {
		return getAllAuthTicketRows(criteria, loginId, "UNIQUE_ID", true).size(TOKEN_TABLE);
	}

	private static SelectQuery getQuery(Criteria criteria, Long loginId) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(TOKEN_TABLE));
		query.addSelectColumn(Column.getColumn(TOKEN_TABLE, "*"));
		Criteria selection = criteria;
		if (loginId != null && loginId.compareTo(CommonUtil.ADMIN_LOGIN_ID) != 0) {
			Criteria own = new Criteria(Column.getColumn(TOKEN_TABLE, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			selection = selection == null ? own : selection.and(own);
		}
		if (selection != null) {
			query.setCriteria(selection);
		}
		return query;
	}
}
