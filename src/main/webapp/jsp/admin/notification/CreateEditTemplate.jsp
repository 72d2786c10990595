<%-- The form data of a new or stored template (NotificationTemplateAction.editTemplate) as JSON --%>
<%@ page contentType="application/json; charset=UTF-8" import="org.json.JSONObject,java.util.Map" %>
<% JSONObject form = new JSONObject();
   form.put("templateDetails", request.getAttribute("templateDetails"));
   form.put("isChangeModuleAllowed", request.getAttribute("isChangeModuleAllowed"));
   form.put("recipientList", request.getAttribute("recipientList"));
   form.put("recipientMacroList", new JSONObject((Map) request.getAttribute("recipientMacroList")));
   form.put("macroList", new JSONObject((Map) request.getAttribute("macroList")));
   form.put("recipientSMSMacroList", request.getAttribute("recipientSMSMacroList"));
   form.putOpt("cancelMethod", request.getAttribute("cancelMethod"));
   form.putOpt("saveMethod", request.getAttribute("saveMethod"));
   form.putOpt("moduleName", request.getAttribute("moduleName")); %>
<%= form.toString() %>
