/*
 * Stand-in for the vendor framework's log forwarder: sends each audited event as one syslog message
 * (RFC 5424, facility user, severity notice, the event's JSON as the message) over UDP to the
 * syslog server that conf/logforward.conf of the server home names (host, port). With no server
 * named the event is only logged.
 */
package com.manageengine.ads.fw.logforward;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LogForwarderAPI {

	private static final Logger LOGGER = Logger.getLogger(LogForwarderAPI.class.getName());
	private static final LogForwarderAPI INSTANCE = new LogForwarderAPI();
	/** facility user (1) * 8 + severity notice (5) */
	private static final int PRIORITY = 13;

	private LogForwarderAPI() {
	}

	public static LogForwarderAPI getInstance() {
		return INSTANCE;
	}

	/** Sends the event to the configured syslog server; answers whether it was sent. */
	public boolean sendMessage(JSONObject message) {
		Properties settings = readSettings();
		String host = settings.getProperty("host", "").trim();
		String port = settings.getProperty("port", "").trim();
		if (host.isEmpty() || port.isEmpty()) {
			LOGGER.log(Level.FINE, "No syslog server configured; event not forwarded: {0}", message);
			return false;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String localHost;
		try {
			localHost = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			localHost = "-";
		}
		String line = "<" + PRIORITY + ">1 " + format.format(new Date()) + " " + localHost + " "
				+ settings.getProperty("appname", "admp") + " - - - " + (message == null ? "{}" : message.toString());
		byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), Integer.parseInt(port)));
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot forward the event to " + host + ":" + port, e);
			return false;
		}
	}

	private static Properties readSettings() {
		Properties settings = new Properties();
		String home = System.getProperty("server.home", System.getProperty("app.home"));
		if (home == null) {
			return settings;
		}
		File conf = new File(home, "conf" + File.separator + "logforward.conf");
		if (conf.isFile()) {
			try (InputStream in = new FileInputStream(conf)) {
				settings.load(in);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Cannot read " + conf, e);
			}
		}
		return settings;
	}
}
