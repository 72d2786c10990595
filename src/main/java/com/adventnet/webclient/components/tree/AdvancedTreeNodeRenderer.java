/*
 * Renderer variant that BaseTreeTag hands the JSP page context to right after creating it.
 */
package com.adventnet.webclient.components.tree;

import javax.servlet.jsp.PageContext;

public interface AdvancedTreeNodeRenderer extends TreeNodeRenderer{

	/**
	 * Sets the page context.
	 **/
	public void setPageContext(PageContext pageContext);

}
