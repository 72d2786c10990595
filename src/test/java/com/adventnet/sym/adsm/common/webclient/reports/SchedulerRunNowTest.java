/*
 * Drives SchedulerAction and HandlerDispatchAction through ServletCalls sessions, then checks the
 * JSON answers, the run status and the database rows they leave. Class setup creates one daily
 * ScheduleSelectedReports scheduler plus an ADSMScheduler row naming the administrator as owner,
 * and every test reuses its scheduleId. Run-now must be refused for another login and completed
 * for the owner. Saving a new scheduler must be refused for want of the licence. A test mail goes
 * through a local SMTP listener that turns one recipient away. The archive download must stay
 * bound to the run's recorded folder.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.wengine.SchedulerRunNowObject;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;

import com.manageengine.ads.fw.mail.MailHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** A report scheduler run now from its screen: the task engine runs the scheduler's task (ScheduleSelectedReports) for whoever asked, and the run ends completed for him. */
public class SchedulerRunNowTest {

	/**
	 * A login other than the owner of the seeded scheduler; its run-now request must be refused.
	 */
	private static final Long TECHNICIAN = 77L;
	private static AdventNetResourceBundle rb;
	/**
	 * Set once by setup and read by every test, so every test depends on setup having run.
	 */
	private static Long scheduleId;

	@BeforeClass
	public static void createAScheduler() throws Exception {
		// Runs before any RelationalAPI or bundle lookup, using the server.home system property as
		// the home.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		rb = ResourceBundleMgr.getInstance().getBundle();
		// The nanoTime suffix keeps the name distinct between runs, since nothing here deletes the
		// scheduler afterwards.
		String name = "h6 run now " + System.nanoTime();
		// The numeric arguments and the empty Hashtable are passed as given. The returned id ties
		// this schedule to the ADSMScheduler row written next.
		scheduleId = SchedulerHandler.createScheduler(name, "daily", 2, 0, 0, 0, "ScheduleSelectedReports", new Hashtable());
		// Records the administrator as owner in corp.test. The first test expects run-now to
		// succeed only for this owner.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMScheduler (SCHEDULE_ID, SCHEDULER_NAME, LOGIN_ID, DOMAIN_NAME) VALUES (?, ?, ?, 'corp.test')")) {
			ps.setLong(1, scheduleId);
			ps.setString(2, name);
			ps.setLong(3, CommonUtil.ADMIN_LOGIN_ID);
			ps.executeUpdate();
		}
	}

	/**
	 * Builds a fresh fake session carrying both the login id and an ADMPAuthObject for it, so no
	 * request sees another request's response.
	 */
	private static ServletCalls session(Long loginId) {
		ServletCalls calls = new ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", loginId);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(loginId));
		return calls;
	}

	/**
	 * Calls SchedulerAction directly: the mapping parameter names methodToCall as the request
	 * field that selects the method. The form is null, and the body written to the captured
	 * response is parsed as JSON.
	 */
	private static JSONObject runNow(Long loginId) throws Exception {
		ServletCalls calls = session(loginId);
		ActionMapping mapping = new ActionMapping();
		mapping.setParameter("methodToCall");
		new SchedulerAction().execute(mapping, null, calls.request("/SchedulerAction.do", "methodToCall", "runNowScheduler", "schedule_id", scheduleId.toString()), calls.response());
		return new JSONObject(calls.body());
	}

	@Test
	public void theAdministratorRunsItNowAndATechnicianMayNot() throws Exception {
		// The technician's request comes first, so it is refused while no run of this scheduler
		// exists yet.
		JSONObject refused = runNow(TECHNICIAN);
		assertEquals("Error", refused.getString("messageType"));
		assertEquals(rb.getString("admp.automation.run_now.error.scheduler_unauthorized"), refused.getString("statusMessage"));

		JSONObject started = runNow(CommonUtil.ADMIN_LOGIN_ID);
		// The whole answer is the failure message, so a failure shows what the action returned.
		assertEquals(started.toString(), "Success", started.getString("messageType"));
		SchedulerRunNowObject runs = SchedulerRunNowObject.getInstance();
		// Polls up to 100 times 50 ms apart, about five seconds in all, while the status is still
		// PROCESSING. If the run is still going after that, the next assertion fails.
		for (int i = 0; i < 100 && "PROCESSING".equals(runs.getSchedulerStatus(CommonUtil.ADMIN_LOGIN_ID, scheduleId)); i++) {
			Thread.sleep(50);
		}
		// The finished status is the localised success text, so it is looked up in the same
		// bundle.
		assertEquals(rb.getString("admp.reports.sche_reports.common.text.success"), runs.getSchedulerStatus(CommonUtil.ADMIN_LOGIN_ID, scheduleId));
		// Exactly one audit row marked RUN_NOW must exist. This holds because the scheduler is new
		// each run and is run only once here.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM Schedule_Audit WHERE SCHEDULE_ID = ? AND RUN_NOW")) {
			ps.setLong(1, scheduleId);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals("the run is audited as one asked for", 1, rs.getInt(1));
			}
		}
	}

	/** Without the scheduler module in the licence no new scheduler is made. */
	@Test
	public void noSchedulerIsMadeWithoutTheLicence() throws Exception {
		// A complete daily form for schedule_id -1 with one selected domain, so the refusal
		// expected below is the licence error.
		JSONObject params = new JSONObject().put("schedule_id", -1).put("SCHEDULER_NAME", "h6 unlicensed").put("description", "").put("selectedMailOption", "notificationTemplate")
				.put("FILE_SERVER_PATH", "").put("runType", "1").put("durationJson", new JSONObject().put("repSchedule", "daily").put("dailysel1", "2").put("dailysel2", "0"))
				.put("domainParams", new JSONObject().put("selectedDomains", new JSONArray().put("corp.test")).put("domainVsOUList", new JSONObject()).put("domainVsExcludeOUList", new JSONObject())
						.put("domainVsExcludeChildOU", new JSONObject()));
		ServletCalls calls = session(CommonUtil.ADMIN_LOGIN_ID);
		ActionMapping mapping = new ActionMapping();
		// Here the mapping parameter names SchedulerAction's class, which HandlerDispatchAction
		// receives along with methodToCall saveReport.
		mapping.setParameter(SchedulerAction.class.getName());
		new HandlerDispatchAction().execute(mapping, null, calls.request("/SchedulerHandler.do", "methodToCall", "saveReport", "params", params.toString()), calls.response());
		JSONObject answer = new JSONObject(calls.body());
		// This answer uses lower-case "error" and the key message, unlike runNow's "Error" and
		// statusMessage.
		assertEquals(answer.toString(), "error", answer.getString("messageType"));
		assertEquals(rb.getString("admp.reports.sche_reports.common.license_error"), answer.getString("message"));
	}

	/** A test mail from the scheduler screen: a recipient whose mailbox the server refuses for now is kept as not reached. */
	@Test
	public void aTestMailRecipientTheServerRefusesIsNotReached() throws Exception {
		// A unique address per run, so the history query at the end finds this test's row.
		String full = "full" + System.nanoTime() + "@corp.test";
		// Saved so the finally block can restore it after mail is pointed at the local listener.
		String port = MailHandler.getMailSettings().optString("PORT");
		// Port 0 lets the system choose a free port; it listens on loopback only, with a backlog
		// of 1 for the single mail connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// A minimal SMTP server thread: greeting 220, 354 for DATA, 452 for RCPT of the full
			// address and 250 for every other command. It swallows message lines until a lone dot,
			// then stops at QUIT or end of stream.
			new Thread(() -> {
				try (Socket s = server.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
					out.print("220 smtp\r\n");
					out.flush();
					boolean data = false;
					for (String l; (l = in.readLine()) != null && !l.startsWith("QUIT");) {
						if (data) {
							// Inside DATA the flag stays set until a line that is exactly ".",
							// which ends the message and gets 250 queued.
							data = !l.equals(".");
							if (!data) {
								out.print("250 queued\r\n");
							}
						} else {
							out.print(l.startsWith("RCPT") && l.contains(full) ? "452 4.2.2 mailbox full\r\n" : l.startsWith("DATA") ? "354 go on\r\n" : "250 ok\r\n");
							data = l.startsWith("DATA");
						}
						out.flush();
					}
				} catch (Exception e) {
					// the test fails on what the history kept
				}
			}).start();
			// Points the mail settings at the listener's port; the finally block puts the saved
			// port back even if the dispatch throws.
			MailHandler.setMailSettings(new JSONObject().put("PORT", String.valueOf(server.getLocalPort())));
			ServletCalls calls = session(CommonUtil.ADMIN_LOGIN_ID);
			ActionMapping mapping = new ActionMapping();
			mapping.setParameter(SchedulerAction.class.getName());
			new HandlerDispatchAction().execute(mapping, null, calls.request("/SchedulerHandler.do", "methodToCall", "sendTestMail", "mailids", "alice@corp.test," + full), calls.response());
		} finally {
			MailHandler.setMailSettings(new JSONObject().put("PORT", port));
		}
		// The refused address must have a history row with IS_SUCCESS false; only the first row is
		// read.
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT IS_SUCCESS FROM ADSMNotificationHistoryDetails WHERE RECIPIENT_ID = ?")) {
			ps.setString(1, full);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertFalse(rs.getBoolean(1));
			}
		}
	}

	/** The archive of a run's reports is made in the run's folder: another folder given as the location is neither zipped nor written to. */
	@Test
	public void theArchiveOfARunStaysInTheRunsFolder() throws Exception {
		// Two temporary folders with one file each. The run folder is recorded for the audit id;
		// the other is offered as a wrong location.
		File run = Files.createTempDirectory("run").toFile();
		File other = Files.createTempDirectory("other").toFile();
		Files.write(new File(run, "report.pdf").toPath(), "run".getBytes());
		Files.write(new File(other, "other.pdf").toPath(), "other".getBytes());
		// Used both as the id request parameter and, parsed, as AUDIT_ID, so the two always match.
		String id = String.valueOf(System.nanoTime());
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMSchedulerAuditMapping (AUDIT_ID, SCHEDULE_ID, DIRECTORY_NAME) VALUES (?, ?, ?)")) {
			ps.setLong(1, Long.parseLong(id));
			ps.setLong(2, scheduleId);
			ps.setString(3, run.getAbsolutePath());
			ps.executeUpdate();
		}
		ServletCalls calls = session(CommonUtil.ADMIN_LOGIN_ID);
		// Asking with the other folder must answer Status 0 and leave only other.pdf there, which
		// shows that no archive was written into it.
		assertEquals(0, new JSONObject(calls.dispatch(SchedulerAction.class, "/SchedulerHandler.do", "detailsArchiveDownload", "location", other.getAbsolutePath() + File.separator, "id", id)).getInt("Status"));
		assertEquals(1, other.list().length);
		calls = session(CommonUtil.ADMIN_LOGIN_ID);
		// A fresh session asks again, this time with the run folder, which must succeed.
		JSONObject archive = new JSONObject(calls.dispatch(SchedulerAction.class, "/SchedulerHandler.do", "detailsArchiveDownload", "location", run.getAbsolutePath() + File.separator, "id", id));
		assertEquals(1, archive.getInt("Status"));
		// The returned File is a name inside the run folder, and the archive must exist there as a
		// regular file.
		assertTrue(new File(run, archive.getString("File")).isFile());
		org.apache.commons.io.FileUtils.deleteDirectory(run);
		org.apache.commons.io.FileUtils.deleteDirectory(other);
	}
}
