/*
 * What a sync run tells a table queue about one registration: the sync type (the object type of
 * the run), the domain, whether the run is a full sync, and how the rows were read (method "usn" for
 * the changes since the last update sequence number).
 */
package com.adventnet.sym.adsm.common.server.queue;

public class QueueProperties {

	private String syncType = null;
	private String domainName = null;
	private boolean fullSync = false;
	private String method = null;

	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	public String getSyncType() {
		return syncType;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setFullSync(boolean fullSync) {
		this.fullSync = fullSync;
	}

	public boolean isFullSync() {
		return fullSync;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return method;
	}
}
