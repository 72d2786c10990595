package com.adventnet.sym.adsm.common.webclient.api.v2;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One modification of a directory object asked through the REST API v2: who asks it (loginId,
 * from hostId), the management report it is (reportId) and the object (its name in domainName).
 * Once the modification has its outcome, postActionAuditTriggers records it in the technician
 * audit.
 */
public class ModifyObjectAPIBean {

	private static Logger out = Logger.getLogger("APILogger");

	private final Long loginId;
	private final String hostId;
	private final Integer reportId;
	private final String objectName;
	private final String domainName;
	private final AdventNetResourceBundle rb;

	public ModifyObjectAPIBean(Long loginId, String hostId, Integer reportId, String objectName, String domainName, AdventNetResourceBundle rb) {
		this.loginId = loginId;
		this.hostId = hostId;
		this.reportId = reportId;
		this.objectName = objectName;
		this.domainName = domainName;
		this.rb = rb;
	}

	/** Records the outcome (status code 1: success) and its message (a resource key). */
	public void postActionAuditTriggers(Integer statusCode, String statusMessage) {
		try {
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long auditId = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb);
			Long objectId = HDTAuditUtil.fillAuditObjDetails(auditId, objectName, domainName, auditDataObj);
			Hashtable auditInfo = new Hashtable();
			auditInfo.put("object_id", objectId);
			auditInfo.put("error_msg", statusMessage);
			auditInfo.put("status_code", Integer.valueOf(1).equals(statusCode) ? HDTAuditUtil.SUCCESS : HDTAuditUtil.FAILURE);
			HDTAuditUtil.fillAuditObjectStatus(auditInfo, auditDataObj, rb);
			CommonUtil.getPersistence().update(auditDataObj);
		} catch (Exception e) {
			out.log(Level.WARNING, "The modification of " + objectName + " could not be audited", e);
		}
	}
}
