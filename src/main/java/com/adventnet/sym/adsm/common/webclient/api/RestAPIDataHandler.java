/*
 * Runs paged searches over directory objects stored in relational tables and turns each row into a
 * JSON object for REST responses. getSearchQuery builds the shared filter: the deletion flag,
 * per-domain OU exclusions, and then either a search-profile pattern or a prebuilt filter
 * criteria. It also joins every table that the selected attributes or the criteria touch.
 * getRestAPISearchResult adds columns, sorting and a range to that query, while
 * getRestAPIResultCount reuses it for a license-capped count. getObjectsForModification chains
 * sync, search and count for one domain, and the last methods build single-table
 * organization-attribute queries.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.api.ADMPRestAPIConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.RestAPISearchFilterCriteriaBuilder;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.manageengine.ads.fw.db.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPIDataHandler {

	/**
	 * Page size used when a caller passes a null object count or limit.
	 */
	public static final Integer API_DEFAULT_RANGE = 100;
	public static final Integer DATA_API_DEFAULT_RANGE = 1000;
	/**
	 * Start index used when a caller passes a null start, so paging begins at the first row.
	 */
	public static final Integer API_DEFAULT_START_INDEX = 1;

	/**
	 * Delegates with includeUniqueId false, so the unique column is stripped from every returned
	 * object.
	 */
	public static JSONArray getRestAPISearchResult(ArrayList<String> domainList, final String searchPattern,
			Integer startIndex, Integer numOfObjects, String sortString, final Long searchProfileId, final Long loginId,
			Map<String, HashMap> ouAndExcludeMap, final AdventNetResourceBundle rb,
			ArrayList<Properties> selectAttribList, Criteria filterTextCriteria, String baseTableName,
			String uniqueColumn, String objectClass, Integer objectTypeId) {
		return getRestAPISearchResult(domainList, searchPattern, startIndex, numOfObjects, sortString, searchProfileId,
				loginId, ouAndExcludeMap, rb, selectAttribList, filterTextCriteria, baseTableName, uniqueColumn,
				objectClass, objectTypeId, false);
	}

	/**
	 * Delegates with "ATTRIB_COLUMN_NAME" as the response key column and no date format.
	 */
	public static JSONArray getRestAPISearchResult(ArrayList<String> domainList, final String searchPattern,
			Integer startIndex, Integer numOfObjects, String sortString, final Long searchProfileId, final Long loginId,
			Map<String, HashMap> ouAndExcludeMap, final AdventNetResourceBundle rb,
			ArrayList<Properties> selectAttribList, Criteria filterTextCriteria, String baseTableName,
			String uniqueColumn, String objectClass, Integer objectTypeId, Boolean includeUniqueId) {
		return getRestAPISearchResult(domainList, searchPattern, startIndex, numOfObjects, sortString, searchProfileId,
				loginId, ouAndExcludeMap, rb, selectAttribList, filterTextCriteria, baseTableName, uniqueColumn,
				objectClass, objectTypeId, includeUniqueId, "ATTRIB_COLUMN_NAME", null);
	}

	/**
	 * Selects plain attributes in one paged query, then fills memberOf and multivalue custom
	 * attributes in a second pass over the built JSON objects. The selectAttribList passed in is
	 * mutated: those special attributes are removed from the caller's list.
	 */
	public static JSONArray getRestAPISearchResult(ArrayList<String> domainList, final String searchPattern,
			Integer startIndex, Integer numOfObjects, String sortString, final Long searchProfileId, final Long loginId,
			Map<String, HashMap> ouAndExcludeMap, final AdventNetResourceBundle rb,
			ArrayList<Properties> selectAttribList, Criteria filterTextCriteria, String baseTableName,
			String uniqueColumn, String objectClass, Integer objectTypeId, Boolean includeUniqueId, String responseKeyColumn, String dateFormat) {
		JSONArray resultList = new JSONArray();
		Connection connection = null;
		DataSet dataSet = null;
		try {
		
			List<Column> selectColumnList = new ArrayList<>();
			// Flags set while walking the attribute list; they decide which post-query lookups
			// run.
			Boolean isMemberOfSeleted = false;
			Boolean iscustomMultiValueAttribute = false;
			HashMap<String, String> customMultiValueTableDetails = new HashMap<>();	
					
			// An explicit iterator is used so entries can be removed mid-walk. Removed attributes
			// get no select column, are not seen by fillResult, and do not drive joins in
			// getSearchQuery.
			Iterator<Properties> selectedAttribItr = selectAttribList.iterator();
			while(selectedAttribItr.hasNext()) {
				Properties attributeProperties = selectedAttribItr.next();
				if (((String) attributeProperties.get("ATTRIB_LDAP_NAME")).equalsIgnoreCase("memberOf")) {
					isMemberOfSeleted = true;
					selectedAttribItr.remove();
					continue;
				} else 	if (AddUserHandler.getInstance().isCustomAttribute((Integer) attributeProperties.get("ATTRIB_ID"), objectClass)) {
					String attribName = (String) attributeProperties.get("ATTRIB_LDAP_NAME");
					// Loads the custom field definition by LDAP name to learn whether it is
					// multivalue; single-valued custom attributes fall through and are selected
					// like ordinary columns.
					Row row = DataAccess.get("ADSMCustomFields", new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"), attribName, 0)).getRow("ADSMCustomFields");
					if(((String) row.get("DATA_TYPE")).equalsIgnoreCase("MULTIVALUE")) {
						iscustomMultiValueAttribute = true;
						selectedAttribItr.remove();
						// Keyed by table name, so if two multivalue attributes share a table only
						// the later column name is kept.
						customMultiValueTableDetails.put((String) attributeProperties.get("TABLE_NAME"),
								(String) attributeProperties.get("ATTRIB_COLUMN_NAME"));
						continue;
					}
				}
				String tableName = attributeProperties.getProperty("TABLE_NAME");
                Column column = Column.getColumn(tableName,
                        attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
                selectColumnList.add(column);
            }

			// Built after the removals above, so tables holding memberOf or multivalue data are
			// joined only if the criteria reference them.
			SelectQuery selectQuery = getSearchQuery(domainList, selectAttribList, ouAndExcludeMap, searchPattern, filterTextCriteria, searchProfileId, baseTableName, uniqueColumn, objectTypeId);

			selectQuery.addSelectColumns(selectColumnList);
			
			//results are keyed by the unique column, so it is always selected
			selectQuery.addSelectColumn(Column.getColumn(baseTableName, uniqueColumn));
			
			// Sort precedence: an explicit sort string first, then the list's default sorting
			// attribute, then the unique column ascending, so paging always has a stable order.
			List<SortColumn> sortCriteria = RestAPIMgmtUtil.getSortColumnCriteria(sortString, objectClass);
			if (sortCriteria != null && !sortCriteria.isEmpty()) {
				selectQuery.addSortColumns(sortCriteria);
			} else {
				Integer sortAttribId = ReportAttributesUtil.getDefaultSortingProp(null, selectAttribList);
				if (sortAttribId != null) {
					Properties sortAttribProp = ReportAttributesUtil.getAttributeProp(sortAttribId, selectAttribList);
					String tableName = sortAttribProp.getProperty("TABLE_NAME");
					String columnName = sortAttribProp.getProperty("ATTRIB_COLUMN_NAME");
					selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), true));
				} else {
					selectQuery.addSortColumn(new SortColumn(Column.getColumn(baseTableName, uniqueColumn), true));
				}
			}
			
			// Example: null start and null count give Range(1, 100), the first 100 matching rows.
			startIndex = (startIndex == null) ? API_DEFAULT_START_INDEX : startIndex;
			numOfObjects = (numOfObjects == null) ? API_DEFAULT_RANGE : numOfObjects;
			selectQuery.setRange(new Range(startIndex, numOfObjects));
			
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			ArrayList<Long> uniqueIDs = new ArrayList<>();
			// Each row becomes a Properties-backed JSONObject; IDs are collected in row order for
			// the single batched memberOf lookup.
			while (dataSet.next()) {
				Properties resultTable = new Properties();
				Long uniqueID = (Long) dataSet.getValue(uniqueColumn);
				SingleObjectModificationUtil.fillResult(dataSet, resultTable, selectAttribList, rb, loginId, responseKeyColumn, dateFormat);
				resultTable.put(uniqueColumn, uniqueID);
				resultList.put(new JSONObject(resultTable));
				uniqueIDs.add(uniqueID);
			}
			
			HashMap resMembers = null;
			if(isMemberOfSeleted) {
				String[] columnList = {"SAM_ACCOUNT_NAME"};
				// One call for all IDs on the page rather than one per object; the result map is
				// keyed by unique ID.
				resMembers = LinkedAttributesUtil.getMemberOf(uniqueIDs, columnList,  objectTypeId);
			}
			
			// Second pass edits the JSONObjects already stored in resultList in place.
			for(int ind = 0; ind < resultList.length(); ind++) {
				JSONObject resProp = (JSONObject) resultList.get(ind);
				Long uniqueID = (Long) resProp.get(uniqueColumn);
				
				if(isMemberOfSeleted) {
					// Objects with no group entry get "-" instead of an absent key, so every
					// object carries MEMBER_OF when it was requested.
					if(resMembers.containsKey(uniqueID)) {
						HashMap res = (HashMap) resMembers.get(uniqueID);
						resProp.put("MEMBER_OF", res.get("SAM_ACCOUNT_NAME"));
					}else {
						resProp.put("MEMBER_OF", "-");
					}
				}
				
				if(iscustomMultiValueAttribute) {
					for(String tableName : customMultiValueTableDetails.keySet()) {
						// One lookup per object per multivalue table: a 100-object page with two
						// such tables makes 200 calls.
						ArrayList<String> customAttributeMultiValueMap = getCustomAttribMultiValueData(uniqueID, tableName, customMultiValueTableDetails.get(tableName), uniqueColumn);
						if(customAttributeMultiValueMap.isEmpty()) {
							resProp.put(customMultiValueTableDetails.get(tableName), "-");
						}else {
							resProp.put(customMultiValueTableDetails.get(tableName), customAttributeMultiValueMap);
						}
					}
				}
				// The unique column is removed only here, after both lookups have used it to find
				// each object's data.
				if (!includeUniqueId) {
					resProp.remove(uniqueColumn);
				}
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			throw ex;
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, so the data set and connection are released even when the query
			// fails.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return resultList;
	}

	/**
	 * Returns a query with criteria and joins but no select columns, sort or range; callers add
	 * those, letting the search and the count share one filter.
	 */
	private static SelectQuery getSearchQuery(ArrayList<String> domainList, ArrayList<Properties> selectAttribList,
			Map<String, HashMap> ouAndExcludeMap, String searchPattern, Criteria filterTextCriteria, Long searchProfileId,
			String baseTableName, String uniqueColumn, int objectTypeId) {
		Set<String> tableNames = new HashSet<>();
		// Every search starts from a condition on the base table's IS_DELETED column.
		Criteria finalCriteria = new Criteria(Column.getColumn(baseTableName, "IS_DELETED"), Integer.valueOf(1), 0);
		// Tables named by the selected attributes are gathered so each can be joined; null or
		// empty names are skipped.
		for (Properties attributeProperties : selectAttribList) {
            String tableName = attributeProperties.getProperty("TABLE_NAME");
            if(tableName != null && !tableName.isEmpty()){
            	tableNames.add(tableName);	
            }
        }
		Criteria domainCriteria = null;
		// Each domain contributes its DOMAIN_NAME condition ANDed with that domain's OU-exclusion
		// criteria, and domains are ORed. Example: domains A and B with an OU map only for A give
		// (A AND ouA) OR B. An empty domain list adds no domain restriction.
		for (String domainName : domainList) {
			Criteria criteria = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0);
			Criteria ouCriteria = null;
			if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()
					&& ouAndExcludeMap.get(domainName) != null) {
				ouCriteria = OUUtil.getOUCriteriaForExludedOus(baseTableName, ouAndExcludeMap.get(domainName));
			}

			if (ouCriteria != null) {
				criteria = criteria.and(ouCriteria);
			}

			domainCriteria = (domainCriteria == null) ? criteria : domainCriteria.or(criteria);
		}
		if(domainCriteria != null) {
			finalCriteria = finalCriteria.and(domainCriteria);
		}
		
		// A non-blank pattern, trimmed first, goes through the search profile, and
		// filterTextCriteria is then ignored; the filter applies only when there is no pattern.
		if (searchPattern != null && !(searchPattern = searchPattern.trim()).equals("")) {
			finalCriteria = SingleObjectModificationUtil.getSearchCriteria(searchProfileId, objectTypeId, finalCriteria, searchPattern);
		} else if(filterTextCriteria != null){
			finalCriteria = finalCriteria.and(filterTextCriteria);
		}

		// Adds tables referenced inside the criteria to the set, so filters on non-selected tables
		// still get a join.
		getAllTablesInvolvedInCriteria(finalCriteria, tableNames);
		Table baseTable = Table.getTable(baseTableName);
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.setCriteria(finalCriteria);

		// The base table is dropped so it is not joined to itself; every other table is joined on
		// uniqueColumn, which must therefore exist in each of them.
		tableNames.remove(baseTableName);
		tableNames.forEach(tableName -> {
			Join join = new Join(baseTable, Table.getTable(tableName), new String[] { uniqueColumn },
					new String[] { uniqueColumn }, 1);
			query.addJoin(join);
		});
		return query;
	}

	/**
	 * Delegates to UserHandler, which adds every table referenced by the criteria to the given
	 * set.
	 */
	public static void getAllTablesInvolvedInCriteria(Criteria criteria, Set<String> tablesInCriteria) {
		UserHandler.getAllTablesInvolvedInCriteria(criteria, tablesInCriteria);
	}

	/**
	 * Delegates to UserHandler to read one object's values from a multivalue custom attribute
	 * table.
	 */
	public static ArrayList<String> getCustomAttribMultiValueData(Long uniqueId, String tableName, String columnName, String uniqueColumn) {
		return UserHandler.getCustomAttribMultiValueData(uniqueId, tableName, columnName, uniqueColumn);
	}

	/**
	 * Counts objects matching the same filter as getRestAPISearchResult, ignoring paging and sort,
	 * so the total reflects all matches and not just one page.
	 */
	public static Integer getRestAPIResultCount(ArrayList<String> domainList, final String searchPattern,
			Map<String, HashMap> ouAndExcludeMap, ArrayList<Properties> selectAttribList, Criteria filterTextCriteria,
			Long searchProfileId, String baseTableName, String uniqueColumn, int objectTypeId) {
		Connection connection = null;
		DataSet dataSet = null;
		int totalUserCount = 0;
		try {
			SelectQuery selectQuery = getSearchQuery(domainList, selectAttribList, ouAndExcludeMap, searchPattern, filterTextCriteria, searchProfileId, baseTableName, uniqueColumn, objectTypeId);
			// count(*) is the only select column, so the result has a single row with the count in
			// its first column.
			Column countColumn = Column.getColumn(null, "*").count();
			selectQuery.addSelectColumn(countColumn);

			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(selectQuery, connection);

			// A loop is used although one row is expected; the last value read wins.
			while (dataSet.next()) {
				totalUserCount = (int) dataSet.getValue(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}

		// The raw count is passed through the license manager, so the reported total may be capped
		// below the real number of matches.
		return LicenseMgr.getLicenseRestrictionCount(totalUserCount);
	}

	public static HashMap getObjectsForModification(AdventNetResourceBundle rb, Long loginId, Long actionId,
			Integer from, Integer limit, String filter, String sort, Integer objectId, String objectType,
			String domainName, String baseTableName, String uniqueColumn, Boolean refresh, String syncReportId,
			String responseKeyColumn)
			throws Exception {
		return getObjectsForModification(rb, loginId, actionId, from, limit, filter, sort, objectId, objectType,
				domainName, baseTableName, uniqueColumn, refresh, syncReportId, responseKeyColumn, null);
	}

	/**
	 * Lists objects of one domain that the login may modify under the given action, returning the
	 * page under "objects" and the total under "count".
	 */
	public static HashMap getObjectsForModification(AdventNetResourceBundle rb, Long loginId, Long actionId,
			Integer from, Integer limit, String filter, String sort, Integer objectId, String objectType,
			String domainName, String baseTableName, String uniqueColumn, Boolean refresh, String syncReportId,
			String responseKeyColumn, ArrayList<Properties> selectAttribList)
			throws Exception {
		
		HashMap inputMap = new HashMap<>();
		
		try {
		
		// A mutable single-entry list, because the search and count methods take an ArrayList of
		// domains.
		ArrayList<String> domainList = new ArrayList<String>(Collections.singletonList(domainName));

		// With no attribute list supplied, the columns come from the management REST profile.
		ArrayList<Properties> selectAttributeList = (selectAttribList == null) ? RestAPIMgmtUtil.getSelectAttribList(null,
				SearchProfileConstants.REST_API_V2_MGMT_PROFILE_ID, objectId, "ATTRIB_COLUMN_NAME") : selectAttribList;

		List<Properties> searchAttributeProperties = ADMPAPIUtil.getSearchAttributeProperties(SearchProfileConstants.REST_API_V2_SEARCH_PROFILE_ID, objectType);
		// The filter string is resolved against the search profile's attributes for this object
		// type into criteria used by both the search and the count.
		Criteria filterCriteria = RestAPISearchFilterCriteriaBuilder.getSearchFilterCriteria(filter, searchAttributeProperties, objectId, " ", "ATTRIB_COLUMN_NAME");
		
		// OU scope comes from what the login may act on for this action, so results are limited to
		// permitted OUs.
		Map<String, HashMap> ouAndExcludeMap = RestAPIMgmtUtil.getDomainVsOUMapForAction(domainList, loginId, null, false, actionId);
		ArrayList<String> ouList = new ArrayList<>();
		for (HashMap value : ouAndExcludeMap.values()) {
			ouList.addAll(value.keySet());
		}
		
		// Sync runs before the queries so that a refresh request is reflected in the returned
		// page.
		RestAPIMgmtUtil.syncData(refresh, domainList, syncReportId, selectAttributeList, searchAttributeProperties, filter);
		
		// A null search pattern makes getSearchQuery apply filterCriteria instead of a profile
		// search.
		JSONArray objects = getRestAPISearchResult(domainList, null, from, limit, sort, SearchProfileConstants.REST_API_V2_MGMT_PROFILE_ID, loginId, ouAndExcludeMap, rb, selectAttributeList, filterCriteria, baseTableName, uniqueColumn, objectType, objectId, false, responseKeyColumn, null);
		
		// Receives the same attribute list after the search above has removed memberOf and
		// multivalue entries from it.
		Integer totalCount = getRestAPIResultCount(domainList, null, ouAndExcludeMap, selectAttributeList, filterCriteria, SearchProfileConstants.REST_API_V2_MGMT_PROFILE_ID, baseTableName, uniqueColumn, objectId);
		
		inputMap.put("objects", objects);
		inputMap.put("count", totalCount);
		
		}catch (RuntimeException ex) {
			ex.printStackTrace();
			throw ex;
		}
		return inputMap;
	}

	/**
	 * Builds a single-table query with no joins; if no columns are given it selects every column.
	 */
	public static SelectQuery constructDataAPIQuery(String tableName, List<Column> selectedColumns,
			List<SortColumn> sortColumns, Criteria criteria, Integer from, Integer limit) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		if (selectedColumns != null && !selectedColumns.isEmpty()) {
			selectQuery.addSelectColumns(selectedColumns);
		} else {
			selectQuery.addSelectColumn(new Column(tableName, "*"));
		}
		if (sortColumns != null && !sortColumns.isEmpty()) {
			selectQuery.addSortColumns(sortColumns);
		}
		if (criteria != null) {
			selectQuery.setCriteria(criteria);
		}
		
		// Same defaults as the search: null from and limit give Range(1, 100).
		from = (from == null) ? API_DEFAULT_START_INDEX : from;
		limit = (limit == null) ? API_DEFAULT_RANGE : limit;
		
		selectQuery.setRange(new Range(from, limit));
		return selectQuery;
	}
	
	/**
	 * Pages over organization attributes of one type that are not marked deleted, returning
	 * "objects" and an unpaged "count".
	 */
	public static HashMap getOrganizationAttributes(AdventNetResourceBundle rb, String org_attrib_type, Integer from, Integer limit, 
			String filter, String sort, String fields, HashMap<String, ArrayList<String>> searchRBVsColumnMap) throws Exception {
		HashMap inputMap = new HashMap<>();

		String tableName = "ADSMOrgAttributes";
		Criteria criteria = new Criteria(Column.getColumn(tableName, "ORG_ATTRIB_TYPE"), org_attrib_type, 0);
		// IS_DELETED is compared with the string "FALSE" here, unlike the integer used in
		// getSearchQuery.
		criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), "FALSE", 0));
		Criteria filterCriteria = RestAPISearchFilterCriteriaBuilder.getSearchCriteria(filter, tableName, " ", ADMPRestAPIConstants.orgattributesAvailableColumns, searchRBVsColumnMap);
		// A null or empty fields string falls back to the default organization-attribute columns.
		fields = (fields == null || fields.isEmpty()) ? ADMPRestAPIConstants.orgattributesDefaultSelectColumns : fields;
		HashMap selectedColumnMap = RestAPIMgmtUtil.getSelectColumnList(fields, tableName, ADMPRestAPIConstants.orgattributesAvailableColumns);
		List<SortColumn> sortColumns = RestAPIMgmtUtil.getSortColumnCriteria(sort, tableName, ADMPRestAPIConstants.orgattributesAvailableColumns);
		if (filterCriteria != null) {
			// criteria is never null at this point, so the filter is always ANDed onto the type
			// and deletion conditions.
			criteria = criteria != null ? criteria.and(filterCriteria) : filterCriteria;
		}

		List<Column> selectedColumns = selectedColumnMap != null ? (List<Column>) selectedColumnMap.get("columns") : null;
		List<String> selectedColumnNames = selectedColumnMap != null ? (List<String>) selectedColumnMap.get("columnNames") : null;

		SelectQuery selectQuery = constructDataAPIQuery(tableName, selectedColumns, sortColumns, criteria, from, limit);
		JSONArray objects = CommonUtil.getJSONArrayFromSQuery(selectQuery, selectedColumnNames, false, rb, null, null);
		// The count uses the same criteria but no range, so it reports all matching rows.
		Long totalCount = DBUtil.getCount(tableName, criteria);
		// A null JSON result is replaced with an empty array, so "objects" is always present.
		inputMap.put("objects", objects != null ? objects : new JSONArray());
		inputMap.put("count", totalCount);
		return inputMap;
	}
}
