/*
 * Keeps a running total of carried-out requests for each API id, one table row per id. getInstance
 * hands out a single shared handler, and updateCount reads the row for the id, inserts it on first
 * use or adds to its total otherwise, then writes it back. The API ids below are the keys stored
 * in API_ID.
 */
package com.adventnet.sym.adsm.common.server.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts the management API requests that were carried out, per API (ADSMAPIRequestsCount:
 * API_ID, REQUEST_COUNT), for the limits that the licence sets on API use.
 */
public class APIRequestsCountHandler
{
	private static final Logger LOGGER = Logger.getLogger(APIRequestsCountHandler.class.getName());
	private static final String TABLE = "ADSMAPIRequestsCount";

	/**
	 * The ids run from 1 to 18 with no gaps, and each is stored as API_ID, so an existing id must
	 * not be renumbered or rows already counted would be read under another API.
	 */
	public static final Long RESET_USER_PASSWORD_API_ID = 1L;
	public static final Long UNLOCK_USER_API_ID = 2L;
	public static final Long ENABLE_USER_API_ID = 3L;
	public static final Long DISABLE_USER_API_ID = 4L;
	public static final Long DELETE_USER_API_ID = 5L;
	public static final Long MOVE_USER_API_ID = 6L;
	public static final Long MODIFY_DEPARTMENT_API_ID = 7L;
	public static final Long MODIFY_MANAGER_API_ID = 8L;
	public static final Long ADD_USERS_TO_GROUP = 9L;
	public static final Long REMOVE_USERS_FROM_GROUP = 10L;
	public static final Long RESET_COMPUTER_PASSWORD_API_ID = 11L;
	public static final Long ENABLE_COMPUTER_API_ID = 12L;
	public static final Long DISABLE_COMPUTER_API_ID = 13L;
	public static final Long DELETE_COMPUTER_API_ID = 14L;
	public static final Long MOVE_COMPUTER_API_ID = 15L;
	public static final Long ADD_COMPUTERS_TO_GROUP = 16L;
	public static final Long REMOVE_COMPUTERS_FROM_GROUP = 17L;
	public static final Long DELETE_OU_API_ID = 18L;

	private static APIRequestsCountHandler instance = null;

	private APIRequestsCountHandler()
	{
	}

	/**
	 * Synchronized so that two threads calling this first at the same time cannot both create a
	 * handler.
	 */
	public static synchronized APIRequestsCountHandler getInstance()
	{
		if (instance == null)
		{
			instance = new APIRequestsCountHandler();
		}
		return instance;
	}

	/** Adds count to the requests of the API. */
	public synchronized void updateCount(Long apiId, int count)
	{
		try
		{
			// The whole read, add and write runs under this instance's lock, so concurrent calls
			// through the shared handler cannot both read the same total and lose one increment.
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "API_ID"), apiId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
			if (dataObject.isEmpty())
			{
				Row row = new Row(TABLE);
				row.set("API_ID", apiId);
				row.set("REQUEST_COUNT", Long.valueOf(count));
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
			else
			{
				Row row = dataObject.getFirstRow(TABLE);
				Long current = (Long) row.get("REQUEST_COUNT");
				// A stored null counts as 0; with 41 stored and a count of 3, the row becomes 44.
				row.set("REQUEST_COUNT", (current == null ? 0L : current) + count);
				dataObject.updateRow(row);
				DataAccess.update(dataObject);
			}
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so a count that cannot be stored never raises an
			// exception to the caller.
			LOGGER.log(Level.WARNING, "Cannot count a request of API " + apiId, e);
		}
	}
}
