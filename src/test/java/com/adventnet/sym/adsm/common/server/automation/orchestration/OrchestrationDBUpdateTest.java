/*
 * Runs one-block templates whose database-update block acts on orch_hr. That table is created in
 * the application's own database and reached through a server row carrying this connection's user
 * and JDBC URL. Class setup creates or empties the table and stores that server once. template()
 * wraps given inputs in a fresh template, and OrchestrationWebhookTest.runOn executes it on o'hara
 * of Sales and returns the run's status. runOnRows seeds two rows before a run, and rowsLeft reads
 * the table in login order and then empties it.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The database-update block inserts, updates, deletes or selects rows of a table of a database server of this machine by the object's values, over JDBC. */
public class OrchestrationDBUpdateTest {

	/**
	 * The generated key of the server row, which each block's inputs name as selectedServer.
	 */
	private static long serverId;

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// The table lives in the application's database, so the block and the test's own
			// queries see the same rows.
			st.executeUpdate("CREATE TABLE IF NOT EXISTS orch_hr (login VARCHAR(100), dept VARCHAR(100))");
			// Starts the class with an empty table, whatever a previous run left.
			st.executeUpdate("DELETE FROM orch_hr");
			// the server of the block: this machine's database server, reached by its JDBC address
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADMPExternalDBServers (DATABASE_TYPE, SERVER_NAME, PORT, USER_NAME, PASSWORD, JDBC_URL) VALUES ('oracle', '127.0.0.1', 5432, ?, '', ?)",
					Statement.RETURN_GENERATED_KEYS)) {
				// Filled from the open connection's metadata, so the block connects back to the
				// same database as the same user.
				ps.setString(1, con.getMetaData().getUserName());
				ps.setString(2, con.getMetaData().getURL());
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					keys.next();
					serverId = keys.getLong(1);
				}
			}
		}
	}

	/**
	 * Stores a new template with one 'Database' block whose handler is
	 * OrchestrationConstants.DB_UPDATE, and returns the template id. INPUT_DETAILS holds the
	 * database type and, under that type's key, dbInputs nested as a JSON string rather than an
	 * object.
	 */
	private static long template(JSONObject dbInputs) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO ADSIMDataTemplate (TEMPLATE_NAME) VALUES (?)", Statement.RETURN_GENERATED_KEYS)) {
			// The nanoTime suffix gives each template a distinct name.
			ps.setString(1, "db-" + System.nanoTime());
			ps.executeUpdate();
			long templateId;
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				templateId = keys.getLong(1);
			}
			try (PreparedStatement block = con.prepareStatement("INSERT INTO ADSIMDataBlock (TEMPLATE_ID, DBLOCK_NAME, HANDLER_CLASS, INPUT_DETAILS) VALUES (?, 'Database', ?, ?)")) {
				block.setLong(1, templateId);
				block.setString(2, OrchestrationConstants.DB_UPDATE);
				block.setString(3, new JSONObject().put("database_type", "oracle").put("oracle", dbInputs.toString()).toString());
				block.executeUpdate();
			}
			return templateId;
		}
	}

	@Test
	public void theBlockInsertsTheObjectsValues() throws Exception {
		// Each entry pairs a column (under "ldap") with a macro filled from the object:
		// %ad.SAM_ACCOUNT_NAME% becomes o'hara and %ad.DEPARTMENT% becomes Sales.
		JSONArray mapping = new JSONArray().put(new JSONObject().put("ldap", "login").put("param", "%ad.SAM_ACCOUNT_NAME%"))
				.put(new JSONObject().put("ldap", "dept").put("param", "%ad.DEPARTMENT%"));
		JSONObject inputs = new JSONObject().put("selectedServer", serverId).put("selectedDatabase", "").put("selectedTable", "public.orch_hr").put("selectedAction", "insert")
				.put("attributeMapping", mapping.toString());
		// The apostrophe in o'hara is read back verbatim below, so the value must reach the row
		// with its quote intact.
		assertEquals("the run ends successfully", 2, OrchestrationWebhookTest.runOn(template(inputs), "o'hara", null));
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT login, dept FROM orch_hr")) {
			rs.next();
			assertEquals("o'hara", rs.getString(1));
			assertEquals("Sales", rs.getString(2));
		}
	}

	/** Runs a block of that action on o'hara, whose row (beside jdoe's) its manual criteria names by the object's sAMAccountName. */
	private static int runOnRows(String action) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// o''hara is SQL's escaped quote and is stored as o'hara. Both rows start in HR, so
			// only the targeted row can change.
			st.executeUpdate("INSERT INTO orch_hr VALUES ('o''hara', 'HR'), ('jdoe', 'HR')");
		}
		JSONArray mapping = new JSONArray().put(new JSONObject().put("ldap", "dept").put("param", "%ad.DEPARTMENT%"));
		// The manual criteria compares login with the object's sAMAccountName, so jdoe's row must
		// stay as it was.
		JSONObject criteria = new JSONObject().put("selected", "MANUAL_CRITERIA").put("MANUAL", "login = '%ad.SAM_ACCOUNT_NAME%'");
		JSONObject inputs = new JSONObject().put("selectedServer", serverId).put("selectedDatabase", "").put("selectedTable", "public.orch_hr").put("selectedAction", action)
				.put("attributeMapping", mapping.toString()).put("criteria", criteria.toString());
		return OrchestrationWebhookTest.runOn(template(inputs), "o'hara", null);
	}

	/** The rows of the table (login dept, by login), which are then deleted. */
	private static String rowsLeft() throws Exception {
		StringBuilder rows = new StringBuilder();
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			try (ResultSet rs = st.executeQuery("SELECT login, dept FROM orch_hr ORDER BY login")) {
				while (rs.next()) {
					// Joins rows as "login dept" separated by ", ". For example, after an update
					// the two rows give "jdoe HR, o'hara Sales".
					rows.append(rows.length() == 0 ? "" : ", ").append(rs.getString(1)).append(' ').append(rs.getString(2));
				}
			}
			// Emptying the table here resets it for the next test.
			st.executeUpdate("DELETE FROM orch_hr");
		}
		return rows.toString();
	}

	@Test
	public void theBlockUpdatesTheRowThatItsCriteriaNames() throws Exception {
		int status = runOnRows("update");
		// The rows are read, and the table emptied, before the status is asserted. A wrong status
		// therefore still leaves the table empty.
		assertEquals("jdoe HR, o'hara Sales", rowsLeft());
		assertEquals("the run ends successfully", 2, status);
	}

	@Test
	public void theBlockDeletesTheRowThatItsCriteriaNames() throws Exception {
		int status = runOnRows("delete");
		assertEquals("jdoe HR", rowsLeft());
		assertEquals("the run ends successfully", 2, status);
	}

	@Test
	public void theBlockSelectsTheRowThatItsCriteriaNames() throws Exception {
		int status = runOnRows("select");
		// Called only to empty the table, since a select changes no rows.
		rowsLeft();
		assertEquals("the run finds the row", 2, status);
	}
}
