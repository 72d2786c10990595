/*
 * Stand-in for the vendor's PII detector: the PII categories (e.g. EMAIL, PHONE) and sensitivities
 * that a PII detector rule asks for, read from the names of the <category> and <sensitivity>
 * children of its elements, and any extra patterns by category.
 */
package com.zoho.security.zsecpiidetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PIIClassifier {

	private final List<String> categories;
	private final List<String> sensitivities;
	private final Map<String, Pattern> customPatterns;

	public PIIClassifier(Element categoryElement, Element sensitivityElement, Map<String, Pattern> customPatterns) {
		this.categories = names(categoryElement, "category");
		this.sensitivities = names(sensitivityElement, "sensitivity");
		this.customPatterns = customPatterns != null ? customPatterns : new HashMap<String, Pattern>();
	}

	private static List<String> names(Element parent, String tagName) {
		List<String> names = new ArrayList<String>();
		if (parent != null) {
			NodeList children = parent.getElementsByTagName(tagName);
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				names.add(((Element) child).getAttribute("name"));
			}
		}
		return names;
	}
}
