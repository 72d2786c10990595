/*
 * Converts permission-change result codes into resource-bundle message keys or localized text. It
 * also gathers native error codes from a NativeError handler into a comma-separated string. Codes
 * listed here map to specific messages. Any other code falls back to a generic key, and the
 * localized form of that key includes the numeric code.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class FileServerMgmtErrorHandler {

    public static Long SUCCESS = 0L;

    public static Long ACCESS_DENIED = 5L;

    public static Long ACE_ALREADY_EXISTS = -1L;

    public static Long ACE_NOT_EXISTS = -2L;

    public static Long ACE_INVALID = -3L;

    public static Long UNAUTHORIZED_USER = -10L;

    public static Long UNAUTHORIZED_PERMISSION = -20L;

    public static Long SOME_NATIVE_ERROR = -30L;

    /**
     * Compares with Long.equals, so any boxed Long with the same value matches; a null code
     * throws.
     */
    public static String getErrorMessage(Long errorCode) {
	String errorMessage = "";
	if (errorCode.equals(SUCCESS)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.succesfully_modified";
	} else if (errorCode.equals(ACCESS_DENIED)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.access_denied_error_occured_while_setting_permission";
	} else if (errorCode.equals(ACE_ALREADY_EXISTS)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_already_exists_while_setting_permission";
	} else if (errorCode.equals(ACE_NOT_EXISTS)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_donot_exists_while_setting_permission";
	} else if (errorCode.equals(ACE_INVALID)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_invlaid_while_setting_permission";
	} else if (errorCode.equals(UNAUTHORIZED_USER)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.unauthorized_user";
	} else if (errorCode.equals(UNAUTHORIZED_PERMISSION)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.permission_unauthorized";
	} else {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission";
	}

	return errorMessage;
    }

    /**
     * Same mapping as getErrorMessage, except the already-exists and not-found codes, which get
     * keys about the permission itself rather than the attempt to set it.
     */
    public static String getErrorMessageForMoreInfo(Long errorCode) {
	String errorMessage = "";
	if (errorCode.equals(SUCCESS)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.succesfully_modified";
	} else if (errorCode.equals(ACCESS_DENIED)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.access_denied_error_occured_while_setting_permission";
	} else if (errorCode.equals(ACE_ALREADY_EXISTS)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.perm_already_exists";
	} else if (errorCode.equals(ACE_NOT_EXISTS)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.specified_perm_cannot_be_found";
	} else if (errorCode.equals(ACE_INVALID)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.warning.ace_invlaid_while_setting_permission";
	} else if (errorCode.equals(UNAUTHORIZED_USER)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.unauthorized_user";
	} else if (errorCode.equals(UNAUTHORIZED_PERMISSION)) {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.permission_unauthorized";
	} else {
	    errorMessage = "admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission";
	}

	return errorMessage;
    }

    // to get the error codes from Error Handler for Native errors
    public static String getErrorCodes(Object key, NativeError errHdlr) {
	StringBuilder errCodeBuilder = new StringBuilder();
	try {
	    // Each entry is a Hashtable whose "ERROR_CODE" value, if present, is a String.
	    ArrayList<Hashtable> errorList = errHdlr.getErrorList(key);

	    if ((errorList != null) && (!errorList.isEmpty())) {
		Iterator<Hashtable> errListItr = errorList.iterator();

		String errorCode = null;
		while (errListItr.hasNext()) {
		    Hashtable hashtable = errListItr.next();
		    errorCode = (String) hashtable.get("ERROR_CODE");
		    if (errorCode != null) {
			// A comma goes only before the second and later codes, e.g. entries "5", none, "87"
			// give "5,87"; entries without a code add nothing.
			errCodeBuilder.append(errCodeBuilder.length() > 0 ? ","
				//No I18N
				+ errorCode : errorCode);
		    }
		}
	    }
	} catch (Exception e) {
	    // The failure is swallowed, and the codes collected before it are still returned, which
	    // may be an empty string.
	    e.printStackTrace();
	}
	return errCodeBuilder.toString();
    }

    // to get the error message based on the error code and message
    public static String getErrorMessage(AdventNetResourceBundle rb,
	    Long errorCode) {
	String errorMessage = "";
	String errorMessageKey = getErrorMessage(errorCode);
	// Only codes without their own key reach this branch, and only they have the number formatted
	// in as the first argument, e.g. -30 is passed as the text "-30".
	if (errorMessageKey
		.equalsIgnoreCase("admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission")) {
	    errorMessage = MessageFormat.format(
		    rb
			    .getString("admp.mgmt.fileserver.perm_mgmt.error_occured_while_setting_permission_error_code"),
		    Long.toString(errorCode));
	} else {
	    errorMessage = rb.getString(errorMessageKey);
	}
	return errorMessage;
    }

    public static Long getErrorCode(String errorCode) {
	// hex 7b is 123
	if (errorCode.equalsIgnoreCase("7b")) {
	    // There is no constant for 123, so passing it to getErrorMessage gives the generic message
	    // with "123" formatted in.
	    return 123L;
	}

	// Any other string, including another hex code, maps to SOME_NATIVE_ERROR; a null argument
	// throws.
	return SOME_NATIVE_ERROR;
    }

}
