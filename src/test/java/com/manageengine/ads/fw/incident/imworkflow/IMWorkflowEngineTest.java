package com.manageengine.ads.fw.incident.imworkflow;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The workflow engine's rules: blocks run along the links, a decision picks its link, shared values pass on, a failure or a wait is recorded. */
public class IMWorkflowEngineTest {

	static final List<String> VISITED = Collections.synchronizedList(new ArrayList<String>());

	/** Records its name and the shared value; sets the decision and the status given in its inputs. */
	public static class StepBlock extends IMBlockAction {
		@Override
		protected void execute(HashMap input, Properties status) {
			HashMap shared = (HashMap) input.get("sharedProps");
			VISITED.add(input.get("dBlockName") + ":" + shared.get("count") + ":" + input.get("status"));
			shared.put("count", shared.get("count") == null ? 1 : (Integer) shared.get("count") + 1);
			status.put("executionStatus", String.valueOf(input.getOrDefault("result", "2")));
			status.put("executionStatusMsg", "done " + input.get("dBlockName"));
			if (input.containsKey("decision")) {
				status.put("statusInternal", String.valueOf(input.get("decision")));
			}
			Properties audit = new Properties();
			audit.put("block", String.valueOf(input.get("dBlockName")));
			status.put("auditProps", audit);
		}
	}

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	private static IMDBlock block(long id, String name, String inputs) {
		return new IMDBlock(Long.valueOf(id), name, StepBlock.class.getName(), new JSONObject(inputs));
	}

	/** Saves a template: start -> check (decision) -> yes | no, then yes -> end. */
	private static Long saveTemplate(String checkInputs, String yesInputs) throws Exception {
		IMDataTemplate template = new IMDataTemplate();
		template.setTemplateName("engine-test-" + System.nanoTime());
		template.setCreatedBy(1L);
		template.setCreatedOn(System.currentTimeMillis());
		template.setLastModified(System.currentTimeMillis());
		template.getDBlockList().add(block(-1, "start", "{}"));
		template.getDBlockList().add(block(-2, "check", checkInputs));
		template.getDBlockList().add(block(-3, "yes", yesInputs));
		template.getDBlockList().add(block(-4, "no", "{}"));
		template.getDBlockList().add(block(-5, "end", "{}"));
		template.getDLinkList().add(new IMDLink(-1L, -2L, null));
		template.getDLinkList().add(new IMDLink(-2L, -3L, "true"));
		template.getDLinkList().add(new IMDLink(-2L, -4L, "false"));
		template.getDLinkList().add(new IMDLink(-3L, -5L, null));
		IMUtil.saveIMDataTemplate(template, 1L);
		return template.getTemplateId();
	}

	private static int run(Long templateId) throws Exception {
		VISITED.clear();
		Long executionId = IMUtil.createExecution(templateId, 1L);
		IMExecutionHandler.getInstance().addTask(new IMExecuteTemplateAction(null, templateId, executionId, null), executionId, templateId);
		long end = System.currentTimeMillis() + 20000L;
		int status;
		while ((status = IMUtil.getExecutionStatus(executionId)) == IMUtil.STATUS_RUNNING && System.currentTimeMillis() < end) {
			Thread.sleep(50L);
		}
		return status;
	}

	private static String audit(Long templateId) throws Exception {
		StringBuilder blocks = new StringBuilder();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT a.DBLOCK_NAME, a.STATUS, p.PROP_VALUE FROM ADSIMExecutionAudit a JOIN ADSIMExecution e ON e.EXECUTION_ID = a.EXECUTION_ID"
						+ " LEFT JOIN ADSIMExecutionAuditProps p ON p.EXECUTION_AUDIT_ID = a.EXECUTION_AUDIT_ID AND p.PROP_NAME = 'block' WHERE e.TEMPLATE_ID = ? ORDER BY a.EXECUTION_AUDIT_ID")) {
			ps.setLong(1, templateId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					blocks.append(rs.getString(1)).append('=').append(rs.getInt(2)).append('/').append(rs.getString(3)).append(' ');
				}
			}
		}
		return blocks.toString().trim();
	}

	@Test
	public void blocksRunAlongTheLinksOfTheDecision() throws Exception {
		Long templateId = saveTemplate("{\"decision\":\"true\"}", "{}");
		assertEquals(IMUtil.STATUS_SUCCESS, run(templateId));
		assertEquals("[start:null:true, check:1:true, yes:2:true, end:3:true]", VISITED.toString());
		assertEquals("start=2/start check=2/check yes=2/yes end=2/end", audit(templateId));

		Long other = saveTemplate("{\"decision\":\"false\"}", "{}");
		assertEquals(IMUtil.STATUS_SUCCESS, run(other));
		assertEquals("[start:null:true, check:1:true, no:2:true]", VISITED.toString());
	}

	@Test
	public void failedBlockIsPassedOnAndMarksTheRun() throws Exception {
		Long templateId = saveTemplate("{\"decision\":\"true\"}", "{\"result\":\"3\"}");
		assertEquals(IMUtil.STATUS_FAILURE, run(templateId));
		assertEquals("[start:null:true, check:1:true, yes:2:true, end:3:false]", VISITED.toString());
	}

	@Test
	public void waitingBlockEndsTheRunUntilResumed() throws Exception {
		Long templateId = saveTemplate("{\"decision\":\"true\"}", "{\"result\":\"7\"}");
		assertEquals(IMUtil.STATUS_WAITING, run(templateId));
		assertEquals("[start:null:true, check:1:true, yes:2:true]", VISITED.toString());
	}
}
