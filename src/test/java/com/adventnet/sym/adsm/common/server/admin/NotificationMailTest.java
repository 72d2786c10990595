package com.adventnet.sym.adsm.common.server.admin;

import static org.junit.Assert.assertEquals;

import com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.common.webclient.admin.NotificationProfileAction;
import com.adventnet.sym.adsm.common.webclient.admin.NotificationTemplateAction;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.ads.fw.mail.MailHandler;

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
 * technician who acts) after a management action of the REST API: the mail reaches the SMTP server
 * of the mail settings, the user macro filled with the names of the objects the action audited.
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
		JSONObject template = new JSONObject().put("templateId", 0).put("templateName", "Unlocked " + tag).put("moduleCategory", NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT)
				.put("templateFormatId", NotificationConstants.EMAIL_FORMAT_ID).put("subject", "User %jsp.login.user_name% unlocked " + tag).put("content", "The account %jsp.login.user_name% is unlocked.")
				.put("customEmails", new JSONArray().put("helpdesk@corp.test"));
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), call(NotificationTemplateAction.class, "saveTemplate", "params", template.toString()).getInt("statusCode"));
		long templateId = call(NotificationTemplateAction.class, "listTemplateRows", "params", new JSONObject().put("searchText", tag).toString()).getJSONArray("tableData").getJSONObject(0).getLong("templateId");

		JSONObject byAdministrator = new JSONObject().put("fieldId", 19103).put("matchCriteriaId", 1)
				.put("fieldValues", new JSONArray().put(new JSONObject().put("isMultiple", true).put("multipleInput", new JSONArray().put(new JSONObject().put("value", "User_1").put("label", "admin")))));
		JSONObject rules = new JSONObject().put("rulesList", new JSONArray().put(new JSONObject().put("ruleId", 0).put("ruleName", "By admin " + tag).put("domainName", "corp.test").put("fieldsDetails", new JSONArray().put(byAdministrator))));
		JSONObject profile = new JSONObject().put("profileId", "0").put("profileName", "Mail " + tag).put("selectedTemplateIds", String.valueOf(templateId)).put("ruleCriteria", rules);
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), call(NotificationProfileAction.class, "saveProfile", "params", profile.toString()).getInt("statusCode"));

		MgmtAPICalls.call("UnlockUser", "inputFormat", "[{\"sAMAccountName\":\"dave\"},{\"sAMAccountName\":\"erin\"}]");
		// profiles left by earlier runs on the same database send their own mails too
		MimeMessage mail = null;
		for (int received = 1; mail == null && smtp.waitForIncomingEmail(20000, received); received++) {
			MimeMessage last = smtp.getReceivedMessages()[received - 1];
			mail = last.getSubject().endsWith(" unlocked " + tag) ? last : null;
		}
		assertEquals("User dave, erin unlocked " + tag, mail.getSubject());
		assertEquals("helpdesk@corp.test", mail.getAllRecipients()[0].toString());
	}
}
