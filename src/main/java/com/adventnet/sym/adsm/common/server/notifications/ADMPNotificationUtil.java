package com.adventnet.sym.adsm.common.server.notifications;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the product's own notification mails (an HTML message) through the mail server of the mail
 * settings.
 */
public class ADMPNotificationUtil {

	private static final Logger LOGGER = Logger.getLogger(ADMPNotificationUtil.class.getName());

	/**
	 * Sends the mail to the addresses in toMailIds (separated by commas); templateName, module and
	 * feature (resource keys) say which notification it is in the log. Returns whether it was sent.
	 */
	public static boolean sendNotificationMail(String domainName, String templateName, String subject, String message, String toMailIds, String module, String feature,
			AdventNetResourceBundle rb) {
		if (toMailIds == null || toMailIds.trim().isEmpty()) {
			LOGGER.log(Level.INFO, "{0}: no recipient", rb.getString(templateName));
			return false;
		}
		try {
			org.json.JSONObject settings = MailServerUtil.getMailServerSettings();
			Properties properties = MailServerUtil.getMailProperties(settings, false);
			final String user = settings.optString("USER_NAME", "");
			final String password = settings.optString("PASSWORD", "");
			Session session = user.isEmpty() ? Session.getInstance(properties) : Session.getInstance(properties, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
			MimeMessage mail = new MimeMessage(session);
			mail.setFrom(new InternetAddress(settings.optString("FROM_MAIL_ID")));
			mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toMailIds));
			mail.setSubject(subject, "UTF-8");
			mail.setContent(message, "text/html; charset=UTF-8");
			Transport.send(mail);
			LOGGER.log(Level.INFO, "{0} ({1} / {2}, {3}) sent to {4}", new Object[] { rb.getString(templateName), rb.getString(module), rb.getString(feature), domainName, toMailIds });
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, rb.getString(templateName) + " could not be sent to " + toMailIds, e);
			return false;
		}
	}
}
