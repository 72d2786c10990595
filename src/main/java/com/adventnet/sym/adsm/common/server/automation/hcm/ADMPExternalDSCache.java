package com.adventnet.sym.adsm.common.server.automation.hcm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.adsm.common.server.admin.extensions.externalapplications.ExternalApplicationConstants;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The external data sources that are custom applications: a data source type that names an
 * enabled application added under the external applications (ADSMExternalApps), the sources that
 * automations take their objects from, as opposed to the built-in HR integrations of that name.
 */
public class ADMPExternalDSCache {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	private static final String APPS = ExternalApplicationConstants.ADSMExternalApps.TABLE;

	public static boolean isCustomApplication(String dataSourceType) {
		try {
			Criteria criteria = new Criteria(Column.getColumn(APPS, ExternalApplicationConstants.ADSMExternalApps.APP_NAME), dataSourceType, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(APPS, ExternalApplicationConstants.ADSMExternalApps.IS_ENABLED), Boolean.TRUE, QueryConstants.EQUAL));
			return !CommonUtil.getPersistence().get(APPS, criteria).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to read the external applications", e);
			return false;
		}
	}
}
