package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the domain-based DFS namespaces of each domain (ADSMDFSNamespaces), read from the DFS
 * configuration container of the directory, and pages through them for the namespace popups. A
 * namespace is configured for management when ADSMFileSystems holds its GUID with the DFS storage
 * type; the queries that take a join flag or a join table match the two tables on OBJECT_GUID,
 * so that a criteria on ADSMFileSystems (the technician's DFS servers) narrows the namespaces.
 */
public class ManageDFSNamespaceList {

	private static final Logger LOGGER = Logger.getLogger(ManageDFSNamespaceList.class.getName());

	/** Version 2 namespaces, and the older version 1 ones (fTDfs). */
	private static final String NAMESPACE_FILTER = "(|(objectClass=msDFS-Namespacev2)(objectClass=fTDfs))";

	/**
	 * Reads the namespaces of the domain from CN=Dfs-Configuration,CN=System of its naming context
	 * and replaces the domain's rows with them. A domain that cannot be read keeps its rows.
	 */
	public static void getAllDFSNamespaces(String domainName, Long loginId) {
		try {
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			String namingContext = domainDetails.getProperty("DEFAULT_NAMING_CONTEXT");
			ArrayList<String> attributes = new ArrayList<String>();
			attributes.add("cn");
			attributes.add("objectGUID");
			ArrayList namespaces = ADHandler.getObjectsWithOutListener(domainDetails, "CN=Dfs-Configuration,CN=System," + namingContext, attributes, NAMESPACE_FILTER);

			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for (Object o : namespaces) {
				Properties namespace = (Properties) o;
				String name = first(namespace, "cn");
				if (name == null) {
					continue;
				}
				Row row = new Row(FileSystemConstant.ADSMDFSNamespaces);
				row.set(FileSystemConstant.DISPLAY_NAME, name);
				row.set(FileSystemConstant.OBJECT_GUID, first(namespace, "objectGUID"));
				row.set(FileSystemConstant.ENTRY_PATH, "\\\\" + domainName + "\\" + name);
				row.set(FileSystemConstant.DOMAIN_NAME, domainName);
				dataObject.addRow(row);
			}
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(FileSystemConstant.ADSMDFSNamespaces, FileSystemConstant.DOMAIN_NAME), domainName, 0));
			if (!dataObject.isEmpty()) {
				CommonUtil.getPersistence().add(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The DFS namespaces of " + domainName + " could not be read", e);
		}
	}

	private static String first(Properties props, String attribute) {
		ArrayList values = (ArrayList) props.get(attribute);
		return values == null || values.isEmpty() ? null : (String) values.get(0);
	}

	private static SelectQuery namespaceQuery(Criteria criteria, String tableName, boolean joinFileSystems) {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		if (joinFileSystems) {
			query.addJoin(new Join(tableName, FileSystemConstant.ADSM_FILE_SYSTEMS, new String[] { FileSystemConstant.OBJECT_GUID }, new String[] { FileSystemConstant.OBJECT_GUID }, Join.LEFT_JOIN));
		}
		if (criteria != null) {
			query.setCriteria(criteria);
		}
		return query;
	}

	/**
	 * The number of namespaces of tableName that match the criteria; with a join table, its rows
	 * are matched on OBJECT_GUID so that the criteria may name its columns.
	 */
	public static int getDFSNamespaceCount(Criteria criteria, String tableName, String joinTableName) {
		try {
			SelectQuery query = namespaceQuery(criteria, tableName, false);
			if (joinTableName != null) {
				query.addJoin(new Join(tableName, joinTableName, new String[] { FileSystemConstant.OBJECT_GUID }, new String[] { FileSystemConstant.OBJECT_GUID }, Join.LEFT_JOIN));
			}
			query.addSelectColumn(Column.getColumn(tableName, FileSystemConstant.ENTRY_PATH).distinct().count());
			Integer count = DBUtil.getCount(query);
			return count == null ? 0 : count.intValue();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The DFS namespaces could not be counted", e);
			return 0;
		}
	}

	/**
	 * One page of namespaces (startIndex -1: all of them) sorted by path, each as Properties with
	 * ENTRY_PATH, DISPLAY_NAME, DOMAIN_NAME and OBJECT_GUID.
	 */
	public static ArrayList getDFSNamespaces(Criteria criteria, Integer startIndex, Integer range, boolean joinFileSystems) {
		ArrayList<Properties> namespaces = new ArrayList<Properties>();
		try {
			DataObject dataObject = getNamespacesDataObject(criteria, startIndex, range, FileSystemConstant.ADSMDFSNamespaces, joinFileSystems);
			Iterator rows = dataObject.getRows(FileSystemConstant.ADSMDFSNamespaces);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Properties namespace = new Properties();
				for (String column : new String[] { FileSystemConstant.ENTRY_PATH, FileSystemConstant.DISPLAY_NAME, FileSystemConstant.DOMAIN_NAME, FileSystemConstant.OBJECT_GUID }) {
					if (row.get(column) != null) {
						namespace.put(column, row.get(column));
					}
				}
				namespaces.add(namespace);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The DFS namespaces could not be read", e);
		}
		return namespaces;
	}

	/** The namespace rows matching the criteria, with their ADSMFileSystems rows when joined. */
	public static DataObject getDFSServersDataObject(Criteria criteria, boolean joinFileSystems) throws Exception {
		return getNamespacesDataObject(criteria, -1, -1, FileSystemConstant.ADSMDFSNamespaces, joinFileSystems);
	}

	/** One page (startIndex -1: all) of the rows of tableName matching the criteria, sorted by path. */
	public static DataObject getFileServerList(Integer startIndex, Integer range, Criteria criteria, String tableName) {
		try {
			return getNamespacesDataObject(criteria, startIndex, range, tableName, false);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The DFS namespaces could not be read", e);
			return CommonUtil.getPersistence().constructDataObject();
		}
	}

	private static DataObject getNamespacesDataObject(Criteria criteria, Integer startIndex, Integer range, String tableName, boolean joinFileSystems) throws Exception {
		SelectQuery query = namespaceQuery(criteria, tableName, joinFileSystems);
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		if (joinFileSystems) {
			query.addSelectColumn(Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS, "*"));
		}
		query.addSortColumn(new SortColumn(tableName, FileSystemConstant.ENTRY_PATH, true));
		if (startIndex != null && startIndex.intValue() != -1) {
			query.setRange(new Range(startIndex.intValue(), range.intValue()));
		}
		return CommonUtil.getPersistence().get(query);
	}
}
