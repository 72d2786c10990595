package com.adventnet.sym.adsm.common.webclient.reports;

import java.util.HashMap;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * The form of a report screen: the values the screen submits (domains, OUs, the props of a
 * management action, ...) by name, and the listener that runs the report.
 */
public class ReportBean extends DynaValidatorForm {

	private HashMap<String, Object> values = new HashMap<String, Object>();
	private AbstractListener listener = null;

	@Override
	public Object get(String name) {
		return values.get(name);
	}

	@Override
	public void set(String name, Object value) {
		values.put(name, value);
	}

	public AbstractListener getListener() {
		return listener;
	}

	public void setListener(AbstractListener listener) {
		this.listener = listener;
	}
}
