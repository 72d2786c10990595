package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The error that the product's handlers throw for a failure the user is shown. It carries either
 * one message (a resource key or a text already localised), or the list of error details that a
 * NativeError gathered: one Hashtable per error with SEVERITY, ERROR_CODE, ERROR_MESSAGE (a
 * resource key or text) and NATIVE_ERROR_MESSAGE (the directory's own text).
 */
public class LocalizedException extends Exception
{
	private ArrayList errorMsgList = new ArrayList();
	private String errorMsgString = null;

	public LocalizedException(String errorMsgString)
	{
		super(errorMsgString);
		this.errorMsgString = errorMsgString;
	}

	public LocalizedException(ArrayList errorMsgList)
	{
		super(getMessage(errorMsgList));
		if (errorMsgList != null)
		{
			this.errorMsgList = errorMsgList;
		}
		this.errorMsgString = getMessage(errorMsgList);
	}

	/** The error details, one Hashtable per error; empty when the exception carries one message. */
	public ArrayList getErrorMsgList()
	{
		return errorMsgList;
	}

	/** The message as given (a resource key or a text), or the first detail's message. */
	public String getErrorMsgString()
	{
		return errorMsgString;
	}

	/**
	 * The message for the user: each error's ERROR_MESSAGE read from the bundle, followed by its
	 * native text when there is one, errors joined by ", "; the single message when there are no
	 * details.
	 */
	public String getMsgFromDetails(AdventNetResourceBundle rb)
	{
		if (errorMsgList == null || errorMsgList.isEmpty())
		{
			return errorMsgString != null && rb != null ? rb.getString(errorMsgString) : errorMsgString;
		}
		StringBuilder message = new StringBuilder();
		for (Object o : errorMsgList)
		{
			if (!(o instanceof Hashtable))
			{
				continue;
			}
			Hashtable details = (Hashtable) o;
			String errorMessage = (String) details.get("ERROR_MESSAGE");
			String nativeMessage = (String) details.get("NATIVE_ERROR_MESSAGE");
			StringBuilder one = new StringBuilder();
			if (errorMessage != null && !errorMessage.isEmpty())
			{
				one.append(rb != null ? rb.getString(errorMessage) : errorMessage);
			}
			if (nativeMessage != null && !nativeMessage.isEmpty() && !nativeMessage.equals(errorMessage))
			{
				one.append(one.length() > 0 ? " : " : "").append(nativeMessage);
			}
			if (one.length() > 0)
			{
				message.append(message.length() > 0 ? ", " : "").append(one);
			}
		}
		return message.toString();
	}

	/** The message for the user, read from the bundle (as getMsgFromDetails). */
	public String getMessage(AdventNetResourceBundle rb)
	{
		return getMsgFromDetails(rb);
	}

	private static String getMessage(ArrayList errorMsgList)
	{
		if (errorMsgList != null)
		{
			for (Object o : errorMsgList)
			{
				if (o instanceof Hashtable)
				{
					Hashtable details = (Hashtable) o;
					Object message = details.get("ERROR_MESSAGE");
					if (message == null || "".equals(message))
					{
						message = details.get("NATIVE_ERROR_MESSAGE");
					}
					if (message != null)
					{
						return message.toString();
					}
				}
			}
		}
		return null;
	}
}
