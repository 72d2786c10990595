/*
 * Exposes the management actions on users and OUs (unlock, password reset, enable, disable,
 * delete, move, department, manager, single user creation, OU deletion) as static request
 * handlers that each return a JSON array string, the way MComputerMgmtAPIcall does for computers:
 * the commit listener reads the request's records, checks the technician's authorization, and
 * either commits them or marks them all denied; both end with getFormattedResult.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class MUserMgmtAPIcall {

	public static String unlockUser(HttpServletRequest request) throws Exception {
		return run(new MUnlockCommitListener(request), null);
	}

	public static String resetPwd(HttpServletRequest request) throws Exception {
		return run(new MResetPwdCommitListener(request), null);
	}

	/** The isEnable attribute picks the action, as MComputerMgmtAPIcall.enableComputer sets it. */
	public static String enableUser(HttpServletRequest request) throws Exception {
		request.setAttribute("isEnable", "true");
		return run(new MEnableDisableCommitListener(request), null);
	}

	public static String disableUser(HttpServletRequest request) throws Exception {
		request.setAttribute("isEnable", "false");
		return run(new MEnableDisableCommitListener(request), null);
	}

	public static String deleteUser(HttpServletRequest request) throws Exception {
		return run(new MDeleteCommitListener(request), null);
	}

	public static String deleteOU(HttpServletRequest request) throws Exception {
		return run(new MDeleteCommitListener(request), "ou");
	}

	public static String moveUser(HttpServletRequest request) throws Exception {
		return run(new MMoveCommitListener(request), null);
	}

	public static String modifyDepartment(HttpServletRequest request) throws Exception {
		return run(new MModifyDepartmentCommitListener(request), null);
	}

	public static String modifyManager(HttpServletRequest request) throws Exception {
		return run(new MModifyManagerCommitListener(request), null);
	}

	/**
	 * The creation listener reads the technician from the session, so the request's sign-in is
	 * put there first, as MGroupMgmtAPIcall does for the workflow request it raises.
	 */
	public static String createUser(HttpServletRequest request) throws Exception {
		HttpSession session = request.getSession();
		session.setAttribute("ADMP_AUTH_OBJECT", request.getAttribute("ADMP_AUTH_OBJECT"));
		session.setAttribute("ADMP_SESSION_LOGIN_ID", request.getAttribute("ADMP_SESSION_LOGIN_ID"));
		return run(new MCreateSingleUserCommitListener(request), null);
	}

	private static String run(MobileCommitListener listener, String objectType) throws Exception {
		if (objectType != null) {
			listener.setObjectType(objectType);
		}
		listener.getInputRecords();
		if (!listener.checkAuthorization()) {
			listener.fillResultFormat();
		} else {
			listener.commitMobileRequest();
		}
		return listener.getFormattedResult().toString();
	}
}
