package com.adventnet.sym.adsm.common.server.automation.orchestration;

/**
 * A macro named in a text between two % signs, such as "ad.mail" in "%ad.mail%".
 */
public class Macro {

	private final String name;

	public Macro(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
