package com.adventnet.sym.adsm.common.server.template;

import com.manageengine.ads.fw.common.templates.TemplateComponent;

/**
 * A template component that narrows itself to what the technician is delegated for (the
 * ADSMLayoutDataProvider of the component gives the technician and domain).
 */
public interface ADSMComponentDelegation {

	public void applyComponentAuthorization(TemplateComponent templateComponent);
}
