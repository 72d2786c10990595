package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The policy that passwords the product generates follow (settings table ADSMPasswordPolicy, one
 * row): the length and how many upper-case letters, lower-case letters, digits and special
 * characters they hold at least. setPolicyDetails reads it; until then, and when none is stored,
 * the defaults hold (8 to 16 characters, one of each kind).
 */
public class PasswordPolicy {

	private static Logger logger = Logger.getLogger(PasswordPolicy.class.getName());

	private int minLength = 8;
	private int maxLength = 16;
	private int minUpperCase = 1;
	private int minLowerCase = 1;
	private int minNumbers = 1;
	private int minSpecialChars = 1;

	public void setPolicyDetails() {
		try {
			Row row = DataAccess.get("ADSMPasswordPolicy", (Criteria) null).getRow("ADSMPasswordPolicy");
			if (row != null) {
				minLength = (Integer) row.get("MIN_LENGTH");
				maxLength = (Integer) row.get("MAX_LENGTH");
				minUpperCase = (Integer) row.get("MIN_UPPER_CASE");
				minLowerCase = (Integer) row.get("MIN_LOWER_CASE");
				minNumbers = (Integer) row.get("MIN_NUMBERS");
				minSpecialChars = (Integer) row.get("MIN_SPECIAL_CHARS");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the password policy; the defaults hold", e);
		}
	}

	public int getMinLength() {
		return minLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getMinUpperCase() {
		return minUpperCase;
	}

	public int getMinLowerCase() {
		return minLowerCase;
	}

	public int getMinNumbers() {
		return minNumbers;
	}

	public int getMinSpecialChars() {
		return minSpecialChars;
	}
}
