package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.tools.prevalent.Wield;

import java.util.Properties;

/**
 * Answers the product's licence questions from the licence object that the licence framework
 * loaded. No licence is installed here: the licence object holds no module, so no licence
 * property is set (callers apply their own defaults for a missing one), no module, add-on or
 * edition is licensed, and the installation counts as the free edition whose licensed object
 * count is used up.
 */
public class LicenseMgr
{
	/** The object count that callers take for a missing licence count (see ACCEntitlementAction). */
	private static final int DEFAULT_LICENSED_OBJECTS = 100;

	private static LicenseMgr licenseMgr = null;

	private final Wield license;

	private LicenseMgr()
	{
		license = Wield.getInstance();
	}

	public static synchronized LicenseMgr getInstance()
	{
		if (licenseMgr == null)
		{
			licenseMgr = new LicenseMgr();
		}
		return licenseMgr;
	}

	/** A property of a licensed module (e.g. "ADMgmt", "NumberOfUsers"); null when the licence has none. */
	public String getLicenseProperty(String moduleName, String propertyName)
	{
		Properties props = license.getModuleProperties(moduleName);
		return props == null ? null : props.getProperty(propertyName);
	}

	/** A property of an add-on (e.g. "RiskAndCompliance", "AMS"); null when the licence has none. */
	public String getAddonLicenseProperty(String addonName, String propertyName)
	{
		return getLicenseProperty(addonName, propertyName);
	}

	public boolean isModuleLicensed(String moduleName)
	{
		return license.getModuleProperties(moduleName) != null;
	}

	public boolean isHelpdeskLicenced()
	{
		return isModuleLicensed("HelpDeskUsers");
	}

	public boolean isReviewerLicensed()
	{
		return isModuleLicensed("Reviewers");
	}

	public boolean isSDPModuleLicensed()
	{
		return isModuleLicensed("ServiceDeskUsers");
	}

	public boolean isRMPModuleLicensed()
	{
		return isModuleLicensed("Backup");
	}

	/** The installation runs as the free edition unless a licence says otherwise. */
	public boolean isFreeEdition()
	{
		return getLicenseProperty("LicenseDetails", "Edition") == null;
	}

	public boolean isStandardLicense()
	{
		return "Standard".equalsIgnoreCase(getLicenseProperty("LicenseDetails", "Edition"));
	}

	public boolean isProfessionalLicense()
	{
		return "Professional".equalsIgnoreCase(getLicenseProperty("LicenseDetails", "Edition"));
	}

	/** Features outside the licensed edition are limited unless a licence lifts the limit. */
	public boolean isLimitedFeatureEdition()
	{
		return !isProfessionalLicense();
	}

	public boolean isLog360LimitedLicense()
	{
		return "true".equalsIgnoreCase(getLicenseProperty("LicenseDetails", "LimitedTechnicians"));
	}

	public int getLog360LimitedLicenseTechniciansCount()
	{
		String count = getLicenseProperty("HelpDeskUsers", "NumberOfUsers");
		return count == null ? 0 : Integer.parseInt(count);
	}

	/**
	 * Whether the licensed object count of a module is used up: true unless the module is
	 * licensed for an unlimited count.
	 */
	public boolean isLicenseExceeded(String moduleName)
	{
		return !"unlimited".equalsIgnoreCase(getLicenseProperty(moduleName, "NumberOfUsers"));
	}

	/** How many of total objects the licence lets the API return. */
	public static Integer getLicenseRestrictionCount(int total)
	{
		String licensed = getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
		if (licensed != null && licensed.equalsIgnoreCase("unlimited"))
		{
			return total;
		}
		int limit = licensed == null ? DEFAULT_LICENSED_OBJECTS : Integer.parseInt(licensed);
		return Math.min(total, limit);
	}
}
