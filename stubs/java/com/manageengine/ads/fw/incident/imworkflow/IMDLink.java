/*
 * Stand-in for the vendor's incident workflow engine: a link from one block of a template to the
 * next (row of ADSIMDataLink). After a decision block only the link whose condition is the
 * decision ("true" or "false") is followed; a link without condition is always followed.
 */
package com.manageengine.ads.fw.incident.imworkflow;

public class IMDLink {

	private Long sourceBlockId;
	private Long destinationBlockId;
	private final String condition;

	public IMDLink(Long sourceBlockId, Long destinationBlockId, String condition) {
		this.sourceBlockId = sourceBlockId;
		this.destinationBlockId = destinationBlockId;
		this.condition = condition;
	}

	public Long getSourceBlockId() {
		return sourceBlockId;
	}

	public Long getDestinationBlockId() {
		return destinationBlockId;
	}

	public String getCondition() {
		return condition;
	}

	void setBlockIds(Long sourceBlockId, Long destinationBlockId) {
		this.sourceBlockId = sourceBlockId;
		this.destinationBlockId = destinationBlockId;
	}
}
