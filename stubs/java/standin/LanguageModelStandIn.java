/*
 * Stand-in for the language-model service that the AI agent framework calls (llm.url of
 * conf/hosts.conf): POST chat with {agent, instruction, responseType, tools: [{name, parameters}],
 * messages: [{type: USER|RESPONSE|TOOL|ERROR, role, content}]} answers {"result": text}. It is no
 * model: its answer follows by fixed rules from the request, per agent as seeded in ADSAIAgents.
 *   CHAT_AGENT              the last message decides: a tool's result becomes the reply
 *                           (<ad_assistant_response><reply>); a user's message asks for a tool
 *                           (<TOOL><name>..</name><input>..</input></TOOL>) when the request offers
 *                           it: executeMgmtAction for a confirmation ("yes", "confirm", ...) of the
 *                           action id an earlier tool result asked to confirm,
 *                           prepareManagementAction for enable/disable/unlock/reset password,
 *                           createAutomationConfig for an automation, getProductData for a question
 *                           about users, groups, computers or contacts; otherwise a reply saying
 *                           what it can do.
 *   MGMT_ACTION_AGENT       <response><action_request> (action, object category, single or bulk,
 *                           the query of the report that finds the objects) or <invalid_action>.
 *   INTENT_CLASSIFIER       <classification> (valid, primary entity, query type).
 *   REPORT_AGENT            <response><query>SQL over the synced tables</query><valid></response>:
 *                           the entity's table, its name and the identifying columns the question
 *                           asks for, a name filter ("named X", "whose name is X", "called X",
 *                           "user X"), a domain filter ("in domain X"), COUNT(*) for "how many".
 *   REPORT_NARRATOR         <narrative> of the report configuration it is given.
 *   AUTOMATION_CONFIG_AGENT <automation> drafted from the query.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageModelStandIn extends HostStandIn {

	private static final String[] ACTIONS = { "reset_password", "unlock", "disable", "enable" };
	private static final Pattern NAME = Pattern.compile("(?:named|whose name is|called|name is|(?:user|account|group|computer|contact)\\s+(?:for\\s+)?)\\s*['\"]?([A-Za-z0-9][A-Za-z0-9 ._'-]*?)['\"]?\\s*(?:$|[.,?!]|\\s+in\\s+domain)", Pattern.CASE_INSENSITIVE);
	private static final Pattern DOMAIN = Pattern.compile("in domain\\s+([A-Za-z0-9.-]+[A-Za-z0-9])", Pattern.CASE_INSENSITIVE);
	private static final Pattern ACTION_ID = Pattern.compile("\"actionId\"\\s*:\\s*(\\d+)");

	/** Starts a language-model stand-in on the port (0: a free one) of the loopback address. */
	public static LanguageModelStandIn start(int port) throws java.io.IOException {
		LanguageModelStandIn s = new LanguageModelStandIn();
		s.listen(port);
		return s;
	}

	@Override
	Object handle(String method, String path, String query, JSONObject body, HttpExchange exchange) {
		if (!"chat".equals(path) || !"POST".equals(method)) {
			throw new Failure("404", "No operation " + path);
		}
		JSONArray messages = body.optJSONArray("messages");
		if (messages == null || messages.length() == 0) {
			throw new Failure("400", "No messages");
		}
		String agent = body.optString("agent");
		String lastUser = lastOfType(messages, "USER");
		String result;
		switch (agent) {
		case "CHAT_AGENT":
			result = chat(messages, body.optJSONArray("tools"));
			break;
		case "MGMT_ACTION_AGENT":
			result = managementAction(lastUser);
			break;
		case "INTENT_CLASSIFIER":
			result = classify(lastUser);
			break;
		case "REPORT_AGENT":
			result = sql(lastUser);
			break;
		case "REPORT_NARRATOR":
			result = narrate(lastUser);
			break;
		case "AUTOMATION_CONFIG_AGENT":
			result = "<automation><description>" + escape(lastUser) + "</description><status>draft</status></automation>";
			break;
		default:
			throw new Failure("400", "No agent " + agent);
		}
		return new JSONObject().put("result", result);
	}

	private static String lastOfType(JSONArray messages, String type) {
		for (int i = messages.length() - 1; i >= 0; i--) {
			JSONObject m = messages.getJSONObject(i);
			if (type.equals(m.optString("type"))) {
				return m.optString("content");
			}
		}
		return "";
	}

	private static boolean offers(JSONArray tools, String name) {
		for (int i = 0; tools != null && i < tools.length(); i++) {
			if (name.equals(tools.getJSONObject(i).optString("name"))) {
				return true;
			}
		}
		return false;
	}

	private static String tool(String name, String input) {
		return "<TOOL><name>" + name + "</name><input>" + escape(input) + "</input></TOOL>";
	}

	private static String reply(String text) {
		return "<ad_assistant_response><reply>" + escape(text) + "</reply></ad_assistant_response>";
	}

	private static String chat(JSONArray messages, JSONArray tools) {
		JSONObject last = messages.getJSONObject(messages.length() - 1);
		if ("TOOL".equals(last.optString("type"))) {
			return reply(describeToolResult(last.optString("content")));
		}
		String text = lastOfType(messages, "USER");
		String lower = text.toLowerCase(Locale.ROOT).trim();
		if (lower.matches("(yes|y|confirm|proceed|go ahead|ok|okay)\\b.*") && offers(tools, "executeMgmtAction")) {
			for (int i = messages.length() - 1; i >= 0; i--) {
				JSONObject m = messages.getJSONObject(i);
				Matcher id = ACTION_ID.matcher(m.optString("content"));
				if ("TOOL".equals(m.optString("type")) && id.find() && m.optString("content").contains("\"requiresAction\": true")) {
					return tool("executeMgmtAction", id.group(1));
				}
			}
			return reply("There is no prepared action to confirm.");
		}
		if (actionOf(lower) != null && offers(tools, "prepareManagementAction")) {
			return tool("prepareManagementAction", text);
		}
		if (lower.contains("automation") && offers(tools, "createAutomationConfig")) {
			return tool("createAutomationConfig", text);
		}
		if (entityOf(lower) != null && offers(tools, "getProductData")) {
			return tool("getProductData", text);
		}
		return reply("I can answer questions about users, groups, computers and contacts, and prepare enable, disable, unlock and password reset actions.");
	}

	private static String describeToolResult(String content) {
		JSONObject r;
		try {
			r = new JSONObject(content);
		} catch (RuntimeException e) {
			return content;
		}
		if (r.has("executionStatusMessage") || r.has("status")) {
			return r.optString("executionStatusMessage", r.optString("status"));
		}
		StringBuilder text = new StringBuilder();
		for (String key : new String[] { "title", "error", "summary", "message" }) {
			if (r.has(key)) {
				text.append(text.length() > 0 ? " " : "").append(r.get(key));
			}
		}
		if (r.has("report_link")) {
			text.append(" ").append(r.getString("report_link"));
		}
		if (r.optBoolean("requiresAction", false)) {
			text.append(" Reply yes to confirm.");
		}
		return text.length() > 0 ? text.toString() : content;
	}

	private static String actionOf(String lower) {
		if (lower.matches(".*\\breset\\b.*\\bpassword\\b.*")) {
			return "reset_password";
		}
		for (String action : ACTIONS) {
			if (lower.matches(".*\\b" + action + "\\b.*")) {
				return action;
			}
		}
		return null;
	}

	/** The entity a question is about: user, group, computer or contact. */
	private static String entityOf(String lower) {
		for (String entity : new String[] { "computer", "group", "contact", "user", "account" }) {
			if (lower.matches(".*\\b" + entity + "s?\\b.*")) {
				return entity.equals("account") ? "user" : entity;
			}
		}
		return null;
	}

	private static String nameOf(String text) {
		Matcher m = NAME.matcher(text);
		while (m.find()) {
			String name = m.group(1).trim();
			if (!name.matches("(?i)(whose|in|the|all|named|called|with|name).*")) {
				return name;
			}
		}
		return null;
	}

	private static String managementAction(String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		String action = actionOf(lower);
		if (action == null) {
			return "<response><invalid_action><cause>unsupported_action</cause><missing_requirements><requirement>action</requirement></missing_requirements></invalid_action></response>";
		}
		String entity = entityOf(lower);
		String category = entity == null ? "User" : Character.toUpperCase(entity.charAt(0)) + entity.substring(1);
		boolean bulk = lower.matches(".*\\b(all|every)\\b.*");
		String name = nameOf(text);
		if (!bulk && name == null) {
			return "<response><invalid_action><cause>missing_target</cause><missing_requirements><requirement>" + category.toLowerCase(Locale.ROOT) + " name</requirement></missing_requirements></invalid_action></response>";
		}
		String plural = category.toLowerCase(Locale.ROOT) + "s";
		String reportQuery = bulk ? "List " + text.replaceAll("(?i)\\b(reset( the)? password( of| for)?|unlock|disable|enable)\\b", "").trim() : "List " + plural + " whose name is " + name;
		return "<response><action_request><action>" + action + "</action><object_category>" + category + "</object_category><operation_type>" + (bulk ? "bulk" : "single")
				+ "</operation_type><report_query>" + escape(reportQuery) + "</report_query>" + (action.equals("reset_password") ? "<generated_password>true</generated_password>" : "")
				+ "</action_request></response>";
	}

	private static String classify(String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		String entity = entityOf(lower);
		if (entity == null) {
			return "<classification><valid>false</valid><clarification_needed>Ask about users, groups, computers or contacts.</clarification_needed></classification>";
		}
		String queryType = lower.matches(".*\\b(how many|count)\\b.*") ? "aggregate" : nameOf(text) != null ? "entity_focused" : "list";
		return "<classification><valid>true</valid><primary_entity>" + entity + "</primary_entity><categories><category>" + entity + "</category></categories><query_type>" + queryType
				+ "</query_type><data_volume>" + (queryType.equals("entity_focused") ? "small" : "large") + "</data_volume></classification>";
	}

	private static String sql(String text) {
		String lower = text.toLowerCase(Locale.ROOT);
		String entity = entityOf(lower);
		if (entity == null) {
			return "<response><valid>false</valid></response>";
		}
		String table;
		String nameColumn;
		String[] searchColumns;
		switch (entity) {
		case "group":
			table = "ADSMGroupGeneralDetails";
			nameColumn = "GROUP_NAME";
			searchColumns = new String[] { "GROUP_NAME", "SAM_ACCOUNT_NAME" };
			break;
		case "computer":
			table = "ADSMComputerGeneralDetails";
			nameColumn = "COMPUTER_NAME";
			searchColumns = new String[] { "COMPUTER_NAME", "SAM_ACCOUNT_NAME" };
			break;
		case "contact":
			table = "ADSMContactGeneralDetails";
			nameColumn = "DISPLAY_NAME";
			searchColumns = new String[] { "DISPLAY_NAME", "FULL_NAME" };
			break;
		default:
			table = "ADSMUserGeneralDetails";
			nameColumn = "DISPLAY_NAME";
			searchColumns = new String[] { "DISPLAY_NAME", "FULL_NAME", "SAM_ACCOUNT_NAME" };
		}
		StringBuilder select = new StringBuilder("SELECT ");
		if (lower.matches(".*\\b(how many|count)\\b.*")) {
			select.append("COUNT(*) AS count");
		} else {
			select.append("t.").append(nameColumn).append(" AS ").append(nameColumn.equals("DISPLAY_NAME") ? "displayName" : nameColumn);
			String[][] asked = { { "sam account name", "SAM_ACCOUNT_NAME" }, { "object guid", "OBJECT_GUID" }, { "ou name", "OU_NAME" }, { "domain name", "DOMAIN_NAME" } };
			for (String[] column : asked) {
				if (lower.contains(column[0]) && !column[1].equals(nameColumn)) {
					select.append(", t.").append(column[1]);
				}
			}
		}
		select.append(" FROM ").append(table).append(" t");
		StringBuilder where = new StringBuilder();
		String name = nameOf(text.replaceAll("(?i)\\. Include .*$", ""));
		if (name != null) {
			where.append("(");
			for (int i = 0; i < searchColumns.length; i++) {
				where.append(i > 0 ? " OR " : "").append("t.").append(searchColumns[i]).append(" ILIKE '%").append(name.replace("'", "''")).append("%'");
			}
			where.append(")");
		}
		Matcher domain = DOMAIN.matcher(text);
		if (domain.find()) {
			where.append(where.length() > 0 ? " AND " : "").append("t.DOMAIN_NAME = '").append(domain.group(1).replace("'", "''")).append("'");
		}
		if (where.length() > 0) {
			select.append(" WHERE ").append(where);
		}
		return "<response><query>" + escape(select.toString()) + "</query><valid>true</valid></response>";
	}

	private static String narrate(String configText) {
		String question;
		try {
			question = new JSONObject(configText).optString("userQuery", "");
		} catch (RuntimeException e) {
			question = configText;
		}
		return "<narrative><title>Report</title><summary>" + escape("The report answers: " + question) + "</summary></narrative>";
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
