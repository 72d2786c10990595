package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Collects the errors of one directory (native) operation, keyed by the object they concern (its
 * name, DN or SID, or the domain name). Each error is a Hashtable with SEVERITY ("SEVERE",
 * "WARNING", ...), ERROR_CODE, ERROR_MESSAGE (a resource key or text) and NATIVE_ERROR_MESSAGE
 * (the directory's own text). No error recorded means success: getErrors then returns null.
 */
public class NativeError
{
	private Hashtable errors = null;

	public NativeError()
	{
	}

	/** Records one error for key; a null text is stored as an empty one. */
	public synchronized void setErrorList(Object key, String severity, String errorCode, String errorMessage, String nativeErrorMessage)
	{
		if (key == null)
		{
			key = "";
		}
		if (errors == null)
		{
			errors = new Hashtable();
		}
		ArrayList<Hashtable> list = (ArrayList<Hashtable>) errors.get(key);
		if (list == null)
		{
			list = new ArrayList<Hashtable>();
			errors.put(key, list);
		}
		Hashtable details = new Hashtable();
		details.put("OBJECT_NAME", key.toString());
		details.put("SEVERITY", severity != null ? severity : "SEVERE");
		details.put("ERROR_CODE", errorCode != null ? errorCode : "");
		details.put("ERROR_MESSAGE", errorMessage != null ? errorMessage : "");
		details.put("NATIVE_ERROR_MESSAGE", nativeErrorMessage != null ? nativeErrorMessage : "");
		list.add(details);
	}

	/** Every error so far, key to its list of details; null when there is none. */
	public Hashtable getErrors()
	{
		return errors == null || errors.isEmpty() ? null : errors;
	}

	/** The errors recorded for key, or null. */
	public ArrayList getErrorList(Object key)
	{
		if (errors == null)
		{
			return null;
		}
		return (ArrayList) errors.get(key == null ? "" : key);
	}

	/** The first error recorded for key, or null. */
	public Hashtable getErrorDetails(Object key)
	{
		ArrayList list = getErrorList(key);
		return list == null || list.isEmpty() ? null : (Hashtable) list.get(0);
	}

	/** The first error recorded for a domain (or any key), or null when it has none. */
	public Hashtable getError(String key)
	{
		return getErrorDetails(key);
	}

	/** The severity of the first error for key, or null when the key has none (success). */
	public String getSeverityLevel(Object key)
	{
		Hashtable details = getErrorDetails(key);
		return details == null ? null : (String) details.get("SEVERITY");
	}

	/**
	 * The message of the errors for key: the localised ERROR_MESSAGE, then the native text, errors
	 * joined by ", "; an empty string when the key has none.
	 */
	public String getErrorMessage(Object key, AdventNetResourceBundle rb)
	{
		ArrayList list = getErrorList(key);
		if (list == null || list.isEmpty())
		{
			return "";
		}
		return new LocalizedException(list).getMsgFromDetails(rb);
	}
}
