/*
 * Stand-in for the vendor's directory-sync engine: the contract of a product sync class (named in
 * ADSADSyncSettings) that the engine drives for one domain. The engine calls setOtherProperties,
 * setSyncType, setAttributeList and initialize(domain, object types, updateBaseTable); then for each
 * object type initialize(type, ...), handleDeletedObjects("initial"), the directory read with the
 * class as the rows' listener, handleDeletedObjects("final" or "error") and waitForCompletion(type);
 * at the end waitForCompletion(), postNativeUpdation and, for the domain data sync,
 * updateOtherObjects.
 */
package com.manageengine.ads.fw.adsync;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public interface ADSyncInterface {

	public void setOtherProperties(Hashtable otherPropertiesHash);

	public void setSyncType(String syncType);

	public void setAttributeList(ArrayList attributeList);

	public void setADSyncListener(ADSyncListener adSyncListener);

	public void setMultiDCTableName(String tableName);

	public String createMultiDCTable(String dcName);

	public void initialize(String domainName, ArrayList objectList, boolean updateBaseTable);

	public String initialize(String objectType, boolean isFullSync, String searchString, ArrayList objectAttrib, String baseDN);

	public void handleDeletedObjects(String stage) throws Exception;

	public boolean handleError(Properties properties);

	public boolean waitForCompletion(String objectType);

	public void waitForCompletion();

	public void postNativeUpdation(Hashtable updateDetails);

	public void updateOtherObjects(Properties prop) throws Exception;

	public void updateSecurityPrincipals(String domainName, Long loginId);

	public String getTableName();

	public boolean isSyncSuccess();
}
