package com.adventnet.sym.adsm.common.webclient.groups;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The status text of a change of group memberships. The callers collect the errors of the groups
 * that failed (Hashtables with ERROR_MESSAGE, a resource key or text, and NATIVE_ERROR_MESSAGE, as
 * NativeError and LocalizedException give them; an empty Hashtable stands for a group that was
 * skipped) and count the groups tried and the groups that failed.
 */
public class GroupErrorHandler {

	private GroupErrorHandler() {
	}

	/**
	 * The status of adding to ("add") or removing from (any other action) totalCount groups of
	 * which failedCount failed: success when none failed, failure when all failed, partial success
	 * otherwise; followed by the errors' texts. Removing from the object's primary group
	 * (primaryGroup, when it is among groupNames) is named as the reason it cannot be done.
	 */
	public static String handleModifyGroupError(ArrayList<Hashtable> errorList, int totalCount, AdventNetResourceBundle rb, ArrayList groupNames, String primaryGroup, String action, int failedCount) {
		return handleModifyGroupError(errorList, totalCount, rb, groupNames, primaryGroup, action, failedCount, null);
	}

	/** As above; the groups the technician may not change (unAuthorizedGroups) are listed after. */
	public static String handleModifyGroupError(ArrayList<Hashtable> errorList, int totalCount, AdventNetResourceBundle rb, ArrayList groupNames, String primaryGroup, String action, int failedCount, ArrayList unAuthorizedGroups) {
		boolean isAdd = "add".equalsIgnoreCase(action);
		StringBuilder message = new StringBuilder();
		if (failedCount <= 0) {
			message.append(rb.getString(isAdd ? "admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_success" : "admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_success"));
		} else if (failedCount >= totalCount) {
			message.append(rb.getString(isAdd ? "admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_failed" : "admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_failed"));
		} else {
			message.append(rb.getString(isAdd ? "admp.mgmt.mod_grp_attribs.statmsg.addtogroup_operation_partial_success" : "admp.mgmt.mod_grp_attribs.statmsg.removegroup_operation_partial_success"));
		}
		String errors = getErrorText(errorList, rb);
		if (failedCount > 0 && !errors.isEmpty()) {
			message.append(" : ").append(errors);
		}
		if (!isAdd && failedCount > 0 && primaryGroup != null && !primaryGroup.isEmpty() && groupNames != null && groupNames.contains(primaryGroup)) {
			message.append(". ").append(MessageFormat.format(rb.getString("admp.mgmt.mod_grp_attribs.statmsg.cannot_remove_primary_group"), primaryGroup));
		}
		if (unAuthorizedGroups != null && !unAuthorizedGroups.isEmpty()) {
			message.append(". ").append(rb.getString("admp.mgmt.not_authorized_groups_msg")).append(unAuthorizedGroups.toString());
		}
		return message.append(". ").toString();
	}

	/** The status of setting the primary group: the errors' texts, or successMessage when there are none. */
	public static String setPrimaryGroupStatusMessage(ArrayList<Hashtable> errorList, String successMessage, AdventNetResourceBundle rb) {
		String errors = getErrorText(errorList, rb);
		if (errors.isEmpty()) {
			return successMessage == null || successMessage.isEmpty() ? "" : successMessage + ". ";
		}
		return errors + ". ";
	}

	private static String getErrorText(ArrayList<Hashtable> errorList, AdventNetResourceBundle rb) {
		if (errorList == null || errorList.isEmpty()) {
			return "";
		}
		ArrayList<Hashtable> errors = new ArrayList<Hashtable>();
		for (Hashtable details : errorList) {
			if (details != null && !details.isEmpty()) {
				errors.add(details);
			}
		}
		if (errors.isEmpty()) {
			return "";
		}
		String text = new LocalizedException(errors).getMsgFromDetails(rb);
		return text == null ? "" : text;
	}
}
