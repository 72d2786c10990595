/*
 * Stand-in for the vendor's web client components: the default node renderer that the
 * TreeNodeRenderer javadoc describes (the node's text as its name), with the path of node names from
 * the root as the node's ID and a link that sends that ID back as nodeClicked, so a click opens or
 * closes the node.
 */
package com.adventnet.webclient.components.tree;

import com.adventnet.webclient.ClientException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.swing.tree.TreeNode;

public class DefaultTreeNodeRenderer implements TreeNodeRenderer {

	private TreeNode node;

	public void setTreeNode(TreeNode node) throws ClientException {
		if (node == null) {
			throw new ClientException("No tree node given");
		}
		this.node = node;
	}

	public String getDisplayName() {
		return String.valueOf(node);
	}

	public String getActionLink() {
		try {
			return "?nodeClicked=" + URLEncoder.encode(getID(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getTarget() {
		return null;
	}

	public String getImageIcon() {
		return null;
	}

	public String getID() {
		StringBuilder id = new StringBuilder(String.valueOf(node));
		for (TreeNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
			id.insert(0, parent + "/");
		}
		return id.toString();
	}

	public Properties getNodeProperties() {
		return null;
	}
}
