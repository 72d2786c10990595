package com.adventnet.sym.adsm.common.server.util;

import java.util.ArrayList;

/**
 * Writes a list of filter conditions as one expression. Each condition has a processing level and
 * the operator ("and"/"or") that joins it to the conditions before it; a condition of a deeper
 * level than the one before opens a bracket that stays open until the level comes back. The
 * layout is built with "#" for each condition and "&" / "|" for the operators, then the symbols are
 * written out and the conditions put in place of the "#"s, in order.
 */
public class CriteriaBuilderUtil {

	/**
	 * The layout of the conditions: levels [1, 1, 2] with operators [and, and, or] give
	 * "# & (# | #)".
	 */
	public static String getCriteriaString(ArrayList<Integer> levels, ArrayList<String> operators) {
		StringBuilder layout = new StringBuilder();
		int open = 0;
		int previousStart = 0;
		Integer baseLevel = levels.isEmpty() ? 0 : levels.get(0);
		for (int i = 0; i < levels.size(); i++) {
			int depth = Math.max(0, levels.get(i) - baseLevel);
			if (i > 0) {
				while (open > depth) {
					layout.append(")");
					open--;
				}
				layout.append("or".equalsIgnoreCase(operators.get(i)) ? " | " : " & ");
			}
			while (open < depth) {
				layout.insert(previousStart, "(");
				open++;
			}
			previousStart = layout.length();
			layout.append("#");
		}
		while (open > 0) {
			layout.append(")");
			open--;
		}
		return layout.toString();
	}

	/** "&" and "|" written as AND and OR (toText true), or back (false). */
	public static String replaceOperatorSymbols(String layout, boolean toText) {
		if (toText) {
			return layout.replace(" & ", " AND ").replace(" | ", " OR ");
		}
		return layout.replace(" AND ", " & ").replace(" OR ", " | ");
	}

	/** Puts the conditions in place of the "#"s of the layout, in order. */
	public static String replaceHashesWithCriteriaStrings(String layout, ArrayList<String> criteriaStrings) {
		StringBuilder result = new StringBuilder();
		int next = 0;
		for (int i = 0; i < layout.length(); i++) {
			char c = layout.charAt(i);
			if (c == '#' && next < criteriaStrings.size()) {
				result.append(criteriaStrings.get(next++));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
