package com.adventnet.sym.adsm.common.webclient.reports;

/**
 * A report over the access control entries of directory objects. Its runs start a sync of the
 * domain (triggerSync) and end only once that sync is over (waitForSyncCompletion).
 */
public abstract class AbstractSecurityReportsListener extends AbstractListener {
}
