/*
 * Stand-in for the vendor framework's mail: sending through a mail provider's API (mail settings of
 * type "API"). No provider API can be had here: the message is built as the provider would send it
 * (From FROM_MAIL_ID, To TO_ADDRESSES, SUBJECT, MESSAGE as HTML unless ENABLE_HTML_FORMAT is false,
 * the file DIRECTORY_PATH + FILE_NAME attached as ATTACHMENT_NAME) and written as a .eml file to the
 * outbox folder mail/outbox of the server home.
 */
package com.manageengine.ads.fw.mail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;

public class MailAction {

	private MailAction() {
	}

	/** The file the message went to. */
	public static File sendMail(JSONObject mailSettings, JSONObject serverProps) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		String from = serverProps.optString("FROM_MAIL_ID", null);
		if (from != null && !from.isEmpty()) {
			message.setFrom(new InternetAddress(from));
		}
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailSettings.getString("TO_ADDRESSES")));
		message.setSubject(mailSettings.optString("SUBJECT", ""), "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		body.setText(mailSettings.optString("MESSAGE", ""), "UTF-8", mailSettings.optBoolean("ENABLE_HTML_FORMAT", true) ? "html" : "plain");
		multipart.addBodyPart(body);
		if (mailSettings.has("FILE_NAME")) {
			File file = new File(mailSettings.optString("DIRECTORY_PATH", ""), mailSettings.getString("FILE_NAME"));
			if (file.isFile()) {
				MimeBodyPart attachment = new MimeBodyPart();
				attachment.attachFile(file);
				attachment.setFileName(mailSettings.optString("ATTACHMENT_NAME", file.getName()));
				multipart.addBodyPart(attachment);
			}
		}
		message.setContent(multipart);
		message.saveChanges();
		File outbox = new File(System.getProperty("server.home", "."), "mail" + File.separator + "outbox");
		outbox.mkdirs();
		File out = File.createTempFile("mail-", ".eml", outbox);
		try (OutputStream os = new FileOutputStream(out)) {
			message.writeTo(os);
		}
		return out;
	}
}
