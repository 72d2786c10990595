/*
 * Stand-in for the vendor's AI agent framework: makes an agent from its definition in ADSAIAgents
 * (AGENT_NAME, AGENT_CLASS: a BaseAgent subclass taking (name, type, execution context), or none
 * for a plain agent; INSTRUCTION; TOOLS_CLASS).
 */
package com.manageengine.aiagent.common.agent.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.aiagent.common.agent.AgentExecutionContext;
import com.manageengine.aiagent.common.agent.BaseAgent;
import com.manageengine.aiagent.common.agent.constants.AgentType;
import com.manageengine.aiagent.common.exception.AIAgentException;

public class AgentFactory {

	/** A new agent of the name, not yet set up; null when no agent has that name. */
	public static BaseAgent createStandardAgent(String agentName, AgentType agentType) throws AIAgentException {
		try {
			DataObject dataObject = DataAccess.get("ADSAIAgents", new Criteria(Column.getColumn("ADSAIAgents", "AGENT_NAME"), agentName, 0));
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow("ADSAIAgents");
			AgentExecutionContext executionContext = new AgentExecutionContext((String) row.get("INSTRUCTION"), (String) row.get("TOOLS_CLASS"));
			String agentClass = (String) row.get("AGENT_CLASS");
			if (agentClass == null || agentClass.trim().isEmpty()) {
				return new BaseAgent(agentName, agentType, executionContext);
			}
			return (BaseAgent) Class.forName(agentClass.trim()).getConstructor(String.class, AgentType.class, AgentExecutionContext.class).newInstance(agentName, agentType, executionContext);
		} catch (ReflectiveOperationException e) {
			throw new AIAgentException("The agent " + agentName + " could not be made", e);
		} catch (Exception e) {
			throw new AIAgentException("The definition of agent " + agentName + " could not be read", e);
		}
	}
}
