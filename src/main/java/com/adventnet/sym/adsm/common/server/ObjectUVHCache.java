package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The unique ids (UNIQUE_ID, the "UVH" of the tables) of the directory objects the product keeps:
 * each object's id with its GUID, DN, object class id and domain. The ids live in
 * ADSMADUVHVsGuidMapping; the base tables of the object classes carry the same UNIQUE_ID. An object
 * gets its id the first time a sync meets its GUID (getUniqueIdForGuid); a container that is no
 * synced object (CN=Users, a domain root) gets a key of its own the first time its DN is asked for
 * (getContainerKey), which the OU of that DN keeps when a sync meets it later. Lookups that miss
 * the cache read the mapping table and the base tables.
 */
public class ObjectUVHCache
{
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	private static final String TABLE = "ADSMADUVHVsGuidMapping";
	private static final Integer USER = Integer.valueOf(1);
	private static final Integer GROUP = Integer.valueOf(2);
	private static final Integer COMPUTER = Integer.valueOf(3);
	private static final Integer CONTACT = Integer.valueOf(4);
	private static final Integer OU = Integer.valueOf(5);

	private static ObjectUVHCache instance = null;

	private final Map<Long, Entry> byId = new HashMap<Long, Entry>();
	private final Map<String, Entry> byGuid = new HashMap<String, Entry>();
	private final Map<String, Entry> byDn = new HashMap<String, Entry>();
	private final HashSet<Long> changed = new HashSet<Long>();
	private final Map<Long, Long> primaryGroups = new HashMap<Long, Long>();
	/** object class id -> base table, of the classes whose base table carries UNIQUE_ID and OBJECT_GUID */
	private final Map<Integer, String> baseTables = new LinkedHashMap<Integer, String>();
	private long nextId = 1;

	private static class Entry
	{
		Long id;
		String guid;
		String dn;
		Integer type;
		String domain;
	}

	public static synchronized ObjectUVHCache getInstance()
	{
		if (instance == null)
		{
			boolean ready = RelationalAPI.getInstance().isInitialized();
			ObjectUVHCache cache = new ObjectUVHCache();
			cache.load();
			if (!ready)
			{
				return cache;
			}
			instance = cache;
		}
		return instance;
	}

	/** The object's id, given to it now when the GUID is new; as text. */
	public static String getUniqueIdForGuid(String guid, Integer objectClassId, String domainName)
	{
		Long id = getInstance().getUniqueIdForObject(guid, null, objectClassId, domainName);
		return id == null ? null : id.toString();
	}

	/** The id of the object of that class and GUID; null when none is known. */
	public static Long getUniqueId(Integer objectClassId, String guid)
	{
		ObjectUVHCache cache = getInstance();
		synchronized (cache)
		{
			Entry e = cache.findByGuid(guid);
			return e == null || (objectClassId != null && e.type != null && !objectClassId.equals(e.type)) ? null : e.id;
		}
	}

	/** The id of the object of that GUID in the base table's class; null when none is known. */
	public static Long getUniqueId(String baseTableName, String guid)
	{
		ObjectUVHCache cache = getInstance();
		synchronized (cache)
		{
			Integer classId = null;
			for (Map.Entry<Integer, String> t : cache.baseTables.entrySet())
			{
				if (t.getValue().equalsIgnoreCase(baseTableName))
				{
					classId = t.getKey();
				}
			}
			return getUniqueId(classId, guid);
		}
	}

	/** The id of the object of that GUID, of any class; null when none is known. */
	public synchronized Long getUniqueId(String guid)
	{
		Entry e = findByGuid(guid);
		return e == null ? null : e.id;
	}

	public Long getUserUVH(String guid)
	{
		return getUniqueId(USER, guid);
	}

	public Long getGroupUVH(String guid)
	{
		return getUniqueId(GROUP, guid);
	}

	public Long getComputerUVH(String guid)
	{
		return getUniqueId(COMPUTER, guid);
	}

	public Long getContactUVH(String guid)
	{
		return getUniqueId(CONTACT, guid);
	}

	/**
	 * The object's id, given to it now when the GUID is new: a container key already given to its
	 * DN is kept. The DN and class, when given, are recorded with it.
	 */
	public synchronized Long getUniqueIdForObject(String guid, String dn, Integer objectClassId, String domainName)
	{
		if (guid == null || guid.trim().isEmpty())
		{
			return null;
		}
		Entry e = findByGuid(guid);
		if (e == null && dn != null)
		{
			Entry container = findByDn(dn);
			if (container != null && container.guid == null)
			{
				e = container;
				e.guid = guid;
				byGuid.put(guidKey(guid), e);
				changed.add(e.id);
			}
		}
		if (e == null)
		{
			e = new Entry();
			e.id = Long.valueOf(nextId++);
			e.guid = guid;
			e.dn = dn;
			e.type = objectClassId;
			e.domain = domainName;
			put(e);
			insert(e);
			return e.id;
		}
		if (e.type == null && objectClassId != null)
		{
			e.type = objectClassId;
			changed.add(e.id);
		}
		if (e.domain == null && domainName != null)
		{
			e.domain = domainName;
			changed.add(e.id);
		}
		if (dn != null)
		{
			setDn(e, dn);
		}
		return e.id;
	}

	/** Records the DN of the object of that id (a moved or renamed object keeps its id). */
	public synchronized void addDnToHash(String dn, Long uniqueId, Integer objectClassId)
	{
		Entry e = uniqueId == null ? null : findById(uniqueId);
		if (e == null || dn == null || dn.isEmpty())
		{
			return;
		}
		if (e.type == null && objectClassId != null)
		{
			e.type = objectClassId;
			changed.add(e.id);
		}
		setDn(e, dn);
	}

	public synchronized String getDN(Long uniqueId)
	{
		Entry e = uniqueId == null ? null : findById(uniqueId);
		return e == null ? null : e.dn;
	}

	public synchronized String getGuid(Long uniqueId)
	{
		Entry e = uniqueId == null ? null : findById(uniqueId);
		return e == null ? null : e.guid;
	}

	public synchronized String getDnFromGuid(String guid)
	{
		Entry e = findByGuid(guid);
		return e == null ? null : e.dn;
	}

	/** The object class id of the object of that GUID; null when none is known. */
	public synchronized Integer getObjectIdForGuid(String guid)
	{
		Entry e = findByGuid(guid);
		return e == null ? null : e.type;
	}

	/** The id of the object of that DN, of any class; null when none is known. */
	public synchronized Long getUniqueIdFromDNString(String dn)
	{
		Entry e = findByDn(dn);
		return e == null || e.guid == null ? null : e.id;
	}

	/** The id of the object of that DN and class; null when none is known. */
	public synchronized Long getUniqueIdForDN(String dn, Integer objectClassId)
	{
		Entry e = findByDn(dn);
		return e == null || e.guid == null || (objectClassId != null && !objectClassId.equals(e.type)) ? null : e.id;
	}

	public Long getGroupUVHFromDN(String dn)
	{
		return getUniqueIdForDN(dn, GROUP);
	}

	/**
	 * The key of a container (an OU, a container such as CN=Users, a domain root) by its DN, as the
	 * OU_UNIQUE_ID of the objects in it: the OU's id, else a key given to the DN now.
	 */
	public synchronized Long getContainerKey(String containerDN)
	{
		if (containerDN == null || containerDN.trim().isEmpty())
		{
			return null;
		}
		Entry e = findByDn(containerDN);
		if (e == null)
		{
			e = new Entry();
			e.id = Long.valueOf(nextId++);
			e.dn = containerDN;
			put(e);
			insert(e);
		}
		return e.id;
	}

	/** The keys of the container and of every OU and container beneath it. */
	public synchronized HashSet<Long> allNestedOUsKey(String containerDN)
	{
		HashSet<Long> keys = new HashSet<Long>();
		Long own = getContainerKey(containerDN);
		if (own != null)
		{
			keys.add(own);
			String suffix = "," + dnKey(containerDN);
			for (Entry e : byId.values())
			{
				if (e.dn != null && (e.type == null || OU.equals(e.type)) && dnKey(e.dn).endsWith(suffix))
				{
					keys.add(e.id);
				}
			}
		}
		return keys;
	}

	/** Records the primary group (by id) of the user or computer (by id) that the last sync read. */
	public synchronized void setObjectUVHVsPrimaryGroupUVH(Long objectUniqueId, Long primaryGroupUniqueId)
	{
		primaryGroups.put(objectUniqueId, primaryGroupUniqueId);
	}

	public synchronized Long getPrimaryGroupUVH(Long objectUniqueId)
	{
		return primaryGroups.get(objectUniqueId);
	}

	/** Writes the changed DNs, classes and domains of the domain's objects (of all when null) to the mapping table. */
	public synchronized void updateDB(String domainName)
	{
		if (changed.isEmpty())
		{
			return;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("UPDATE " + TABLE + " SET OBJECT_GUID = ?, DISTINGUISHED_NAME = ?, OBJECT_TYPE_ID = ?, DOMAIN_NAME = ? WHERE UNIQUE_ID = ?");
			List<Long> written = new ArrayList<Long>();
			for (Long id : changed)
			{
				Entry e = byId.get(id);
				if (e == null || (domainName != null && e.domain != null && !domainName.equalsIgnoreCase(e.domain)))
				{
					continue;
				}
				ps.setString(1, e.guid);
				ps.setString(2, e.dn);
				setInteger(ps, 3, e.type);
				ps.setString(4, e.domain);
				ps.setLong(5, e.id.longValue());
				ps.addBatch();
				written.add(id);
			}
			int[] counts = ps.executeBatch();
			for (int i = 0; i < counts.length && i < written.size(); i++)
			{
				if (counts[i] == 0)
				{
					insert(byId.get(written.get(i)));
				}
			}
			changed.removeAll(written);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The object ids of " + domainName + " could not be written", e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	private void setDn(Entry e, String dn)
	{
		if (dn.equals(e.dn))
		{
			return;
		}
		if (e.dn != null && byDn.get(dnKey(e.dn)) == e)
		{
			byDn.remove(dnKey(e.dn));
		}
		e.dn = dn;
		byDn.put(dnKey(dn), e);
		changed.add(e.id);
	}

	private void put(Entry e)
	{
		byId.put(e.id, e);
		if (e.guid != null)
		{
			byGuid.put(guidKey(e.guid), e);
		}
		if (e.dn != null)
		{
			byDn.put(dnKey(e.dn), e);
		}
		if (e.id.longValue() >= nextId)
		{
			nextId = e.id.longValue() + 1;
		}
	}

	private Entry findByGuid(String guid)
	{
		if (guid == null || guid.trim().isEmpty())
		{
			return null;
		}
		Entry e = byGuid.get(guidKey(guid));
		if (e == null)
		{
			String bare = guidKey(guid);
			String lower = bare.toLowerCase(Locale.ROOT);
			read("OBJECT_GUID IN (?, ?, ?, ?)", "{" + bare + "}", bare, "{" + lower + "}", lower);
			e = byGuid.get(bare);
		}
		return e;
	}

	private Entry findByDn(String dn)
	{
		if (dn == null || dn.trim().isEmpty())
		{
			return null;
		}
		Entry e = byDn.get(dnKey(dn));
		if (e == null)
		{
			read("LOWER(DISTINGUISHED_NAME) = ?", dnKey(dn));
			e = byDn.get(dnKey(dn));
		}
		return e;
	}

	private Entry findById(Long id)
	{
		Entry e = byId.get(id);
		if (e == null)
		{
			read("UNIQUE_ID = ?", id);
			e = byId.get(id);
		}
		return e;
	}

	private static String guidKey(String guid)
	{
		return guid.trim().replace("{", "").replace("}", "").toUpperCase(Locale.ROOT);
	}

	private static String dnKey(String dn)
	{
		return dn.trim().toLowerCase(Locale.ROOT);
	}

	/** Reads every id of the mapping table and of the base tables, and the classes' base tables. */
	private void load()
	{
		if (!RelationalAPI.getInstance().isInitialized())
		{
			return;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("SELECT OBJECT_ID, BASE_TABLE FROM ADSMObjectClasses ORDER BY OBJECT_ID");
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				String table = rs.getString(2);
				TableDefinition def = table == null || TABLE.equalsIgnoreCase(table) ? null : MetaDataUtil.getTableDefinitionByName(table);
				if (def != null && def.hasColumn("UNIQUE_ID") && def.hasColumn("OBJECT_GUID"))
				{
					baseTables.put(Integer.valueOf(rs.getInt(1)), table);
				}
			}
			rs.close();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The object classes could not be read", e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
		read(null);
	}

	/**
	 * Reads the ids that match the condition (all when null) from the mapping table, then from the
	 * base tables those the mapping table lacks.
	 */
	private void read(String condition, Object... values)
	{
		if (!RelationalAPI.getInstance().isInitialized())
		{
			return;
		}
		Connection con = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			String where = condition == null ? "" : " WHERE " + condition;
			readRows(con, "SELECT UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, OBJECT_TYPE_ID, DOMAIN_NAME FROM " + TABLE + where, values);
			for (Map.Entry<Integer, String> t : baseTables.entrySet())
			{
				readRows(con, "SELECT UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, " + t.getKey() + ", DOMAIN_NAME FROM " + t.getValue() + where, values);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The object ids could not be read", e);
		}
		finally
		{
			DBUtil.safeClose(null, null, null, null, con);
		}
	}

	private void readRows(Connection con, String sql, Object[] values) throws Exception
	{
		PreparedStatement ps = con.prepareStatement(sql);
		try
		{
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				long id = rs.getLong(1);
				if (rs.wasNull() || byId.containsKey(Long.valueOf(id)))
				{
					continue;
				}
				Entry e = new Entry();
				e.id = Long.valueOf(id);
				e.guid = rs.getString(2);
				e.dn = rs.getString(3);
				int type = rs.getInt(4);
				e.type = rs.wasNull() ? null : Integer.valueOf(type);
				e.domain = rs.getString(5);
				if (e.guid != null && byGuid.containsKey(guidKey(e.guid)))
				{
					continue;
				}
				put(e);
			}
			rs.close();
		}
		finally
		{
			ps.close();
		}
	}

	private void insert(Entry e)
	{
		if (!RelationalAPI.getInstance().isInitialized())
		{
			return;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("INSERT INTO " + TABLE + " (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, OBJECT_TYPE_ID, DOMAIN_NAME) VALUES (?, ?, ?, ?, ?) ON CONFLICT (UNIQUE_ID) DO NOTHING");
			ps.setLong(1, e.id.longValue());
			ps.setString(2, e.guid);
			ps.setString(3, e.dn);
			setInteger(ps, 4, e.type);
			ps.setString(5, e.domain);
			ps.executeUpdate();
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "The id of " + (e.guid != null ? e.guid : e.dn) + " could not be written", ex);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	private static void setInteger(PreparedStatement ps, int index, Integer value) throws Exception
	{
		if (value == null)
		{
			ps.setNull(index, Types.INTEGER);
		}
		else
		{
			ps.setInt(index, value.intValue());
		}
	}
}
