/*
 * Runs on its own thread: the constructor takes the request's values, and run reads the gateway
 * file, builds the JSON body, posts it once and logs the response code. Any exception is logged
 * rather than thrown to the caller.
 */
package com.adventnet.sym.adsm.common.server.pushnotification;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Tells the mobile app of the technician that a workflow request reached a state (the workflow
 * status id): the notification (request id, state and the data given) is posted as JSON to the
 * push gateway of conf/pushnotification.properties (url) in the server home; without a gateway no
 * notification is sent.
 */
public class PushNotificationTrigger extends Thread {

	private static final Logger LOGGER = Logger.getLogger(PushNotificationTrigger.class.getName());

	private final Long loginId;
	private final long workflowStatusId;
	private final Long requestId;
	private final JSONObject data;
	private final AdventNetResourceBundle rb;

	public PushNotificationTrigger(Long loginId, long workflowStatusId, Long requestId, JSONObject data, AdventNetResourceBundle rb) {
		super("PushNotificationTrigger");
		this.loginId = loginId;
		this.workflowStatusId = workflowStatusId;
		this.requestId = requestId;
		this.data = data;
		this.rb = rb;
	}

	@Override
	public void run() {
		try {
			// The path is server.home, or the working directory when that property is unset, plus
			// conf/pushnotification.properties. A missing file ends the run at INFO level.
			File conf = new File(System.getProperty("server.home", "."), "conf" + File.separator + "pushnotification.properties");
			if (!conf.isFile()) {
				LOGGER.log(Level.INFO, "No push gateway configured; request {0} not pushed", requestId);
				return;
			}
			Properties gateway = new Properties();
			// The file is closed by try-with-resources before any network call starts.
			try (InputStream in = new FileInputStream(conf)) {
				gateway.load(in);
			}
			JSONObject notification = new JSONObject();
			notification.put("LOGIN_ID", loginId);
			notification.put("WORKFLOW_STATUS_ID", workflowStatusId);
			notification.put("REQUEST_ID", requestId);
			notification.put("DATA", data);
			// Without a url entry, getProperty gives null, new URL(null) throws, and the outer
			// catch logs it.
			HttpURLConnection connection = (HttpURLConnection) new URL(gateway.getProperty("url")).openConnection();
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(notification.toString().getBytes(StandardCharsets.UTF_8));
				}
				// The status is only logged, never checked, so an error status ends the thread
				// just as a success does.
				LOGGER.log(Level.INFO, "Push notification of request {0}: {1}", new Object[] { requestId, connection.getResponseCode() });
			} finally {
				// Runs in finally, so the connection is released even when writing the body or
				// reading the status throws.
				connection.disconnect();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "The push notification of request " + requestId + " could not be sent", e);
		}
	}
}
