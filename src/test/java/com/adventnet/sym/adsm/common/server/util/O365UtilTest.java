/*
 * Seeds one linked tenant under a fixed domain id, with two domains and three roles, and checks
 * O365Util and O365TeamsMgmtUtil look-ups against it. It also stores users, group members, a team,
 * its channels and a channel member keyed by the tenant's account. linkATenant runs once before
 * the tests, first deleting rows an earlier run left for the same ids. The account row must be
 * stored before the other data, since that data needs the account id read back from it. The tests
 * only read the data, except the hybrid-user test, which replaces one directory user row.
 */
package com.adventnet.sym.adsm.common.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

/** Look-ups over a linked tenant's report tables and roles. */
public class O365UtilTest {

	/**
	 * Fixed tenant domain id that keys the configuration, account, domain and role rows.
	 */
	private static final Long WAAD = 9500L;
	private static final String TENANT = "util.onmicrosoft.com";
	/**
	 * O365_ACCOUNT_ID of the seeded account, read back after it is stored; it keys every user,
	 * group, team and channel row.
	 */
	private static Long account;

	@BeforeClass
	public static void linkATenant() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// Old rows for the id are deleted first so reruns start from the same data.
		DataAccess.delete(new Criteria(Column.getColumn("O365Accounts", "WAAD_DOMAIN_ID"), WAAD, 0));
		for (String table : new String[] { "ADSMWAADDomains", "ADSMWAADO365RoleDetails", "ADSMWAADDomainConfiguration" }) {
			DataAccess.delete(new Criteria(Column.getColumn(table, "WAAD_DOMAIN_ID"), WAAD, 0));
		}
		DataObject data = DataAccess.constructDataObject();
		data.addRow(row("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID", WAAD, "WAAD_TENANT_ID", TENANT));
		data.addRow(row("O365Accounts", "WAAD_DOMAIN_ID", WAAD, "ACCOUNT_NAME", "admin@" + TENANT, "TENANT_NAME", TENANT));
		data.addRow(row("ADSMWAADDomains", "WAAD_DOMAIN_ID", WAAD, "DOMAIN_NAME", "util.example"));
		data.addRow(row("ADSMWAADDomains", "WAAD_DOMAIN_ID", WAAD, "DOMAIN_NAME", TENANT));
		data.addRow(row("ADSMWAADO365RoleDetails", "WAAD_DOMAIN_ID", WAAD, "OBJECT_ID", "r-ga", "ROLE_NAME", "Global Administrator", "IS_PRIVILEGED", true));
		data.addRow(row("ADSMWAADO365RoleDetails", "WAAD_DOMAIN_ID", WAAD, "OBJECT_ID", "r-ua", "ROLE_NAME", "User Administrator", "IS_PRIVILEGED", true));
		data.addRow(row("ADSMWAADO365RoleDetails", "WAAD_DOMAIN_ID", WAAD, "OBJECT_ID", "r-mr", "ROLE_NAME", "Message Center Reader", "IS_PRIVILEGED", false));
		DataAccess.update(data);
		account = (Long) DataAccess.get("O365Accounts", new Criteria(Column.getColumn("O365Accounts", "WAAD_DOMAIN_ID"), WAAD, 0)).getFirstValue("O365Accounts", "O365_ACCOUNT_ID");
		// The account's user, group, team and channel rows are cleared before they are added
		// again.
		for (String table : new String[] { "O365Users", "O365GroupMembers", "O365Teams", "O365TeamChannels", "O365TeamChannelMembers" }) {
			DataAccess.delete(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), account, 0));
		}
		DataObject reports = DataAccess.constructDataObject();
		reports.addRow(row("O365Users", "O365_ACCOUNT_ID", account, "OBJECT_ID", "u1", "USER_PRINCIPAL_NAME", "u1@util.example"));
		reports.addRow(row("O365Users", "O365_ACCOUNT_ID", account, "OBJECT_ID", "u2", "USER_PRINCIPAL_NAME", "u2@util.example"));
		reports.addRow(row("O365GroupMembers", "O365_ACCOUNT_ID", account, "OBJECT_ID", "g1", "MEMBER_ID", "u1"));
		reports.addRow(row("O365GroupMembers", "O365_ACCOUNT_ID", account, "OBJECT_ID", "g1", "MEMBER_ID", "g2"));
		reports.addRow(row("O365Teams", "O365_ACCOUNT_ID", account, "OBJECT_ID", "t1", "DISPLAY_NAME", "Sales"));
		reports.addRow(row("O365TeamChannels", "O365_ACCOUNT_ID", account, "TEAM_ID", "t1", "OBJECT_ID", "c1", "DISPLAY_NAME", "General"));
		reports.addRow(row("O365TeamChannels", "O365_ACCOUNT_ID", account, "TEAM_ID", "t1", "OBJECT_ID", "c2", "DISPLAY_NAME", "Deals"));
		reports.addRow(row("O365TeamChannelMembers", "O365_ACCOUNT_ID", account, "TEAM_ID", "t1", "CHANNEL_ID", "c2", "OBJECT_ID", "u2"));
		DataAccess.update(reports);
	}

	/**
	 * Builds a Row from alternating column names and values; row("O365Users", "OBJECT_ID", "u1")
	 * sets OBJECT_ID to "u1".
	 */
	private static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	@Test
	public void domainsMembersAndChannels() {
		// Both domains of the tenant are expected, util.example first, with null as the first
		// argument.
		assertEquals(Arrays.asList("util.example", TENANT), O365Util.getAuthorizedWaadDomains(null, TENANT));
		// g1 has user u1 and nested group g2 as members; true answers only u1 and false only g2.
		assertEquals(Arrays.asList("u1"), O365Util.getO365GroupMembers(TENANT, "g1", true));
		assertEquals(Arrays.asList("g2"), O365Util.getO365GroupMembers(TENANT, "g1", false));
		// Team t1 has channels c1 and c2; the map takes channel ids to names.
		HashMap channels = O365Util.getO365TeamChannels("t1", 0L, TENANT);
		assertEquals("Deals", channels.get("c2"));
		assertEquals(2, channels.size());
		// u2 is the one member of channel c2, and its entry maps the channel's name to the channel
		// id.
		assertEquals("c2", O365Util.getO365TeamChannelMembers(TENANT, "c2", "Deals", 0L, 1L).get("u2").get("Deals"));
		// "t1\c2" is shown as team name and channel name, "Sales\Deals".
		assertEquals("Sales\\Deals", O365TeamsMgmtUtil.getTeamDisplayName("t1\\c2", TENANT));
		// Of five inputs only two ids come back: the team, and General matched from
		// "sales\general" regardless of case; "Nope" and "t1\nope" match nothing, and "Sales" and
		// " t1 " between them leave t1 just once.
		assertEquals(Arrays.asList("t1", "t1\\c1"), O365TeamsMgmtUtil.getTeamsChannelValidIds(new String[] { "Sales", " t1 ", "sales\\general", "Nope", "t1\\nope" }));
	}

	@Test
	public void rolesAreSearchedFilteredAndPaged() throws Exception {
		// All three seeded roles come back.
		DataObject all = O365Util.getO365Roles(WAAD, null, false, -1, -1, true, "all");
		assertEquals(3, all.size("ADSMWAADO365RoleDetails"));
		// The search "admin" among privileged roles keeps Global Administrator and User
		// Administrator; the non-privileged filter keeps only Message Center Reader.
		assertEquals(2, O365Util.getO365Roles(Arrays.asList(WAAD), "admin", Boolean.TRUE, -1, -1, false, "privileged", false).size("ADSMWAADO365RoleDetails"));
		assertEquals(1, O365Util.getO365Roles(Arrays.asList(WAAD), null, Boolean.TRUE, -1, -1, false, "non_privileged", false).size("ADSMWAADO365RoleDetails"));
		// A page of one row starting at 2 must hold Message Center Reader.
		Iterator page = O365Util.getO365Roles(Arrays.asList(WAAD), null, Boolean.FALSE, 2, 1, false, "all", true).getRows("ADSMWAADO365RoleDetails");
		assertEquals("Message Center Reader", ((Row) page.next()).get("ROLE_NAME"));
		// One entry is an object id and the other a role name, and both roles are found.
		assertEquals(2, O365Util.getDOForO365RoleDetails(new String[] { "r-ga", "User Administrator" }).size("ADSMWAADO365RoleDetails"));

		AdmpInput input = new AdmpInput();
		ArrayList<FcOption> options = new ArrayList<FcOption>(Arrays.asList(new FcOption("r-ga", "Global Administrator"), new FcOption("r-ua", "User Administrator")));
		input.setMultipleInput(options);
		input.setIsMultiple(true);
		// The display value lists the selected options' names joined by ", ".
		assertEquals("Global Administrator, User Administrator", O365Util.getDisplayValueForM365RolesInput(input));
	}

	@Test
	public void hybridUsersJoinTheirDirectoryUsers() throws Exception {
		// Removes a row an earlier run left under the same id before adding it.
		DataAccess.delete(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "UNIQUE_ID"), 7_950_001L, 0));
		DataObject user = DataAccess.constructDataObject();
		user.addRow(row("ADSMUserGeneralDetails", "UNIQUE_ID", 7_950_001L, "DOMAIN_NAME", "corp.test", "LOGON_NAME", "u1@util.example", "DISTINGUISHED_NAME", "CN=u1,DC=corp,DC=test", "IS_DELETED", 1));
		DataAccess.update(user);
		SelectQuery query = new SelectQueryImpl(Table.getTable("O365Users"));
		query.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
		Criteria criteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), "u1", 0);
		query.setCriteria(criteria);
		// The DISTINGUISHED_NAME column is added only after this call, which must bring the
		// directory table into the query; the result has to carry u1's DN from the directory row.
		O365Util.setCriteriaForM365HybridUsers("corp.test", query, criteria, 2, false);
		query.addSelectColumn(Column.getColumn("ADSMUserGeneralDetails", "DISTINGUISHED_NAME"));
		DataObject result = CommonUtil.getPersistence().get(query);
		assertTrue(!result.isEmpty());
		assertEquals("CN=u1,DC=corp,DC=test", result.getFirstRow("ADSMUserGeneralDetails").get("DISTINGUISHED_NAME"));
	}
}
