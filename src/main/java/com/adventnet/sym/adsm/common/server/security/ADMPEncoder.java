package com.adventnet.sym.adsm.common.server.security;

import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;

import org.jsoup.parser.Parser;

/**
 * Encoding of text put into pages: as HTML text, as the content of a JavaScript string literal,
 * and back from HTML entities.
 */
public class ADMPEncoder
{
	/** The text with & < > " ' written as HTML entities. */
	public static String encodeHTML(String text)
	{
		return EscapeUtil.htmlEscape(text);
	}

	/** The text with its HTML entities (&amp;, &lt;, &#39;, ...) turned back into characters. */
	public static String decodeHTML(String text)
	{
		return text == null ? null : Parser.unescapeEntities(text, false);
	}

	/**
	 * The text made safe inside a quoted JavaScript string of a script block: every character
	 * other than a letter, digit, space, ',' or '.' written as a hexadecimal escape.
	 */
	public static String encodeForJavaScript(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '.')
			{
				sb.append(c);
			}
			else if (c < 256)
			{
				sb.append(String.format("\\x%02X", (int) c));
			}
			else
			{
				sb.append(String.format("\\u%04X", (int) c));
			}
		}
		return sb.toString();
	}
}
