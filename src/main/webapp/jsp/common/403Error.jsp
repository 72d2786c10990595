<%-- The page that requests refused by the security filter (e.g. ADMPFilter, for an HTTP method-override header) are sent to --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<% response.setStatus(HttpServletResponse.SC_FORBIDDEN); %>
<!DOCTYPE html>
<html>
<head><title>403 Forbidden</title></head>
<body>
<h1>403 Forbidden</h1>
<p>The request was refused.</p>
</body>
</html>
