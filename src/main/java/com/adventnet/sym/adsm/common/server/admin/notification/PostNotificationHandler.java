package com.adventnet.sym.adsm.common.server.admin.notification;

import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;

/**
 * What follows the commit notification of a workflow request once it went out: the passwords that
 * the request's reset-password tasks set, which the notification carried, are cleared from the
 * request's stored inputs.
 */
public class PostNotificationHandler {

	private final WFViewRequest request;
	private final boolean clearResetPasswords;

	public PostNotificationHandler(WFViewRequest request, boolean clearResetPasswords) {
		this.request = request;
		this.clearResetPasswords = clearResetPasswords;
	}

	/** Called by the notification trigger after the notification was sent. */
	public void executePostNotificationActions() {
		if (clearResetPasswords && request.getIsResetPasswordAction()) {
			request.deletePasswordFromDBForResetPasswordAction();
		}
	}
}
