package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Listener of the bulk modifications that apply one template to many existing objects: the
 * template's values are read once as LDAP-name/value properties.
 */
public class FcADBulkMgmtListener extends FcADMgmtListener {

	/**
	 * The LDAP name and value of every attribute the template sets (a list value becomes the
	 * list); attributes left null by their component are not set and are left out.
	 */
	public Properties getLayoutProperties(FcFormDataContainer fcFormDataContainer) {
		Properties layoutProps = new Properties();
		Enumeration<FcLayoutField> e = fcFormDataContainer.elements();
		while (e.hasMoreElements()) {
			FcLayoutField field = e.nextElement();
			ArrayList<FcAttributes> attributes = field.getFcAttributeList();
			if (attributes == null) {
				continue;
			}
			for (FcAttributes attribute : attributes) {
				if (attribute.getAttribValue() != null) {
					layoutProps.put(attribute.getAttribLdapName(), attribute.getAttribValue());
				}
			}
		}
		return layoutProps;
	}
}
