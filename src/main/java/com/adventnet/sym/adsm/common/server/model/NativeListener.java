/*
 * Callback contract for a directory search: results arrive one row at a time through addRow, the
 * searcher asks isCompleted whether to keep going and reads the flags, and errors are reported per
 * domain or per domain controller.
 */
package com.adventnet.sym.adsm.common.server.model;

import java.util.Hashtable;
import java.util.Properties;

public interface NativeListener {

	public void addRow(Properties prop);

	public void postADActions(Properties prop);

	public boolean isCompleted();

	public void setDomainName(String domainName);

	public boolean isExcludeChildOU();

	public boolean isReturnData();
	
	public boolean isDuplicateResultRow(Properties prop);

	public void setIsExcludeChildOU(Boolean excludeChildOU);

	public void setNativeError(String domainName, Hashtable errorHash);

	public void setNativeError(String domainName, String dCName, Hashtable errorHash);

	/**
	 * Implementers that do not override this treat every object DN as not authorized.
	 */
	default boolean isAuthorizedObject(String objectDN) {
		return false;
	}
}
