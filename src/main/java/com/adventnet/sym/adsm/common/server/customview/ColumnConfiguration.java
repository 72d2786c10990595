package com.adventnet.sym.adsm.common.server.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The column views of the lists and popups: a view (ADSMCustomViews) has a name, the login it
 * belongs to, and its columns (ADSMCustomViewColumns) in COLUMN_INDEX order. A column is given as a
 * HashMap of its CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME (a resource key),
 * COLUMN_VISIBLE_SIZE and the flags IS_VISIBLE (the view shows it), IS_HEADER, IS_SORT,
 * IS_UNIQUE_VALUE_COLUMN and IS_UNIQUE_DISPLAY_COLUMN.
 */
public class ColumnConfiguration
{
	private static final Logger LOGGER = Logger.getLogger("ReportLogger");
	/** getColumnList's kind: the columns the view shows. */
	private static final int VIEW_COLUMNS = 1;
	private static final String COLUMNS = "SELECT CV_ID, COLUMN_ID, COLUMN_NAME, TABLE_NAME, DISPLAY_NAME, COLUMN_VISIBLE_SIZE, IS_VISIBLE, IS_HEADER, IS_SORT, IS_UNIQUE_VALUE_COLUMN, IS_UNIQUE_DISPLAY_COLUMN FROM ADSMCustomViewColumns";

	/** The id of the login's view of that name; null when the login has none. */
	public static Long getCVId(String cvName, Long loginId)
	{
		List<Object[]> rows = query("SELECT CV_ID FROM ADSMCustomViews WHERE CV_NAME = ? AND LOGIN_ID = ? ORDER BY CV_ID", cvName, loginId);
		return rows.isEmpty() ? null : (Long) rows.get(0)[0];
	}

	/** The id of the default view of that name (else of the first view of that name); null when there is none. */
	public static Long getDefaultCvId(String cvName)
	{
		List<Object[]> rows = query("SELECT CV_ID FROM ADSMCustomViews WHERE CV_NAME = ? ORDER BY IS_DEFAULT DESC, CV_ID", cvName);
		return rows.isEmpty() ? null : (Long) rows.get(0)[0];
	}

	/** Every column of the view. */
	public static ArrayList getTotalColumnList(Long cvId)
	{
		return getColumns(cvId, null);
	}

	/** Every column of the login's own view of the same name, else of the view. */
	public static ArrayList getTotalColumnList(Long cvId, Long loginId)
	{
		return getColumns(getLoginView(cvId, loginId), null);
	}

	/** The columns the view shows. */
	public static ArrayList getViewColumnList(Long cvId)
	{
		return getColumns(cvId, "IS_VISIBLE");
	}

	/** The columns that the login's own view of the same name shows, else the view. */
	public static ArrayList getViewColumnList(Long cvId, Long loginId)
	{
		return getColumns(getLoginView(cvId, loginId), "IS_VISIBLE");
	}

	/** The columns the view's header shows. */
	public static ArrayList getHeaderColumnList(Long cvId)
	{
		return getColumns(cvId, "IS_HEADER");
	}

	/** The columns the view shows (kind 1), else every column of the view. */
	public static ArrayList getColumnList(Long cvId, Integer kind)
	{
		return kind != null && kind.intValue() == VIEW_COLUMNS ? getViewColumnList(cvId) : getTotalColumnList(cvId);
	}

	/** The names of the columns of those ids, in their order. */
	public static ArrayList<String> getColumnNames(ArrayList columnIds)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Object id : columnIds)
		{
			String text = String.valueOf(id).trim();
			if (!text.matches("-?\\d+"))
			{
				continue;
			}
			List<Object[]> rows = query("SELECT COLUMN_NAME FROM ADSMCustomViewColumns WHERE COLUMN_ID = ? ORDER BY CV_ID", Integer.valueOf(text));
			if (!rows.isEmpty())
			{
				names.add((String) rows.get(0)[0]);
			}
		}
		return names;
	}

	private static Long getLoginView(Long cvId, Long loginId)
	{
		if (loginId == null)
		{
			return cvId;
		}
		List<Object[]> rows = query("SELECT v.CV_ID FROM ADSMCustomViews v JOIN ADSMCustomViews c ON c.CV_NAME = v.CV_NAME WHERE c.CV_ID = ? AND v.LOGIN_ID = ? ORDER BY v.CV_ID", cvId, loginId);
		return rows.isEmpty() ? cvId : (Long) rows.get(0)[0];
	}

	private static ArrayList getColumns(Long cvId, String flag)
	{
		ArrayList columns = new ArrayList();
		if (cvId == null)
		{
			return columns;
		}
		String[] names = { "CV_ID", "COLUMN_ID", "COLUMN_NAME", "TABLE_NAME", "DISPLAY_NAME", "COLUMN_VISIBLE_SIZE", "IS_VISIBLE", "IS_HEADER", "IS_SORT", "IS_UNIQUE_VALUE_COLUMN", "IS_UNIQUE_DISPLAY_COLUMN" };
		for (Object[] row : query(COLUMNS + " WHERE CV_ID = ?" + (flag == null ? "" : " AND " + flag + " = TRUE") + " ORDER BY COLUMN_INDEX, COLUMN_ID", cvId))
		{
			HashMap column = new HashMap();
			for (int i = 0; i < names.length; i++)
			{
				Object value = row[i];
				if (names[i].startsWith("IS_") && value == null)
				{
					value = Boolean.FALSE;
				}
				column.put(names[i], value);
			}
			columns.add(column);
		}
		return columns;
	}

	private static List<Object[]> query(String sql, Object... params)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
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
			int count = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				Object[] row = new Object[count];
				for (int i = 0; i < count; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
			rs.close();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the column views: " + sql, e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
		return rows;
	}
}
