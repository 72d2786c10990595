/*
 * Stand-in for the vendor framework's handshake helper: the port is the setting "port" of
 * <app.home>/conf/handshake.conf, the same file that the program's start reads for its server.
 */
package com.zoho.net.handshake;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import com.zoho.conf.Configuration;

public class HandShakeUtil {

	public static int getPort() throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(Configuration.getString("app.home") + "/conf/handshake.conf")) {
			props.load(in);
		}
		return Integer.parseInt(props.getProperty("port").trim());
	}

	/** A client connected to the handshake server on the host, or null when none answers there. */
	public static HandShakeClient getHandShakeClient(String host) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, getPort()), 5000);
		} catch (IOException e) {
			socket.close();
			return null;
		}
		return new HandShakeClient(socket);
	}
}
