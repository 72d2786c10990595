package com.adventnet.sym.adsm.common.server.resultview;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

/**
 * The data of a result view, for one domain: a result view configuration
 * (ADSMRVCDataConfiguration) names its data source class, which is created with the domain name
 * and then given the request.
 */
public abstract class DataSource {

	protected String domainName;
	protected AdventNetResourceBundle rb;
	protected RVReqParams reqParams;
	protected DataObject rvcDataObject;

	public DataSource(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * Takes the request; a data source reads its data here, all of it for an export.
	 */
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject rvcDataObject, boolean isExport, boolean isCountOnly) throws Exception {
		this.rb = rb;
		this.reqParams = reqParams;
		this.rvcDataObject = rvcDataObject;
	}
}
