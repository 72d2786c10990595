/*
 * Stand-in for the vendor's licence validation (com.adventnet.tools.prevalent.Validation): tells
 * the kind of licence in force. No licence is installed on this machine, so the user type is
 * never the registered one ("R"): it is "F", an installation without a licence.
 */
package com.adventnet.tools.prevalent;

public class Validation
{
	private static final Validation INSTANCE = new Validation();

	private Validation()
	{
	}

	public static Validation getInstance()
	{
		return INSTANCE;
	}

	public String getUserType()
	{
		return "F";
	}
}
