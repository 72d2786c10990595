package com.adventnet.sym.adsm.common.server.mail;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.MailServerUtil;
import com.manageengine.ads.fw.mail.MailHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

/**
 * Sends mail through an SMTP server: with the server given (sendMail) or the one of the mail
 * settings (sendAttachedMail), with files attached. The acknowledgement is a resource-bundle key:
 * admp.reports.schedule_report.statmsg.successfully_sent or ...sending_failed.
 */
public class SendMailAPI {

	private static Logger logger = Logger.getLogger(SendMailAPI.class.getName());

	public static final String SENT = "admp.reports.schedule_report.statmsg.successfully_sent";
	public static final String NOT_SENT = "admp.reports.schedule_report.statmsg.sending_failed";

	/**
	 * mailDetails: MAIL_SUBJECT, MAIL_CONTENT, MAIL_IDS (String[]), and for attachments
	 * ATTACHMENT_TYPE "FILE", DIRECTORY_PATH and EXPORT_REPORT_NAMES (the files' names in it).
	 * headers: further header name to value. mailServerProps: MAIL_SERVER, SMTP_PORT,
	 * MAIL_SERVER_USER, MAIL_SERVER_PWD, FROM_ADDRESS, USE_SECURE_CONNECTION (SSL, TLS or none),
	 * HTML_FORMAT; for IS_TEST_MAIL the acknowledgement of a failure carries the server's answer
	 * after the key.
	 */
	public static String sendMail(HashMap mailDetails, Hashtable headers, Properties mailServerProps) {
		try {
			JSONObject serverProps = new JSONObject();
			serverProps.put("MAIL_SETTING_TYPE", "SMTP");
			serverProps.putOpt("SERVER_NAME", mailServerProps.getProperty("MAIL_SERVER"));
			serverProps.putOpt("PORT", mailServerProps.getProperty("SMTP_PORT"));
			serverProps.putOpt("USER_NAME", mailServerProps.getProperty("MAIL_SERVER_USER"));
			serverProps.putOpt("PASSWORD", mailServerProps.getProperty("MAIL_SERVER_PWD"));
			serverProps.putOpt("CONNECTION_SECURITY", mailServerProps.getProperty("USE_SECURE_CONNECTION"));
			String[] mailIds = (String[]) mailDetails.get("MAIL_IDS");
			ArrayList files = "FILE".equals(mailDetails.get("ATTACHMENT_TYPE")) ? (ArrayList) mailDetails.get("EXPORT_REPORT_NAMES") : null;
			send(serverProps, mailServerProps.getProperty("FROM_ADDRESS"), mailIds, (String) mailDetails.get("MAIL_SUBJECT"), (String) mailDetails.get("MAIL_CONTENT"),
					!"false".equalsIgnoreCase(mailServerProps.getProperty("HTML_FORMAT")), (String) mailDetails.get("DIRECTORY_PATH"), files, headers);
			return SENT;
		} catch (Exception e) {
			logger.log(Level.WARNING, "The mail was not sent", e);
			return "true".equalsIgnoreCase(mailServerProps.getProperty("IS_TEST_MAIL")) ? NOT_SENT + ": " + e.getMessage() : NOT_SENT;
		}
	}

	/**
	 * Sends a mail through the server of the mail settings to each address of mailIds (Cc ccMailIds),
	 * with the files of directoryPath attached; without a subject, the settings' test mail
	 * (ads.admin.server_settings.mail_settings.test_subject and ...test_message.plain_text).
	 * mailServerProps, when given, are the settings' mail properties to use instead of the stored
	 * ones. Answers STATUS (the acknowledgement) and, for each address, SUCCESS or FAILURE.
	 */
	public static Map<String, String> sendAttachedMail(ArrayList<String> mailIds, ArrayList<String> fileNames, String directoryPath, String subject, AdventNetResourceBundle rb,
			String content, ArrayList<String> ccMailIds, Properties mailServerProps, Long loginId) {
		Map<String, String> status = new LinkedHashMap<String, String>();
		for (String mailId : mailIds) {
			status.put(mailId, "FAILURE");
		}
		try {
			JSONObject serverProps = MailHandler.getMailSettings();
			if (mailServerProps != null) {
				for (String name : mailServerProps.stringPropertyNames()) {
					serverProps.put(name, mailServerProps.getProperty(name));
				}
			}
			if (!"SMTP".equalsIgnoreCase(serverProps.optString("MAIL_SETTING_TYPE"))) {
				status.put("STATUS", NOT_SENT);
				return status;
			}
			if (subject == null) {
				subject = rb.getString("ads.admin.server_settings.mail_settings.test_subject");
				content = rb.getString("ads.admin.server_settings.mail_settings.test_message.plain_text");
			}
			Hashtable headers = new Hashtable();
			if (ccMailIds != null && !ccMailIds.isEmpty()) {
				headers.put("Cc", String.join(",", ccMailIds));
			}
			Address[] refused = send(serverProps, serverProps.optString("FROM_MAIL_ID", null), mailIds.toArray(new String[mailIds.size()]), subject, content == null ? "" : content,
					serverProps.optBoolean("ENABLE_HTML_FORMAT", true), directoryPath, fileNames, headers);
			for (String mailId : mailIds) {
				status.put(mailId, "SUCCESS");
			}
			for (Address address : refused) {
				status.put(((InternetAddress) address).getAddress(), "FAILURE");
			}
			status.put("STATUS", refused.length == mailIds.size() ? NOT_SENT : SENT);
		} catch (Exception e) {
			logger.log(Level.WARNING, "The mail of " + loginId + " was not sent", e);
			status.put("STATUS", NOT_SENT);
		}
		return status;
	}

	/** Sends the message; answers the addresses that the server refused while taking the others. */
	private static Address[] send(JSONObject serverProps, String from, String[] mailIds, String subject, String content, boolean isHTML, String directoryPath, ArrayList files,
			Hashtable headers) throws Exception {
		Properties properties = MailServerUtil.getMailProperties(serverProps, false);
		Session session = Session.getInstance(properties);
		MimeMessage message = new MimeMessage(session);
		if (from != null && !from.isEmpty()) {
			message.setFrom(new InternetAddress(from));
		}
		for (String mailId : mailIds) {
			message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(mailId.trim()));
		}
		message.setSubject(subject == null ? "" : subject, "UTF-8");
		if (headers != null) {
			for (Object name : headers.keySet()) {
				message.setHeader(name.toString(), headers.get(name).toString());
			}
			if (headers.get("Cc") != null) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(headers.get("Cc").toString()));
			}
		}
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(content == null ? "" : content, "UTF-8", isHTML ? "html" : "plain");
		multipart.addBodyPart(body);
		for (int i = 0; files != null && i < files.size(); i++) {
			File file = new File(directoryPath, files.get(i).toString());
			if (file.isFile()) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(file);
				multipart.addBodyPart(attachment);
			} else {
				logger.log(Level.WARNING, "No file {0} to attach", file);
			}
		}
		message.setContent(multipart);
		message.saveChanges();
		Transport transport = session.getTransport("smtp");
		try {
			String user = serverProps.optString("USER_NAME", "");
			if (user.isEmpty()) {
				transport.connect();
			} else {
				transport.connect(user, serverProps.optString("PASSWORD", ""));
			}
			transport.sendMessage(message, message.getAllRecipients());
			return new Address[0];
		} catch (SendFailedException e) {
			if (e.getValidSentAddresses() == null || e.getValidSentAddresses().length == 0) {
				throw e;
			}
			ArrayList<Address> refused = new ArrayList<Address>();
			for (Address[] addresses : new Address[][] { e.getInvalidAddresses(), e.getValidUnsentAddresses() }) {
				if (addresses != null) {
					refused.addAll(Arrays.asList(addresses));
				}
			}
			return refused.toArray(new Address[refused.size()]);
		} finally {
			transport.close();
		}
	}
}
