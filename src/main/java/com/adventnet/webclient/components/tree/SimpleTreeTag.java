package com.adventnet.webclient.components.tree;

/**
 * <p> SimpleTree Tag extends BaseTrreTag class to display the contents of a
 * given TreeModel. This Tag makes use of session variables to store the currently
 * opened nodes. Nodes will be toggled on each click. There is no provision
 * to handle onClick events using this tag.
 *
 * The various attributes that can be used with this Tag is mentioned below.
 * <P>
 * <Table cellpadding="10" border="1">
 * <th> Attribute </th> <th> Description </th>
 * <tr>
 * <td>dataSource</td>
 * <td> The name of the java.swing.tree.TreeModel object
 *		in the page, request, session or application context.</td>
 * </td></tr>
 * <tr>
 * <td> treeNodeRenderer </td>
 * <td>(Optional) A class name which implements TreeNodeRenderer. This class will be used
* to render each node in the tree.</td>
 * </tr>
 * <tr><td>showLines</td>
 * <td>(Optional) If set to true (which is default), the images simulating horizontal and
* vertical lines will also be there. If set to false, those will not be shown. </td>
 * </tr>
 * <tr><td>showRootNode</td>
 * <td>(Optional) If set to true (which is default) it and its descendants
 *              will be shown in the UI. If set to false, only its children and their
 *              descendants nodes will be shown in the UI.</td>
 * </tr>
 * <tr>
 *      <td>nodeToOpen</td>
 *      <td>(Optional) If this attribute is specified then the given key should specify
 *              a java.util.List in pageContext that consists of the nodeIDs to be opened.</td>
 * </tr>
 * <tr><td>uniqueId</td>
 * <td> (Optional) This attribute can be specified if you want to hold the state of the tree
 *     in the page's Session. The state includes the node opened.</td>
 * </tr>
 * </Table>
 *
 */

public class SimpleTreeTag extends BaseTreeTag {
	/**
     * Metod to set the nodes which are to be open
	 *
	 */
	protected void setOpenedNodes()  {
		String requestedNode = getStateParameter("nodeClicked");
        if(requestedNode != null) {
          if(openedNodes.contains(requestedNode)) {
            openedNodes.remove(requestedNode);

          } else {
            openedNodes.add(requestedNode);
          }
        }
	}
}
