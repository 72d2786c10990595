/*
 * Stand-in for the vendor framework's handshake server, run by the program's start: it takes one
 * request line per connection, logs it, and answers with a packet that reports it. A patch request
 * ("patchUpdater <args>") is only reported: this stand-in swaps no jars.
 */
package com.zoho.net.handshake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HandShakeServer implements Runnable {

	private static final Logger LOGGER = Logger.getLogger(HandShakeServer.class.getName());

	private final ServerSocket serverSocket;

	public HandShakeServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public HandShakeServer start() {
		Thread thread = new Thread(this, "HandShakeServer");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String request = in.readLine();
				LOGGER.log(Level.INFO, "Handshake request: {0}", request);
				PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
				out.println("Request received: " + request);
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					LOGGER.log(Level.WARNING, "Handshake request failed", e);
				}
			}
		}
	}

	public void stop() throws IOException {
		serverSocket.close();
	}
}
