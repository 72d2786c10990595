package com.adventnet.sym.adsm.common.server.computermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the synced computers of a domain (ADSMComputerGeneralDetails) for the computer popups: the
 * live computers matching a name search within the technician's OUs, a page of them, and the
 * computer name behind a DNS host name.
 */
public class ComputerMgmtHandler {

	private static final Logger LOGGER = Logger.getLogger(ComputerMgmtHandler.class.getName());
	private static final String TABLE = "ADSMComputerGeneralDetails";
	private static final String[] LIST_COLUMNS = { "UNIQUE_ID", "COMPUTER_NAME", "DNS_NAME", "OBJECT_GUID", "OPERATING_SYSTEM", "DISTINGUISHED_NAME", "DOMAIN_NAME", "OU_NAME", "SID_STRING" };

	/**
	 * The live computers of the domain whose name matches searchTxt (a pattern with * wildcards),
	 * inside the OUs (the map's, each with its exclude-child flag, and ouList's, whose child OUs
	 * count unless isExcludeChildOU), and matching the extra criteria when given.
	 */
	public static int getComputerCount(String domainName, String searchTxt, ArrayList ouList, boolean isExcludeChildOU, HashMap ouAndExcludeMap, Criteria criteria) {
		try {
			Criteria count = new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, 0);
			count = count.and(new Criteria(Column.getColumn(TABLE, "IS_DELETED"), Integer.valueOf(1), 0));
			if (searchTxt != null && !searchTxt.equals("") && !searchTxt.equals("*")) {
				count = count.and(new Criteria(Column.getColumn(TABLE, "COMPUTER_NAME"), searchTxt, 2, false));
			}
			HashMap ouMap = new HashMap();
			if (ouAndExcludeMap != null) {
				ouMap.putAll(ouAndExcludeMap);
			}
			if (ouList != null) {
				for (Object ou : ouList) {
					if (!ouMap.containsKey(ou)) {
						ouMap.put(ou, Boolean.valueOf(isExcludeChildOU));
					}
				}
			}
			Criteria ouCriteria = HelpdeskUtil.getOUCriteria(null, domainName, TABLE, "DISTINGUISHED_NAME", null, ouMap);
			if (ouCriteria != null) {
				count = count.and(ouCriteria);
			}
			if (criteria != null) {
				count = count.and(criteria);
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
			query.setCriteria(count);
			query.addSelectColumn(Column.getColumn(TABLE, "UNIQUE_ID").count());
			Integer result = DBUtil.getCount(query);
			return result == null ? 0 : result.intValue();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The computers of " + domainName + " could not be counted", e);
			return 0;
		}
	}

	/**
	 * One page (startIndex -1: all) of the live computers of the domain of the naming context that
	 * match the criteria, sorted by name.
	 */
	public static DataObject getComputerListDO(String defaultNamingContext, Integer startIndex, Integer range, Criteria criteria) {
		String domainName = DomainUtil.getDomainName(defaultNamingContext);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
			Criteria list = new Criteria(Column.getColumn(TABLE, "IS_DELETED"), Integer.valueOf(1), 0);
			list = list.and(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, 0));
			if (criteria != null) {
				list = list.and(criteria);
			}
			query.setCriteria(list);
			for (String column : LIST_COLUMNS) {
				query.addSelectColumn(Column.getColumn(TABLE, column));
			}
			query.addSortColumn(new SortColumn(TABLE, "COMPUTER_NAME", true));
			if (startIndex != null && startIndex.intValue() != -1) {
				query.setRange(new Range(startIndex.intValue(), range.intValue()));
			}
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The computers of " + domainName + " could not be read", e);
			return CommonUtil.getPersistence().constructDataObject();
		}
	}

	/**
	 * The name of the domain's live computer whose DNS host name is dnsName (in any letter case),
	 * or "" when there is none.
	 */
	public static String getComputerName(String domainName, String dnsName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "DNS_NAME"), dnsName, 0, false);
			criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainName, 0, false));
			criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "IS_DELETED"), Integer.valueOf(1), 0));
			DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow(TABLE);
				return (String) row.get("COMPUTER_NAME");
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The computer " + dnsName + " could not be read", e);
		}
		return "";
	}
}
