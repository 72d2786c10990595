/*
 * Widens the MSSQL exception classification so that one extra SQL Server error code, which the
 * parent sorter does not count as fatal, logs at SEVERE and halts the JVM through RelationalAPI.
 */
package com.adventnet.sym.adsm.common.server.mssql;

import com.adventnet.db.adapter.mssql.MssqlExceptionSorter;
import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSMMssqlExceptionSorter extends MssqlExceptionSorter {
	private static Logger logger =Logger.getLogger(ADSMMssqlExceptionSorter.class.getName());

	@Override
	public boolean isExceptionFatal(SQLException sqlException) {
		boolean isFatal = super.isExceptionFatal(sqlException);

		if(!isFatal) {
			// Checked only after the parent sorter has returned non-fatal, so codes the parent
			// already treats as fatal never reach the halt.
			if(sqlException.getErrorCode() == 15581) {
				logger.log(Level.SEVERE, "ADSMMssqlExceptionSorter Going to Halt the JVM");
				RelationalAPI.getInstance().logAndHalt();
				return true;
			}
		}
		return isFatal;
	}
}
