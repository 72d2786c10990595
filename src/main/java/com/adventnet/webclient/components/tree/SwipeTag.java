package com.adventnet.webclient.components.tree;

import com.adventnet.webclient.ClientException;

import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.jsp.JspTagException;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * <p> SwipeTag extends BaseTreeTag to show the contents of a given
 * TreeModel. It will be used when the tree has to be constructed depending
 * on each node's click. It takes into account the "firstChild" parameter
 * (if any ) in the current request.
 *</br>
 *
 * If uniqueId attribute is specified, the following are to be noted.
	 *</br>
 *
 * 1) getStateParameter, getCurrentStateParameter methods of BaseTreeTag should be used, instead of request.getParameter
 * 2) These methods read from the session and not from the request
	 *</br>
 *
 * 3) the model and uniqueId & id of the tree to be rendered should be set by a controller, in the
      session scope.
	 *</br>
 *
 * 4) openNodes parameter will be set by a controller itself. The controller has to ensure that
      a) set the nodeClicked parameter of the session if he wants to uniqueId of the clicked node
      b) set the firstChild parameter of the session = null
      c) if a node is closed, then set the nodeClicked parameter = null

      if the parent of a node is opened, the node clicked should be set to null.
 */

public class SwipeTag extends BaseTreeTag {

	Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Method for setting opened nodes depending on the current click.
	 *
	 */
	protected void setOpenedNodes() {

		String requestedNode = getStateParameter("nodeClicked");
		String firstChild = getCurrentStateParameter("firstChild");
		String nVar = getKey() + "_PREVIOUS_NODE";
		
		/**
		 * If a first child is clicked, only that node stays open and the
		 * previously opened first child is closed.
		 */
		if(requestedNode != null) {
			if(firstChild != null) {
				String previousOpenedNode = (String)session.getAttribute(nVar);
				if(previousOpenedNode != null) {
					if(previousOpenedNode.equals(requestedNode)) {
						this.openedNodes.remove(requestedNode);
						session.removeAttribute(nVar);
					} else {
						openedNodes.remove(previousOpenedNode);
						this.openedNodes.add(requestedNode);
						session.setAttribute(nVar,requestedNode);
					}
				}else {
					this.openedNodes.add(requestedNode);
					session.setAttribute(nVar,requestedNode);
				}
			}else {
			/**
			 * Any other clicked node is toggled between opened and closed.
			 */
				if(this.openedNodes.contains(requestedNode))
					this.openedNodes.remove(requestedNode);
				else
					this.openedNodes.add(requestedNode);
			}
		}

		if(uniqueId == null) {
			session.setAttribute("PREVIOUS_VAR", nVar);
		}

	}
	/**
	 * Internal method for iterating through the TreeNode.
	 * 
	 * @param treeNode Current Tree Node under evaluation
	 * @param img1 Node Image to be displayed
	 * @param level Current Node's Level
	 */
	protected void iterateChildren(TreeNode treeNode,String img1,int level)
																throws JspTagException {
		TreeNodeRenderer nodeRenderer = getRendererImpl();
		try {
			nodeRenderer.setTreeNode(treeNode);
		}catch(ClientException ce) {
			throw new JspTagException(ce.getMessage());
		}
		String nodeID = nodeRenderer.getID();
		levels.put(nodeID,new Integer(level).toString());
		nodes.add(nodeRenderer);
		if(openedNodes.contains(nodeID)) { 

			ArrayList imageVector = setImageVector(treeNode.getParent(),img1);
			treeImages.add(imageVector);
			int childCount = treeNode.getChildCount();
			for(int i=0;i<childCount;i++) {
				TreeNode childNode =
					treeNode.getChildAt(i);
				TreeNodeRenderer childRenderer =
								getRendererImpl();
				try {
					childRenderer.setTreeNode(childNode);
				}catch(ClientException ce) {
					throw new JspTagException(ce.getMessage());
				}

				nodes.add(childRenderer);
				String childID = childRenderer.getID();
				levels.put(childID,new Integer(level+1).toString());
				ArrayList cVector = null;
				String img = null;
				if(!childNode.isLeaf()) {
					if(openedNodes.contains(childID)) {
						img = TreeImageConstants.LAST_NODE_OPENED_IMAGE;
						DefaultTreeModel simpleTreeModel = new DefaultTreeModel(childNode);
						pageContext.setAttribute("tree",simpleTreeModel);
					} else
					{ 
						img = TreeImageConstants.LAST_NODE_CLOSED_IMAGE;
					}
				}
				else {
					if(openedNodes.contains(childID)) {
						if(uniqueId == null) {
							DefaultTreeModel simpleTreeModel = new DefaultTreeModel(childNode);
							pageContext.setAttribute("tree",simpleTreeModel);
						}
					} 
					img = TreeImageConstants.SPACE_IMAGE;
				}
				cVector = setImageVector(
								childNode.getParent(),
								img
								);
				treeImages.add(cVector);
			}
		} else 
		{
			TreeNode parentNode = treeNode.getParent();
			if(parentNode != null) {
            	parentNode.getChildCount();
				ArrayList imageVector = null;
				imageVector = setImageVector(treeNode.getParent(),
	                    TreeImageConstants.LAST_NODE_CLOSED_IMAGE);
				treeImages.add(imageVector);
			}
		}
	}

	/**
	 * Removes the uniqueId related objects stored in the Session,
	 * except the opened nodes that have to be removed
	 * by the controller.
	 *
	 */
	public void release() {
		super.release();
		if(this.uniqueId != null) {
			session.removeAttribute(this.uniqueId + "_nodeClicked");
			session.removeAttribute(this.uniqueId + "_firstChild");
		}
	}

}
