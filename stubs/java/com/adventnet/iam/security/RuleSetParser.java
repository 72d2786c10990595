/*
 * Stand-in for the vendor's security filter library: reads the security rule set. The URL rules come
 * from ${server.home}/conf/security-rules.xml when that file exists:
 *   <urls><url path="regex" operation-param="..."><param name="..." .../></url></urls>
 */
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RuleSetParser {

	private static final Logger LOGGER = Logger.getLogger(RuleSetParser.class.getName());
	private static List<ActionRule> urlRules;

	public static Element getFirstChildNodeByTagName(Element element, String tagName) {
		List<Element> children = getChildNodesByTagName(element, tagName);
		return children.isEmpty() ? null : children.get(0);
	}

	static List<Element> getChildNodesByTagName(Element element, String tagName) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && tagName.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/** The first URL rule whose path matches the request URI, or null. */
	static synchronized ActionRule getURLRule(String uri) {
		if (urlRules == null) {
			urlRules = new ArrayList<ActionRule>();
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "security-rules.xml");
			if (file.isFile()) {
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
					for (Element url : getChildNodesByTagName(root, "url")) {
						urlRules.add(new ActionRule(url));
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Cannot read the security rules " + file, e);
				}
			}
		}
		for (ActionRule rule : urlRules) {
			if (rule.matches(uri)) {
				return rule;
			}
		}
		return null;
	}
}
