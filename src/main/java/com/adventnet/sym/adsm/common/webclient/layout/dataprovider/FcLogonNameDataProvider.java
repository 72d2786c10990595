/*
 * Builds the suffix choices of a logon-name component and puts the first choice into the typed
 * value; other component kinds and suffixes already edited are left as they are.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcOrgAttribute;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The UPN suffixes a logon name (component 24) offers in a domain: the domain's DNS name first
 * (preselected), then the domain's other UPN suffixes. A suffix the user already edited is kept.
 */
public class FcLogonNameDataProvider implements IDataProvider {

	@Override
	public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
		if (!(iComponent instanceof FcLogonName)) {
			return;
		}
		FcOrgAttribute upnSuffix = ((FcLogonName) iComponent).getFcUpnSuffix();
		// Returning here keeps both the user's edited suffix and the option list it was picked
		// from.
		if (upnSuffix.isEdited()) {
			return;
		}
		ArrayList<FcOption> options = new ArrayList<FcOption>();
		String dnsName = FcLayoutUtil.getDomainDNSName(domainName);
		// With a null or empty DNS name, no option is preselected and the list holds only the
		// configured suffixes.
		if (dnsName != null && !dnsName.equals("")) {
			options.add(new FcOption(dnsName, dnsName, true));
		}
		for (FcOption suffix : FcOrgAttribute.getOrgAttributes("UPN_SUFFIX", rb, domainName)) {
			// The case-insensitive match drops a duplicate, so DNS name "example.com" and suffix
			// "EXAMPLE.com" give one option, not two.
			if (dnsName == null || !dnsName.equalsIgnoreCase(suffix.getValue())) {
				// Clearing the flag leaves the DNS name as the only preselected option.
				suffix.setIsSelected(false);
				options.add(suffix);
			}
		}
		upnSuffix.setFcOptionList(options);
		// With no options, the typed value stays unchanged; otherwise it takes the first option,
		// which is the DNS name when one exists.
		if (!options.isEmpty()) {
			upnSuffix.setUserTypedValue(options.get(0).getValue());
		}
	}
}
