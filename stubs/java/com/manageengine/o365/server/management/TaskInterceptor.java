/*
 * Stand-in for the vendor's Microsoft 365 client library: the hooks a product gives its
 * management tasks. The task runner asks the interceptor before a preview, before a command's
 * parameters are used and before each input row is acted on; the defaults change nothing and
 * allow everything.
 */
package com.manageengine.o365.server.management;

import com.adventnet.ds.query.Column;

import java.util.List;

import org.json.JSONObject;

public abstract class TaskInterceptor {

	/** May change the preview's rows and columns; true when the preview may be shown. */
	public boolean modifyDataTableForPreview(List<JSONObject> uiInputs, List<Column> selectColumns) throws Exception {
		return true;
	}

	/** May change a command's parameters before it runs; true when it may run. */
	public boolean modifyCmdletParamsForExecution(JSONObject inputAttributesVsValues) {
		return true;
	}

	/** Whether the user may run the task on the row's object. */
	public boolean isAuthorized(JSONObject inputRow, Long taskId, Long userId, Long o365AccountId, String objectType) throws Exception {
		return true;
	}
}
