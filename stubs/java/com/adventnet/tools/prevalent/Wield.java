/*
 * Stand-in for the vendor's licence object (com.adventnet.tools.prevalent.Wield): the licence that
 * the licence framework loaded. No licence is loaded on this machine, so the object holds no
 * module and no support expiry.
 */
package com.adventnet.tools.prevalent;

import java.util.Properties;

public class Wield
{
	private static final Wield INSTANCE = new Wield();

	private Wield()
	{
	}

	public static Wield getInstance()
	{
		return INSTANCE;
	}

	/** The properties of a licensed module; null, as no module is licensed. */
	public Properties getModuleProperties(String moduleName)
	{
		return null;
	}

	/** The expiry of the support contract; null, as there is none. */
	public String getAMSExpiry()
	{
		return null;
	}
}
