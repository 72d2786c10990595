/*
 * Builds the JSON that assistant tools return. On the management path, the state's SQL becomes a
 * SelectQuery, at most five rows are read, and the row count picks one of four confirmation
 * attachments; only a single match asks for confirmation. On the data path, a count query decides
 * between returning up to five rows inline and saving a report action. A saved report action's
 * config gets an AI narrative, and the response carries a five-row preview and a link holding the
 * saved action id. Both paths take the auth object from the graph state under "ADMP_AUTH_OBJECT".
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.ziaassistant.AIExecutionBuilder;
import com.adventnet.sym.adsm.common.server.ziaassistant.QueryProcessor;
import com.adventnet.sym.adsm.common.server.ziaassistant.exceptions.AssistantErrorCode;
import com.adventnet.sym.adsm.common.server.ziaassistant.exceptions.AssistantOperationException;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.MgmtGraphState;
import com.adventnet.sym.adsm.common.server.ziaassistant.graphstates.ReportGraphState;
import com.manageengine.aiagent.common.executor.constants.AIResponseType;
import com.manageengine.aiagent.common.executor.data.AIExecutionResponse;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class ToolResponseUtil {

    /**
     * The attachment starts with displayType "action_confirmation" and is then filled by one
     * build*Response method. A missing status falls back to "unknown", which, like "error",
     * reaches the default error branch.
     */
    public static JSONObject buildUserConfirmationResponse(MgmtGraphState mgmtGraphState) throws JSQLParserException {
        String sqlQuery = mgmtGraphState.getSqlQuery();
        ADMPAuthObject authObject = (ADMPAuthObject) mgmtGraphState.get("ADMP_AUTH_OBJECT");
        String action = mgmtGraphState.getMgmtAction();
        JSONObject attachmentDetails = new JSONObject();
        attachmentDetails.put("displayType", "action_confirmation");
        JSONObject queryResult = checkQueryResults(authObject, sqlQuery);
        String status = queryResult.optString("status", "unknown");
        JSONArray userData = queryResult.optJSONArray("userData");
        return buildResponseForStatus(status, userData, action, attachmentDetails);
    }

    public static JSONObject checkQueryResults(ADMPAuthObject authObject, String sqlQuery) throws JSQLParserException {
        SelectQuery selectQuery = QueryProcessor.getSelectQuery(authObject, sqlQuery);
        return processUserQueryResults(selectQuery);
    }

    /**
     * Each branch fills and returns the same attachment object it was given.
     */
    private static JSONObject buildResponseForStatus(String status, JSONArray userData, String action, JSONObject attachmentDetails) {
        switch (status) {
            case "no_results":
                return buildNoResultsResponse(attachmentDetails);
            case "multiple_results":
                return buildMultipleResultsResponse(userData, attachmentDetails);
            case "single_result":
                // The single_result status is set only when exactly one row was read, so index 0
                // is that match.
                JSONObject userDetails = userData.optJSONObject(0);
                return buildSingleResultResponse(userDetails, action, attachmentDetails);
            default:
                return buildErrorResponse(attachmentDetails);
        }
    }

    private static JSONObject buildNoResultsResponse(JSONObject attachmentDetails) {
        attachmentDetails.put("title", "No users found matching your criteria");
        attachmentDetails.put("message", "The search did not return any matching users. Please verify the user name"
                + " or try a different search.");
        attachmentDetails.put("requiresAction", false);

        return attachmentDetails;
    }

    /**
     * Returns every fetched user (at most five) for the user to pick from, with requiresAction
     * still false.
     */
    private static JSONObject buildMultipleResultsResponse(JSONArray userData, JSONObject attachmentDetails) {
        attachmentDetails.put("title", "Multiple users found - Please select one");
        attachmentDetails.put("message", "Found " + userData.length() + " users with similar names. Please select the correct user to procced further:");
        attachmentDetails.put("userDetails", userData);
        attachmentDetails.put("requiresAction", false);

        return attachmentDetails;
    }

    private static JSONObject buildSingleResultResponse(JSONObject userDetails, String action, JSONObject attachmentDetails) {
        // Falls back to "the user" when no displayName was collected, for example when the query
        // selected neither DISPLAY_NAME nor a column aliased displayName.
        String userName = userDetails.optString("displayName", "the user");
        attachmentDetails.put("title", "Confirm " + action + " for " + userName);
        attachmentDetails.put("message", "Please review the user details below and confirm that you want to proceed with " + action + " for this user:");
        attachmentDetails.put("userDetails", userDetails);
        // Only the single-match branch sets requiresAction to true.
        attachmentDetails.put("requiresAction", true);

        return attachmentDetails;
    }

    private static JSONObject buildErrorResponse(JSONObject attachmentDetails) {
        attachmentDetails.put("title", "Error processing request");
        attachmentDetails.put("message", "An error occurred while processing your request. Please try again.");
        attachmentDetails.put("requiresAction", false);
        attachmentDetails.put("aiMessage", "Error occurred during user search. Please ask the user to try again or provide more information.");

        return attachmentDetails;
    }

    /**
     * Reads rows until five have been taken, so a count of 5 means five or more. Any exception
     * while opening the connection, running the query or reading a row becomes status "error" with
     * its message, and rows already read are discarded.
     */
    private static JSONObject processUserQueryResults(SelectQuery selectQuery) {
        JSONObject result = new JSONObject();
        JSONArray users = new JSONArray();
        int userCount = 0;

        // Try-with-resources closes the data set and then the connection, on both normal and
        // failing exits.
        try ( Connection connection = RelationalAPI.getInstance().getConnection();  DataSet dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);) {

            List<Column> columnsList = selectQuery.getSelectColumns();

            // userCount is checked first, so dataSet.next() is not called once five rows are held.
            while (userCount < 5 && dataSet.next()) {
                userCount++;

                JSONObject userData = buildUserDataObject(dataSet, columnsList);
                users.put(userData);
            }

        } catch (Exception e) {
            result.put("status", "error");
            result.put("message", "Error executing query: " + e.getMessage());
            result.put("error", e.getMessage());
            return result;
        }

        return determineResultStatus(result, users, userCount);
    }

    /**
     * Values are read from the data set by column alias, so each select column needs an alias the
     * data set recognises.
     */
    private static JSONObject buildUserDataObject(DataSet dataSet, List<Column> columnsList) throws SQLException {
        JSONObject userData = new JSONObject();
        JSONObject fields = new JSONObject();

        for (Column column : columnsList) {
            String columnName = column.getColumnName();
            String columnAlias = column.getColumnAlias();
            Object value = dataSet.getValue(columnAlias);

            // The OBJECT_GUID value becomes uniqueId and is left out of fields.
            if (columnName.equalsIgnoreCase("OBJECT_GUID")) {
                userData.put("uniqueId", value);
                continue;
            }

            // DOMAIN_NAME is copied to domainName and also kept in fields.
            if (columnName.equalsIgnoreCase("DOMAIN_NAME")) {
                userData.put(("domainName"), value);
            }

            fields.put(columnAlias, value);

            // displayName comes from a DISPLAY_NAME column or any column aliased displayName. If
            // both exist, the later one in select order wins.
            if (columnName.equalsIgnoreCase("DISPLAY_NAME") || columnAlias.equalsIgnoreCase("displayName")) {
                userData.put("displayName", value);
            }
        }

        userData.put("fields", fields);

        return userData;
    }

    /**
     * Zero rows give only a status, and one row adds userData. More rows add userData, count and a
     * message: 3 rows give "Found 3 users with similar names.", while 5 rows give the "5 or more"
     * message, because reading stopped at five.
     */
    private static JSONObject determineResultStatus(JSONObject result, JSONArray users, int userCount) {
        if (userCount == 0) {
            result.put("status", "no_results");
        } else if (userCount == 1) {
            result.put("status", "single_result");
            result.put("userData", users);
        } else {
            result.put("status", "multiple_results");
            result.put("userData", users);
            result.put("count", userCount);

            if (userCount >= 5) {
                result.put("message", "Found " + userCount + " or more users. Showing first 5 results.");
            } else {
                result.put("message", "Found " + userCount + " users with similar names.");
            }
        }

        return result;
    }

    public static JSONObject buildDataToolResponse(ReportGraphState reportGraphState) throws AssistantOperationException, JSQLParserException {

        JSONObject toolResult = new JSONObject();
        String queryType = reportGraphState.getQueryType();
        String sqlQuery = reportGraphState.getSqlQuery();

        ADMPAuthObject authObject = (ADMPAuthObject) reportGraphState.get("ADMP_AUTH_OBJECT");

        SelectQuery selectQuery = QueryProcessor.getSelectQuery(authObject, sqlQuery);

        // The count query, derived from the same SelectQuery, gives the full match count rather
        // than just the rows that will be shown.
        SelectQuery countQuery = QueryProcessor.getSelectCountQuery(selectQuery);

        int count = DBUtil.getCount(countQuery);

        // No matches return only a summary, with no data or attachment.
        if (count == 0) {
            toolResult.put("summary", "No results found for the given query.");
            return toolResult;
        }

        // Logic for determining the format of output
        boolean reportRequired = ("entity_focused".equalsIgnoreCase(queryType) && count > 5) || (!"entity_focused".equalsIgnoreCase(queryType) && count > 5);

        if (reportRequired) {
            addReportSummary(toolResult, count, reportGraphState, selectQuery);
        } else {
            addSimpleSummary(toolResult, count, selectQuery, authObject);
        }

        return toolResult;
    }

    /**
     * The config saved under the session holds the enhanced user query, the SQL and, when
     * generation succeeds, the narrative. These sqlQuery and reportNarrative keys are the ones
     * getNLPReportInputs reads back by action id.
     */
    private static void addReportSummary(JSONObject summary, Integer count, ReportGraphState reportGraphState, SelectQuery selectQuery) throws AssistantOperationException {

        ADMPAuthObject authObject = (ADMPAuthObject) reportGraphState.get("ADMP_AUTH_OBJECT");

        JSONObject configJson = new JSONObject();
        configJson.put("userQuery", reportGraphState.getEnhancedUserQuery());
        configJson.put("sqlQuery", reportGraphState.getSqlQuery());
        // Runs before saving so the narrative becomes part of the stored config.
        ToolResponseUtil.addReportNarrative(configJson);

        Long actionId = AIActionUtil.saveActionDetails(
                (Long) reportGraphState.get("SESSION_ID"),
                AIActionUtil.ActionType.REPORT_CONFIGURATION,
                configJson,
                reportGraphState.getEnhancedUserQuery()
        );

        // The preview reuses the same query object, which getPreviewData limits and may sort.
        JSONObject attachmentResult = getPreviewData(selectQuery, authObject);
        // The saved action id is what ties this link to the stored config.
        attachmentResult.put("reportLink", "/reports/nlpReport/?reportActionId=" + actionId);
        attachmentResult.put("displayType", "table");
        attachmentResult.put("description", "Since the query returned more than 5 entries, a detailed report has been generated. You can view it by clicking the link below.");

        summary.put("summary", "Found " + count + " entries. A detailed report is generated.");
        summary.put("attachmentResult", attachmentResult);

    }

    /**
     * Sends the config JSON as text to the REPORT_NARRATOR agent with an XML response type,
     * converts the first result to JSON and stores it as reportNarrative. Any failure, including
     * an empty result array, is printed and swallowed. The config is then left without
     * reportNarrative, and the report is still saved.
     */
    public static void addReportNarrative(JSONObject configJson) {
        try {

            AIExecutionResponse aiExecutionResponse = AIExecutionBuilder.create()
                    .withAgent("REPORT_NARRATOR")
                    .withResponseType(AIResponseType.XML)
                    .withQuery(configJson.toString())
                    .execute();

            JSONObject reportNarrative = XML.toJSONObject((String) aiExecutionResponse.getResults()[0]);

            configJson.put("reportNarrative", reportNarrative);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Any failure, including one from QueryProcessor, is rethrown as AssistantOperationException
     * with UNKNOWN_ERROR, a message and the cause.
     */
    private static void addSimpleSummary(JSONObject summary, Integer count, SelectQuery selectQuery, ADMPAuthObject authObject) throws AssistantOperationException {
        try {
            summary.put("summary", "Found " + count + " entries.");
            JSONArray resultRows = QueryProcessor.getTableData(selectQuery, authObject);
            summary.put("data", resultRows);
            // Column names come from the keys of the first row, in the order of the JSONObject's
            // key set. With no rows, an empty array is sent instead.
            summary.put("columns", resultRows.length() > 0 ? (Object) resultRows.getJSONObject(0).keySet() : (Object) new JSONArray());
        } catch (Exception e) {
            e.printStackTrace();
            throw new AssistantOperationException(AssistantErrorCode.UNKNOWN_ERROR, "Error processing query results", e);
        }
    }

    public static JSONObject getPreviewData(SelectQuery selectQuery, ADMPAuthObject authObject) throws AssistantOperationException {
        try {

            JSONObject previewData = new JSONObject();

            // selectPreviewQuery is the same object as selectQuery, so the range of (0, 5) and any
            // added sort also stay on the caller's query.
            SelectQuery selectPreviewQuery = selectQuery;
            selectPreviewQuery.setRange(new Range(0, 5));
            // When no sort is set, one is added on the first select column so the preview rows
            // come back in a repeatable order.
            if (selectPreviewQuery.getSortColumns().isEmpty()) {
                selectPreviewQuery.addSortColumn(new SortColumn(selectPreviewQuery.getSelectColumn(0), true));
            }

            JSONArray resultRows = QueryProcessor.getTableData(selectPreviewQuery, authObject);
            previewData.put("resultRows", resultRows);
            previewData.put("resultColumns", resultRows.length() > 0 ? (Object) resultRows.getJSONObject(0).keySet() : (Object) new JSONArray());

            return previewData;
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike addSimpleSummary, no message or cause is passed on; the stack trace is only
            // printed.
            throw new AssistantOperationException(AssistantErrorCode.UNKNOWN_ERROR);
        }
    }
}
