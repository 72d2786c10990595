package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Which templates a technician may use. The default administrator (login 1) may use all; another
 * login may use all templates of a category when it has a row of the category in the "all" mapping
 * table, otherwise the templates its mapping rows name.
 */
public class FcTemplateAuthorization {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * The layouts of the category the login may use, or null when it may use all of them.
	 * allMappingTable holds (loginColumn, TEMPLATE_CATEGORY_ID), mappingTable (loginColumn,
	 * LAYOUT_ID).
	 */
	public static Long[] getAuthorizedLayoutIds(Long templateCategoryId, Long loginId, String allMappingTable, String mappingTable, String loginColumn) {
		if (loginId == null || loginId.equals(FcLayoutUtil.DEFAULT_LOGIN_ID)) {
			return null;
		}
		try {
			Criteria allCriteria = new Criteria(Column.getColumn(allMappingTable, loginColumn), loginId, QueryConstants.EQUAL);
			allCriteria = allCriteria.and(new Criteria(Column.getColumn(allMappingTable, "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
			if (!CommonUtil.getPersistence().get(allMappingTable, allCriteria).isEmpty()) {
				return null;
			}
			SelectQuery query = new SelectQueryImpl(Table.getTable(mappingTable));
			query.addJoin(new Join(mappingTable, "FcLayout", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(mappingTable, "*"));
			Criteria criteria = new Criteria(Column.getColumn(mappingTable, loginColumn), loginId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL));
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			ArrayList<Long> layoutIds = new ArrayList<Long>();
			Iterator it = dataObject.getRows(mappingTable);
			while (it.hasNext()) {
				layoutIds.add((Long) ((Row) it.next()).get("LAYOUT_ID"));
			}
			return layoutIds.toArray(new Long[layoutIds.size()]);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Layout authorization of " + loginId + " not read", e);
			return new Long[0];
		}
	}

	/**
	 * As getAuthorizedLayoutIds with the technician mapping tables, as a list (null for all).
	 */
	public static ArrayList<Long> getAuthorizedLayoutIdList(Long templateCategoryId, Long loginId) {
		Long[] ids = getAuthorizedLayoutIds(templateCategoryId, loginId, "FcHDTtoAllLayoutMapping", "FcHDTtoLayoutMapping", "LOGIN_ID");
		if (ids == null) {
			return null;
		}
		ArrayList<Long> list = new ArrayList<Long>();
		for (Long id : ids) {
			list.add(id);
		}
		return list;
	}

	/**
	 * The orchestration templates the login may use, as JSON text keyed by template id with the
	 * template name; deleted templates (STATUS 3) are left out, and so are disabled ones (STATUS 2)
	 * unless includeDisabled is set.
	 */
	public static String getAllAuthorizedTemplates(Long loginId, AdventNetResourceBundle rb, boolean includeDisabled) {
		JSONObject templates = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIMDataTemplate"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSIMDataTemplate", "TEMPLATE_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(3), QueryConstants.NOT_EQUAL);
			if (!includeDisabled) {
				criteria = criteria.and(new Criteria(Column.getColumn("ADSIMDataTemplate", "STATUS"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));
			}
			if (loginId != null && !loginId.equals(FcLayoutUtil.DEFAULT_LOGIN_ID)) {
				query.addJoin(new Join("ADSIMDataTemplate", "FcHDTtoTemplateMapping", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
				criteria = criteria.and(new Criteria(Column.getColumn("FcHDTtoTemplateMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			}
			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator it = dataObject.getRows("ADSIMDataTemplate");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				templates.put(String.valueOf(row.get("TEMPLATE_ID")), row.get("TEMPLATE_NAME"));
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Orchestration templates of " + loginId + " not read", e);
		}
		return templates.toString();
	}
}
