/*
 * Helpers that turn a saved natural-language report configuration into query pieces. The operator
 * maps convert between SQL operator text and integer constants. The criteria builders add a
 * deleted-row filter, wildcard column searches and an OU filter. Before building the OU filter,
 * the code walks an existing criteria tree to find the domains it names and keeps only those the
 * auth object allows. The remaining methods read a saved action config by id and describe a
 * SelectQuery's columns, including whether its rows can drive management actions.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.queryparser.SqlParser;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.constants.AIAgentConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class NLPReportUtil {

    /**
     * Keys are upper-case operator text and are matched exactly, so looking up "in" or "like"
     * finds nothing and returns null.
     */
    private static final Map<String, Integer> OPERATOR_TO_CONSTANT;

    private static final Map<Integer, String> CONSTANT_TO_OPERATOR;

    /**
     * Returns null for any operator text not listed in the static block, so callers must handle a
     * missing constant.
     */
    public static Integer getQueryOperatorConstant(String operator) {
        return OPERATOR_TO_CONSTANT.get(operator);
    }

    /**
     * Returns null for an unmapped constant. For example, 10 gives null, while 1 gives "!=" even
     * if the text first looked up was "<>".
     */
    public static String getOperatorString(int constant) {
        return CONSTANT_TO_OPERATOR.get(constant);
    }

    static {

        Map<String, Integer> opToConst = new HashMap<>();
        Map<Integer, String> constToOp = new HashMap<>();

        // String operators
        opToConst.put("=", 0);
        // "!=" and "<>" both map to 1, so converting "<>" to a constant and back yields "!=".
        opToConst.put("!=", 1);
        opToConst.put("<>", 1);
        opToConst.put(">", 5);
        opToConst.put("<", 7);
        opToConst.put(">=", 4);
        opToConst.put("<=", 6);
        opToConst.put("IN", 8);
        opToConst.put("NOT IN", 9);
        opToConst.put("LIKE", 2);
        opToConst.put("NOT LIKE", 3);
        opToConst.put("BETWEEN", 14);
        opToConst.put("NOT BETWEEN", 15);
        opToConst.put("STARTS WITH", 20);
        opToConst.put("ENDS WITH", 21);
        opToConst.put("CONTAINS", 22);

        // Reverse mapping
        constToOp.put(0, "=");
        constToOp.put(1, "!=");
        constToOp.put(5, ">");
        constToOp.put(7, "<");
        constToOp.put(4, ">=");
        constToOp.put(6, "<=");
        constToOp.put(8, "IN");
        constToOp.put(9, "NOT IN");
        constToOp.put(2, "LIKE");
        constToOp.put(3, "NOT LIKE");
        constToOp.put(14, "BETWEEN");
        constToOp.put(15, "NOT BETWEEN");
        constToOp.put(20, "STARTS WITH");
        constToOp.put(21, "ENDS WITH");
        constToOp.put(22, "CONTAINS");

        // Make them immutable
        OPERATOR_TO_CONSTANT = Collections.unmodifiableMap(opToConst);
        CONSTANT_TO_OPERATOR = Collections.unmodifiableMap(constToOp);
    }

    /**
     * Only the four listed base tables get a criteria, built on the alias's IS_DELETED column with
     * value 1 and constant 0. Any other name, including one in different letter case, returns
     * null, so callers must skip adding it.
     */
    public static Criteria getDeleteCriteri(String baeTableName, String baseTableAlias) {
        String[] tables = {
            "ADSMUserGeneralDetails",
            "ADSMGroupGeneralDetails",
            "ADSMComputerGeneralDetails",
            "ADSMContactGeneralDetails"
        };

        if (Arrays.asList(tables).contains(baeTableName)) {
            return new Criteria(Column.getColumn(baseTableAlias, "IS_DELETED"), 1, 0);
        }

        return null;
    }

    /**
     * Each key is a select column alias and each value a search term. Each term is wrapped as
     * "*term*", matched with constant 2 (which the operator map pairs with LIKE), and all terms
     * are ANDed. For example, {"name":"ann"} matches the name column against "*ann*". An empty
     * object returns null.
     */
    public static Criteria getSearchCriteria(JSONObject searchObj, SelectQuery selectQuery) {

        Criteria searchCriteria = null;
        for (String key : searchObj.keySet()) {
            String value = searchObj.getString(key);
            value = "*" + value + "*";
            // getColumnFromColumnAlias returns null when no select column has this alias.
            Column column = getColumnFromColumnAlias(selectQuery, key);
            if (column == null) {
                continue;
            }
            if (searchCriteria == null) {
                searchCriteria = new Criteria(column, value, 2);
            } else {
                searchCriteria = searchCriteria.and(new Criteria(column, value, 2));
            }
        }
        return searchCriteria;
    }

    /**
     * Domains named in the criteria are kept only if the auth object also lists them. If none
     * remain, or the criteria names none, every domain the auth object lists is used. For example,
     * criteria naming "a" and "b" with auth domains ["b","c"] searches only "b".
     */
    public static Criteria getOUCriteria(String baseTableAlias, Criteria criteria, ADMPAuthObject authObject) {
        List<String> domainList = findSelectedDomainsFromCriteria(criteria);
        domainList.retainAll(authObject.getDomainNameList());
        if (domainList.isEmpty()) {
            domainList = authObject.getDomainNameList();
        }
        HashMap ouAndExcludeMap = new HashMap<>();
        for (Object domainName : domainList) {
            HashMap ouMap = HelpdeskUtil.getDelegatedEscapedOUAndExcludeMapForAction((String) domainName, AIAgentConstants.ZIA_ACTION_ID, authObject);
            if (ouMap == null) {
                continue;
            }
            // An empty map is replaced by the domain's default naming context mapped to false, so
            // the whole domain is covered rather than dropped.
            if (ouMap.isEmpty()) {
                ouMap.put(DomainUtil.getDefaultNamingContext((String) domainName), false);
            }
            // Keys from later domains overwrite equal keys from earlier ones.
            ouAndExcludeMap.putAll(ouMap);
        }
        return OUUtil.getOUCriteriaForExludedOus(baseTableAlias, ouAndExcludeMap);
    }

    /**
     * Walks the criteria tree breadth-first through left and right children, collecting every
     * value compared against a column named DOMAIN_NAME in any letter case. String values, and the
     * String elements of Object[] values, are added in visit order; duplicates are kept and other
     * value types are ignored. A null criteria gives an empty, modifiable list, which
     * getOUCriteria relies on when it calls retainAll.
     */
    public static List<String> findSelectedDomainsFromCriteria(Criteria criteria) {
        List<String> domainNames = new ArrayList<>();
        if (criteria == null) {
            return domainNames;
        }
        Queue<Criteria> queue = new LinkedList<>();
        queue.add(criteria);
        while (!queue.isEmpty()) {
            Criteria currentCriteria = queue.poll();
            if (currentCriteria.getColumn() != null && currentCriteria.getColumn().getColumnName().equalsIgnoreCase("DOMAIN_NAME")) {
                Object value = currentCriteria.getValue();
                if (value instanceof String) {
                    domainNames.add((String) value);
                } else if (value instanceof Object[]) {
                    for (Object obj : (Object[]) value) {
                        if (obj instanceof String) {
                            domainNames.add((String) obj);
                        }
                    }
                }
            }
            if (currentCriteria.getLeftCriteria() != null) {
                queue.add(currentCriteria.getLeftCriteria());
            }
            if (currentCriteria.getRightCriteria() != null) {
                queue.add(currentCriteria.getRightCriteria());
            }
        }
        return domainNames;
    }

    public static JSONObject getNLPReportInputs(Long reportActionId) throws Exception {
        JSONObject reportInputs = new JSONObject();
        JSONObject configJson = AIActionUtil.getActionConfigDetails(reportActionId);
        String sqlQuery = configJson.getString("sqlQuery");
        SelectQuery selectQuery = (SelectQuery) SqlParser.parseQuery(sqlQuery);
        // The narrative is stored under "reportNarrator". optJSONObject gives null when the config
        // has no reportNarrative object, as happens when addReportNarrative failed.
        reportInputs.put("reportNarrator", configJson.optJSONObject("reportNarrative"));
        return reportInputs;
    }

    /**
     * Looks up AIActionConfigDetails by AI_ACTION_ID and parses its CONFIG_JSON. With no matching
     * row it returns an empty JSONObject, not null.
     */
    public static JSONObject getAIResponseForActionId(Long reportActionId) throws Exception {
        JSONObject aiResponse = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("AIActionConfigDetails", "AI_ACTION_ID"), reportActionId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("AIActionConfigDetails", criteria);
        if (dataObject.isEmpty()) {
            return aiResponse;
        }
        Row row = dataObject.getRow("AIActionConfigDetails");
        String aiResponseStr = (String) row.get("CONFIG_JSON");
        aiResponse = new JSONObject(aiResponseStr);
        return aiResponse;
    }

    public static JSONArray getColumnDetails(SelectQuery selectQuery) {
        JSONArray columnDetails = new JSONArray();
        for (Column column : selectQuery.getSelectColumns()) {
            JSONObject columnDetail = new JSONObject();
            columnDetail.put("columnName", column.getColumnName());
            // Falls back to the column name when no alias is set, so columnAlias is never null in
            // the output.
            columnDetail.put("columnAlias", column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumnName());
            columnDetail.put("tableAlias", column.getTableAlias());
            // showSearch is true only for columns whose function is 0.
            columnDetail.put("showSearch", column.getFunction() == 0);
            columnDetails.put(columnDetail);
        }
        return columnDetails;
    }

    public static Column getColumnFromColumnAlias(SelectQuery selectQuery, String columnAlias) {
        for (Column column : selectQuery.getSelectColumns()) {
            // Matching is exact and case-sensitive, and the first column with that alias wins.
            if (columnAlias != null && columnAlias.equals(column.getColumnAlias())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns true only when no select column has a function above 0 and the query has no GROUP BY
     * clause.
     */
    public static boolean showMgmtAction(SelectQuery selectQuery) {
        boolean isAggregateFunctionPresent = false;
        for (Column column : selectQuery.getSelectColumns()) {
            if (column.getFunction() > 0) {
                isAggregateFunctionPresent = true;
                break;
            }
        }
        return !isAggregateFunctionPresent && selectQuery.getGroupByClause() == null;
    }
}
