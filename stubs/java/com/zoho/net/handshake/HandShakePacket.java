/*
 * Stand-in for the vendor framework's handshake protocol: one packet is one line of text.
 */
package com.zoho.net.handshake;

public class HandShakePacket {

	private final String message;

	public HandShakePacket(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return message;
	}
}
