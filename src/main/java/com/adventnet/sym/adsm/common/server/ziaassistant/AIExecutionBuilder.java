/*
 * Builds and runs a single agent call. The with- methods only record the agent name, query and
 * response type on the builder and return it for chaining. execute then looks the agent up,
 * initializes it with the response type, adds the query as the user's entry and returns the
 * agent's answer. executeAndParseXML runs execute and hands the first result to a JAXB parser,
 * relying on the XML response type that is the default.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant;

import com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.XMLResponse;
import com.adventnet.sym.adsm.common.server.ziaassistant.airesponses.xmlparser.JAXBResponseParser;
import com.manageengine.aiagent.common.agent.AgentInputContext;
import com.manageengine.aiagent.common.agent.BaseAgent;
import com.manageengine.aiagent.common.agent.constants.AgentType;
import com.manageengine.aiagent.common.agent.factory.AgentFactory;
import com.manageengine.aiagent.common.exception.AIAgentException;
import com.manageengine.aiagent.common.executor.constants.AIResponseType;
import com.manageengine.aiagent.common.executor.data.AIExecutionResponse;
import com.manageengine.aiagent.common.state.constants.ContextType;

/**
 * One call of a named agent outside a chat: the agent gets the query as the user's message and
 * answers once, in the response type asked for; executeAndParseXML binds the XML answer to its
 * response class.
 */
public class AIExecutionBuilder {

	private String agentName;
	private String query;
	/**
	 * XML unless withResponseType changes it; executeAndParseXML reads the answer as XML text, so
	 * a builder used for parsing keeps this default.
	 */
	private AIResponseType responseType = AIResponseType.XML;

	/**
	 * Nothing is reset after execute, so one builder can be run again with the same agent, query
	 * and type.
	 */
	public static AIExecutionBuilder create() {
		return new AIExecutionBuilder();
	}

	public AIExecutionBuilder withAgent(String agentName) {
		this.agentName = agentName;
		return this;
	}

	public AIExecutionBuilder withQuery(String query) {
		this.query = query;
		return this;
	}

	public AIExecutionBuilder withResponseType(AIResponseType responseType) {
		this.responseType = responseType;
		return this;
	}

	public AIExecutionResponse execute() throws AIAgentException {
		BaseAgent agent = AgentFactory.createStandardAgent(agentName, AgentType.REACTIVE);
		// An unknown agent name fails here with the name in the message instead of failing later
		// on a null agent.
		if (agent == null) {
			throw new AIAgentException("Agent not found for name: " + agentName);
		}
		agent.initialize(new AgentInputContext().setResponseType(responseType));
		agent.updateContext(ContextType.USER, "user", query);
		return agent.executeInstruction();
	}

	public <T extends XMLResponse> T executeAndParseXML(Class<T> responseClass) throws Exception {
		AIExecutionResponse response = execute();
		// Only the first element of getResults is parsed, cast to String; any further results are
		// ignored.
		return new JAXBResponseParser<T>(responseClass).parse((String) response.getResults()[0]);
	}
}
