package com.adventnet.sym.adsm.common.server.formats;

import com.adventnet.persistence.Row;

/**
 * The advanced naming formats (FcAdvancedFormats): formats defined as a sequence of rules rather
 * than one macro string.
 */
public class AdvancedFormatUtil {

	/**
	 * The FcAdvancedFormats row of the id, or null.
	 */
	public static Row getFormatRow(Long formatId) {
		return FormatUtil.getRow("FcAdvancedFormats", formatId);
	}
}
