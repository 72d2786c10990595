package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Base of the group property components (scope, type): the selected value as text.
 */
public class FcGroupProperties extends Component {

	private String value = "";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}
}
