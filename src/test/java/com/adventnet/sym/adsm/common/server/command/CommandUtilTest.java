/*
 * Creates a product login in the authentication tables, then runs the troubleshooting command in a
 * child JVM on a pseudo-terminal and feeds it a scripted session. The session fails one login and
 * succeeds on the second. It then types an unknown command, clears the sync rows of one domain and
 * exits. The test checks the printed messages and that only that domain's sync rows are gone. It
 * also checks that a single audit row records the command.
 */
package com.adventnet.sym.adsm.common.server.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

/**
 * The troubleshooting shell as its command starts it (StandAlonePersistence with CommandUtil) on a
 * terminal of its own (the shell reads the console), with a local account of the product.
 */
public class CommandUtilTest {

	/**
	 * Primary key shared by the user, login, account and password rows, so the setup can clear all
	 * of them by this one value.
	 */
	private static final long ID = 9001L;
	private static final String LOCAL_DOMAIN = com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator.ADMP_AUTHENTICATION;

	@BeforeClass
	public static void createTheAccount() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Table and key-column pairs, ordered so that rows holding another row's id are deleted
		// before it, e.g. AaaAccPassword before AaaPassword and AaaAccount.
		String[][] tables = {{"AaaAccPassword", "ACCOUNT_ID"}, {"AaaPassword", "PASSWORD_ID"}, {"AaaAccountStatus", "ACCOUNT_ID"}, {"AaaAccount", "ACCOUNT_ID"}, {"AaaLogin", "LOGIN_ID"}, {"AaaUserStatus", "USER_ID"}, {"AaaUser", "USER_ID"}};
		for (String[] table : tables) {
			DataAccess.delete(new Criteria(Column.getColumn(table[0], table[1]), ID, 0));
		}
		// The account needs the SERVICE_ID of the service named System; getFirstRow expects that
		// row to exist.
		Long serviceId = (Long) DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", 0)).getFirstRow("AaaService").get("SERVICE_ID");
		DataObject account = DataAccess.constructDataObject();
		account.addRow(row("AaaUser", "USER_ID", ID, "FULL_NAME", "Shell Tester"));
		account.addRow(row("AaaUserStatus", "USER_ID", ID, "STATUS", "ACTIVE"));
		// The session types the login name shelladmin first with a wrong password, then as
		// ShellAdmin with the right one.
		account.addRow(row("AaaLogin", "LOGIN_ID", ID, "USER_ID", ID, "NAME", "shelladmin", "DOMAINNAME", LOCAL_DOMAIN));
		account.addRow(row("AaaAccount", "ACCOUNT_ID", ID, "LOGIN_ID", ID, "SERVICE_ID", serviceId));
		account.addRow(row("AaaAccountStatus", "ACCOUNT_ID", ID, "STATUS", "ACTIVE"));
		// The hash is computed with the same salt and algorithm the row records, so the shell can
		// recompute it from the typed password s3cret.
		account.addRow(row("AaaPassword", "PASSWORD_ID", ID, "PASSWORD", AuthUtil.getEncryptedPassword("s3cret", "pepper", "SHA-256"), "SALT", "pepper", "ALGORITHM", "SHA-256"));
		account.addRow(row("AaaAccPassword", "ACCOUNT_ID", ID, "PASSWORD_ID", ID));
		DataAccess.update(account);
	}

	private static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	/**
	 * Each call writes its own DataObject holding one sync row; the test gives the rows of one
	 * domain distinct OBJECT_IDs.
	 */
	private static void addSyncState(String domain, long objectId) throws Exception {
		DataObject sync = DataAccess.constructDataObject();
		sync.addRow(row("ADSADSynchronization", "OBJECT_ID", objectId, "DOMAIN_NAME", domain, "DATA_SYNC_ID", 1));
		DataAccess.update(sync);
	}

	/** Runs the shell on a terminal (script(1)) with the typed lines; its output. */
	private static String runShell(String typed) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String home = System.getProperty("server.home");
		// Paths are wrapped in single quotes for the shell through which script runs the command;
		// StandAlonePersistence is given CommandUtil's class name as the program to start.
		String command = "'" + java + "' -Dserver.home='" + home + "' -Dserver.dir='" + home + "' -cp '" + System.getProperty("java.class.path")
				+ "' com.adventnet.persistence.StandAlonePersistence " + CommandUtil.class.getName();
		// script -qec runs the command quietly on a pseudo-terminal, and /dev/null as its file
		// keeps no typescript, so the shell has a console to read; stderr is merged into the
		// output read below.
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
		// All input is written at once and the stream is closed, so the shell reads the lines in
		// order and then sees end of input.
		try (OutputStream in = process.getOutputStream()) {
			in.write(typed.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream out = process.getInputStream()) {
			byte[] buffer = new byte[4096];
			int n;
			// Reads until end of stream, which comes when the process closes its output; only then
			// is the exit awaited, for up to 60 seconds.
			while ((n = out.read(buffer)) > 0) {
				output.write(buffer, 0, n);
			}
		}
		assertTrue("the shell ends", process.waitFor(60, TimeUnit.SECONDS));
		return new String(output.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void theShellLogsInAndClearsTheSyncStateOfADomain() throws Exception {
		// Both domain names are passed here; the rows added next give shell.test two entries and
		// kept.test one, the counts checked after the session.
		DataAccess.delete(new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), new String[] {"shell.test", "kept.test"}, 8));
		addSyncState("shell.test", 1L);
		addSyncState("shell.test", 2L);
		addSyncState("kept.test", 1L);
		// Removes earlier audit rows of this login, so the count of one below covers this session
		// only.
		DataAccess.delete(new Criteria(Column.getColumn("ADSMAdminAuditDetails", "TECHNICIAN_LOGIN_ID"), ID, 0));

		String output = runShell("shelladmin\nwrong\nShellAdmin\ns3cret\nno_such_command\nclear_sync shell.test\nexit\n");

		assertTrue(output, output.contains("Authentication failed! Retry"));
		assertTrue(output, output.contains("Welcome shelladmin!"));
		assertTrue(output, output.contains("Invalid command"));
		// Two is the number of rows added for shell.test; kept.test keeps its one row, checked
		// below.
		assertTrue(output, output.contains("Cleared 2 sync entries of shell.test"));
		assertTrue(output, output.contains("See you,shelladmin"));
		assertTrue(DataAccess.get("ADSADSynchronization", new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), "shell.test", 0)).isEmpty());
		assertEquals(1, DataAccess.get("ADSADSynchronization", new Criteria(Column.getColumn("ADSADSynchronization", "DOMAIN_NAME"), "kept.test", 0)).size("ADSADSynchronization"));
		DataObject audit = DataAccess.get("ADSMAdminAuditDetails", new Criteria(Column.getColumn("ADSMAdminAuditDetails", "TECHNICIAN_LOGIN_ID"), ID, 0));
		// The unknown command adds no audit row, and OBJECT_NAME holds the whole command line as
		// typed.
		assertEquals("only the command that ran is audited", 1, audit.size("ADSMAdminAuditDetails"));
		assertEquals("clear_sync shell.test", audit.getFirstRow("ADSMAdminAuditDetails").get("OBJECT_NAME"));
		assertEquals(Long.valueOf(14L), audit.getFirstRow("ADSMAdminAuditDetails").get("CATEGORY_ID"));
	}
}
