<%-- The rows of the notification template grid (NotificationTemplateAction.listTemplatesRows): tableData and pageNavigateData as JSON --%>
<%@ page contentType="application/json; charset=UTF-8" %>
{"tableData":<%= request.getAttribute("tableData") %>,"pageNavigateData":<%= request.getAttribute("pageNavigateData") %>}
