/*
 * Stand-in for the vendor's Microsoft 365 client library: its report catalogue (O365Reports: each
 * report's id, name, base table and how its generations are kept).
 */
package com.manageengine.o365.server.reports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ReportHandler {

	private static final Logger LOGGER = Logger.getLogger("O365Logger");
	private static final String TABLE = "O365Reports";

	/**
	 * How a report's generations are kept: one for the account that every user shares (ACCOUNT),
	 * or one per user who runs it (USER).
	 */
	public enum GenerationType {
		ACCOUNT(1), USER(2);

		private final int value;

		GenerationType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The type of a GENERATION_TYPE value; ACCOUNT for an unknown one. */
		public static GenerationType getGenerationType(Integer value) {
			for (GenerationType t : values()) {
				if (value != null && t.value == value.intValue()) {
					return t;
				}
			}
			return ACCOUNT;
		}
	}

	private ReportHandler() {
	}

	/** The id of the report of that name; null when there is none. */
	public static Long getReportId(String reportName) {
		try {
			DataObject d = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "REPORT_NAME"), reportName, QueryConstants.EQUAL, false));
			return d.isEmpty() ? null : (Long) d.getFirstValue(TABLE, "REPORT_ID");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Report " + reportName + " could not be read", e);
			return null;
		}
	}

	/** The report's row of O365Reports (empty when there is none). */
	public static DataObject getReportDetails(Long reportId) throws Exception {
		return DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "REPORT_ID"), reportId, QueryConstants.EQUAL));
	}
}
