/*
 * Stand-in for the vendor's template framework: what a template's components read while they
 * are built (the template's component container); products extend it with their own context.
 */
package com.manageengine.ads.fw.common.templates;

public class LayoutDataProvider {

	private ADSTemplateComponentContainer templateComponentContainer = new ADSTemplateComponentContainer();

	public ADSTemplateComponentContainer getTemplateComponentContainer() {
		return templateComponentContainer;
	}

	public void setTemplateComponentContainer(ADSTemplateComponentContainer templateComponentContainer) {
		this.templateComponentContainer = templateComponentContainer;
	}
}
