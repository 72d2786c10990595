/*
 * Stand-in for the vendor's incident workflow engine: a template as stored in ADSIMDataTemplate,
 * with its blocks (ADSIMDataBlock) and the links between them (ADSIMDataLink).
 */
package com.manageengine.ads.fw.incident.imworkflow;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class IMDataTemplate {

	private Long templateId;
	private String templateName;
	private String description = "";
	private Long createdBy;
	private long createdOn;
	private long lastModified;
	private int status = 1;
	private ArrayList<IMDBlock> dBlockList = new ArrayList<>();
	private ArrayList<IMDLink> dLinkList = new ArrayList<>();

	public IMDataTemplate() {
	}

	/** Loads a stored template; an unknown id fails with IllegalArgumentException. */
	public IMDataTemplate(Long templateId) {
		try {
			init(templateId, false);
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("The template " + templateId + " could not be read", e);
		}
	}

	/** Loads a stored template; asCopy leaves the id empty, so that saving stores a new template. */
	public void init(Long templateId, boolean asCopy) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			try (PreparedStatement ps = con.prepareStatement("SELECT TEMPLATE_NAME, TEMPLATE_DESCRIPTION, CREATED_BY, CREATED_ON, LAST_MODIFIED, STATUS FROM ADSIMDataTemplate WHERE TEMPLATE_ID = ?")) {
				ps.setLong(1, templateId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new IllegalArgumentException("No template with id " + templateId);
					}
					this.templateName = rs.getString(1);
					this.description = rs.getString(2);
					this.createdBy = (Long) rs.getObject(3);
					this.createdOn = rs.getLong(4);
					this.lastModified = rs.getLong(5);
					this.status = rs.getInt(6);
				}
			}
			this.dBlockList = new ArrayList<>();
			try (PreparedStatement ps = con.prepareStatement("SELECT DBLOCK_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS FROM ADSIMDataBlock WHERE TEMPLATE_ID = ? ORDER BY DBLOCK_ID")) {
				ps.setLong(1, templateId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						dBlockList.add(new IMDBlock(rs.getLong(1), rs.getString(2), rs.getString(3), new JSONObject(rs.getString(4))));
					}
				}
			}
			this.dLinkList = new ArrayList<>();
			try (PreparedStatement ps = con.prepareStatement("SELECT SOURCE_DBLOCK_ID, DESTINATION_DBLOCK_ID, LINK_CONDITION FROM ADSIMDataLink WHERE TEMPLATE_ID = ? ORDER BY DLINK_ID")) {
				ps.setLong(1, templateId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						dLinkList.add(new IMDLink(rs.getLong(1), rs.getLong(2), rs.getString(3)));
					}
				}
			}
		}
		this.templateId = asCopy ? null : templateId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	String getDescription() {
		return description;
	}

	Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	long getCreatedOn() {
		return createdOn;
	}

	public void setCreatedOn(long createdOn) {
		this.createdOn = createdOn;
	}

	long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	int getStatus() {
		return status;
	}

	public ArrayList<IMDBlock> getDBlockList() {
		return dBlockList;
	}

	public ArrayList<IMDLink> getDLinkList() {
		return dLinkList;
	}

	IMDBlock getDBlock(Long dBlockId) {
		for (IMDBlock block : dBlockList) {
			if (block.getDBlockId().equals(dBlockId)) {
				return block;
			}
		}
		return null;
	}

	/** The block that no link leads to: where a run begins. */
	Long getStartBlockId() {
		Set<Long> destinations = new HashSet<>();
		for (IMDLink link : dLinkList) {
			destinations.add(link.getDestinationBlockId());
		}
		for (IMDBlock block : dBlockList) {
			if (!destinations.contains(block.getDBlockId())) {
				return block.getDBlockId();
			}
		}
		return null;
	}
}
