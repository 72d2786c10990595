package com.adventnet.sym.adsm.common.server.metrack;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts how much each feature is used (ADSMFeatureCounts: one count per feature, count name and
 * technician), the names coming from METrackerConstantsUtil or the action's resource key.
 */
public class ModuleFeatureCountsHandler
{
	private static final Logger LOGGER = Logger.getLogger(ModuleFeatureCountsHandler.class.getName());
	private static final String TABLE = "ADSMFeatureCounts";

	private static ModuleFeatureCountsHandler instance = null;

	private ModuleFeatureCountsHandler()
	{
	}

	public static synchronized ModuleFeatureCountsHandler getInstance()
	{
		if (instance == null)
		{
			instance = new ModuleFeatureCountsHandler();
		}
		return instance;
	}

	/** Adds one to the feature's count for the technician. */
	public void incrementFeatureCount(String featureName, String countName, Long loginId)
	{
		updateFeatureCount(featureName, countName, 1L, loginId, false, false);
	}

	/**
	 * Adds value to the feature's count for the technician; with replace, the count is set to
	 * value instead; with productWide, the count is kept for the whole product (login 0).
	 */
	public synchronized void updateFeatureCount(String featureName, String countName, Long value, Long loginId, boolean replace, boolean productWide)
	{
		Long countLoginId = productWide || loginId == null ? Long.valueOf(0L) : loginId;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn(TABLE, "FEATURE_NAME"), featureName, 0);
			criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "COUNT_NAME"), countName, 0));
			criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "LOGIN_ID"), countLoginId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
			if (dataObject.isEmpty())
			{
				Row row = new Row(TABLE);
				row.set("FEATURE_NAME", featureName);
				row.set("COUNT_NAME", countName);
				row.set("LOGIN_ID", countLoginId);
				row.set("FEATURE_COUNT", value);
				row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			}
			else
			{
				Row row = dataObject.getFirstRow(TABLE);
				Long current = (Long) row.get("FEATURE_COUNT");
				row.set("FEATURE_COUNT", replace || current == null ? value : current + value);
				row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot count feature " + featureName, e);
		}
	}
}
