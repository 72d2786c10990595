package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.sym.adsm.common.webclient.model.BeanMap;

import java.util.HashMap;

import org.apache.struts.validator.DynaValidatorForm;

/**
 * The form of a report screen: the values the screen submits (domains, OUs, ...) by name, the
 * props of a management action (a BeanMap, there from the start: Struts makes the form from its
 * class alone), and the listener that runs the report.
 */
public class ReportBean extends DynaValidatorForm {

	private HashMap<String, Object> values = new HashMap<String, Object>();
	private AbstractListener listener = null;

	public ReportBean() {
		values.put("props", new BeanMap());
	}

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
