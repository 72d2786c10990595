package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups of the report attributes (ADSMAttributeDetails: ATTRIB_ID, OBJECT_ID, ATTRIB_LDAP_NAME,
 * ATTRIB_COLUMN_NAME, TABLE_NAME, ...), of the attributes a report run chose (its CVC data), and
 * the display of a few attribute values.
 */
public class ReportAttributesUtil {

	private static Logger logger = Logger.getLogger(ReportAttributesUtil.class.getName());
	private static final String ATTRIBUTES = "ADSMAttributeDetails";

	/** The attribute of a computer's local administrator password (LAPS), kept encrypted. */
	public static final Integer LAPS_PWD_ATTR_ID = 3101;

	public static Row getAttributeDetailsRow(Integer attribId) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTES, new Criteria(Column.getColumn(ATTRIBUTES, "ATTRIB_ID"), attribId, 0));
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(ATTRIBUTES);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the attribute " + attribId, e);
			return null;
		}
	}

	public static Row getAttributeDetailsRow(int attribId) {
		return getAttributeDetailsRow(Integer.valueOf(attribId));
	}

	/** The search index field of the attribute (ADSMReportAttributes row with a FIELD_NAME), or null. */
	public static Row getIndexFieldDetailsRow(Integer attribId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMReportAttributes", "ATTRIB_ID"), attribId, 0).and(new Criteria(Column.getColumn("ADSMReportAttributes", "FIELD_NAME"), null, 1));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMReportAttributes", criteria);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow("ADSMReportAttributes");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the index field of " + attribId, e);
			return null;
		}
	}

	/** The attribute ids of the object class that the run chose (CVCAttributeSelectData), in order. */
	public static ArrayList getAttributeIds(DataObject cvcDO, Integer objectId) {
		ArrayList ids = new ArrayList();
		try {
			if (cvcDO != null && cvcDO.containsTable("CVCAttributeSelectData")) {
				Iterator it = cvcDO.getRows("CVCAttributeSelectData", new Criteria(Column.getColumn("CVCAttributeSelectData", "OBJECT_ID"), objectId, 0));
				while (it.hasNext()) {
					Object id = ((Row) it.next()).get("ATTRIB_ID");
					if (id != null && !ids.contains(id)) {
						ids.add(id);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the chosen attributes", e);
		}
		return ids;
	}

	/** The LDAP names of all the attributes the run chose. */
	public static ArrayList getAttributeList(DataObject cvcDO) {
		ArrayList names = new ArrayList();
		try {
			if (cvcDO == null || !cvcDO.containsTable("CVCAttributeSelectData")) {
				return names;
			}
			ArrayList ids = new ArrayList();
			Iterator it = cvcDO.getRows("CVCAttributeSelectData");
			while (it.hasNext()) {
				ids.add(((Row) it.next()).get("ATTRIB_ID"));
			}
			for (Hashtable attribute : getAttributeProps(ids.toArray(), "ATTRIB_ID")) {
				Object name = attribute.get("ATTRIB_LDAP_NAME");
				if (name != null && !names.contains(name)) {
					names.add(name);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the chosen attributes", e);
		}
		return names;
	}

	/** The column (ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ...) of each attribute id given, in the order given. */
	public static ArrayList<String> getAttributeNameList(String[] attribIds, String columnName) {
		ArrayList<String> names = new ArrayList<String>();
		for (String id : attribIds) {
			if (id == null || id.trim().isEmpty()) {
				continue;
			}
			Row row = getAttributeDetailsRow(Integer.valueOf(id.trim()));
			if (row != null && row.get(columnName) != null) {
				names.add(row.get(columnName).toString());
			}
		}
		return names;
	}

	/** The attribute of the list (Properties with ATTRIB_ID) with the id, or null. */
	public static Properties getAttributeProp(Integer attribId, ArrayList attributeList) {
		if (attribId == null || attributeList == null) {
			return null;
		}
		for (Object attribute : attributeList) {
			Properties props = (Properties) attribute;
			if (attribId.equals(props.get("ATTRIB_ID"))) {
				return props;
			}
		}
		return null;
	}

	/**
	 * The attributes whose column has one of the values (ATTRIB_ID given as text is taken as the
	 * number), each with the columns that hold a value; objectId limits them to one object class
	 * when given.
	 */
	public static ArrayList<Hashtable> getAttributeProps(String[] values, String columnName, Integer objectId) {
		Object[] typed = values;
		if ("ATTRIB_ID".equalsIgnoreCase(columnName) || "OBJECT_ID".equalsIgnoreCase(columnName)) {
			typed = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				typed[i] = Integer.valueOf(values[i].trim());
			}
		}
		ArrayList<Hashtable> list = getAttributeProps(typed, columnName);
		if (objectId != null) {
			list.removeIf(attribute -> !objectId.equals(attribute.get("OBJECT_ID")));
		}
		return list;
	}

	private static ArrayList<Hashtable> getAttributeProps(Object[] values, String columnName) {
		ArrayList<Hashtable> list = new ArrayList<Hashtable>();
		if (values.length == 0) {
			return list;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTES, new Criteria(Column.getColumn(ATTRIBUTES, columnName), values, 8));
			Iterator it = dataObject.getRows(ATTRIBUTES);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				Hashtable attribute = new Hashtable();
				for (String column : row.getColumns()) {
					if (row.get(column) != null) {
						attribute.put(column, row.get(column));
					}
				}
				list.add(attribute);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the attributes by " + columnName, e);
		}
		return list;
	}

	/**
	 * The attribute a list is sorted by when the user picked none: the report's default view
	 * column with the lowest priority among the list (ADSMReportAttributes IS_DEFAULT_VIEW), else
	 * the first attribute of the list; null for an empty list.
	 */
	public static Integer getDefaultSortingProp(Integer reportId, ArrayList attributeList) {
		if (attributeList == null || attributeList.isEmpty()) {
			return null;
		}
		if (reportId != null) {
			try {
				Criteria criteria = new Criteria(Column.getColumn("ADSMReportAttributes", "REPORT_ID"), reportId, 0).and(new Criteria(Column.getColumn("ADSMReportAttributes", "IS_DEFAULT_VIEW"), Boolean.TRUE, 0));
				DataObject dataObject = CommonUtil.getPersistence().get("ADSMReportAttributes", criteria);
				Integer best = null;
				Integer bestPriority = null;
				Iterator it = dataObject.getRows("ADSMReportAttributes");
				while (it.hasNext()) {
					Row row = (Row) it.next();
					Integer id = (Integer) row.get("ATTRIB_ID");
					Integer priority = (Integer) row.get("PRIORITY");
					if (getAttributeProp(id, attributeList) != null && (bestPriority == null || (priority != null && priority < bestPriority))) {
						best = id;
						bestPriority = priority == null ? Integer.MAX_VALUE : priority;
					}
				}
				if (best != null) {
					return best;
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot read the default view of report " + reportId, e);
			}
		}
		return (Integer) ((Properties) attributeList.get(0)).get("ATTRIB_ID");
	}

	/** The LDAP name of the attribute kept in the table's column, or null. */
	public static String getLdapName(String tableName, String columnName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(ATTRIBUTES, "TABLE_NAME"), tableName, 0, false).and(new Criteria(Column.getColumn(ATTRIBUTES, "ATTRIB_COLUMN_NAME"), columnName, 0, false));
			DataObject dataObject = CommonUtil.getPersistence().get(ATTRIBUTES, criteria);
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstRow(ATTRIBUTES).get("ATTRIB_LDAP_NAME");
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the attribute of " + tableName + "." + columnName, e);
			return null;
		}
	}

	/** The name of the country (the directory's "co") of the numeric country code, or "". */
	public static String getCountryValue(Integer countryCode) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMCountriesList", new Criteria(Column.getColumn("ADSMCountriesList", "countryCode"), countryCode, 0));
			if (!dataObject.isEmpty()) {
				Object name = dataObject.getFirstRow("ADSMCountriesList").get("co");
				return name == null ? "" : name.toString();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the country " + countryCode, e);
		}
		return "";
	}

	/**
	 * The logon hours (the directory's 21 bytes, hex: one bit per hour of the week from Sunday
	 * 00:00 UTC, the low bit of each byte first) as the permitted hours of each day, for example
	 * "Monday: 08:00-17:00"; days without a permitted hour are left out. exportType "csv" joins
	 * the days with "; ", others with line breaks.
	 */
	public static String getLogonHoursAsString(String hexValue, AdventNetResourceBundle rb, Long loginId, String exportType) {
		String hex = hexValue.trim();
		if (hex.length() < 42) {
			return hexValue;
		}
		boolean[] hours = new boolean[168];
		for (int b = 0; b < 21; b++) {
			int value = Integer.parseInt(hex.substring(2 * b, 2 * b + 2), 16);
			for (int bit = 0; bit < 8; bit++) {
				hours[b * 8 + bit] = (value & (1 << bit)) != 0;
			}
		}
		String[] dayNames = new DateFormatSymbols(rb == null || rb.getLocale() == null ? java.util.Locale.US : rb.getLocale()).getWeekdays();
		StringBuilder text = new StringBuilder();
		for (int day = 0; day < 7; day++) {
			StringBuilder ranges = new StringBuilder();
			int hour = 0;
			while (hour < 24) {
				if (!hours[day * 24 + hour]) {
					hour++;
					continue;
				}
				int start = hour;
				while (hour < 24 && hours[day * 24 + hour]) {
					hour++;
				}
				ranges.append(ranges.length() == 0 ? "" : ", ").append(String.format("%02d:00-%02d:00", start, hour));
			}
			if (ranges.length() > 0) {
				text.append(text.length() == 0 ? "" : ("csv".equalsIgnoreCase(exportType) ? "; " : "<br>")).append(dayNames[day + 1]).append(": ").append(ranges);
			}
		}
		return text.toString();
	}
}
