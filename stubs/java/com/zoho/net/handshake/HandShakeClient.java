/*
 * Stand-in for the vendor framework's handshake client: sends one request line to the running
 * server's handshake server and reads the answering packet.
 */
package com.zoho.net.handshake;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class HandShakeClient {

	private final Socket socket;

	HandShakeClient(Socket socket) {
		this.socket = socket;
	}

	/** Sends the message, returns the server's answer and closes the connection. */
	public HandShakePacket getPingMessageAndExit(String message) throws IOException {
		try {
			PrintWriter out = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			out.println(message);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			return new HandShakePacket(in.readLine());
		} finally {
			socket.close();
		}
	}
}
