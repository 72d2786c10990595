/*
 * The computer-management listener of the form path: the search finds computer objects, and each
 * selected row is changed through modifyUser of the subclass (in a bulk run too, with the template's
 * inputs).
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.manageengine.ads.fw.common.templates.TemplateComponent;

import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ModifyComputerListener extends ModifyUserListener {

	public ModifyComputerListener() {
		super();
		dnAttribId = 3020;
	}

	/**
	 * The bulk run: each computer goes through the form path's modifyUser with the template's
	 * enabled inputs that hold a value (component name to value) as its layout properties.
	 */
	@Override
	public void postADActions(Properties prop) {
		Properties layoutProps = new Properties();
		for (TemplateComponent component : componentContainer.values()) {
			if (component.isEnabled() && !component.isEmptyValue()) {
				layoutProps.put(component.getComponentName(), component.getValue());
			}
		}
		postFormActions(prop, new ReportBean(), layoutProps);
	}

	/** The filter of the search: computers matching the search text. */
	@Override
	public String getSearchQuery(String searchString, ReportBean bean) {
		StringBuffer filter = new StringBuffer();
		filter.append("(&(objectCategory=computer)(objectClass=computer)");
		if (searchString != null && !searchString.equals("")) {
			getSearchString(searchString, filter);
		}
		filter.append(")");
		return filter.toString();
	}

	/**
	 * Tells the screen which of the listener's fields (actions) the form sent blank and will be
	 * cleared, as the request attribute EMPTY_FIELDS_MESSAGE (none when every field has a value).
	 */
	public void setEmptyFieldsMessage(HttpServletRequest request) {
		if (request == null || actions == null) {
			return;
		}
		StringBuilder fields = new StringBuilder();
		for (String action : actions) {
			String value = request.getParameter(action);
			if (value != null && value.trim().isEmpty()) {
				fields.append(fields.length() > 0 ? ", " : "").append(action);
			}
		}
		if (fields.length() > 0) {
			AdventNetResourceBundle bundle = ResourceBundleMgr.getInstance().getBundle(request);
			String pattern = bundle != null ? bundle.getString("admp.mgmt.common.statmsg.empty_fields_cleared") : "{0}";
			request.setAttribute("EMPTY_FIELDS_MESSAGE", MessageFormat.format(pattern.replace("'", "''"), fields.toString()));
		}
	}
}
