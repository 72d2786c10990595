/*
 * Builds a random password that meets a password policy. It first works out a length that can hold
 * every required character and still respects the policy's limits. It then draws the required
 * number of characters from each class, fills the rest from letters and digits, and shuffles the
 * result. The `rb` parameter is not read.
 */
package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.sym.adsm.common.server.admin.PasswordPolicy;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Random passwords that follow the password policy: a length between the policy's least and most,
 * with at least the policy's number of upper-case letters, lower-case letters, digits and special
 * characters, in random order.
 */
public class PasswordGenerator
{
	private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijkmnopqrstuvwxyz";
	private static final String DIGITS = "23456789";
	private static final String SPECIAL = "!@#$%^&*-_=+?";
	/**
	 * One shared secure generator supplies the length, every character pick and the shuffle order.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generatePassword(PasswordPolicy policy, AdventNetResourceBundle rb)
	{
		int required = policy.getMinUpperCase() + policy.getMinLowerCase() + policy.getMinNumbers() + policy.getMinSpecialChars();
		// For example, a minimum length of 8, a maximum of 12 and requirements of 1+1+1+1 give min
		// 8 and max 12. If the requirements sum to 10 instead, min is raised to 10.
		int min = Math.max(policy.getMinLength(), required);
		int max = Math.max(policy.getMaxLength(), min);
		// The length is drawn evenly from min to max inclusive. When max equals min, nextInt(1)
		// returns 0 and the length is exactly min.
		int length = min + RANDOM.nextInt(max - min + 1);
		List<Character> chars = new ArrayList<Character>();
		add(chars, UPPER, policy.getMinUpperCase());
		add(chars, LOWER, policy.getMinLowerCase());
		add(chars, DIGITS, policy.getMinNumbers());
		add(chars, SPECIAL, policy.getMinSpecialChars());
		// This count is never negative, because length is at least the sum of the minimums.
		// Special characters appear only as many times as the policy requires.
		add(chars, UPPER + LOWER + DIGITS, length - chars.size());
		// Shuffling moves the required characters off fixed positions, since they were added class
		// by class.
		Collections.shuffle(chars, RANDOM);
		StringBuilder password = new StringBuilder(chars.size());
		for (Character c : chars)
		{
			password.append(c.charValue());
		}
		return password.toString();
	}

	private static void add(List<Character> chars, String from, int count)
	{
		for (int i = 0; i < count; i++)
		{
			chars.add(Character.valueOf(from.charAt(RANDOM.nextInt(from.length()))));
		}
	}
}
