package com.adventnet.sym.adsm.common.server.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;

import java.util.Hashtable;

/**
 * Fills a component with the default values that depend on the domain or Microsoft 365 tenant
 * the form is opened for. Implementations are named per field in
 * AdsmAttribToComponentMapping.DOMAIN_SPECIFIC_DP_CLASS and created by reflection. dpValues holds
 * the values FcLayoutUtil.getDPValues computed for the form (login, domain, tenant, mode, ...).
 */
public interface IDataProvider {

	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId);
}
