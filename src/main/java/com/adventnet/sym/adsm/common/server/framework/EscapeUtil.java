package com.adventnet.sym.adsm.common.server.framework;

import java.util.ArrayList;

import org.jsoup.Jsoup;

/**
 * Escaping for the places the product writes text into: HTML, the persistence layer's search
 * patterns ('*' any text, '\' takes the next character as it is), the quoted fields of the CSV
 * files that bulk loads read (quote '"', escape '\'), and stored text kept on one line.
 */
public class EscapeUtil
{
	/** HTML-escapes & < > " '. */
	public static String htmlEscape(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray())
		{
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The escaping of values shown in audit reports: htmlEscape. */
	public static String htmlEscapeForAuditReport(String value)
	{
		return htmlEscape(value);
	}

	/** HTML-escapes a value for display (its text form; null stays null). */
	public static String escSplCharsAsHTML(Object value)
	{
		return value == null ? null : htmlEscape(value.toString());
	}

	public static String escSplCharsAsHTML(String value)
	{
		return htmlEscape(value);
	}

	/** HTML-escapes a value that a user or a directory supplied; with keepLineBreaks, line breaks become <br>. */
	public static String xssSecurityFilterHtmlEscape(String value, boolean keepLineBreaks)
	{
		String escaped = htmlEscape(value);
		return escaped != null && keepLineBreaks ? escaped.replace("\r\n", "<br>").replace("\n", "<br>") : escaped;
	}

	/** The text of HTML without its tags (entities decoded). */
	public static String removeHTMLTags(String html)
	{
		return html == null ? null : Jsoup.parse(html).text();
	}

	/** Keeps stored text on one line: "\" becomes "\\", a line break "\n", a carriage return "\r". */
	public static String escapeNewLineChars(String value)
	{
		if (value == null)
		{
			return null;
		}
		return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
	}

	/** Undoes escapeNewLineChars. */
	public static String deEscapeNewLineChars(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length())
			{
				char next = value.charAt(i + 1);
				if (next == 'n' || next == 'r' || next == '\\')
				{
					sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : '\\');
					i++;
					continue;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** Drops the backslash that escapes a character (a DN's "\," becomes ","); escapeChars, when not empty, limits it to those. */
	public static String deEscapeBackslash(String value, String escapeChars)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length() && (escapeChars == null || escapeChars.isEmpty() || escapeChars.indexOf(value.charAt(i + 1)) >= 0))
			{
				c = value.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	/** A value made safe inside a quoted field: '\' and '"' get a backslash. */
	public static String getEscapedString(Object value)
	{
		if (value == null)
		{
			return null;
		}
		return value.toString().replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static String getEscapedString(String value)
	{
		return getEscapedString((Object) value);
	}

	/** A value as a quoted CSV field of a bulk load: "..." with '\' and '"' escaped. */
	public static String getEscapedQuotedString(String value)
	{
		return "\"" + getEscapedString(value) + "\"";
	}

	/** An OU's DN made safe for a search pattern: '\' doubled, '*' escaped. */
	public static String getEscapedOuDN(String ouDN)
	{
		if (ouDN == null)
		{
			return null;
		}
		return ouDN.replace("\\", "\\\\").replace("*", "\\*");
	}

	/** A search text that holds a DN: its '*' kept literal (the caller doubles the backslashes). */
	public static String getEscapedOuDNStr(String text)
	{
		return text == null ? null : text.replace("*", "\\*");
	}

	public static ArrayList getEscapedOUDNList(ArrayList ouList)
	{
		ArrayList list = new ArrayList();
		for (Object ou : ouList)
		{
			list.add(getEscapedOuDN(String.valueOf(ou)));
		}
		return list;
	}
}
