package com.adventnet.webclient.components.tree;

/**
 * <p> SwipeTreeTag extends BaseTreeTag to show the contents of a given
 * TreeModel. It will be used when the tree has to be constructed depending
 * on each node's click. It takes into account the "firstChild" parameter
 * (if any ) in the current request.
 *
 */

public class SwipeTreeTag extends BaseTreeTag {

	protected void setOpenedNodes() {

		String requestedNode = request.getParameter("nodeClicked");
		String firstChild= request.getParameter("firstChild");
		if(requestedNode != null) {
			if(firstChild != null)
			{
				String previousOpenedNode = (String)session.getAttribute("PREVIOUS_NODE");
				if(previousOpenedNode != null) {
					openedNodes.remove(previousOpenedNode);
					if(previousOpenedNode.equals(requestedNode)) {
						session.removeAttribute("PREVIOUS_NODE");
					} else {
						openedNodes.add(requestedNode);
						session.setAttribute("PREVIOUS_NODE",requestedNode);
					}
				}
				else {
					openedNodes.add(requestedNode);
					session.setAttribute("PREVIOUS_NODE",requestedNode);
				}
			}
			else if(openedNodes.contains(requestedNode))
				openedNodes.remove(requestedNode);
			else
				openedNodes.add(requestedNode);
		}
	}
	protected void setAttributes(TreeNodeRenderer nodeRenderer) {
		super.setAttributes(nodeRenderer);
		String nodeID = nodeRenderer.getID();
		if(levels.containsKey(nodeID)) {
			String level = (String)levels.get(nodeID);
			if(level.equals("1")) {
				pageContext.setAttribute("URL-PARAM","firstChild");
			} else {
				pageContext.removeAttribute("URL-PARAM");
			}
		}
	}
}
