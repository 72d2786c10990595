/*
 * Builds REST API responses in two shapes: APIResponseError objects for failed requests, and JSON
 * objects that pair an "object" map of localized attribute names and values with a "status" map.
 * getSecurityErrorResponse turns an IAMSecurityException code into an ADSError plus a message
 * formatted from the i18n bundle by getErrorResponse. Any code it does not handle, or any failure
 * while building the response, ends in a generic BAD_REQUEST. The transformResponse overloads turn
 * per-object result tables or result JSON into the object/status structure through
 * constructStatusObject and constructResponseForObject, with status code 1 for success and 0 for
 * failure.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.webclient.api.v2.ModifyObjectAPIBean;
import com.manageengine.ads.fw.common.api.rest.response.APIResponseError;
import com.manageengine.ads.fw.common.exception.ADSError;
import com.manageengine.ads.fw.common.exception.ADSErrorInterface;
import com.manageengine.ads.fw.common.exception.ADSInternalError;
import com.manageengine.ads.fw.common.i18n.I18N;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIResponseUtil {
	private static Logger logger = Logger.getLogger(APIResponseUtil.class.getName());
	
	public static String STATUS             = "ads.common.text.status";
	public static String STATUS_MESSAGE     = "admp.deleg.hdt_deleg.hdt_reports.attrib_disp_name.status_message";
	public static String SEVERITY_SEVERE    = "severe";
	public static String SEVERITY_SUCCESS   = "success";
	public static String SEVERITY_WARNING   = "warning";
	public static String STATUS_CODE 		= "admp.api.common.text_status_code";

	/**
	 * These are the JSON key names written into every response object and status object built
	 * here.
	 */
	public static String object = "object";
	public static String status = "status";
	public static String execution_id = "execution_id";
	public static String status_message = "status_message";
	public static String status_code = "status_code";

	/**
	 * status_code values in responses. Success is 1 and failure is 0, which is also the default
	 * when a result carries no code.
	 */
	public static Integer status_code_success = 1;
	public static Integer status_code_failure = 0;
	/**
	 * This is the parameter name under which the security layer reports the request body. A
	 * failure on it is answered with a request-body message instead of a per-parameter one.
	 */
	private static final String BODY_PARAM_NAME = "zoho-inputstream";

	// -----------------RESPONSE CONSTRUCTS START----------------------------//
	public static APIResponseError getSecurityErrorResponse(IAMSecurityException securityException) {
		try {
			String securityErrorCode = securityException.getErrorCode();
			String keyName = getKeyName(securityException);
			ParameterRule keyRule = getParameterRule(securityException);
			// isKey is true only for a named parameter other than the request body, and it chooses
			// between the two messages. For example, JSON_PARSE_ERROR on "zoho-inputstream" gives
			// BAD_REQUEST with request_body_json_parse_error, while the same error on a key "name"
			// gives INVALID_PARAM naming "name" and its data type.
			Boolean isKey = !Objects.isNull(keyName) && !keyName.equals(BODY_PARAM_NAME);
			// A null error code makes this switch throw. The exception is caught below and the
			// generic bad request is returned.
			switch (securityErrorCode) {
				case "URL_FIXED_THROTTLES_LIMIT_EXCEEDED":
				case "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED":
				case "URL_THROTTLES_LIMIT_EXCEEDED":
					return getErrorResponse(ADSError.TOO_MANY_REQUESTS, "admp.restapi.error_message.too_many_requests");
				
				case "INVALID_CONFIGURATION":
					// This is the only case whose message is fixed English text rather than a
					// bundle key, and it is reported as an internal error.
					return new APIResponseError(ADSInternalError.INTERNAL_ERROR, "IAM Security Exception: "+securityErrorCode+". For the parameter: "+keyName);
				
				case "URL_RULE_NOT_CONFIGURED":
					return getErrorResponse(ADSError.RESOURCE_NOT_FOUND, "admp.restapi.error_message.url_rule_not_configured", securityException.getUri());
				
				case "INVALID_METHOD":
					return getErrorResponse(ADSError.INVALID_METHOD, "admp.restapi.error_message.invalid_method", keyName, securityException.getUri());
				
				case "JSON_PARSE_ERROR":
					if(isKey){
						// keyRule may be null if neither rule is set. The getDataType call would
						// then throw, and the outer catch turns that into the generic bad request.
						return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.invalid_json_format", keyName, keyRule.getDataType());
					}
					return getErrorResponse(ADSError.BAD_REQUEST,"admp.restapi.error_message.request_body_json_parse_error");
				
				case "MORE_THAN_MAX_LENGTH":
					if(isKey){
						return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.more_than_max_length", keyName);
					}
					return getErrorResponse(ADSError.BAD_REQUEST,"admp.restapi.error_message.request_body_too_long");
				
				case "LESS_THAN_MIN_LENGTH":
					if(isKey){
						return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.less_than_min_length", keyName);
					}
					return getErrorResponse(ADSError.BAD_REQUEST,"admp.restapi.error_message.request_body_too_short");
				
				case "OUT_OF_RANGE":
					// The rule's range is passed as the second format argument after the key name.
					return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.out_of_range", keyName, keyRule.getRange());
				
				case "PATTERN_NOT_MATCHED":
					return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.invalid_format", keyName);
				
				case "LESS_THAN_MIN_OCCURANCE":
					if(isKey){
						return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.less_than_min_occurance", keyName);
					}
					return getErrorResponse(ADSError.BAD_REQUEST,"admp.restapi.error_message.request_body_not_found");
				
				case "MORE_THAN_MAX_OCCURANCE":
					return getErrorResponse(ADSError.INVALID_PARAM,"admp.restapi.error_message.more_than_max_occurance", keyName);
				
				case "INVALID_INPUTSTREAM":
					return getErrorResponse(ADSError.BAD_REQUEST, "admp.restapi.error_message.invalid_inputstream");
				
				case "EXTRA_KEY_FOUND_IN_JSON":
					return getErrorResponse(ADSError.INVALID_PARAM, "admp.restapi.error_message.extra_key_found", keyName);
				
				case "UNABLE_TO_READ_INPUTSTREAM":
					return getErrorResponse(ADSError.BAD_REQUEST, "admp.restapi.error_message.unable_to_read_request_body");
				
				case "INVALID_VALUE_NOT_ALLOWED":
					if(isKey){
						return getErrorResponse(ADSError.INVALID_PARAM, "admp.restapi.error_message.invalid_value_for_key_not_allowed", keyName);
					}
					return getErrorResponse(ADSError.BAD_REQUEST, "admp.restapi.error_message.invalid_value_for_request_content");
				
				case "UNABLE_TO_PARSE_DATA_TYPE":
					// The type name is made user-friendly first, for example "int" becomes
					// "integer".
					return getErrorResponse(ADSError.INVALID_PARAM, "admp.restapi.error_message.unable_to_parse_data_type", keyName, refineDataTypeName(keyRule.getDataType()));
				
				case "EMPTY_VALUE_NOT_ALLOWED":
					return getErrorResponse(ADSError.INVALID_PARAM, "admp.restapi.error_message.empty_value_not_allowed", keyName);
				
				case "EXTRA_PARAM_FOUND":
					return getErrorResponse(ADSError.INVALID_PARAM, "admp.restapi.error_message.extra_param_found", keyName);
				
				// Unlisted codes fall through to the logged generic BAD_REQUEST below.
				default:
					break;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while constructing security error response for the error code = "+securityException.getErrorCode(), e);
		}
		// This point is reached for unlisted codes and for exceptions thrown while building a
		// specific response.
		logger.log(Level.INFO,"Unhandled security exception occurred with error code = "+securityException.getErrorCode());
		return getErrorResponse(ADSError.BAD_REQUEST, "admp.restapi.error_message.bad_request");
	}
	
	/**
	 * Prefers the embedded parameter name and falls back to the top-level parameter name. It
	 * returns null when neither is set, which makes isKey false.
	 */
	private static String getKeyName(IAMSecurityException exception){
		String keyName = exception.getEmbedParameterName();
		if(Objects.isNull(keyName)){
			keyName = exception.getParameterName();
		}
		return keyName;
	}
	
	/**
	 * Uses the same embedded-first order as getKeyName, so the rule matches the reported name.
	 */
	private static ParameterRule getParameterRule(IAMSecurityException exception){
		ParameterRule parameterRule = exception.getEmbedParameterRule();
		if(Objects.isNull(parameterRule)){
			parameterRule = exception.getParameterRule();
		}
		return parameterRule;
	}
	    
	/**
	 * Looks up the i18n pattern for the key and fills its placeholders in order from args. If the
	 * lookup or formatting fails, the error is printed and the response is still returned with a
	 * null message.
	 */
	public static APIResponseError getErrorResponse(ADSErrorInterface error, String i8NKey, Object...args) {
		String errorMsg = null;
		try {
			errorMsg = MessageFormat.format(I18N.getInstance().getBundle().getString(i8NKey), args);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return new APIResponseError(error, errorMsg);
	}
	
	/**
	 * Maps Java type names to user-facing words: "int" becomes "integer" and "String" becomes
	 * "string". Any other name is returned unchanged.
	 */
	private static String refineDataTypeName(String dataType){
		switch(dataType){
			case "int":
				return "integer";
			case "String":
				return "string";
			default:
				return dataType;
		}	
	}
	// ------- RESPONSE CONSTRUCTS END -------------------------------------

	public static JSONObject constructObjErrorResponse(AdventNetResourceBundle rb, JSONObject object, String errorMessage, Integer objectId){
		// By default, each attribute's JSON key is read from its ATTRIB_LDAP_NAME property.
		return constructObjErrorResponse(rb, object, errorMessage, objectId, "ATTRIB_LDAP_NAME");
	}

	/**
	 * Writes a failure code and errorMessage into the caller's object, then transforms it using
	 * the REST API v2 management profile. errorMessage later goes through rb.getString, so it must
	 * be a bundle key. The method returns null if the transform throws.
	 */
	public static JSONObject constructObjErrorResponse(AdventNetResourceBundle rb, JSONObject object, String errorMessage, Integer objectId, String keyColumnName) {
		JSONObject response = null;
		try {
			object.put(status_code, status_code_failure);
			object.put(status_message, errorMessage);
			response = transformResponse(rb, object, SearchProfileConstants.REST_API_V2_MGMT_PROFILE_ID, objectId, keyColumnName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Builds one response entry per result Hashtable from its USER_VALUES rows. CREATION_MESSAGE
	 * and CREATION_STATUS rows become the status, and every other row becomes an attribute keyed
	 * by its localized display name.
	 */
	public static JSONArray transformResponse(AdventNetResourceBundle rb, ModifyObjectAPIBean bean, ArrayList<Hashtable> resultList) {
		JSONArray resultArray = new JSONArray();
		String statusMessage = "";
		Integer statusCode = 0;
		for(Hashtable resultObj : resultList) {
			JSONObject objectData = new JSONObject();

			ArrayList<Hashtable> values = (ArrayList<Hashtable>)resultObj.get("USER_VALUES");
			for(Hashtable resultAttrib : values) {
				String colName = (String)resultAttrib.get("ATTRIB_COLUMN_NAME");
				String displayName = (String)resultAttrib.get("ATTRIB_DISP_NAME");
				Object value = resultAttrib.get("ATTRIB_VALUE");
				if(colName.equalsIgnoreCase("CREATION_MESSAGE")) {
					statusMessage = value.toString();
				} else if(colName.equalsIgnoreCase("CREATION_STATUS")){
					// SUCCESS or WARNING, in any case, counts as success (1). Anything else,
					// including a null value, counts as failure (0).
					if(value != null && (value.toString().equalsIgnoreCase("SUCCESS") || value.toString().equalsIgnoreCase("WARNING"))) {
						statusCode = status_code_success;
					} else {
						statusCode = status_code_failure;
					} 
				} else {
					objectData.put(rb.getString(displayName), value.toString());
				}
			}

			JSONObject result = constructResponseForObject(objectData, constructStatusObject(rb, statusCode, statusMessage));
			// The bean is optional. When present, it receives each object's status for auditing as
			// soon as that object is built.
			if(bean != null) {
				bean.postActionAuditTriggers(statusCode, statusMessage);
			}
			resultArray.put(result);
		}
		return resultArray;
	}

	/**
	 * Copies only attributes listed for the given search profile and object type, and only when
	 * resultObj holds a non-empty value for them. keyColumnName picks which property of each
	 * attribute row gives the JSON key to read.
	 */
	public static JSONObject transformResponse(AdventNetResourceBundle rb, JSONObject resultObj, Long searchProfileId, Integer objectId, String keyColumnName) throws Exception {
		JSONObject objProps = new JSONObject();
		ArrayList<Properties> selectAttribList = RestAPIMgmtUtil.getSelectAttribList(null, searchProfileId, objectId, null);
		Iterator<Properties> selectedAttribItr = selectAttribList.iterator();

		while(selectedAttribItr.hasNext()) {
			Properties attributeProperties = selectedAttribItr.next();
			String colName = (String) attributeProperties.get(keyColumnName);
			String displayName = (String) attributeProperties.get("ATTRIB_DISP_NAME");
			if(resultObj.has(colName) && !resultObj.getString(colName).isEmpty()) {
				objProps.put(rb.getString(displayName), resultObj.getString(colName));
			}
		}
		
		// A missing message defaults to "-" and a missing or non-numeric code defaults to failure
		// (0).
		String statusMessage = resultObj.optString(status_message, "-");
		Integer statusCode = resultObj.optInt(status_code, status_code_failure);

		JSONObject statusProps = constructStatusObject(rb, statusCode, statusMessage);
		// execution_id, when present, is carried into the status object unchanged.
		if(resultObj.has(execution_id)) {
			statusProps.put(execution_id, resultObj.get(execution_id));
		}

		return constructResponseForObject(objProps, statusProps);
	}
	
	/**
	 * statusMsg is resolved through the bundle, so callers must pass a resource key.
	 */
	public static JSONObject constructStatusObject(AdventNetResourceBundle rb, Integer statusCode, String statusMsg) {
		JSONObject statusObj = new JSONObject();
		statusObj.put(status_code, statusCode);
		statusObj.put(status_message, rb.getString(statusMsg));
		return statusObj;
	}

	/**
	 * Produces {"object": objectData, "status": status}, the per-object shape used by both
	 * transformResponse overloads.
	 */
	public static JSONObject constructResponseForObject(JSONObject objectData, JSONObject status) {
		JSONObject responseObj = new JSONObject();
		responseObj.put(APIResponseUtil.object, objectData);
		responseObj.put(APIResponseUtil.status, status);
		return responseObj;
	}
}
