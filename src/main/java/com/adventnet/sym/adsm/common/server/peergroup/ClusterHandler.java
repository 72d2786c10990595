package com.adventnet.sym.adsm.common.server.peergroup;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;


/**
 * Peer groups: users that resemble each other by their directory attributes (the features of
 * MLPeerConstants.ALL_FEATURE_LIST, columns of ADSMUserGeneralDetails), and what those peers have.
 * <ul>
 * <li>The model (ADSMPeerModels, by name; USER_GRP_MEMBERSHIP_SUGGESTION) keeps per domain the weight
 * of each feature (ADMPPeerFeatureList) and its times (ADMPDomainModelMapping). A feature weighs how
 * well it tells users apart: the share of users that have a value, times the chance that two such
 * users differ (Gini impurity). A feature that every user shares, or that nobody has, weighs 0;
 * one the administrator leaves out (ADSMFeatures.IS_EXCLUDED_FIELD), or that the synced user table
 * has no column for, is not used.</li>
 * <li>The weights are worked out again when older than FEATURE_UPDATE_INTERVAL (30 days), and a
 * domain's model is checked at most every SYNC_CHECK_INTERVAL (4 days): initializeMLPeerInfoCache,
 * from the weekly sync task. When some domain has features, the system parameter
 * ML_PEER_TASK_ENABLED is "true" (the access certification then asks for recommendations).</li>
 * <li>A user's peers: the other users of the domain whose equal features weigh at least half the
 * weight of the features the user has.</li>
 * <li>Recommendation for a user's group membership under certification: approve when at least
 * APPROVE_SIMILAR_THRESHOLD (60) % of the peers are members too, revoke when fewer than
 * REVOKE_SIMILAR_THRESHOLD (50) % are, none in between or without peers.</li>
 * </ul>
 */
public class ClusterHandler {

	private static Logger logger = Logger.getLogger(ClusterHandler.class.getName());

	/** The recommendation values: the certification statuses (ACCConstants) they lead to. */
	public static final Integer NO_RECOMMENDATION = 0;
	public static final Integer RECOMMEND_APPROVE = 1;
	public static final Integer RECOMMEND_REVOKE = 2;

	public static final String USER_TABLE = "ADSMUserGeneralDetails";
	/** A user is a peer when the equal features weigh at least this share. */
	public static final double PEER_SIMILARITY = 0.5;

	private static volatile ClusterHandler instance = null;

	/** model name → domain (lower case) → feature → weight. */
	private final Map<String, Map<String, LinkedHashMap<String, Double>>> weights = new ConcurrentHashMap<String, Map<String, LinkedHashMap<String, Double>>>();

	public static ClusterHandler getInstance() {
		if (instance == null) {
			synchronized (ClusterHandler.class) {
				if (instance == null) {
					instance = new ClusterHandler();
				}
			}
		}
		return instance;
	}

	/** The model's id, or null when there is no such model. */
	public static Long getModelId(String modelName) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(TableConstant.ADSMPeerModels.TABLE,
				new Criteria(Column.getColumn(TableConstant.ADSMPeerModels.TABLE, TableConstant.ADSMPeerModels.MODEL_NAME), modelName, 0));
		return dataObject.isEmpty() ? null : toLong(dataObject.getFirstRow(TableConstant.ADSMPeerModels.TABLE).get(TableConstant.ADSMPeerModels.MODEL_ID));
	}

	/** The features the administrator left out of the model. */
	private static Set<String> getExcludedFeatures(Long modelId) throws Exception {
		Set<String> excluded = new HashSet<String>();
		DataObject dataObject = CommonUtil.getPersistence().get(TableConstant.ADSMFeatures.TABLE,
				new Criteria(Column.getColumn(TableConstant.ADSMFeatures.TABLE, TableConstant.ADSMFeatures.MODEL_ID), modelId, 0));
		Iterator rows = dataObject.getRows(TableConstant.ADSMFeatures.TABLE);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (Boolean.TRUE.equals(row.get(TableConstant.ADSMFeatures.IS_EXCLUDED_FIELD))) {
				excluded.add((String) row.get(TableConstant.ADSMFeatures.FEATURE_NAME));
			}
		}
		return excluded;
	}

	/**
	 * Checks every domain's model of this name: weights older than 30 days (or none) are worked out
	 * again and stored; the cache is filled from the table; ML_PEER_TASK_ENABLED follows.
	 */
	public void initializeMLPeerInfoCache(String modelName) {
		try {
			Long modelId = getModelId(modelName);
			if (modelId == null) {
				logger.log(Level.WARNING, "No peer model named {0}", modelName);
				return;
			}
			Set<String> excluded = getExcludedFeatures(modelId);
			long now = System.currentTimeMillis();
			boolean anyFeature = false;
			Map<String, LinkedHashMap<String, Double>> byDomain = new ConcurrentHashMap<String, LinkedHashMap<String, Double>>();
			for (String domain : getUserDomains()) {
				Row mapping = getDomainMapping(modelId, domain);
				boolean checkDue = mapping == null || mapping.get(TableConstant.ADMPDomainModelMapping.LAST_TRAIN_TIME) == null
						|| now - toLong(mapping.get(TableConstant.ADMPDomainModelMapping.LAST_TRAIN_TIME)) >= MLPeerConstants.SYNC_CHECK_INTERVAL;
				boolean updateDue = mapping == null || mapping.get(TableConstant.ADMPDomainModelMapping.LAST_FEATURE_UPDATE_TIME) == null
						|| now - toLong(mapping.get(TableConstant.ADMPDomainModelMapping.LAST_FEATURE_UPDATE_TIME)) >= MLPeerConstants.FEATURE_UPDATE_INTERVAL;
				LinkedHashMap<String, Double> domainWeights;
				if (checkDue || updateDue) {
					domainWeights = computeFeatureWeights(domain, excluded);
					if (updateDue || !domainWeights.equals(readFeatureWeights(modelId, domain))) {
						storeFeatureWeights(modelId, domain, domainWeights);
						updateDue = true;
					}
					storeDomainMapping(modelId, domain, mapping, now, updateDue, hasFeature(domainWeights));
				} else {
					domainWeights = readFeatureWeights(modelId, domain);
				}
				anyFeature |= hasFeature(domainWeights);
				byDomain.put(domain.toLowerCase(), domainWeights);
			}
			weights.put(modelName, byDomain);
			ADSMPersUtil.updateTempParameter(MLPeerConstants.ML_SYSTEM_PARAM, String.valueOf(anyFeature));
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot update the peer model " + modelName, e);
		}
	}

	private static boolean hasFeature(Map<String, Double> domainWeights) {
		for (Double weight : domainWeights.values()) {
			if (weight != null && weight > 0) {
				return true;
			}
		}
		return false;
	}

	/** The feature weights of the domain (from the cache, else the table). */
	public LinkedHashMap<String, Double> getFeatureWeights(String modelName, String domainName) {
		Map<String, LinkedHashMap<String, Double>> byDomain = weights.get(modelName);
		if (byDomain != null && domainName != null && byDomain.containsKey(domainName.toLowerCase())) {
			return byDomain.get(domainName.toLowerCase());
		}
		try {
			Long modelId = getModelId(modelName);
			return modelId == null ? new LinkedHashMap<String, Double>() : readFeatureWeights(modelId, domainName);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the peer features of " + domainName, e);
			return new LinkedHashMap<String, Double>();
		}
	}

	private static List<String> getUserDomains() throws Exception {
		List<String> domains = new ArrayList<String>();
		SelectQuery query = new SelectQueryImpl(Table.getTable(USER_TABLE));
		query.addSelectColumn(Column.getColumn(USER_TABLE, "DOMAIN_NAME"));
		query.setDistinct(true);
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		Iterator rows = dataObject.getRows(USER_TABLE);
		while (rows.hasNext()) {
			Object domain = ((Row) rows.next()).get("DOMAIN_NAME");
			if (domain != null && !domains.contains(domain.toString())) {
				domains.add(domain.toString());
			}
		}
		return domains;
	}

	/** The features that the synced user table has a column for (CITY and COUNTRY may be absent). */
	static List<String> getAvailableFeatures() {
		List<String> features = new ArrayList<String>();
		try {
			TableDefinition definition = MetaDataUtil.getTableDefinitionByName(USER_TABLE);
			for (String feature : MLPeerConstants.ALL_FEATURE_LIST) {
				if (definition != null && definition.hasColumn(feature)) {
					features.add(feature);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the columns of " + USER_TABLE, e);
		}
		return features;
	}

	/** The users of the domain that are not deleted, with their features. */
	private static List<Row> getUsers(String domainName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(USER_TABLE));
		query.addSelectColumn(Column.getColumn(USER_TABLE, "UNIQUE_ID"));
		query.addSelectColumn(Column.getColumn(USER_TABLE, "OBJECT_GUID"));
		for (String feature : getAvailableFeatures()) {
			query.addSelectColumn(Column.getColumn(USER_TABLE, feature));
		}
		Criteria notDeleted = new Criteria(Column.getColumn(USER_TABLE, "IS_DELETED"), Integer.valueOf(1), 0)
				.or(new Criteria(Column.getColumn(USER_TABLE, "IS_DELETED"), null, 0));
		query.setCriteria(new Criteria(Column.getColumn(USER_TABLE, "DOMAIN_NAME"), domainName, 0, false).and(notDeleted));
		DataObject dataObject = CommonUtil.getPersistence().get(query);
		List<Row> users = new ArrayList<Row>();
		Iterator rows = dataObject.getRows(USER_TABLE);
		while (rows.hasNext()) {
			users.add((Row) rows.next());
		}
		return users;
	}

	private static String featureValue(Row user, String feature) {
		Object value = user.get(feature);
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		return value.toString().trim().toLowerCase();
	}

	/** Each feature's weight over the domain's users: share with a value × Gini impurity. */
	static LinkedHashMap<String, Double> computeFeatureWeights(String domainName, Set<String> excluded) throws Exception {
		List<Row> users = getUsers(domainName);
		List<String> available = getAvailableFeatures();
		LinkedHashMap<String, Double> result = new LinkedHashMap<String, Double>();
		for (String feature : MLPeerConstants.ALL_FEATURE_LIST) {
			if (excluded.contains(feature) || users.isEmpty() || !available.contains(feature)) {
				result.put(feature, 0.0);
				continue;
			}
			Map<String, Integer> counts = new HashMap<String, Integer>();
			int filled = 0;
			for (Row user : users) {
				String value = featureValue(user, feature);
				if (value != null) {
					filled++;
					counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
				}
			}
			double impurity = 1.0;
			for (Integer count : counts.values()) {
				double p = (double) count / filled;
				impurity -= p * p;
			}
			double weight = filled == 0 ? 0.0 : ((double) filled / users.size()) * impurity;
			result.put(feature, Math.round(weight * 10000) / 10000.0);
		}
		return result;
	}

	private static LinkedHashMap<String, Double> readFeatureWeights(Long modelId, String domainName) throws Exception {
		String table = TableConstant.ADMPPeerFeatureList.TABLE;
		Criteria criteria = new Criteria(Column.getColumn(table, TableConstant.ADMPPeerFeatureList.MODEL_ID), modelId, 0)
				.and(new Criteria(Column.getColumn(table, TableConstant.ADMPPeerFeatureList.DOMAIN_NAME), domainName, 0, false));
		DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
		Map<String, Double> stored = new HashMap<String, Double>();
		Iterator rows = dataObject.getRows(table);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Object weight = row.get(TableConstant.ADMPPeerFeatureList.FEATURE_WEIGHT);
			stored.put((String) row.get(TableConstant.ADMPPeerFeatureList.FEATURE_NAME), weight == null ? 0.0 : ((Number) weight).doubleValue());
		}
		LinkedHashMap<String, Double> result = new LinkedHashMap<String, Double>();
		for (String feature : MLPeerConstants.ALL_FEATURE_LIST) {
			if (stored.containsKey(feature)) {
				result.put(feature, stored.get(feature));
			}
		}
		return result;
	}

	private static void storeFeatureWeights(Long modelId, String domainName, LinkedHashMap<String, Double> domainWeights) throws Exception {
		String table = TableConstant.ADMPPeerFeatureList.TABLE;
		Criteria criteria = new Criteria(Column.getColumn(table, TableConstant.ADMPPeerFeatureList.MODEL_ID), modelId, 0)
				.and(new Criteria(Column.getColumn(table, TableConstant.ADMPPeerFeatureList.DOMAIN_NAME), domainName, 0, false));
		CommonUtil.getPersistence().delete(criteria);
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		for (Map.Entry<String, Double> entry : domainWeights.entrySet()) {
			Row row = new Row(table);
			row.set(TableConstant.ADMPPeerFeatureList.MODEL_ID, modelId);
			row.set(TableConstant.ADMPPeerFeatureList.DOMAIN_NAME, domainName);
			row.set(TableConstant.ADMPPeerFeatureList.FEATURE_NAME, entry.getKey());
			row.set(TableConstant.ADMPPeerFeatureList.FEATURE_WEIGHT, entry.getValue());
			row.set(TableConstant.ADMPPeerFeatureList.OBJECT_TABLE, USER_TABLE);
			dataObject.addRow(row);
		}
		CommonUtil.getPersistence().add(dataObject);
	}

	private static Row getDomainMapping(Long modelId, String domainName) throws Exception {
		String table = TableConstant.ADMPDomainModelMapping.TABLE;
		Criteria criteria = new Criteria(Column.getColumn(table, TableConstant.ADMPDomainModelMapping.MODEL_ID), modelId, 0)
				.and(new Criteria(Column.getColumn(table, TableConstant.ADMPDomainModelMapping.DOMAIN_NAME), domainName, 0, false));
		DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
	}

	private static void storeDomainMapping(Long modelId, String domainName, Row mapping, long now, boolean featuresUpdated, boolean featurePresent) throws Exception {
		String table = TableConstant.ADMPDomainModelMapping.TABLE;
		DataObject dataObject;
		Row row;
		if (mapping == null) {
			dataObject = CommonUtil.getPersistence().constructDataObject();
			row = new Row(table);
			row.set(TableConstant.ADMPDomainModelMapping.MODEL_ID, modelId);
			row.set(TableConstant.ADMPDomainModelMapping.DOMAIN_NAME, domainName);
			row.set(TableConstant.ADMPDomainModelMapping.FIRST_INVOKE_TIME, now);
		} else {
			dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, TableConstant.ADMPDomainModelMapping.UNIQUE_ID), mapping.get(TableConstant.ADMPDomainModelMapping.UNIQUE_ID), 0));
			row = dataObject.getFirstRow(table);
		}
		row.set(TableConstant.ADMPDomainModelMapping.LAST_TRAIN_TIME, now);
		if (featuresUpdated) {
			row.set(TableConstant.ADMPDomainModelMapping.LAST_FEATURE_UPDATE_TIME, now);
		}
		row.set(TableConstant.ADMPDomainModelMapping.IS_FEATURE_PRESENT, featurePresent);
		if (mapping == null) {
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} else {
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);
		}
	}

	/** The weighted share of the user's features that the other user has equal (0 to 1). */
	static double similarity(Row user, Row other, Map<String, Double> domainWeights) {
		double total = 0;
		double equal = 0;
		for (Map.Entry<String, Double> entry : domainWeights.entrySet()) {
			String value = featureValue(user, entry.getKey());
			if (value == null || entry.getValue() == null || entry.getValue() <= 0) {
				continue;
			}
			total += entry.getValue();
			if (value.equals(featureValue(other, entry.getKey()))) {
				equal += entry.getValue();
			}
		}
		return total == 0 ? 0 : equal / total;
	}

	/** The unique ids of the user's peers in this user list. */
	static Set<Long> getPeers(Row user, List<Row> users, Map<String, Double> domainWeights) {
		Set<Long> peers = new HashSet<Long>();
		Long id = toLong(user.get("UNIQUE_ID"));
		for (Row other : users) {
			Long otherId = toLong(other.get("UNIQUE_ID"));
			if (!otherId.equals(id) && similarity(user, other, domainWeights) >= PEER_SIMILARITY) {
				peers.add(otherId);
			}
		}
		return peers;
	}

	/** The unique ids of the group's direct members. */
	private static Set<Long> getMembers(Long groupId) throws Exception {
		Set<Long> members = new HashSet<Long>();
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMLinkedAttrMemberDetails",
				new Criteria(Column.getColumn("ADSMLinkedAttrMemberDetails", "FRONTLINK_OBJECT_ID"), groupId, 0));
		Iterator rows = dataObject.getRows("ADSMLinkedAttrMemberDetails");
		while (rows.hasNext()) {
			members.add(toLong(((Row) rows.next()).get("BACKLINK_OBJECT_ID")));
		}
		return members;
	}

	private static Long getGroupId(String groupSid, String domainName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "SID_STRING"), groupSid, 0);
		if (domainName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMGroupGeneralDetails", "DOMAIN_NAME"), domainName, 0, false));
		}
		DataObject dataObject = CommonUtil.getPersistence().get("ADSMGroupGeneralDetails", criteria);
		return dataObject.isEmpty() ? null : toLong(dataObject.getFirstRow("ADSMGroupGeneralDetails").get("UNIQUE_ID"));
	}

	/** The recommendation for a share of peers (%) that are members. */
	public static Integer getRecommendation(int peers, double percentage) {
		if (peers == 0) {
			return NO_RECOMMENDATION;
		}
		if (percentage >= MLPeerConstants.APPROVE_SIMILAR_THRESHOLD) {
			return RECOMMEND_APPROVE;
		}
		if (percentage < MLPeerConstants.REVOKE_SIMILAR_THRESHOLD) {
			return RECOMMEND_REVOKE;
		}
		return NO_RECOMMENDATION;
	}

	/**
	 * Adds a recommendation (ReqMonitorAccessSuggestion) for each group membership result of the
	 * certification task in the data object (ReqMonitorTaskACCResults rows with their UNIQUE_ID
	 * generated: OBJECT_ID the user's GUID, RESOURCE_ID the group's SID) whose user is in
	 * objectIdList (every row when the list is empty). The caller writes the data object.
	 */
	public static void fillRecommendedActions(DataObject dataObject, Long reqMonitorTaskId, ArrayList<String> objectIdList, AdmpInput inputDetails, String domainName, AdventNetResourceBundle rb) {
		try {
			LinkedHashMap<String, Double> domainWeights = getInstance().getFeatureWeights(MLPeerConstants.USER_GRP_MEMBERSHIP_SUGGESTION, domainName);
			if (!hasFeature(domainWeights)) {
				logger.log(Level.INFO, "No peer features for {0}: no recommendations", domainName);
				return;
			}
			List<Row> users = getUsers(domainName);
			Map<String, Row> byGuid = new HashMap<String, Row>();
			for (Row user : users) {
				if (user.get("OBJECT_GUID") != null) {
					byGuid.put(user.get("OBJECT_GUID").toString().toLowerCase(), user);
				}
			}
			Map<String, Set<Long>> peersByGuid = new HashMap<String, Set<Long>>();
			Map<String, Set<Long>> membersBySid = new HashMap<String, Set<Long>>();
			Set<String> wanted = new HashSet<String>();
			if (objectIdList != null) {
				for (String id : objectIdList) {
					if (id != null) {
						wanted.add(id.toLowerCase());
					}
				}
			}
			List<Row> results = new ArrayList<Row>();
			Iterator rows = dataObject.getRows("ReqMonitorTaskACCResults");
			while (rows.hasNext()) {
				results.add((Row) rows.next());
			}
			for (Row result : results) {
				if (reqMonitorTaskId != null && result.get("REQ_MONITOR_TASK_ID") != null && !reqMonitorTaskId.equals(toLong(result.get("REQ_MONITOR_TASK_ID")))) {
					continue;
				}
				String guid = result.get("OBJECT_ID") != null ? result.get("OBJECT_ID").toString().toLowerCase() : null;
				String sid = result.get("RESOURCE_ID") != null ? result.get("RESOURCE_ID").toString() : null;
				if (guid == null || sid == null || (!wanted.isEmpty() && !wanted.contains(guid)) || !byGuid.containsKey(guid)) {
					continue;
				}
				if (!peersByGuid.containsKey(guid)) {
					peersByGuid.put(guid, getPeers(byGuid.get(guid), users, domainWeights));
				}
				if (!membersBySid.containsKey(sid)) {
					Long groupId = getGroupId(sid, domainName);
					membersBySid.put(sid, groupId == null ? new HashSet<Long>() : getMembers(groupId));
				}
				Set<Long> peers = peersByGuid.get(guid);
				int memberPeers = 0;
				for (Long peer : peers) {
					if (membersBySid.get(sid).contains(peer)) {
						memberPeers++;
					}
				}
				double percentage = peers.isEmpty() ? 0 : Math.round(memberPeers * 1000.0 / peers.size()) / 10.0;
				Row suggestion = new Row(TableConstant.ReqMonitorAccessSuggestion.TABLE);
				suggestion.set(TableConstant.ReqMonitorAccessSuggestion.REQ_MONITOR_TASK_ID, reqMonitorTaskId);
				suggestion.set(TableConstant.ReqMonitorAccessSuggestion.TASK_RESULT_DETAILS_ID, toLong(result.get("UNIQUE_ID")));
				suggestion.set(TableConstant.ReqMonitorAccessSuggestion.RECOMMENDED_ACTION, getRecommendation(peers.size(), percentage));
				suggestion.set(TableConstant.ReqMonitorAccessSuggestion.RECOMMENDED_SUMMARY, getSummary(rb, memberPeers, peers.size(), percentage));
				dataObject.addRow(suggestion);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot fill the recommended actions of task " + reqMonitorTaskId, e);
		}
	}

	private static String getSummary(AdventNetResourceBundle rb, int memberPeers, int peers, double percentage) {
		if (peers == 0) {
			return text(rb, "admp.peer_group.summary.no_peers", "No similar users were found");
		}
		String pattern = text(rb, "admp.peer_group.summary.members", "{0} of {1} similar users ({2}%) are members of this group");
		return MessageFormat.format(pattern.replace("'", "''"), String.valueOf(memberPeers), String.valueOf(peers), String.valueOf(percentage));
	}

	private static String text(AdventNetResourceBundle rb, String key, String fallback) {
		try {
			String value = rb != null ? rb.getString(key) : null;
			return value == null || value.equals(key) ? fallback : value;
		} catch (Exception e) {
			return fallback;
		}
	}


	private static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}
}
