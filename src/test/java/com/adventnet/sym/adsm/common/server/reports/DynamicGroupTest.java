/*
 * Exercises dynamic groups against an in-memory LDAP directory that is configured as the domain
 * controller of corp.test. configureTheDomain starts the directory, points the domain and DC rows
 * at its port, and inserts the group and three engineers into the general-details tables. Their
 * ids come from ObjectUVHCache and their GUIDs are read from the directory. The preview test
 * drives the popup action through proxied request and session objects. The scheduled test stores a
 * rule, makes DynamicGroupsUpdateTask due and polls the group's member attribute. stop shuts the
 * directory down and deletes the rows it recorded.
 */
package com.adventnet.sym.adsm.common.server.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.cache.DomainCacheManager;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;
import com.adventnet.sym.adsm.common.webclient.popup.PopupSelectionAction;
import com.adventnet.taskengine.Scheduler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** A dynamic group's members are recomputed from its rule by the task engine's DynamicGroupsUpdateTask. */
public class DynamicGroupTest {

	/**
	 * Ids of the user rows this class inserted, so stop deletes those rows and no others.
	 */
	private static final java.util.List<Long> INSERTED = new java.util.ArrayList<Long>();
	private static final String DOMAIN = "corp.test";
	private static final String GROUP = "CN=File Share Editors,OU=Groups,DC=corp,DC=test";
	/**
	 * These are the users the rule "(department=Engineering)" is expected to match; the scheduled
	 * test compares the group's member values with this set.
	 */
	private static final String[] ENGINEERS = { "CN=Carol Chen,OU=Engineering,DC=corp,DC=test", "CN=Dave Dunn,OU=Engineering,DC=corp,DC=test", "CN=Erin Ellis,OU=Engineering,DC=corp,DC=test" };
	private static InMemoryDirectoryServer directory;
	/**
	 * The group's GUID in braces, which is the key the rule is stored under and the key its report
	 * id is looked up by.
	 */
	private static String groupGuid;

	@BeforeClass
	public static void configureTheDomain() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		directory = DomainControllerStandIn.start(0);
		// The GUID is read from the directory entry so the database rows carry the same value the
		// server sees over LDAP.
		groupGuid = "{" + guid(GROUP) + "}";
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Leftover rows are cleared first so a rerun starts clean; ADSMDynamicGroupDetails is
			// emptied completely, which removes the rules of every group.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDynamicGroupDetails");
			st.executeUpdate("DELETE FROM ADSMGroupGeneralDetails WHERE DISTINGUISHED_NAME = '" + GROUP + "'");
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, PORT, USER_NAME, PASSWORD, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'CORP', 'DC=corp,DC=test', ?, 'Administrator@corp.test', ?, TRUE)")) {
				// The domain row points at the port the directory actually listens on.
				ps.setInt(1, directory.getListenPort());
				ps.setString(2, CommonUtil.encrypt("Adm1nPass!"));
				ps.executeUpdate();
			}
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
			// The id comes from ObjectUVHCache for this GUID, DN and domain, so the inserted row
			// matches the id the cache hands out for the object.
			Long groupId = ObjectUVHCache.getInstance().getUniqueIdForObject(groupGuid, GROUP, 2, DOMAIN);
			try (PreparedStatement ps = con.prepareStatement("INSERT INTO ADSMGroupGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, DOMAIN_NAME, FULL_NAME, GROUPTYPE) VALUES (?, ?, ?, 'corp.test', 'File Share Editors', -2147483644)")) {
				ps.setLong(1, groupId);
				ps.setString(2, groupGuid);
				ps.setString(3, GROUP);
				ps.executeUpdate();
			}
		}
		// The domain's cached data is dropped after the configuration rows change, so later reads
		// load the new rows.
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement clear = con.prepareStatement("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = ?");
				PreparedStatement user = con.prepareStatement("INSERT INTO ADSMUserGeneralDetails (UNIQUE_ID, OBJECT_GUID, DISTINGUISHED_NAME, FULL_NAME, DOMAIN_NAME) VALUES (?, ?, ?, ?, 'corp.test')")) {
			for (String engineer : ENGINEERS) {
				// Any existing row with the engineer's cache id is deleted before the insert, so a
				// rerun does not clash on UNIQUE_ID.
				String guid = "{" + guid(engineer) + "}";
				long id = ObjectUVHCache.getInstance().getUniqueIdForObject(guid, engineer, 1, DOMAIN);
				clear.setLong(1, id);
				clear.executeUpdate();
				user.setLong(1, id);
				user.setString(2, guid);
				user.setString(3, engineer);
				// FULL_NAME is the text between "CN=" and the first comma, for example "Carol
				// Chen".
				user.setString(4, engineer.substring(3, engineer.indexOf(',')));
				user.executeUpdate();
				INSERTED.add(id);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// The true argument also closes connections that are still open before the directory
		// stops.
		directory.shutDown(true);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			for (Long id : INSERTED) {
				st.executeUpdate("DELETE FROM ADSMUserGeneralDetails WHERE UNIQUE_ID = " + id);
			}
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
		}
		// The cache is cleared again so the deleted configuration is not served from it.
		DomainCacheManager.getInstance().removeCacheData(DOMAIN);
	}

	private static String guid(String dn) throws Exception {
		// The raw objectGUID bytes are turned into a string by ADHandler.guidToString; callers add
		// the braces.
		return ADHandler.guidToString(directory.getEntry(dn).getAttribute("objectGUID").getValueByteArray());
	}

	private static Set<String> members() throws Exception {
		// The directory returns null when the entry has no member attribute, and that case yields
		// an empty set.
		String[] values = directory.getEntry(GROUP).getAttributeValues("member");
		return new HashSet<String>(values == null ? Arrays.<String>asList() : Arrays.asList(values));
	}

	/** The preview of the rule "users of the Engineering department" lists the engineers, its search narrows them, and its table goes with the session. */
	@Test
	public void thePreviewListsTheMembersOfARule() throws Exception {
		// The rule is a single LDAP filter under object type key "1", with no include or exclude
		// details.
		JSONObject inputs = new JSONObject().put("templateCategoryId", 0).put("isWorkflow", false).put("domainName", DOMAIN).put("includeDetails", new JSONObject())
				.put("excludeDetails", new JSONObject()).put("ldapFilterDetails", new JSONArray()).put("ldapQueries", new JSONObject().put("1", "(department=Engineering)"))
				.put("reportDataList", new JSONArray());
		ServletCalls calls = new ServletCalls();
		// The opening call lists all three engineers; the search "Dave" then narrows the result to
		// the single row of ENGINEERS[1].
		assertEquals(3, preview(calls, inputs, true, "").getInt("totalResultCount"));
		JSONObject dave = preview(calls, inputs, false, "Dave");
		assertEquals(1, dave.getInt("totalResultCount"));
		assertEquals(ENGINEERS[1], dave.getJSONArray("tableData").getJSONObject(0).getString("DISTINGUISHED_NAME"));
		// the session's preview table goes when the session asks
		DynamicGroupHandler.deletePreviewTempTable("node0h6preview");
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement();
				java.sql.ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = 'dgptt_node0h6preview'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}

	private static JSONObject preview(ServletCalls calls, JSONObject inputs, boolean opening, String searchText) throws Exception {
		// The admin login id and auth object go into the session before each call, so both preview
		// calls run as the admin.
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID));
		// 404 serves as the popup, data model and object type id; the call asks for results 1 to
		// 25.
		JSONObject params = new JSONObject().put("popupId", 404).put("popupDataModelId", 404).put("objectTypeId", 404).put("viewModelId", 1).put("inputParams", inputs)
				.put("domainName", DOMAIN).put("isPopupOpeningAction", opening).put("searchText", searchText).put("start", 1).put("end", 25).put("range", 25);
		ActionMapping mapping = new ActionMapping();
		// The mapping parameter names the action class that HandlerDispatchAction runs.
		mapping.setParameter(PopupSelectionAction.class.getName());
		HttpServletRequest call = calls.request("/PopupSelection.do", "methodToCall", "getPopupData", "params", params.toString());
		// a session id as the container gives it (letters and digits), which names the preview's table
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? "node0h6preview" : m.invoke(calls.session, a));
		// The request proxy hands back the session proxy for every getSession call and forwards
		// all other calls to the recorded request, so the action sees the fixed session id.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getSession") ? session : m.invoke(call, a));
		new HandlerDispatchAction().execute(mapping, null, request, calls.response());
		return new JSONObject(calls.body());
	}

	/** The rule "users of the Engineering department": the scheduled run adds the engineers and removes the others. */
	@Test
	public void theScheduledTaskRecomputesTheMembers() throws Exception {
		JSONObject rule = new JSONObject().put("selectObjectTypes", new JSONArray().put(1)).put("ldapQueries", new JSONObject().put("1", "(department=Engineering)"))
				.put("reportDataList", new JSONArray());
		// Storing the rule for the group assigns it a report id of at least STARTING_REPORT_ID.
		assertTrue(DynamicGroupHandler.addReportDetails(rule, groupGuid, DOMAIN, CommonUtil.ADMIN_LOGIN_ID));
		assertTrue(DynamicGroupHandler.getDynamicGroupReportId(groupGuid) >= DynamicGroupHandler.STARTING_REPORT_ID);

		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("UPDATE Periodic SET START_DATE = ? WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'DynamicGroupsUpdateTask')");
				Statement st = con.createStatement()) {
			// A start date one second in the past makes the periodic schedule due now; exactly one
			// updated row shows the schedule exists.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000L));
			assertEquals(1, ps.executeUpdate());
			st.executeUpdate("DELETE FROM Schedule_Audit WHERE TASK_NAME = 'DynamicGroupsUpdateTask'");
		}
		// The due task updates the directory asynchronously, so its membership is polled rather
		// than checked once.
		Scheduler.runDueTasks();
		Set<String> expected = new HashSet<String>(Arrays.asList(ENGINEERS));
		// The loop polls up to 100 times at 100 ms, about ten seconds, and stops as soon as the
		// members match; the assert below then reports the last state.
		for (int i = 0; i < 100 && !members().equals(expected); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, members());
	}

	/** Levels 1, 1, 2 joined by and, and, or put the deeper condition in one bracket with the one before it. */
	@Test
	public void aDeeperConditionIsGroupedWithTheOneBeforeIt() {
		// With levels 1, 1, 2 and joins and, and, or, the third condition is one level deeper and
		// shares a bracket with the second: "# & (# | #)".
		assertEquals("# & (# | #)", CriteriaBuilderUtil.getCriteriaString(new ArrayList<Integer>(Arrays.asList(1, 1, 2)), new ArrayList<String>(Arrays.asList("and", "and", "or"))));
	}
}
