package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.api.APIErrorHandler;
import com.adventnet.sym.adsm.common.webclient.util.AuthTokenUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The management REST API's handler (web.xml maps /RestAPI/* here, behind the framework's
 * RestAPIFilter, which has refused the operations the product does not serve and authorized the
 * call through ADMPRestAPIAuthorization: the auth token, what its technician may do; it signed the
 * technician in for the request). The operation is the last segment of the URI (/RestAPI/ResetPwd:
 * ResetPwd); ADMPRestAPIOperations names for each the static handler that serves it (CLASS_NAME,
 * METHOD_NAME: String method(HttpServletRequest)); the handler's JSON is the answer. A failed call
 * is answered with a JSON array holding one status "0" entry with the statusMessage and errorCode
 * that APIErrorHandler gives for the code.
 */
public class MgmtAPIDispatcher extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("APILogger");

	public static final String OPERATIONS_TABLE = "ADMPRestAPIOperations";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		dispatch(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		dispatch(request, response);
	}

	private void dispatch(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String operation = AuthTokenUtil.getOperation(request.getRequestURI());
		Row entry;
		try {
			DataObject operations = CommonUtil.getPersistence().get(OPERATIONS_TABLE, new Criteria(Column.getColumn(OPERATIONS_TABLE, "OPERATION"), operation, QueryConstants.EQUAL, false));
			entry = operations.getFirstRow(OPERATIONS_TABLE);
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the operation " + operation, e);
			answerError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "00001103");
			return;
		}
		if (entry == null) {
			answerError(response, HttpServletResponse.SC_NOT_FOUND, "00000007");
			return;
		}
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		AuthUtil.setUserCredential(loginId == null ? null : new Credential(loginId));
		try {
			Method handler = Class.forName(((String) entry.get("CLASS_NAME")).trim()).getMethod((String) entry.get("METHOD_NAME"), HttpServletRequest.class);
			String answer = (String) handler.invoke(null, request);
			write(response, HttpServletResponse.SC_OK, answer);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			logger.log(Level.WARNING, "The operation " + operation + " failed", cause);
			answerError(response, HttpServletResponse.SC_BAD_REQUEST, cause == null ? null : cause.getMessage());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot run the operation " + operation, e);
			answerError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "00001103");
		} finally {
			AuthUtil.setUserCredential(null);
		}
	}

	/** The error of a code (an 8-digit API error code; anything else: 00001103). */
	private static void answerError(HttpServletResponse response, int httpStatus, String code) throws IOException {
		String errorCode = code != null && code.matches("\\d{8}") ? code : "00001103";
		Properties status = new APIErrorHandler().getAPIStatus(errorCode);
		JSONObject error = new JSONObject();
		error.put("status", "0");
		error.put("errorCode", status.getProperty("ERROR_CODE", errorCode));
		error.put("statusMessage", status.getProperty("STATUS_MESSAGE", ""));
		write(response, httpStatus, new JSONArray().put(error).toString());
	}

	private static void write(HttpServletResponse response, int httpStatus, String json) throws IOException {
		response.setStatus(httpStatus);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(json);
		out.flush();
	}
}
