package com.adventnet.sym.adsm.common.webclient.reports.privilegedassurance;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * A saved privileges query. ADSMPrivilegesRelatedQueries.CLASS_NAME names a subclass, which must
 * have a public no-argument constructor; PrivilegedAssuranceAction.getQueryData creates it and
 * sends back what getQueryData returns under "data".
 */
public abstract class BaseQueryDataSource {

	/**
	 * The query's result for the request (its parameters name the domain, page and search terms
	 * as the subclass needs).
	 */
	public abstract JSONObject getQueryData(HttpServletRequest request) throws Exception;
}
