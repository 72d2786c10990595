package com.adventnet.sym.adsm.common.webclient.ziaassistant;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows.ChatAgent;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;
import com.adventnet.sym.adsm.common.server.ziaassistant.handlers.AISessionHandler;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.manageengine.aiagent.common.state.constants.ContextType;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The AI assistant's screen (JSON handlers): the signed-in technician's chat sessions (create,
 * list, history) and one conversation turn, in which the session's chat agent answers the message,
 * running a tool when it asks for one. A session is served only to the technician it belongs to.
 */
public class AIAssistantAction {

	private static volatile AIAssistantAction instance = null;

	public static AIAssistantAction getInstance() {
		if (instance == null) {
			synchronized (AIAssistantAction.class) {
				if (instance == null) {
					instance = new AIAssistantAction();
				}
			}
		}
		return instance;
	}

	/** A new session named sessionName; answers {"sessionId": n}. */
	public void createSession(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long loginId = ClientUtil.getSessionLoginId(request);
		Long sessionId = AISessionHandler.getInstance().createSessionForLoginId(loginId, request.getParameter("sessionName"));
		ClientUtil.writeJSONResponse(response, new JSONObject().put("sessionId", sessionId));
	}

	/** The technician's latest sessions; answers {"sessions": [...]}. */
	public void getSessions(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long loginId = ClientUtil.getSessionLoginId(request);
		ClientUtil.writeJSONResponse(response, new JSONObject().put("sessions", AISessionHandler.getSessionListForLoginId(loginId)));
	}

	/** The chat of the session (sessionId); answers {"chatEntries": [...]}. */
	public void getChatHistory(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long sessionId = getOwnSessionId(request);
		ClientUtil.writeJSONResponse(response, sessionId == null ? unknownSession() : AISessionHandler.getChatDataFromSessionId(sessionId));
	}

	/** One turn: the message (message) to the session's agent (sessionId); answers {"reply": text}. */
	public void sendMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long sessionId = getOwnSessionId(request);
		if (sessionId == null) {
			ClientUtil.writeJSONResponse(response, unknownSession());
			return;
		}
		ADMPAuthObject authObject = ClientUtil.getAuthObject(request);
		JSONObject answer = new JSONObject();
		try {
			ChatAgent chatAgent = AISessionHandler.getInstance().getChatAgentBySessionID(sessionId);
			synchronized (chatAgent) {
				chatAgent.updateContext(ContextType.USER, "user", request.getParameter("message"));
				answer.put("reply", chatAgent.handleAssistantConversation(authObject, sessionId));
			}
		} catch (Exception e) {
			AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "The assistant could not answer in session " + sessionId, e);
			answer.put("error", "The assistant could not answer. Try again.");
		}
		ClientUtil.writeJSONResponse(response, answer);
	}

	/** The session the request names, when it belongs to the signed-in technician; else null. */
	private static Long getOwnSessionId(HttpServletRequest request) throws Exception {
		Long sessionId = Long.valueOf(request.getParameter("sessionId"));
		Criteria criteria = new Criteria(Column.getColumn("ADMPAIChatSessionMapping", "SESSION_ID"), sessionId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ADMPAIChatSessionMapping", "LOGIN_ID"), ClientUtil.getSessionLoginId(request), 0));
		return CommonUtil.getPersistence().get("ADMPAIChatSessionMapping", criteria).isEmpty() ? null : sessionId;
	}

	private static JSONObject unknownSession() {
		return new JSONObject().put("error", "No such session");
	}
}
