<%-- issue 6: shows the tree (javax.swing.tree.TreeModel) that the request, session or application holds under "treeModel"; a click on a node opens or closes it --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.jsoup.nodes.Entities" %>
<%@ taglib uri="/webclient/tree" prefix="tree" %>
<!DOCTYPE html>
<html>
<head><title>Tree</title></head>
<body>
<tree:simpletree dataSource="treeModel" treeNodeRenderer="com.adventnet.webclient.components.tree.DefaultTreeNodeRenderer">
<div class="tree-node" data-level="<%= NODE_LEVEL %>"><% for (Object image : (List<?>) pageContext.getAttribute("TREE-IMAGES")) { %><span class="tree-image-<%= image %>"></span><% } %><a href="<%= Entities.escape(ACTION_LINK) %>"><%= Entities.escape(DISPLAY_NAME) %></a></div>
</tree:simpletree>
</body>
</html>
