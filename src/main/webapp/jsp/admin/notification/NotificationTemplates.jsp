<%-- The notification template screen (NotificationTemplateAction.listTemplates): the grid's columns; its rows come from /NotificationTemplate.do?methodToCall=listTemplatesRows --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<!DOCTYPE html>
<html>
<head><title>Notification templates</title></head>
<body>
<table id="templates">
<tr>
<% List columns = (List) request.getAttribute("columnList");
   for (int i = 0; columns != null && i < columns.size(); i++) { Map column = (Map) columns.get(i); %>
<th data-column="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(column.get("COLUMN_NAME"))) %>"><%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(column.get("DISPLAY_NAME"))) %></th>
<% } %>
</tr>
</table>
</body>
</html>
