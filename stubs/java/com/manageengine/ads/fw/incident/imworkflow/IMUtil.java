/*
 * Stand-in for the vendor's incident workflow engine: the audit of template runs (ADSIMExecution,
 * ADSIMExecutionAudit, ADSIMExecutionAuditProps) and the storing of templates.
 */
package com.manageengine.ads.fw.incident.imworkflow;

import com.adventnet.db.api.RelationalAPI;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class IMUtil {

	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_FAILURE = 3;
	public static final int STATUS_INTERRUPTED = 4;
	public static final int STATUS_WAITING = 7;

	/** Starts the audit of a run of the template; returns its execution id. */
	public static Long createExecution(Long templateId, Long executedBy) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMExecution (TEMPLATE_ID, EXECUTED_BY, START_TIME, STATUS, STATUS_MSG) VALUES (?, ?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, templateId);
			ps.setObject(2, executedBy);
			ps.setLong(3, System.currentTimeMillis());
			ps.setInt(4, STATUS_RUNNING);
			ps.setString(5, "ads.incident_workflow.exec_status.executing");
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong("EXECUTION_ID");
			}
		}
	}

	/** Records the state of a run: the status and the key of its message; a finished run gets its end time. */
	public static void auditExecutionCompleted(Long executionId, int status, String statusMessageKey) throws Exception {
		boolean finished = status != STATUS_RUNNING && status != STATUS_WAITING;
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE ADSIMExecution SET STATUS = ?, STATUS_MSG = ?, END_TIME = ? WHERE EXECUTION_ID = ?")) {
			ps.setInt(1, status);
			ps.setString(2, statusMessageKey);
			ps.setObject(3, finished ? Long.valueOf(System.currentTimeMillis()) : null);
			ps.setLong(4, executionId);
			ps.executeUpdate();
		}
	}

	static int getExecutionStatus(Long executionId) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT STATUS FROM ADSIMExecution WHERE EXECUTION_ID = ?")) {
			ps.setLong(1, executionId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : STATUS_INTERRUPTED;
			}
		}
	}

	static Long auditBlockStarted(Long executionId, IMDBlock block) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMExecutionAudit (EXECUTION_ID, DBLOCK_ID, DBLOCK_NAME, START_TIME, STATUS) VALUES (?, ?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			ps.setLong(1, executionId);
			ps.setLong(2, block.getDBlockId());
			ps.setString(3, block.getDBlockName());
			ps.setLong(4, System.currentTimeMillis());
			ps.setInt(5, STATUS_RUNNING);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getLong("EXECUTION_AUDIT_ID");
			}
		}
	}

	static void auditBlockEnded(Long executionAuditId, int status, String statusMessage, Properties auditProps) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			try (PreparedStatement ps = con.prepareStatement("UPDATE ADSIMExecutionAudit SET STATUS = ?, STATUS_MSG = ?, END_TIME = ? WHERE EXECUTION_AUDIT_ID = ?")) {
				ps.setInt(1, status);
				ps.setString(2, statusMessage);
				ps.setLong(3, System.currentTimeMillis());
				ps.setLong(4, executionAuditId);
				ps.executeUpdate();
			}
			if (auditProps != null && !auditProps.isEmpty()) {
				try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMExecutionAuditProps (EXECUTION_AUDIT_ID, PROP_NAME, PROP_VALUE) VALUES (?, ?, ?)")) {
					for (Map.Entry<Object, Object> prop : auditProps.entrySet()) {
						ps.setLong(1, executionAuditId);
						ps.setString(2, String.valueOf(prop.getKey()));
						ps.setString(3, String.valueOf(prop.getValue()));
						ps.addBatch();
					}
					ps.executeBatch();
				}
			}
		}
	}

	/** Whether a template that is not deleted has this name, in any case. */
	public static boolean checkTemplateName(String templateName, ADSResourceBundle rb) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT 1 FROM ADSIMDataTemplate WHERE LOWER(TEMPLATE_NAME) = LOWER(?) AND STATUS <> 3")) {
			ps.setString(1, templateName);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	/**
	 * Stores a template whose id is empty as a new template with its blocks and links, and maps it
	 * to the technician who saved it (FcHDTtoTemplateMapping), as the template lists read it.
	 */
	public static void saveIMDataTemplate(IMDataTemplate template, Long userId) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			Long templateId;
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMDataTemplate (TEMPLATE_NAME, TEMPLATE_DESCRIPTION, CREATED_BY, CREATED_ON, LAST_MODIFIED, STATUS) VALUES (?, ?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS)) {
				ps.setString(1, template.getTemplateName());
				ps.setString(2, template.getDescription() == null ? "" : template.getDescription());
				ps.setObject(3, template.getCreatedBy());
				ps.setLong(4, template.getCreatedOn());
				ps.setLong(5, template.getLastModified());
				ps.setInt(6, template.getStatus());
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					templateId = keys.getLong("TEMPLATE_ID");
				}
			}
			Map<Long, Long> newBlockIds = new HashMap<>();
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS)) {
				for (IMDBlock block : template.getDBlockList()) {
					ps.setLong(1, templateId);
					ps.setString(2, block.getDBlockName());
					ps.setString(3, block.getHandlerClass());
					ps.setString(4, block.getInputDetails().toString());
					ps.executeUpdate();
					try (ResultSet keys = ps.getGeneratedKeys()) {
						keys.next();
						Long newId = keys.getLong("DBLOCK_ID");
						newBlockIds.put(block.getDBlockId(), newId);
						block.setDBlockId(newId);
					}
				}
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMDataLink (TEMPLATE_ID, SOURCE_DBLOCK_ID, DESTINATION_DBLOCK_ID, LINK_CONDITION) VALUES (?, ?, ?, ?)")) {
				for (IMDLink link : template.getDLinkList()) {
					link.setBlockIds(newBlockIds.get(link.getSourceBlockId()), newBlockIds.get(link.getDestinationBlockId()));
					ps.setLong(1, templateId);
					ps.setLong(2, link.getSourceBlockId());
					ps.setLong(3, link.getDestinationBlockId());
					ps.setString(4, link.getCondition());
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO FcHDTtoTemplateMapping (TEMPLATE_ID, LOGIN_ID) VALUES (?, ?)")) {
				ps.setLong(1, templateId);
				ps.setLong(2, userId);
				ps.executeUpdate();
			}
			template.setTemplateId(templateId);
		}
	}
}
