/*
 * Stand-in for the vendor framework's captcha: the check of the captcha on a sign-in. No captcha is
 * drawn here; when whoever drew one for the session keeps its text as the session attribute
 * CAPTCHA_TEXT, the sign-in must carry the same text (request parameter captcha, ignoring case),
 * and the drawn text is used up.
 */
package com.manageengine.ads.fw.captcha;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class CaptchaUtil {

	private CaptchaUtil() {
	}

	public static void verifyCaptchaOnLogin(String loginName, String domainName, HttpServletRequest request) throws LoginException {
		HttpSession session = request.getSession(false);
		Object drawn = session == null ? null : session.getAttribute("CAPTCHA_TEXT");
		if (drawn == null) {
			return;
		}
		session.removeAttribute("CAPTCHA_TEXT");
		String typed = request.getParameter("captcha");
		if (typed == null || !typed.equalsIgnoreCase(drawn.toString())) {
			throw new LoginException("ads.captcha.invalid_captcha");
		}
	}
}
