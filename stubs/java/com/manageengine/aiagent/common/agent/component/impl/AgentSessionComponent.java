/*
 * Stand-in for the vendor's AI agent framework: the chat sessions of a feature (ADSAISession: one
 * row per session with its feature, name and creation time).
 */
package com.manageengine.aiagent.common.agent.component.impl;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.aiagent.common.exception.AIAgentException;
import com.manageengine.aiagent.common.session.data.Session;

public class AgentSessionComponent {

	private final String componentName;

	public AgentSessionComponent(String componentName) {
		this.componentName = componentName;
	}

	public Session createNewSession(Long featureId, String sessionName) throws AIAgentException {
		try {
			Row row = new Row("ADSAISession");
			row.set("FEATURE_ID", featureId);
			row.set("SESSION_NAME", sessionName);
			row.set("COMPONENT_NAME", componentName);
			row.set("CREATED_AT", Long.valueOf(System.currentTimeMillis()));
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(row);
			DataAccess.update(dataObject);
			return new Session((Long) row.get("SESSION_ID"), sessionName);
		} catch (Exception e) {
			throw new AIAgentException("The session " + sessionName + " could not be made", e);
		}
	}
}
