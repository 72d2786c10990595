package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationHistoryAuditUtil.NOTIFICATION_FORMAT;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.mail.SendMailAPI;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the notification templates of an action on a thread of its own. Each mail template goes
 * to its recipients with its subject and content filled by the macro: the technicians and mail
 * addresses it names and the recipient macros TECHNICIAN (the technician who acted), REQUESTER,
 * APPROVER and EXECUTOR (of the macro's request) in one mail (Cc as the template says), USER (each
 * object's own mail) and MANAGER (each manager, about his objects) one mail each. Every mail is
 * recorded in the notification history, as is a template that had no recipient. No SMS gateway
 * format is defined here, so SMS templates are recorded as not sent. After the templates, the
 * post-notification actions of the request run when they are asked for.
 */
public class NotificationTrigger extends Thread
{
	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	/** The workflow stages whose technicians approve and execute a request (WorkFlowUtil.WORKFLOW_STATUS_APPROVED, _COMMITED). */
	private static final int APPROVER_STATUS = 3;
	private static final int EXECUTOR_STATUS = 4;

	private final String domainName;
	private final AdventNetResourceBundle rb;
	private final Long loginId;
	private final NotificationMacro macro;
	private final String moduleName;
	private final String source;
	private ArrayList<NotificationTemplate> templates = new ArrayList<NotificationTemplate>();
	private String auditModuleName = null;
	private boolean slaNotification = false;
	private PostNotificationHandler postNotificationHandler = null;
	private boolean postNotificationActions = false;
	private ArrayList taskPropList = null;

	public NotificationTrigger(String domainName, AdventNetResourceBundle rb, Long loginId, NotificationMacro macro, String moduleName, String source)
	{
		super("NotificationTrigger");
		this.domainName = domainName;
		this.rb = rb;
		this.loginId = loginId;
		this.macro = macro;
		this.moduleName = moduleName;
		this.source = source;
	}

	/**
	 * As above, for the tasks of a workflow request: each task's properties (attributeList,
	 * resultList, multipleValuesSids) give a table of its objects under the mail of the technicians.
	 */
	public NotificationTrigger(String domainName, AdventNetResourceBundle rb, Long loginId, NotificationMacro macro, String moduleName, String source, ArrayList taskPropList, Object inputParams)
	{
		this(domainName, rb, loginId, macro, moduleName, source);
		this.taskPropList = taskPropList;
	}

	public void setNotificationTemplates(ArrayList<NotificationTemplate> templates)
	{
		setNotificationTemplates(templates, false);
	}

	/** The templates to send: these, after those already set when append. */
	public void setNotificationTemplates(ArrayList<NotificationTemplate> templates, boolean append)
	{
		if (!append)
		{
			this.templates = new ArrayList<NotificationTemplate>();
		}
		if (templates != null)
		{
			this.templates.addAll(templates);
		}
	}

	/** The module the notification history records (else the template module given). */
	public void setAuditModuleName(String auditModuleName)
	{
		this.auditModuleName = auditModuleName;
	}

	/** Marks the notifications as those of a service level escalation (logged with each template). */
	public void setSLANotification(boolean slaNotification)
	{
		this.slaNotification = slaNotification;
	}

	public void setPostNotificationObj(PostNotificationHandler postNotificationHandler)
	{
		this.postNotificationHandler = postNotificationHandler;
	}

	/** Whether the request's post-notification actions run after the templates are sent. */
	public void isPostNotificationActions(boolean postNotificationActions)
	{
		this.postNotificationActions = postNotificationActions;
	}

	/** A mail session on the server of the mail settings given (MailHandler's). */
	public static Session getMailSession(JSONObject mailSettings)
	{
		return Session.getInstance(MailServerUtil.getMailProperties(mailSettings, false));
	}

	@Override
	public void run()
	{
		for (NotificationTemplate template : templates)
		{
			try
			{
				LOGGER.log(Level.INFO, "Sending the notification {0} of {1}{2}", new Object[] { template.getName(), source, slaNotification ? " (service level escalation)" : "" });
				if (template.isEmailTemplate() || template.isBothTemplate())
				{
					sendMails(template);
				}
				if (template.isSMSTemplate() || template.isBothTemplate())
				{
					NotificationHistoryAuditUtil.auditNotificationNotTriggered(template.getName(), NOTIFICATION_FORMAT.SMS, auditModule(), loginId(), domainName, source());
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "The notification " + template.getName() + " was not sent", e);
			}
		}
		if (postNotificationActions && postNotificationHandler != null)
		{
			postNotificationHandler.executePostNotificationActions();
		}
	}

	private void sendMails(NotificationTemplate template)
	{
		LinkedHashSet<String> to = recipients(template.getRecipientToTechnicians(), template.getRecipientToMailIds(), template.getRecipientToMacros());
		LinkedHashSet<String> cc = recipients(template.getRecipientCcTechnicians(), template.getRecipientCcMailIds(), template.getRecipientCcMacros());
		cc.removeAll(to);
		String subject = template.getSubject();
		String content = template.getContent();
		boolean sent = false;
		if (!to.isEmpty() || !cc.isEmpty())
		{
			HashSet<String> emailIds = new HashSet<String>(to);
			String filledSubject = macro == null ? subject : macro.parseMacroForAdmin(subject, rb, loginId, emailIds, false);
			String filledContent = (macro == null ? content : macro.parseMacroForAdmin(content, rb, loginId, emailIds, false)) + getTaskTables();
			ArrayList<String> toList = new ArrayList<String>(to.isEmpty() ? cc : to);
			ArrayList<String> ccList = new ArrayList<String>(to.isEmpty() ? new LinkedHashSet<String>() : cc);
			send(template, toList, ccList, filledSubject, filledContent);
			sent = true;
		}
		JSONArray macros = union(template.getRecipientToMacros(), template.getRecipientCcMacros());
		if (macro != null && contains(macros, "USER"))
		{
			JSONObject userMails = macro.parseMacroForUserNotification(content, subject, rb, loginId, new HashSet<String>(), new JSONObject());
			for (String mail : userMails.keySet())
			{
				JSONObject one = userMails.optJSONObject(mail);
				if (one != null)
				{
					send(template, list(mail), new ArrayList<String>(), one.optString("subject"), one.optString("content"));
					sent = true;
				}
			}
		}
		if (macro != null && contains(macros, "MANAGER"))
		{
			Hashtable<String, ArrayList<String>> managerMails = new Hashtable<String, ArrayList<String>>();
			macro.parseMacroManagerNotificationMaildIds(new JSONObject(), managerMails, loginId, null);
			for (Map.Entry<String, ArrayList<String>> manager : managerMails.entrySet())
			{
				JSONObject one = macro.parseMacroForManagerNotification(content, subject, rb, loginId, null, new HashSet<String>(), manager.getKey());
				send(template, manager.getValue(), new ArrayList<String>(), one.optString("subject"), one.optString("content"));
				sent = true;
			}
		}
		if (!sent)
		{
			NotificationHistoryAuditUtil.auditNotificationNotTriggered(template.getName(), NOTIFICATION_FORMAT.EMAIL, auditModule(), loginId(), domainName, source());
		}
	}

	/**
	 * One table per task: a row per object, a column per attribute; a column the row lacks takes
	 * the object's multi-valued text (multipleValuesSids, by OBJECT_GUID), else "-".
	 */
	private String getTaskTables()
	{
		StringBuilder tables = new StringBuilder();
		for (int i = 0; taskPropList != null && i < taskPropList.size(); i++)
		{
			Map task = (Map) taskPropList.get(i);
			ArrayList columns = (ArrayList) task.get("attributeList");
			Map multipleValues = (Map) task.get("multipleValuesSids");
			tables.append("<br><table border=\"1\"><tr>");
			for (Object column : columns)
			{
				Object name = ((Map) column).get("ATTRIB_DISP_NAME");
				tables.append("<th>").append(rb.getString((String) (name == null ? ((Map) column).get("ATTRIB_COLUMN_NAME") : name))).append("</th>");
			}
			tables.append("</tr>");
			for (Object rowObj : (ArrayList) task.get("resultList"))
			{
				Map row = (Map) rowObj;
				Map objectValues = multipleValues == null ? null : (Map) multipleValues.get(row.get("OBJECT_GUID"));
				tables.append("<tr>");
				for (Object column : columns)
				{
					Object id = ((Map) column).get("ATTRIB_ID");
					Object value = row.containsKey(id) ? row.get(id) : (objectValues != null && objectValues.containsKey(id) ? objectValues.get(id) : "-");
					tables.append("<td>").append(EscapeUtil.escSplCharsAsHTML(value)).append("</td>");
				}
				tables.append("</tr>");
			}
			tables.append("</table>");
		}
		return tables.toString();
	}

	private void send(NotificationTemplate template, ArrayList<String> to, ArrayList<String> cc, String subject, String content)
	{
		Map<String, String> status = SendMailAPI.sendAttachedMail(to, null, null, subject, rb, content, cc, null, loginId);
		ArrayList<String> recipients = new ArrayList<String>(to);
		recipients.addAll(cc);
		NotificationHistoryAuditUtil.auditNotificationHistory(template.getName(), NOTIFICATION_FORMAT.EMAIL, auditModule(), loginId(), domainName, source(), status, recipients);
	}

	/** The mail addresses of the technicians, the addresses and the recipient macros that name technicians. */
	private LinkedHashSet<String> recipients(JSONObject technicians, JSONArray mailIds, JSONArray macros)
	{
		LinkedHashSet<Long> loginIds = new LinkedHashSet<Long>();
		if (technicians != null)
		{
			for (Iterator it = technicians.keys(); it.hasNext();)
			{
				loginIds.add(Long.valueOf(it.next().toString()));
			}
		}
		if (contains(macros, "TECHNICIAN") && loginId != null)
		{
			loginIds.add(loginId);
		}
		Long requestId = macro == null ? null : macro.getRequestId();
		if (requestId != null)
		{
			if (contains(macros, "REQUESTER"))
			{
				loginIds.addAll(query("SELECT REQUESTER FROM ADSMRequests WHERE REQUEST_ID = ?", requestId, null));
			}
			if (contains(macros, "APPROVER"))
			{
				loginIds.addAll(query("SELECT LOGIN_ID FROM WFRequestVsTechnicianMapping WHERE REQUEST_ID = ? AND WORKFLOW_STATUS = ?", requestId, Integer.valueOf(APPROVER_STATUS)));
			}
			if (contains(macros, "EXECUTOR"))
			{
				loginIds.addAll(query("SELECT LOGIN_ID FROM WFRequestVsTechnicianMapping WHERE REQUEST_ID = ? AND WORKFLOW_STATUS = ?", requestId, Integer.valueOf(EXECUTOR_STATUS)));
			}
		}
		LinkedHashSet<String> mails = new LinkedHashSet<String>(HelpdeskUtil.getEmailIdsOfTechnicians(new ArrayList<Long>(loginIds)).values());
		for (int i = 0; mailIds != null && i < mailIds.length(); i++)
		{
			String mail = mailIds.optString(i).trim();
			if (!mail.isEmpty())
			{
				mails.add(mail);
			}
		}
		return mails;
	}

	private static ArrayList<Long> query(String sql, Long requestId, Integer status)
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		Connection con = null;
		PreparedStatement ps = null;
		try
		{
			con = RelationalAPI.getInstance().getConnection();
			ps = con.prepareStatement(sql);
			ps.setLong(1, requestId.longValue());
			if (status != null)
			{
				ps.setInt(2, status.intValue());
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				long id = rs.getLong(1);
				if (!rs.wasNull())
				{
					ids.add(Long.valueOf(id));
				}
			}
			rs.close();
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the technicians of request " + requestId, e);
		}
		finally
		{
			DBUtil.closeStmtAndConnection(ps, con);
		}
		return ids;
	}

	private static boolean contains(JSONArray macros, String name)
	{
		for (int i = 0; macros != null && i < macros.length(); i++)
		{
			if (name.equalsIgnoreCase(macros.optString(i)))
			{
				return true;
			}
		}
		return false;
	}

	private static JSONArray union(JSONArray first, JSONArray second)
	{
		JSONArray all = new JSONArray();
		for (JSONArray a : new JSONArray[] { first, second })
		{
			for (int i = 0; a != null && i < a.length(); i++)
			{
				all.put(a.opt(i));
			}
		}
		return all;
	}

	private static ArrayList<String> list(String mail)
	{
		ArrayList<String> list = new ArrayList<String>();
		list.add(mail);
		return list;
	}

	private String auditModule()
	{
		return auditModuleName != null ? auditModuleName : moduleName;
	}

	private long loginId()
	{
		return loginId == null ? 0L : loginId.longValue();
	}

	private String source()
	{
		return source;
	}
}
