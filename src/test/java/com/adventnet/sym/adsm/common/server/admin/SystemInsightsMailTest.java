package com.adventnet.sym.adsm.common.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.Scheduler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.manageengine.ads.fw.mail.MailHandler;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The system-insights mail, on by the seeded setting: its seeded schedule comes due, the task engine
 * runs its task once and the task deletes its schedule; the mail server asks for no account. The
 * report opens with the licence's domain and technician counts: without a licence it stops there,
 * and the mail goes out with the subject but no report.
 */
public class SystemInsightsMailTest {

	@Test
	public void runsOnceFromItsSchedule() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			MailHandler.setMailSettings(new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(port)).put("FROM_MAIL_ID", "admp@corp.test")
					.put("ADMIN_MAIL_ID", "it@corp.test,security@corp.test").put("MAIL_SETTING_TYPE", "SMTP").put("CONNECTION_SECURITY_ID", "1"));
			try (Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("UPDATE Periodic SET START_DATE = ? WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'systemInsightsSchedule')")) {
				ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000L));
				assertEquals("the seed rows schedule the mail", 1, ps.executeUpdate());
			}
			Scheduler.runDueTasks();
			MimeMessage[] mails = smtp.getReceivedMessages();
			assertEquals("one mail to each administrator address", 2, mails.length);
			assertTrue(mails[0].getSubject().endsWith("| Health and security evaluation report"));
			assertEquals("no licence, no counts: the report is not built", "", ((MimeMultipart) mails[0].getContent()).getBodyPart(0).getContent());
			try (Connection con = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT 1 FROM Schedule WHERE SCHEDULE_NAME = 'systemInsightsSchedule'");
					ResultSet rs = ps.executeQuery()) {
				assertFalse("one run: the task deletes its schedule", rs.next());
			}
		} finally {
			smtp.stop();
		}
	}
}
