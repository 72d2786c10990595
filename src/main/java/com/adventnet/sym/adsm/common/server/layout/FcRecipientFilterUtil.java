package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The parts of a dynamic distribution group's recipient filter: the recipient property a
 * directory attribute is filtered by, and the operator of each match criterion.
 */
public class FcRecipientFilterUtil {

	private static final String[][] LDAP_VS_CMDLET = {
		{"department", "Department"}, {"company", "Company"}, {"title", "Title"},
		{"physicalDeliveryOfficeName", "Office"}, {"l", "City"}, {"st", "StateOrProvince"},
		{"postalCode", "PostalCode"}, {"countryCode", "CountryOrRegion"}, {"streetAddress", "StreetAddress"},
		{"telephoneNumber", "Phone"}, {"mobile", "MobilePhone"}, {"displayName", "DisplayName"},
		{"givenName", "FirstName"}, {"sn", "LastName"}, {"mail", "PrimarySmtpAddress"},
		{"mailNickname", "Alias"}, {"manager", "Manager"}, {"memberOf", "MemberOfGroup"},
		{"userAccountControl", "UserAccountControl"}, {"description", "Description"}};

	/** match criterion id, resource key of its name, PowerShell operator, negated */
	private static final Object[][] MATCH_CRITERIA = {
		{1, "admp.common.match_criteria.is", "-eq", false},
		{2, "admp.common.match_criteria.contains", "-like", false},
		{3, "admp.common.match_criteria.is_not", "-eq", true},
		{9, "admp.common.match_criteria.not_contains", "-like", true}};

	/**
	 * The recipient property filtering by the attribute: the mapped name, CustomAttributeN for
	 * extensionAttributeN, else the LDAP name itself.
	 */
	public static String getAttributeCmdLetName(String ldapName) {
		for (String[] pair : LDAP_VS_CMDLET) {
			if (pair[0].equalsIgnoreCase(ldapName)) {
				return pair[1];
			}
		}
		if (ldapName != null && ldapName.toLowerCase().startsWith("extensionattribute")) {
			return "CustomAttribute" + ldapName.substring("extensionAttribute".length());
		}
		return ldapName;
	}

	/**
	 * The LDAP names the field's attributes have.
	 */
	public static ArrayList getFieldVsLdapNames(Long fieldId) {
		ArrayList<Long> fieldIds = new ArrayList<Long>();
		fieldIds.add(fieldId);
		return FcLayoutViewHandler.getLDAPNames(fieldIds);
	}

	/**
	 * "cmdLetName" (the filter operator), "matchCriteriaName" (its display text) and "isNegation"
	 * of a match criterion; unknown ids are treated as "is".
	 */
	public static Hashtable getMatchCriteriaDetails(int matchCriteriaId, AdventNetResourceBundle rb) {
		Object[] criterion = MATCH_CRITERIA[0];
		for (Object[] candidate : MATCH_CRITERIA) {
			if (((Integer) candidate[0]).intValue() == matchCriteriaId) {
				criterion = candidate;
			}
		}
		Hashtable details = new Hashtable();
		details.put("cmdLetName", criterion[2]);
		details.put("matchCriteriaName", rb != null ? rb.getString((String) criterion[1]) : criterion[1]);
		details.put("isNegation", criterion[3]);
		return details;
	}
}
