/*
 * Stand-in for the vendor's incident workflow engine: one run of a template from a given block.
 * Each block's handler gets the block's inputs (from blockVsInputMap, keyed by the block id as a
 * string, else the block's stored inputs) with the run's shared properties, the previous block's
 * "status" and the next block's id; the handler's result (see ADMPIMBlockAction.windUp) is
 * audited, and the run follows the link out of the block (after a decision block, the link of the
 * decision). A block that waits (status 7) ends the run until the schedule resumes it.
 */
package com.manageengine.ads.fw.incident.imworkflow;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IMExecuteTemplateAction implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(IMExecuteTemplateAction.class.getName());

	private final Long startBlockId;
	private final Long templateId;
	private final Long executionId;
	private final HashMap blockVsInputMap;

	public IMExecuteTemplateAction(Long startBlockId, Long templateId, Long executionId, HashMap blockVsInputMap) {
		this.startBlockId = startBlockId;
		this.templateId = templateId;
		this.executionId = executionId;
		this.blockVsInputMap = blockVsInputMap;
	}

	@Override
	public void run() {
		try {
			if (IMUtil.getExecutionStatus(executionId) == IMUtil.STATUS_INTERRUPTED) {
				return;
			}
			IMDataTemplate template = new IMDataTemplate(templateId);
			Long blockId = startBlockId != null ? startBlockId : template.getStartBlockId();
			HashMap sharedProps = new HashMap();
			String previousStatus = "true";
			boolean hasFailure = false;
			while (blockId != null && blockId.longValue() != -1L) {
				if (IMExecutionHandler.getInstance().isInterrupted(executionId)) {
					return;
				}
				IMDBlock block = template.getDBlock(blockId);
				HashMap input = new HashMap();
				Object given = blockVsInputMap == null ? null : blockVsInputMap.get(String.valueOf(blockId));
				if (given instanceof HashMap) {
					input.putAll((HashMap) given);
				} else {
					input.putAll(block.getInputDetails().toMap());
				}
				input.put("sharedProps", sharedProps);
				input.put("executionId", executionId);
				input.put("templateId", templateId);
				input.put("dBlockId", String.valueOf(blockId));
				input.put("dBlockName", block.getDBlockName());
				input.put("status", previousStatus);
				if (!input.containsKey("destinationBlockId")) {
					input.put("destinationBlockId", nextBlockId(template, blockId, null));
				}
				Long auditId = IMUtil.auditBlockStarted(executionId, block);
				Properties status = new Properties();
				try {
					IMBlockAction action = (IMBlockAction) Class.forName(block.getHandlerClass()).getDeclaredConstructor().newInstance();
					action.execute(input, status);
				} catch (Throwable e) {
					LOGGER.log(Level.SEVERE, "Block " + block.getDBlockName() + " of execution " + executionId + " failed", e);
					status.put("executionStatus", String.valueOf(IMUtil.STATUS_FAILURE));
					status.put("executionStatusMsg", String.valueOf(e));
				}
				int blockStatus = parseStatus(status.get("executionStatus"));
				Object auditProps = status.get("auditProps");
				IMUtil.auditBlockEnded(auditId, blockStatus, String.valueOf(status.getOrDefault("executionStatusMsg", "")),
						auditProps instanceof Properties ? (Properties) auditProps : null);
				if (blockStatus == IMUtil.STATUS_WAITING) {
					IMUtil.auditExecutionCompleted(executionId, IMUtil.STATUS_WAITING, "admp.workflow.view_request.workflow_status.schedule");
					return;
				}
				hasFailure |= blockStatus == IMUtil.STATUS_FAILURE;
				previousStatus = String.valueOf(status.getOrDefault("status", blockStatus == IMUtil.STATUS_FAILURE ? "false" : "true"));
				if (input.get("sharedProps") instanceof HashMap) {
					sharedProps = (HashMap) input.get("sharedProps");
				}
				Object decision = status.get("statusInternal");
				blockId = nextBlockId(template, blockId, decision == null ? null : decision.toString());
			}
			if (hasFailure) {
				IMUtil.auditExecutionCompleted(executionId, IMUtil.STATUS_FAILURE, "ads.incident_workflow.exec_status.completed_errors_occured");
			} else {
				IMUtil.auditExecutionCompleted(executionId, IMUtil.STATUS_SUCCESS, "ads.incident_workflow.exec_status.completed_successfully");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Execution " + executionId + " of template " + templateId + " failed", e);
			try {
				IMUtil.auditExecutionCompleted(executionId, IMUtil.STATUS_FAILURE, "ads.incident_workflow.error_occured");
			} catch (Exception auditError) {
				LOGGER.log(Level.SEVERE, "The failure could not be recorded", auditError);
			}
		}
	}

	private static int parseStatus(Object status) {
		try {
			return Integer.parseInt(String.valueOf(status));
		} catch (NumberFormatException e) {
			return IMUtil.STATUS_FAILURE;
		}
	}

	/** The block after blockId: the link of the decision when there is one, else the link without condition; -1 at the end. */
	static Long nextBlockId(IMDataTemplate template, Long blockId, String decision) {
		for (IMDLink link : template.getDLinkList()) {
			if (link.getSourceBlockId().equals(blockId)
					&& (link.getCondition() == null || decision == null || link.getCondition().equalsIgnoreCase(decision))) {
				return link.getDestinationBlockId();
			}
		}
		return Long.valueOf(-1L);
	}
}
