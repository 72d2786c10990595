package com.adventnet.sym.adsm.common.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The password policies of the domains, as the last sync read them from the directory: the
 * domain's own policy (the attributes of its root object: maxPwdAge, minPwdAge, minPwdLength,
 * pwdHistoryLength, lockoutThreshold, lockoutDuration, pwdProperties) in ADSMDomainPolicy, and its
 * fine-grained password settings objects (the msDS-PasswordSettings objects of the Password
 * Settings Container) in ADSMPSODetails. Ages and durations are kept as the directory gives them
 * (negative 100-nanosecond intervals).
 */
public class PolicyHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSyncLogger");
	private static final String[] DOMAIN_ATTRIBUTES = { "maxPwdAge", "minPwdAge", "minPwdLength", "pwdHistoryLength", "lockoutThreshold", "lockoutDuration", "pwdProperties" };
	private static final String[] DOMAIN_COLUMNS = { "MAX_PWD_AGE", "MIN_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "LOCKOUT_THRESHOLD", "LOCKOUT_DURATION", "PWD_PROPERTIES" };
	private static final String[] PSO_ATTRIBUTES = { "distinguishedName", "name", "msDS-PasswordSettingsPrecedence", "msDS-MaximumPasswordAge", "msDS-MinimumPasswordAge", "msDS-MinimumPasswordLength", "msDS-PasswordHistoryLength", "msDS-LockoutThreshold", "msDS-LockoutDuration" };
	private static final String[] PSO_COLUMNS = { "PSO_DN", "PSO_NAME", "PRECEDENCE", "MAX_PWD_AGE", "MIN_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "LOCKOUT_THRESHOLD", "LOCKOUT_DURATION" };
	/** 100-nanosecond intervals in a day and in a minute. */
	private static final long TICKS_PER_DAY = 864000000000L;
	private static final long TICKS_PER_MINUTE = 600000000L;

	/** Reads the domain's password policy and password settings objects from the directory and keeps them. */
	public static void addPolicies(String domainName, Long loginId)
	{
		try
		{
			Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
			String domainDN = DomainUtil.getDefaultNamingContext(domainName);
			if (domainDetails == null || domainDN == null)
			{
				return;
			}
			ArrayList attributes = new ArrayList(Arrays.asList(DOMAIN_ATTRIBUTES));
			attributes.add("distinguishedName");
			ArrayList domain = ADHandler.getObjectsWithOutListener(domainDetails, domainDN, attributes, "(objectClass=domainDNS)");
			for (Object o : domain)
			{
				Properties root = (Properties) o;
				if (domainDN.equalsIgnoreCase(value(root, "distinguishedName")))
				{
					List<Object> values = new ArrayList<Object>();
					values.add(domainName);
					for (String attribute : DOMAIN_ATTRIBUTES)
					{
						values.add(value(root, attribute));
					}
					values.add(Long.valueOf(System.currentTimeMillis()));
					update("DELETE FROM ADSMDomainPolicy WHERE DOMAIN_NAME = ?", domainName);
					update("INSERT INTO ADSMDomainPolicy (DOMAIN_NAME, " + String.join(", ", DOMAIN_COLUMNS) + ", UPDATED_TIME) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", values.toArray());
				}
			}
			ArrayList psos = new ArrayList();
			try
			{
				psos = ADHandler.getObjectsWithOutListener(domainDetails, "CN=Password Settings Container,CN=System," + domainDN, new ArrayList(Arrays.asList(PSO_ATTRIBUTES)), "(objectClass=msDS-PasswordSettings)");
			}
			catch (LocalizedException e)
			{
				LOGGER.log(Level.FINE, "No password settings objects in " + domainName, e);
			}
			update("DELETE FROM ADSMPSODetails WHERE DOMAIN_NAME = ?", domainName);
			for (Object o : psos)
			{
				Properties pso = (Properties) o;
				List<Object> values = new ArrayList<Object>();
				values.add(domainName);
				for (String attribute : PSO_ATTRIBUTES)
				{
					values.add(value(pso, attribute));
				}
				update("INSERT INTO ADSMPSODetails (DOMAIN_NAME, " + String.join(", ", PSO_COLUMNS) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values.toArray());
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The password policies of " + domainName + " could not be read", e);
		}
	}

	/**
	 * The domain's password policy by its attribute names: maxPwdAge and minPwdAge in days (0: no
	 * limit), lockoutDuration in minutes, the others as the directory gives them; empty when none is
	 * kept.
	 */
	public static Properties getPolicies(String domainName, long loginId)
	{
		Properties policies = new Properties();
		Object[] row = first("SELECT " + String.join(", ", DOMAIN_COLUMNS) + " FROM ADSMDomainPolicy WHERE DOMAIN_NAME = ?", domainName);
		if (row == null)
		{
			return policies;
		}
		for (int i = 0; i < DOMAIN_ATTRIBUTES.length; i++)
		{
			String value = (String) row[i];
			if (value == null)
			{
				continue;
			}
			if ("maxPwdAge".equals(DOMAIN_ATTRIBUTES[i]) || "minPwdAge".equals(DOMAIN_ATTRIBUTES[i]))
			{
				value = String.valueOf(toUnits(value, TICKS_PER_DAY));
			}
			else if ("lockoutDuration".equals(DOMAIN_ATTRIBUTES[i]))
			{
				value = String.valueOf(toUnits(value, TICKS_PER_MINUTE));
			}
			policies.setProperty(DOMAIN_ATTRIBUTES[i], value);
		}
		return policies;
	}

	/** A column (MAX_PWD_AGE, ...) of the domain's password settings object of that DN, as kept; null when there is none. */
	public static String getPSOProp(String domainName, String psoDN, String columnName)
	{
		if (psoDN == null || !Arrays.asList(PSO_COLUMNS).contains(columnName))
		{
			return null;
		}
		Object[] row = first("SELECT " + columnName + " FROM ADSMPSODetails WHERE DOMAIN_NAME = ? AND LOWER(PSO_DN) = LOWER(?)", domainName, psoDN);
		return row == null ? null : (String) row[0];
	}

	/** A duration of negative 100-nanosecond intervals in whole units; 0 for "never" (the least long). */
	private static long toUnits(String ticks, long ticksPerUnit)
	{
		try
		{
			long value = Long.parseLong(ticks.trim());
			return value == Long.MIN_VALUE ? 0 : Math.abs(value) / ticksPerUnit;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static String value(Properties object, String attribute)
	{
		Object v = object.get(attribute);
		if (v instanceof List)
		{
			List list = (List) v;
			return list.isEmpty() || list.get(0) == null ? null : list.get(0).toString();
		}
		return v == null ? null : v.toString();
	}

	private static Object[] first(String sql, Object... params)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			Object[] row = null;
			if (rs.next())
			{
				row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
			}
			rs.close();
			return row;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the password policies", e);
			return null;
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	private static void update(String sql, Object... params)
	{
		try
		{
			DBUtil.executeUpdate(sql, params);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot keep the password policies", e);
		}
	}
}
