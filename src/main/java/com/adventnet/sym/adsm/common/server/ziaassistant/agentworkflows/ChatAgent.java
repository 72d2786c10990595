/*
 * Runs one chat turn with a model that must answer in XML: either a root TOOL element requesting a
 * tool, or an ad_assistant_response element holding a reply. handleAssistantConversation puts the
 * caller's identity in the thread-local store and runs a step. If the model asks for a tool, it
 * records the request, hands it to processResult and runs one more step. The final answer is added
 * to the context, the session is stored and the thread-local store is cleared on every outcome,
 * and parseReply extracts the reply text.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.thread.ADMPThreadLocal;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;
import com.manageengine.aiagent.common.agent.AgentExecutionContext;
import com.manageengine.aiagent.common.agent.BaseAgent;
import com.manageengine.aiagent.common.agent.constants.AgentType;
import com.manageengine.aiagent.common.executor.data.AIExecutionResponse;
import com.manageengine.aiagent.common.state.constants.ContextType;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ChatAgent extends BaseAgent {
    private static final String TOOL_ELEMENT = "TOOL";
    private static final String ASSISTANT_RESPONSE_ELEMENT = "ad_assistant_response";
    private static final String REPLY_ELEMENT = "reply";

    /**
     * With 2, a step calls executeInstruction at most twice, so one bad answer gets exactly one
     * retry.
     */
    private static final Integer MAX_PARSE_RETRY_COUNT = 2;

    private static final String FAILED_PROCESS_MESSAGE = "Failed to process the response. Try again";


    public ChatAgent(String agentName, AgentType agentType, AgentExecutionContext agentExecutionContext) {
        super(agentName, agentType, agentExecutionContext);
    }

    /**
     * Only one tool round is allowed per turn: if the second step also returns TOOL, that answer
     * is stored as the assistant response, parseReply finds no reply element and the turn returns
     * FAILED_PROCESS_MESSAGE.
     */
    public String handleAssistantConversation(ADMPAuthObject authObject, Long sessionId) throws Exception {
        AIExecutionResponse executionResponse = null;
        // Set before any model call so code running on this thread during the steps can read the
        // caller's identity; the finally block clears them again for later work on the same
        // thread.
        ADMPThreadLocal.set("LOGIN_ID", authObject.getLoginId());
        ADMPThreadLocal.set("ADMP_AUTH_OBJECT", authObject);
        ADMPThreadLocal.set("SESSION_ID", sessionId);

        try {
            executionResponse = executeSingleStep();
            if (isRequestingToolCall(executionResponse)) {
                updateContext(ContextType.RESPONSE, "assistant", executionResponse.getResults()[0]);
                this.processResult(executionResponse);
                executionResponse = executeSingleStep();
            }
            updateContext(ContextType.RESPONSE, "assistant", executionResponse.getResults()[0]);
        } catch (Exception e) {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, FAILED_PROCESS_MESSAGE, e);
            throw e;
        } finally {
            // Runs on success and failure alike, so the session is stored even when the exception
            // is rethrown.
            this.storeDataInSession();
            ADMPThreadLocal.clear();
        }
        return executionResponse != null ? parseReply(executionResponse) : FAILED_PROCESS_MESSAGE;
    }

    /**
     * A parseable answer with neither a TOOL root nor a reply child adds an ERROR context entry
     * and retries; if the last try still lacks both, that answer is returned anyway. A parse
     * failure also adds an ERROR entry and retries, except on the last try, where it is rethrown
     * wrapped in a new Exception.
     */
    private AIExecutionResponse executeSingleStep() throws Exception {
        AIExecutionResponse executionResponse = null;
        int retryCount = 0;
        while (retryCount < MAX_PARSE_RETRY_COUNT) {
            try {
                retryCount++;
                executionResponse = this.executeInstruction();
                // org.json keys the result by the root tag, so
                // <ad_assistant_response><reply>Hi</reply></ad_assistant_response> becomes
                // {"ad_assistant_response":{"reply":"Hi"}} and passes the check below.
                JSONObject data = XML.toJSONObject((String) executionResponse.getResults()[0]);
                AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "Execution response: {}" + executionResponse.getResults()[0]);
                if (data.has(TOOL_ELEMENT) || (data.has(ASSISTANT_RESPONSE_ELEMENT) &&
                        data.getJSONObject(ASSISTANT_RESPONSE_ELEMENT).has(REPLY_ELEMENT))) {
                    break;
                }
                AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.WARNING, "Response does not contain tool or reply element, retrying...");
                this.updateContext(ContextType.ERROR, "error",
                        "Response does not contain tool or proper reply xml element, Please try again");
            } catch (JSONException e) {
                // retryCount is raised before the call, so on the second attempt it already equals
                // the cap and the parse failure is thrown instead of retried.
                if (retryCount >= MAX_PARSE_RETRY_COUNT) {
                    AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Failed to parse response after retries", e);
                    throw new Exception("Failed to parse response after retries", e);
                }
                AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Failed to get JSON from XML", e);
                this.updateContext(ContextType.ERROR, "error", "Failed to parse XML response: " + e.getMessage());
            }
        }
        return executionResponse;
    }

    /**
     * Returns false for a missing or empty result array; otherwise it parses the first result, and
     * malformed XML throws JSONException out to the caller.
     */
    private boolean isRequestingToolCall(AIExecutionResponse executionResponse) throws Exception {
        if (executionResponse == null || executionResponse.getResults() == null || executionResponse.getResults().length == 0) {
            return false;
        }

        String result = (String) executionResponse.getResults()[0];
        JSONObject data = XML.toJSONObject(result);

        if (data != null) {
            return data.has(TOOL_ELEMENT);
        } else {
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.INFO, "XML parsing failed for tool call check, assuming no tool call required");
            return false;
        }
    }

    /**
     * Parse the reply from the assistant response.
     * This method extracts the reply text from the assistant response XML format.
     * If the reply cannot be found or the XML is malformed, it returns a default error message.
     *
     * @param aiExecutionResponse The AI execution response containing the assistant's reply.
     * @return The extracted reply text or a default error message.
     */
    private String parseReply(AIExecutionResponse aiExecutionResponse) {
        String result = (String) aiExecutionResponse.getResults()[0];
        try {
            JSONObject data = XML.toJSONObject(result);
            return data.getJSONObject(ASSISTANT_RESPONSE_ELEMENT).getString(REPLY_ELEMENT);
        } catch (Exception e) {
            System.out.println("ERROR PRINT : " + aiExecutionResponse.getResults()[0]);
            AIAgentConstants.AI_ASSISTANT_LOGGER.log(Level.SEVERE, "Failed to extract reply from parsed JSON", e);
            return FAILED_PROCESS_MESSAGE;
        }
    }
}
