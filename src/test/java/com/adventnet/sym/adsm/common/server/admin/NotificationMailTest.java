package com.adventnet.sym.adsm.common.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.common.webclient.admin.NotificationProfileAction;
import com.adventnet.sym.adsm.common.webclient.admin.NotificationTemplateAction;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.ads.fw.mail.MailHandler;
import com.unboundid.ldap.sdk.LDAPConnection;

import java.net.ServerSocket;
import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A template saved on the template screen and sent by a notification profile (its rule: the
 * technician who acts) after a management action of the REST API or a bulk creation: the mail
 * reaches the SMTP server of the mail settings, the user macro filled with the names of the objects
 * the action audited.
 */
public class NotificationMailTest {

	private static final ServletCalls CALLS = new ServletCalls();
	private static GreenMail smtp;

	@BeforeClass
	public static void start() throws Exception {
		MgmtAPICalls.start();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(port)).put("FROM_MAIL_ID", "admp@corp.test")
				.put("MAIL_SETTING_TYPE", "SMTP").put("CONNECTION_SECURITY_ID", "1"));
		CALLS.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		CALLS.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID));
	}

	@AfterClass
	public static void stop() {
		smtp.stop();
		MgmtAPICalls.stop();
	}

	private static JSONObject call(Class<?> handler, String method, String... params) throws Exception {
		String[] all = Arrays.copyOf(params, params.length + 2);
		all[params.length] = "methodToCall";
		all[params.length + 1] = method;
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter(handler.getName());
		new HandlerDispatchAction().execute(mapping, null, CALLS.request("/" + handler.getSimpleName() + ".do", all), CALLS.response());
		return new JSONObject(CALLS.body());
	}

	@Test
	public void templateMailed() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		saveProfile(tag, "User %jsp.login.user_name% unlocked " + tag, "The account %jsp.login.user_name% is unlocked.");
		MgmtAPICalls.call("UnlockUser", "inputFormat", "[{\"sAMAccountName\":\"dave\"},{\"sAMAccountName\":\"erin\"}]");
		MimeMessage mail = mailEndingWith(" unlocked " + tag);
		assertEquals("User dave, erin unlocked " + tag, mail.getSubject());
		assertEquals("helpdesk@corp.test", mail.getAllRecipients()[0].toString());
	}

	/** Of an OU deleted and one kept (it holds objects), only the deleted one is notified, once. */
	@Test
	public void onlyADeletedOUMailed() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		saveProfile(tag, "OU %jsp.login.user_name% deleted " + tag, "The OU %jsp.login.user_name% is deleted.");
		try (LDAPConnection ldap = MgmtAPICalls.directory.getConnection()) {
			ldap.add("dn: OU=Old" + tag + ",DC=corp,DC=test", "objectClass: top", "objectClass: organizationalUnit", "ou: Old" + tag);
		}
		ADSyncUtil.runSyncAndWaitForCompletion("corp.test", "organizationalUnit", null);
		MgmtAPICalls.call("DeleteOU", "inputFormat", "[{\"distinguishedName\":\"OU=Old" + tag + ",DC=corp,DC=test\"},{\"distinguishedName\":\"OU=Contacts,DC=corp,DC=test\"}]");
		String subject = mailEndingWith(" deleted " + tag).getSubject();
		assertEquals(subject, 1, subject.split(", ").length);
	}

	/** A bulk group creation from CSV (/FcBulkExecuteForm.do) sends its notification after the groups are created. */
	@Test
	public void bulkGroupCreationMailed() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		saveProfile(tag, "Group %jsp.login.user_name% created " + tag, "The group %jsp.login.user_name% is created.");
		CALLS.dispatch(FcBulkExecuteFormFlow.class, "/FcBulkExecuteForm.do", "importAndExecute", "templateCategoryId", "7", "domainName", "corp.test",
				"commonContainerName", "OU=Groups,DC=corp,DC=test", "csvData", "name,sAMAccountName\nAuditors " + tag + ",aud" + tag + "\n");
		assertEquals("Group Auditors " + tag + " created " + tag, mailEndingWith(" created " + tag).getSubject());
	}

	/** A profile for the objects within an OU, the OU given in other letter case (OU contains), sends its mail. */
	@Test
	public void ouContainsMailed() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		saveProfile(tag, "User %jsp.login.user_name% in OU " + tag, "The account %jsp.login.user_name% is unlocked.", new JSONObject().put("fieldId", 19104).put("matchCriteriaId", 2)
				.put("fieldValues", new JSONArray().put(new JSONObject().put("isMultiple", true).put("multipleInput", new JSONArray().put(new JSONObject().put("value", "ou=engineering,dc=corp,dc=test").put("label", "Engineering"))))));
		MgmtAPICalls.call("UnlockUser", "inputFormat", "[{\"sAMAccountName\":\"dave\"}]");
		assertEquals("User dave in OU " + tag, mailEndingWith(" in OU " + tag).getSubject());
	}

	/** An edit of the mail server's account alone (user name and password, the rest as read) is kept. */
	@Test
	public void mailServerAccountEditKept() throws Exception {
		JSONObject settings = MailServerUtil.getMailServerSettings().put("IS_MODERN_SMTP_AUTH", "false");
		try {
			assertTrue(MailServerUtil.setMailServerSettings(settings.put("USER_NAME", "mailer").put("PASSWORD", "secret")));
			assertEquals("mailer", MailHandler.getMailSettings().getString("USER_NAME"));
			assertEquals("secret", MailHandler.getMailSettings().getString("PASSWORD"));
		} finally {
			MailHandler.setMailSettings(new JSONObject().put("USER_NAME", "").put("PASSWORD", ""));
		}
	}

	private static void saveProfile(String tag, String subject, String content) throws Exception {
		saveProfile(tag, subject, content, new JSONObject().put("fieldId", 19103).put("matchCriteriaId", 1)
				.put("fieldValues", new JSONArray().put(new JSONObject().put("isMultiple", true).put("multipleInput", new JSONArray().put(new JSONObject().put("value", "User_1").put("label", "admin"))))));
	}

	/** A template saved on the template screen and a profile sending it for the administrator's actions (or those that field selects) in corp.test. */
	private static void saveProfile(String tag, String subject, String content, JSONObject field) throws Exception {
		JSONObject template = new JSONObject().put("templateId", 0).put("templateName", "Mail " + tag).put("moduleCategory", NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT)
				.put("templateFormatId", NotificationConstants.EMAIL_FORMAT_ID).put("subject", subject).put("content", content)
				.put("customEmails", new JSONArray().put("helpdesk@corp.test"));
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), call(NotificationTemplateAction.class, "saveTemplate", "params", template.toString()).getInt("statusCode"));
		long templateId = call(NotificationTemplateAction.class, "listTemplateRows", "params", new JSONObject().put("searchText", tag).toString()).getJSONArray("tableData").getJSONObject(0).getLong("templateId");

		JSONObject rules = new JSONObject().put("rulesList", new JSONArray().put(new JSONObject().put("ruleId", 0).put("ruleName", "By admin " + tag).put("domainName", "corp.test").put("fieldsDetails", new JSONArray().put(field))));
		JSONObject profile = new JSONObject().put("profileId", "0").put("profileName", "Mail " + tag).put("selectedTemplateIds", String.valueOf(templateId)).put("ruleCriteria", rules);
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), call(NotificationProfileAction.class, "saveProfile", "params", profile.toString()).getInt("statusCode"));
	}

	/** The first mail received whose subject ends so; profiles left by earlier runs on the same database send their own mails too. */
	private static MimeMessage mailEndingWith(String subjectEnd) throws Exception {
		for (int received = 1; smtp.waitForIncomingEmail(20000, received); received++) {
			MimeMessage mail = smtp.getReceivedMessages()[received - 1];
			if (mail.getSubject().endsWith(subjectEnd)) {
				return mail;
			}
		}
		throw new AssertionError("No mail ending with" + subjectEnd);
	}
}
