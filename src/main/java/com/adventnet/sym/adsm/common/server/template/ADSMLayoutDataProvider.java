/*
 * Holds the technician, domain, action and template type that a template's components are built
 * for. It extends the framework provider, which also holds the component container.
 */
package com.adventnet.sym.adsm.common.server.template;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.manageengine.ads.fw.common.templates.LayoutDataProvider;

/**
 * What a template's components are built for: the technician, the domain, the action and the
 * template type.
 */
public class ADSMLayoutDataProvider extends LayoutDataProvider {

	private ADMPAuthObject authObject = null;
	private String domainName = null;
	/**
	 * Null means no action has been set. The template type, by contrast, defaults to 0 because it
	 * is a primitive.
	 */
	private Long actionId = null;
	private long templateTypeId = 0;

	public ADMPAuthObject getAuthObject() {
		return authObject;
	}

	public void setAuthObject(ADMPAuthObject authObject) {
		this.authObject = authObject;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public Long getActionId() {
		return actionId;
	}

	public void setActionId(Long actionId) {
		this.actionId = actionId;
	}

	public long getTemplateTypeId() {
		return templateTypeId;
	}

	public void setTemplateTypeId(long templateTypeId) {
		this.templateTypeId = templateTypeId;
	}
}
