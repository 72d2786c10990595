/*
 * A node of a directory tree as the OU pickers show it: a domain, OU or container with the nodes
 * under it as its children. The name is what the node shows.
 */
package com.adventnet.sym.adsm.common.server.model;

import javax.swing.tree.DefaultMutableTreeNode;

public class DirectoryObject extends DefaultMutableTreeNode {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
