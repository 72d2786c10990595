/*
 * Stand-in for the vendor framework's catalogue of REST APIs: each API (ADSRestAPIDetails) is the
 * operation at the end of its URI (/RestAPI/ResetPwd: ResetPwd) with its id, and its parameters
 * (ADSRestAPIParams) say which are mandatory.
 */
package com.manageengine.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RestAPIUtil {

	private static final Logger LOGGER = Logger.getLogger(RestAPIUtil.class.getName());

	/** The id of the API of the operation (in any letter case), or null when there is none. */
	public static Long getAPIId(String operation) {
		try {
			DataObject dataObject = DataAccess.get("ADSRestAPIDetails", new Criteria(Column.getColumn("ADSRestAPIDetails", "OPERATION"), operation, 0, false));
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstValue("ADSRestAPIDetails", "API_ID");
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The API of " + operation + " could not be read", e);
			return null;
		}
	}

	/** Whether the API must be called with the parameter. */
	public static boolean isMandatoryParameter(Long apiId, String paramName) {
		if (apiId == null) {
			return false;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSRestAPIParams", "API_ID"), apiId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSRestAPIParams", "PARAM_NAME"), paramName, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSRestAPIParams", "IS_MANDATORY"), Boolean.TRUE, 0));
			return !DataAccess.get("ADSRestAPIParams", criteria).isEmpty();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The parameters of API " + apiId + " could not be read", e);
			return false;
		}
	}
}
