/*
 * Stand-in for the vendor's AI agent framework: an agent. It keeps its context (the chat so far:
 * the user's messages, the model's responses, the tools' results and the errors it told the
 * model), loaded from its session's stored chat (ADSAIChatEntry) when it is set up. A step sends
 * the agent's instruction, the tools it may call and the context to the language-model service;
 * a response asking for a tool (<TOOL><name>method</name><input>value</input>...</TOOL>) is run
 * by processResult on the agent's tools class, its result going into the context. The entries
 * added since the last store go into the session's stored chat with storeDataInSession.
 */
package com.manageengine.aiagent.common.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.aiagent.common.agent.constants.AgentType;
import com.manageengine.aiagent.common.exception.AIAgentException;
import com.manageengine.aiagent.common.executor.LanguageModelClient;
import com.manageengine.aiagent.common.executor.data.AIExecutionResponse;
import com.manageengine.aiagent.common.state.constants.ContextType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class BaseAgent {

	private final String agentName;
	private final AgentType agentType;
	private final AgentExecutionContext executionContext;
	private AgentInputContext inputContext = new AgentInputContext();
	private final List<JSONObject> context = new ArrayList<JSONObject>();
	private int storedCount = 0;

	public BaseAgent(String agentName, AgentType agentType, AgentExecutionContext executionContext) {
		this.agentName = agentName;
		this.agentType = agentType;
		this.executionContext = executionContext;
	}

	public String getAgentName() {
		return agentName;
	}

	/** Sets the agent up for a session (or a one-off call): the session's chat so far becomes its context. */
	public void initialize(AgentInputContext inputContext) throws AIAgentException {
		this.inputContext = inputContext;
		context.clear();
		if (inputContext.getSessionId() != null) {
			try {
				SelectQuery query = new SelectQueryImpl(Table.getTable("ADSAIChatEntry"));
				query.addSelectColumn(Column.getColumn("ADSAIChatEntry", "*"));
				query.setCriteria(new Criteria(Column.getColumn("ADSAIChatEntry", "SESSION_ID"), inputContext.getSessionId(), 0));
				query.addSortColumn(new SortColumn("ADSAIChatEntry", "CHAT_ENTRY_ID", true));
				DataObject dataObject = DataAccess.get(query);
				Iterator rows = dataObject.getRows("ADSAIChatEntry");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					context.add(entry(ContextType.getContextType((Integer) row.get("CONTEXT_TYPE")), (String) row.get("ROLE"), row.get("CONTEXT_VALUE")));
				}
			} catch (Exception e) {
				throw new AIAgentException("The chat of session " + inputContext.getSessionId() + " could not be read", e);
			}
		}
		storedCount = context.size();
	}

	private static JSONObject entry(ContextType type, String role, Object value) {
		return new JSONObject().put("type", type == null ? "" : type.name()).put("role", role == null ? "" : role).put("content", String.valueOf(value));
	}

	public void updateContext(ContextType contextType, String role, Object value) {
		context.add(entry(contextType, role, value));
	}

	/** One call of the language model on the context as it is; its answer is the first result. */
	public AIExecutionResponse executeInstruction() throws AIAgentException {
		JSONObject request = new JSONObject();
		request.put("agent", agentName);
		request.put("agentType", agentType.name());
		request.put("instruction", executionContext.getInstruction() == null ? "" : executionContext.getInstruction());
		request.put("responseType", inputContext.getResponseType().name());
		request.put("tools", describeTools());
		request.put("messages", new JSONArray(context));
		return new AIExecutionResponse(new Object[] { LanguageModelClient.complete(request) });
	}

	private JSONArray describeTools() throws AIAgentException {
		JSONArray tools = new JSONArray();
		for (Method method : getToolMethods()) {
			JSONArray parameters = new JSONArray();
			for (Class<?> type : method.getParameterTypes()) {
				parameters.put(type.getSimpleName());
			}
			tools.put(new JSONObject().put("name", method.getName()).put("parameters", parameters));
		}
		return tools;
	}

	private List<Method> getToolMethods() throws AIAgentException {
		List<Method> methods = new ArrayList<Method>();
		if (executionContext.getToolsClass() == null) {
			return methods;
		}
		try {
			for (Method method : Class.forName(executionContext.getToolsClass()).getDeclaredMethods()) {
				if (java.lang.reflect.Modifier.isPublic(method.getModifiers())) {
					methods.add(method);
				}
			}
		} catch (ClassNotFoundException e) {
			throw new AIAgentException("No tools class " + executionContext.getToolsClass(), e);
		}
		return methods;
	}

	/**
	 * Runs the tool the response asks for, if any, with its inputs in order (each turned into the
	 * method's parameter type); the result (or the failure) goes into the context.
	 */
	public void processResult(AIExecutionResponse response) throws Exception {
		JSONObject data = XML.toJSONObject((String) response.getResults()[0], true);
		JSONObject tool = data.optJSONObject("TOOL");
		if (tool == null) {
			return;
		}
		String name = tool.optString("name");
		JSONArray inputs = tool.optJSONArray("input");
		if (inputs == null) {
			inputs = new JSONArray();
			if (tool.has("input")) {
				inputs.put(tool.get("input"));
			}
		}
		for (Method method : getToolMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == inputs.length()) {
				Object[] args = new Object[inputs.length()];
				Class<?>[] types = method.getParameterTypes();
				for (int i = 0; i < args.length; i++) {
					args[i] = convert(String.valueOf(inputs.get(i)), types[i]);
				}
				Object result = method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
				updateContext(ContextType.TOOL, name, result);
				return;
			}
		}
		updateContext(ContextType.ERROR, "error", "No tool " + name + " taking " + inputs.length() + " inputs");
	}

	private static Object convert(String value, Class<?> type) {
		if (type == Long.class || type == long.class) {
			return Long.valueOf(value.trim());
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(value.trim());
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf(value.trim());
		}
		return value;
	}

	/** Stores the context's entries added since the last store in the session's chat. */
	public void storeDataInSession() throws AIAgentException {
		if (inputContext.getSessionId() == null || storedCount >= context.size()) {
			return;
		}
		try {
			DataObject dataObject = DataAccess.constructDataObject();
			for (int i = storedCount; i < context.size(); i++) {
				JSONObject entry = context.get(i);
				Row row = new Row("ADSAIChatEntry");
				row.set("SESSION_ID", inputContext.getSessionId());
				row.set("CONTEXT_TYPE", entry.getString("type").isEmpty() ? null : Integer.valueOf(ContextType.valueOf(entry.getString("type")).getValue()));
				row.set("ROLE", entry.getString("role"));
				row.set("CONTEXT_VALUE", entry.getString("content"));
				row.set("CREATED_AT", Long.valueOf(System.currentTimeMillis()));
				dataObject.addRow(row);
			}
			DataAccess.update(dataObject);
			storedCount = context.size();
		} catch (Exception e) {
			throw new AIAgentException("The chat of session " + inputContext.getSessionId() + " could not be stored", e);
		}
	}
}
