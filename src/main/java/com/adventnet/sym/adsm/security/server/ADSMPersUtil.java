package com.adventnet.sym.adsm.security.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Name/value settings of the product, each kind in its own table of PARAM_NAME and PARAM_VALUE:
 * ADSMSyMParams (product settings), ADSMTempParams (one-time flags of upgrades and clean-ups),
 * ADSMLogonParams (logon settings) and ADSMProductConfiguration (switches for the sync and the
 * data sources). A setting that is not stored reads as null. Per-technician account settings are
 * in ADSMUserAccountSettings.
 */
public class ADSMPersUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADSMPersUtil.class.getName());

	private static final String SYM_PARAMS = "ADSMSyMParams";
	private static final String TEMP_PARAMS = "ADSMTempParams";
	private static final String LOGON_PARAMS = "ADSMLogonParams";
	private static final String PRODUCT_CONFIGURATION = "ADSMProductConfiguration";

	public static String getSyMParameter(String paramName)
	{
		return getParameter(SYM_PARAMS, paramName);
	}

	public static void updateSyMParameter(String paramName, String paramValue)
	{
		updateParameter(SYM_PARAMS, paramName, paramValue);
	}

	public static String getTempParameter(String paramName)
	{
		return getParameter(TEMP_PARAMS, paramName);
	}

	public static void updateTempParameter(String paramName, String paramValue)
	{
		updateParameter(TEMP_PARAMS, paramName, paramValue);
	}

	public static void deleteTempParameter(String paramName)
	{
		try
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(TEMP_PARAMS, "PARAM_NAME"), paramName, 0));
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot delete the parameter " + paramName, e);
		}
	}

	public static String getLogonParameter(String paramName)
	{
		return getParameter(LOGON_PARAMS, paramName);
	}

	public static void updateLogonParameter(String paramName, String paramValue)
	{
		updateParameter(LOGON_PARAMS, paramName, paramValue);
	}

	public static String getProductConfiguration(String paramName)
	{
		return getParameter(PRODUCT_CONFIGURATION, paramName);
	}

	/** The level the product logs at (the setting LOG_LEVEL: "INFO" unless set, "DEBUG" for detail). */
	public static String getLoggLevel()
	{
		String level = getSyMParameter("LOG_LEVEL");
		return level == null ? "INFO" : level;
	}

	/** The account settings row of a technician (SESSION_EXPIRY_TIME, ...), or null when none is stored. */
	public static Row getUserAccountSettings(Long loginId)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMUserAccountSettings", new Criteria(Column.getColumn("ADSMUserAccountSettings", "LOGIN_ID"), loginId, 0));
			if (!dataObject.isEmpty())
			{
				return dataObject.getFirstRow("ADSMUserAccountSettings");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the account settings of " + loginId, e);
		}
		return null;
	}

	private static String getParameter(String tableName, String paramName)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, 0));
			if (!dataObject.isEmpty())
			{
				return (String) dataObject.getFirstRow(tableName).get("PARAM_VALUE");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the parameter " + paramName + " of " + tableName, e);
		}
		return null;
	}

	/** Stores the value, adding the row when the parameter is not stored yet. */
	private static void updateParameter(String tableName, String paramName, String paramValue)
	{
		try
		{
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, "PARAM_NAME"), paramName, 0));
			if (dataObject.isEmpty())
			{
				Row row = new Row(tableName);
				row.set("PARAM_NAME", paramName);
				row.set("PARAM_VALUE", paramValue);
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
			else
			{
				Row row = dataObject.getFirstRow(tableName);
				row.set("PARAM_VALUE", paramValue);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot store the parameter " + paramName + " of " + tableName, e);
		}
	}
}
