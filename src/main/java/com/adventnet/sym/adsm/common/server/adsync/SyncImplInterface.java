/*
 * The worker that a sync run (ADSyncImpl, ADReportBaseSyncImpl, ADMultiDCSyncImpl) hands the rows of
 * one object type to. setProperties tells it the domain, the base table, the queue registration
 * under which it queues table rows, the SID queue, the attribute columns of each table and the
 * writer of the run's temp file; addRow then takes each directory object as the directory layer
 * returns it, and finalizeSync ends the type. SyncImplFactory picks the worker for a type.
 */
package com.adventnet.sym.adsm.common.server.adsync;

import com.adventnet.sym.adsm.common.server.SidQueue;
import com.manageengine.ads.fw.adsync.ADSyncListener;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public interface SyncImplInterface {

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue);

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash);

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp);

	public void setProperties(String domainName, String baseTableName, String objectType, Long queueRegID, boolean isFullSync, SidQueue queue, ArrayList multiValueTables, Hashtable tableColumns, PrintWriter writer, String tempTableName, Hashtable managerHash, Hashtable additionalProp, ADSyncListener adSyncListener);

	/** One directory object: each attribute's values as an ArrayList of Strings. */
	public void addRow(Properties prop);

	/** Ends the type: applies what the worker kept until the last row. */
	public void finalizeSync();

	/** The table the worker fills. */
	public String getTableName();

	public boolean isSyncSuccess();

	/** The listeners (key to listener) that want the rows too. */
	public void setListener(Hashtable listenerHash);

	/** Group memberships that the run found removed. */
	public int getDeletedMemberCount();

	/** Fills the member GUIDs still empty after a membership run. */
	public void updateEmptyValuesGuidProp();

	/** Applies the memberships a membership run collected. */
	public void updateMemberDetails();

	/** Turns the stored links to members of other domains into links to their objects. */
	public void updateCrossDomainMemberDetails();
}
