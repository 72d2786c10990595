package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.AbstractMultiDCTask;

/**
 * An advanced report: it runs on the inputs chosen in its CVC data (domains, groups, object
 * types, columns, filters) instead of the screen's request, takes each object fetched from the
 * directory as a native listener, and can fetch per domain controller as a multi-DC task. It is
 * created by the class name in ADSMReports.CLASS_NAME with (reportId, loginId, rb).
 */
public interface AdvancedReportsInterface extends NativeListener, AbstractMultiDCTask {

	/**
	 * Starts the run on a thread of its own; the status reports its progress and its end.
	 */
	public void start(DataObject cvcDO, StatusUpdater status);

	/**
	 * Asks the run to stop and waits until it has.
	 */
	public void stopReport();

	public void setGenerationId(Long generationId);

	public Long getGenerationId();

	public void setAuthObject(ADMPAuthObject authObject);

	public StatusUpdater getStatusController();
}
