/*
 * Seeds a small domain of users, one group and its membership links, then checks how
 * ClusterHandler weighs user attributes and turns peer membership into approve or revoke
 * recommendations. createDomain runs once before the tests. It first deletes any rows left over
 * for the domain and group id, then writes eight users, the group and four links in one DataObject
 * update. featuresAreWeighedAndPeersRecommended depends on that data: it builds the peer cache,
 * reads the attribute weights, and then fills recommendations for two task results.
 * theThresholdsGiveTheRecommendation calls getRecommendation directly and needs no data.
 */
package com.adventnet.sym.adsm.common.server.peergroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

/**
 * Peer groups over a small domain: five sales people (one of them certified), four of them in the
 * sales group, and three engineers, none of them in it.
 */
public class ClusterHandlerTest {

	/**
	 * Every seeded user and group row carries this domain, so the cleanup can remove exactly this
	 * test's rows by domain name.
	 */
	private static final String DOMAIN = "peer.test";
	/**
	 * Users get ids BASE + 0 to BASE + 7 and the group gets BASE + 99, so the group id never
	 * collides with a user id.
	 */
	private static final long BASE = 7_700_000L;
	private static final long GROUP = BASE + 99;

	@BeforeClass
	public static void createDomain() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		// The deletes run before the inserts so a rerun starts from the same rows; membership
		// links are matched by the group's id rather than by domain.
		DataAccess.delete(new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), GROUP, 0));
		DataAccess.delete(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), DOMAIN, 0));
		DataAccess.delete(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), DOMAIN, 0));
		DataAccess.delete(new Criteria(Column.getColumn("ADMPDomainModelMapping", "DOMAIN_NAME"), DOMAIN, 0));
		DataAccess.delete(new Criteria(Column.getColumn("ADMPPeerFeatureList", "DOMAIN_NAME"), DOMAIN, 0));
		// All rows collect in this one DataObject and are written by the single DataAccess.update
		// at the end.
		DataObject data = DataAccess.constructDataObject();
		// The row index becomes each user's id offset and guid suffix: rows 0 to 4 are sales
		// (guid-0 to guid-4) and rows 5 to 7 are engineering (guid-5 to guid-7).
		String[][] users = {
				{ "Sales", "Account manager" }, { "Sales", "Account manager" }, { "Sales", "Account manager" },
				{ "Sales", "Account manager" }, { "Sales", "Account manager" },
				{ "Engineering", "Developer" }, { "Engineering", "Developer" }, { "Engineering", "Developer" } };
		for (int i = 0; i < users.length; i++) {
			Row user = new Row("ADSMUserGeneralDetails");
			user.set("UNIQUE_ID", BASE + i);
			user.set("OBJECT_GUID", "guid-" + i);
			user.set("DOMAIN_NAME", DOMAIN);
			user.set("DEPARTMENT", users[i][0]);
			user.set("TITLE", users[i][1]);
			// COMPANY is the same for all eight users, which is why the test expects its weight to
			// be zero.
			user.set("COMPANY", "Peer Inc");
			user.set("IS_DELETED", 1);
			data.addRow(user);
		}
		Row group = new Row("ADSMGroupGeneralDetails");
		group.set("UNIQUE_ID", GROUP);
		group.set("DOMAIN_NAME", DOMAIN);
		group.set("GROUP_NAME", "Sales share");
		group.set("SID_STRING", "S-1-5-21-77-1001");
		data.addRow(group);
		// Offsets 1 to 4 link users BASE+1 to BASE+4 into the group, so guid-0 and all three
		// engineers stay outside it.
		for (long member : new long[] { 1, 2, 3, 4 }) {
			Row link = new Row("ADSMLinkedAttrMemberDetails");
			link.set("FRONTLINK_OBJECT_ID", GROUP);
			link.set("BACKLINK_OBJECT_ID", BASE + member);
			link.set("BACKLINK_OBJECT_TYPE_ID", 1);
			data.addRow(link);
		}
		DataAccess.update(data);
	}

	@Test
	public void featuresAreWeighedAndPeersRecommended() throws Exception {
		// The cache for this suggestion type is built before its feature weights are read for the
		// domain.
		ClusterHandler.getInstance().initializeMLPeerInfoCache(MLPeerConstants.USER_GRP_MEMBERSHIP_SUGGESTION);
		LinkedHashMap<String, Double> weights = ClusterHandler.getInstance().getFeatureWeights(MLPeerConstants.USER_GRP_MEMBERSHIP_SUGGESTION, DOMAIN);
		assertTrue(weights.get("DEPARTMENT") > 0);
		assertEquals(0.0, weights.get("COMPANY"), 0.0); // every user has the same company
		assertEquals("true", ADSMPersUtil.getTempParameter(MLPeerConstants.ML_SYSTEM_PARAM));

		// the certification of the sales group for a sales person and an engineer
		DataObject task = DataAccess.constructDataObject();
		// Both task results point at the group's SID: guid-0 is a sales user outside the group,
		// and guid-6 is an engineer.
		task.addRow(result(501L, "guid-0"));
		task.addRow(result(502L, "guid-6"));
		ArrayList<String> ids = new ArrayList<String>();
		ids.add("guid-0");
		ids.add("guid-6");
		// Task id 42 matches the REQ_MONITOR_TASK_ID that result() sets; the suggestion rows are
		// read back in the order the results were added.
		ClusterHandler.fillRecommendedActions(task, 42L, ids, null, DOMAIN, null);
		Iterator rows = task.getRows("ReqMonitorAccessSuggestion");
		Row sales = (Row) rows.next();
		Row engineer = (Row) rows.next();
		assertEquals(501L, ((Number) sales.get("TASK_RESULT_DETAILS_ID")).longValue());
		// guid-0's peers are the other four sales users, and all of them are members: 4 of 4 is
		// 100%.
		assertEquals(ClusterHandler.RECOMMEND_APPROVE, sales.get("RECOMMENDED_ACTION")); // 4 of 4 peers
		assertEquals("4 of 4 similar users (100.0%) are members of this group", sales.get("RECOMMENDED_SUMMARY"));
		// The engineer's peers are the two other engineers, and neither is a member: 0 of 2 is 0%.
		assertEquals(ClusterHandler.RECOMMEND_REVOKE, engineer.get("RECOMMENDED_ACTION")); // 0 of 2 peers
	}

	private static Row result(long uniqueId, String guid) {
		Row row = new Row("ReqMonitorTaskACCResults");
		row.set("UNIQUE_ID", uniqueId);
		row.set("REQ_MONITOR_TASK_ID", 42L);
		row.set("OBJECT_ID", guid);
		row.set("RESOURCE_ID", "S-1-5-21-77-1001");
		return row;
	}

	@Test
	public void theThresholdsGiveTheRecommendation() {
		// 60% with 5 peers approves, exactly 50% gives no recommendation, 49.9% revokes, and zero
		// peers gives none.
		assertEquals(ClusterHandler.RECOMMEND_APPROVE, ClusterHandler.getRecommendation(5, 60.0));
		assertEquals(ClusterHandler.NO_RECOMMENDATION, ClusterHandler.getRecommendation(4, 50.0));
		assertEquals(ClusterHandler.RECOMMEND_REVOKE, ClusterHandler.getRecommendation(4, 49.9));
		assertEquals(ClusterHandler.NO_RECOMMENDATION, ClusterHandler.getRecommendation(0, 0));
	}
}
