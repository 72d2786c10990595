<%-- The recipients a template may name (NotificationTemplateAction.getRecipientLists) as JSON --%>
<%@ page contentType="application/json; charset=UTF-8" import="org.json.JSONObject" %>
<% JSONObject recipients = new JSONObject();
   recipients.putOpt("recipientMacroList", request.getAttribute("recipientMacroList"));
   recipients.putOpt("autoFillRecipientList", request.getAttribute("autoFillRecipientList"));
   recipients.putOpt("recipientSMSMacroList", request.getAttribute("recipientSMSMacroList"));
   recipients.putOpt("moduleCategory", request.getAttribute("moduleCategory"));
   recipients.putOpt("autofillId", request.getAttribute("autofillId")); %>
<%= recipients.toString() %>
