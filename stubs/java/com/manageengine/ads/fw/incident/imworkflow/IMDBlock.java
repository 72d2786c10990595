/*
 * Stand-in for the vendor's incident workflow engine: one block of a template (row of
 * ADSIMDataBlock): the handler class it runs and its inputs.
 */
package com.manageengine.ads.fw.incident.imworkflow;

import org.json.JSONObject;

public class IMDBlock {

	private Long dBlockId;
	private final String dBlockName;
	private final String handlerClass;
	private final JSONObject inputDetails;

	public IMDBlock(Long dBlockId, String dBlockName, String handlerClass, JSONObject inputDetails) {
		this.dBlockId = dBlockId;
		this.dBlockName = dBlockName;
		this.handlerClass = handlerClass;
		this.inputDetails = inputDetails;
	}

	public Long getDBlockId() {
		return dBlockId;
	}

	void setDBlockId(Long dBlockId) {
		this.dBlockId = dBlockId;
	}

	public String getDBlockName() {
		return dBlockName;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public JSONObject getInputDetails() {
		return inputDetails;
	}
}
