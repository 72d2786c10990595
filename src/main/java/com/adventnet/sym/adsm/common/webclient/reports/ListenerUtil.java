package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The inputs of report runs: each report names, per input (such as trusteesList), the table that
 * stores the values chosen for a run (ADSMReportInputs); each value is one row of that table,
 * tagged with the run's generation and given an INPUT_ID. Also the text a report run shows on the
 * screen.
 */
public class ListenerUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	private static final String REPORT_INPUTS = "ADSMReportInputs";

	/**
	 * The input table of each of the report's inputs named in keys.
	 */
	public static Hashtable getInputTable(Integer reportId, String[] keys) {
		Hashtable inputTables = new Hashtable();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(REPORT_INPUTS, new Criteria(Column.getColumn(REPORT_INPUTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
			Iterator it = dataObject.getRows(REPORT_INPUTS);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String key = (String) row.get("INPUT_KEY");
				for (String wanted : keys) {
					if (wanted.equalsIgnoreCase(key)) {
						inputTables.put(wanted, row.get("INPUT_TABLE"));
					}
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the inputs of report " + reportId, e);
		}
		return inputTables;
	}

	/**
	 * Stores one input value of a run as a row of the input table (the values whose keys are
	 * columns of the table), and puts the row's INPUT_ID into inputs.
	 */
	public static void fillValues(String inputTable, Integer reportId, Hashtable inputs, Long generationId) {
		try {
			Row row = new Row(inputTable);
			for (Object key : inputs.keySet()) {
				row.set((String) key, inputs.get(key));
			}
			row.set("REPORT_GENERATION_ID", generationId);
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			DataAccess.generateValues(row);
			CommonUtil.getPersistence().add(dataObject);
			if (row.get("INPUT_ID") != null) {
				inputs.put("INPUT_ID", row.get("INPUT_ID"));
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not store an input of report " + reportId, e);
		}
	}

	/**
	 * The INPUT_ID of the run's value of that input with that name, or null.
	 */
	public static Long getInputId(Integer reportId, Long generationId, String key, String inputName) {
		String inputTable = (String) getInputTable(reportId, new String[]{key}).get(key);
		if (inputTable == null) {
			return null;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn(inputTable, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(inputTable, "INPUT_NAME"), inputName, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(inputTable, criteria);
			if (!dataObject.isEmpty()) {
				return (Long) dataObject.getFirstRow(inputTable).get("INPUT_ID");
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the input " + inputName, e);
		}
		return null;
	}

	/**
	 * The run's values of each of the report's inputs: input key to a list of the values' rows
	 * (column name to value).
	 */
	public static HashMap getInputValues(Long generationId, Integer reportId, HttpServletRequest request) {
		HashMap inputValues = new HashMap();
		try {
			DataObject inputsDO = CommonUtil.getPersistence().get(REPORT_INPUTS, new Criteria(Column.getColumn(REPORT_INPUTS, "REPORT_ID"), reportId, QueryConstants.EQUAL));
			Iterator it = inputsDO.getRows(REPORT_INPUTS);
			while (it.hasNext()) {
				Row inputRow = (Row) it.next();
				String inputTable = (String) inputRow.get("INPUT_TABLE");
				ArrayList values = new ArrayList();
				DataObject valuesDO = CommonUtil.getPersistence().get(inputTable, new Criteria(Column.getColumn(inputTable, "REPORT_GENERATION_ID"), generationId, QueryConstants.EQUAL));
				Iterator rows = valuesDO.getRows(inputTable);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					Hashtable value = new Hashtable();
					for (String column : row.getColumns()) {
						if (row.get(column) != null) {
							value.put(column, row.get(column));
						}
					}
					values.add(value);
				}
				inputValues.put(inputRow.get("INPUT_KEY"), values);
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the inputs of generation " + generationId, e);
		}
		return inputValues;
	}

	/**
	 * The domains the run covered: those of its input values (DISTINGUISHED_NAME), each once.
	 */
	public static ArrayList getDomainList(Long generationId) {
		ArrayList domainList = new ArrayList();
		try {
			Row generation = com.adventnet.sym.adsm.common.server.reports.ReportHandler.getGeneratedReportDetails(generationId, null);
			if (generation == null) {
				return domainList;
			}
			HashMap inputValues = getInputValues(generationId, (Integer) generation.get("REPORT_ID"), null);
			for (Object values : inputValues.values()) {
				for (Object value : (ArrayList) values) {
					String dn = (String) ((Hashtable) value).get("DISTINGUISHED_NAME");
					String domainName = dn == null ? null : DomainUtil.getDomainNamefromDN(dn);
					if (domainName != null && !domainList.contains(domainName)) {
						domainList.add(domainName);
					}
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read the domains of generation " + generationId, e);
		}
		return domainList;
	}

	/**
	 * The containers a run searches in each domain: the OUs chosen for it (except those chosen to
	 * be left out), or the whole domain when no OU was chosen.
	 */
	public static ArrayList getContainerList(HttpServletRequest request, ArrayList domainList, Hashtable domainOUList, Hashtable domainVsExcludeChildOU, Hashtable excludedOUList, ArrayList ouSelectedDomains) {
		ArrayList containerList = new ArrayList();
		for (Object domain : domainList) {
			String domainName = (String) domain;
			ArrayList ous = domainOUList != null ? (ArrayList) domainOUList.get(domainName) : null;
			if (ous != null && !ous.isEmpty()) {
				ArrayList excluded = excludedOUList != null ? (ArrayList) excludedOUList.get(domainName) : null;
				for (Object ou : ous) {
					if (excluded == null || !excluded.contains(ou)) {
						containerList.add(ou);
					}
				}
			} else {
				containerList.add(DomainUtil.getDefaultNamingContext(domainName));
			}
		}
		return containerList;
	}

	/**
	 * A value as it goes into a row of the run's screen, between single quotes.
	 */
	public static String getDynamicUpdateValues(Integer attributeId, String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * A stored value as the result screen shows it (a bundle key or the text itself): yes or no
	 * for a flag, "-" for nothing.
	 */
	public static String getUICustomizedValues(Integer attributeId, Object value) {
		if (value == null) {
			return "-";
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? "admp.deleg.hdt_deleg.hdt_export.yes" : "admp.deleg.hdt_deleg.hdt_export.no";
		}
		return value.toString();
	}
}
