package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page sizes of the lists: the sizes a list offers, and the size each login last chose for it
 * (ADSMNavigationRange), the list's default until then.
 */
public class NavigateRangeUtil
{
	private static final Logger LOGGER = Logger.getLogger("ReportLogger");
	private static final Integer[] RANGES = { Integer.valueOf(10), Integer.valueOf(25), Integer.valueOf(50), Integer.valueOf(75), Integer.valueOf(100) };
	private static final Integer DEFAULT_RANGE = Integer.valueOf(25);

	/** The page sizes the list offers. */
	public static ArrayList getRangeListForModule(String moduleName)
	{
		return new ArrayList(Arrays.asList(RANGES));
	}

	/** The page size the login chose for the list, else the default. */
	public static Integer getDefaultRange(String moduleName, Long loginId)
	{
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("SELECT DEFAULT_RANGE FROM ADSMNavigationRange WHERE LOGIN_ID = ? AND MODULE_NAME = ?");
			ps.setObject(1, loginId);
			ps.setString(2, moduleName);
			ResultSet rs = ps.executeQuery();
			Integer range = rs.next() ? Integer.valueOf(rs.getInt(1)) : DEFAULT_RANGE;
			rs.close();
			return range;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the page size of " + moduleName, e);
			return DEFAULT_RANGE;
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	/** Keeps the page size as the login's choice for the list. */
	public static void setDefaultRange(String moduleName, Integer range, Long loginId)
	{
		if (range == null || loginId == null)
		{
			return;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement("INSERT INTO ADSMNavigationRange (LOGIN_ID, MODULE_NAME, DEFAULT_RANGE) VALUES (?, ?, ?) ON CONFLICT (LOGIN_ID, MODULE_NAME) DO UPDATE SET DEFAULT_RANGE = EXCLUDED.DEFAULT_RANGE");
			ps.setLong(1, loginId.longValue());
			ps.setString(2, moduleName);
			ps.setInt(3, range.intValue());
			ps.executeUpdate();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot keep the page size of " + moduleName, e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
	}

	/** The first page of the list at the login's page size: startIndex, toIndex, range and rangeList. */
	public static JSONObject getDefaultNavigationConfig(Long loginId, String moduleName)
	{
		Integer range = getDefaultRange(moduleName, loginId);
		JSONObject config = new JSONObject();
		config.put("startIndex", 1);
		config.put("toIndex", range);
		config.put("range", range);
		config.put("rangeList", new JSONArray(getRangeListForModule(moduleName)));
		return config;
	}
}
