<%-- shows the tree (javax.swing.tree.TreeModel) that the request, session or application holds under "treeModel", or a small tree of its own when none does; a click on a node opens or closes it --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,javax.swing.tree.DefaultMutableTreeNode,javax.swing.tree.DefaultTreeModel,org.jsoup.nodes.Entities" %>
<%@ taglib uri="/webclient/tree" prefix="tree" %>
<%
if (pageContext.findAttribute("treeModel") == null) {
	DefaultMutableTreeNode root = new DefaultMutableTreeNode("corp.example");
	DefaultMutableTreeNode sales = new DefaultMutableTreeNode("Sales");
	sales.add(new DefaultMutableTreeNode("Europe"));
	root.add(sales);
	root.add(new DefaultMutableTreeNode("HR"));
	pageContext.setAttribute("treeModel", new DefaultTreeModel(root));
}
%>
<!DOCTYPE html>
<html>
<head><title>Tree</title></head>
<body>
<tree:simpletree dataSource="treeModel" treeNodeRenderer="com.adventnet.webclient.components.tree.DefaultTreeNodeRenderer">
<div class="tree-node" data-level="<%= NODE_LEVEL %>"><% for (Object image : (List<?>) pageContext.getAttribute("TREE-IMAGES")) { %><span class="tree-image-<%= image %>"></span><% } %><a href="<%= Entities.escape(ACTION_LINK) %>"><%= Entities.escape(DISPLAY_NAME) %></a></div>
</tree:simpletree>
</body>
</html>
