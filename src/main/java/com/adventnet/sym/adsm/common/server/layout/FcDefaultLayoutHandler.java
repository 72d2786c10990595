package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The system default layouts of the template categories.
 */
public class FcDefaultLayoutHandler {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * The id of the category's system default layout (FcLayout.DEFAULT_VALUE
	 * TEMPLATEBEHAVIOUR_DEFAULT); with the all-fields execution type, the one that holds every
	 * field of the category. Null when the category has none.
	 */
	public static Long getDefaultLayoutId(Long templateCategoryId, Integer execType) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("FcLayout", "TEMPLATE_CATEGORY_ID"), templateCategoryId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "DEFAULT_VALUE"), FcLayoutRhsConstants.TEMPLATEBEHAVIOUR_DEFAULT, QueryConstants.EQUAL));
			if (execType != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("FcLayout", "EXEC_TYPE"), execType, QueryConstants.EQUAL));
			}
			DataObject dataObject = CommonUtil.getPersistence().get("FcLayout", criteria);
			if (dataObject.isEmpty() && execType != null) {
				return getDefaultLayoutId(templateCategoryId, null);
			}
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("FcLayout").get("LAYOUT_ID");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Default layout of category " + templateCategoryId + " not read", e);
			return null;
		}
	}
}
