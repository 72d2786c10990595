/*
 * Stand-in for the vendor's template framework: the components of a template by name, in
 * template order.
 */
package com.manageengine.ads.fw.common.templates;

import java.util.LinkedHashMap;

public class ADSTemplateComponentContainer extends LinkedHashMap<String, TemplateComponent> {

	private static final long serialVersionUID = 1L;
}
