package com.adventnet.sym.adsm.common.server.queue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The table queues of the object classes. A run (a sync, a report, a bulk action) registers the
 * object class ids and the tables it fills, each with its columns in the order of its rows
 * (registerForUpdate), queues its rows on the queue of an object class under the registration id
 * (getQueue(id).updateData), posts them to the database (postNativeData) and ends the registration
 * (deRegister). A registration made with a multi-DC temp table merges that table into the base
 * tables when it is posted, and drops it when it ends.
 */
public class QueueHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	/** A registration that saw no row for this long belongs to a run that died (cleanUp). */
	private static final long STALE_AFTER = 24L * 60 * 60 * 1000;

	public static QueueHandler instance = null;

	private final Map<Integer, Queue> queues = new HashMap<Integer, Queue>();
	private final Map<Long, Registration> registrations = new HashMap<Long, Registration>();
	private long lastRegId = 0;

	static class Registration
	{
		Long id;
		ArrayList objectIds;
		/** table -> its columns in row order */
		Hashtable tableColumns;
		String tempTableName;
		volatile long lastUsed = System.currentTimeMillis();
	}

	public static synchronized QueueHandler getInstance()
	{
		if (instance == null)
		{
			instance = new QueueHandler();
		}
		return instance;
	}

	/** Registers a run's object class ids and tables (table -> its columns in row order); returns the registration id. */
	public synchronized Long registerForUpdate(ArrayList objectIds, Hashtable tableColumns)
	{
		Registration r = new Registration();
		long id = Math.max(System.currentTimeMillis(), lastRegId + 1);
		lastRegId = id;
		r.id = Long.valueOf(id);
		r.objectIds = objectIds == null ? new ArrayList() : new ArrayList(objectIds);
		r.tableColumns = tableColumns == null ? new Hashtable() : tableColumns;
		registrations.put(r.id, r);
		LOGGER.log(Level.FINE, "Queue registration {0}: classes {1}, tables {2}", new Object[] { r.id, r.objectIds, r.tableColumns.keySet() });
		return r.id;
	}

	/** As registerForUpdate, for a run that fills the multi-DC temp table. */
	public synchronized Long registerForUpdateWithTempTable(ArrayList objectIds, Hashtable tableColumns, String tempTableName)
	{
		Long id = registerForUpdate(objectIds, tableColumns);
		registrations.get(id).tempTableName = tempTableName;
		return id;
	}

	/** The queue of the object class id. */
	public synchronized Queue getQueue(Integer objectClassId)
	{
		Queue queue = queues.get(objectClassId);
		if (queue == null)
		{
			queue = new Queue(objectClassId);
			queues.put(objectClassId, queue);
		}
		return queue;
	}

	/** The object class id whose queue has that name (ADSMObjectClasses.QUEUE_NAME); null when none has. */
	public Integer getObjectIdFromQueueName(String queueName)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("SELECT OBJECT_ID FROM ADSMObjectClasses WHERE QUEUE_NAME = ?");
			ps.setString(1, queueName);
			ResultSet rs = ps.executeQuery();
			Integer id = rs.next() ? Integer.valueOf(rs.getInt(1)) : null;
			rs.close();
			return id;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "No object class for the queue " + queueName, e);
			return null;
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	/**
	 * Writes every row queued under the registration, on every queue, to the database; a multi-DC
	 * temp table is then merged into its base tables.
	 */
	public void postNativeData(Long regId)
	{
		List<Queue> all;
		synchronized (this)
		{
			all = new ArrayList<Queue>(queues.values());
		}
		for (Queue queue : all)
		{
			queue.updateData(regId);
		}
		Registration r = getRegistration(regId);
		if (r != null && r.tempTableName != null)
		{
			mergeMultiDCTable(r.tempTableName);
		}
	}

	/** Ends the registration: rows not posted are dropped, and so is its multi-DC temp table. */
	public void deRegister(Long regId)
	{
		Registration r;
		List<Queue> all;
		synchronized (this)
		{
			r = registrations.remove(regId);
			all = new ArrayList<Queue>(queues.values());
		}
		for (Queue queue : all)
		{
			queue.discard(regId);
		}
		if (r != null && r.tempTableName != null)
		{
			QueueUtil.dropTempTable(r.tempTableName);
		}
	}

	/** The ids of the registrations in force. */
	public synchronized ArrayList getActiveRegID()
	{
		return new ArrayList(registrations.keySet());
	}

	/** Ends the registrations that saw no row for a day: their runs died without ending them. */
	public void cleanUp()
	{
		ArrayList<Long> stale = new ArrayList<Long>();
		synchronized (this)
		{
			long now = System.currentTimeMillis();
			for (Registration r : registrations.values())
			{
				if (now - r.lastUsed > STALE_AFTER)
				{
					stale.add(r.id);
				}
			}
		}
		for (Long id : stale)
		{
			LOGGER.log(Level.INFO, "Ending the stale queue registration {0}", id);
			deRegister(id);
		}
	}

	synchronized Registration getRegistration(Long regId)
	{
		Registration r = regId == null ? null : registrations.get(regId);
		if (r != null)
		{
			r.lastUsed = System.currentTimeMillis();
		}
		return r;
	}

	/** Each base table takes the values the domain controllers gave (the later logon, the sum of counts, ...), by UNIQUE_ID. */
	private void mergeMultiDCTable(String tempTableName)
	{
		Hashtable sources = QueueUtil.getMDCSourceTables(tempTableName);
		if (sources == null)
		{
			return;
		}
		for (Enumeration e = sources.keys(); e.hasMoreElements();)
		{
			String baseTable = (String) e.nextElement();
			List<String> columns = new ArrayList<String>();
			for (Object c : (List) sources.get(baseTable))
			{
				if (!"UNIQUE_ID".equalsIgnoreCase((String) c))
				{
					columns.add((String) c);
				}
			}
			if (columns.isEmpty())
			{
				continue;
			}
			String sql = QueryGeneratorFactory.getInstance().getQueryGenerator(Boolean.FALSE).getMDCUpdateQuery(baseTable, tempTableName, columns, baseTable + ".UNIQUE_ID = " + tempTableName + ".UNIQUE_ID");
			DBUtil.executeQuery(sql);
		}
	}
}
