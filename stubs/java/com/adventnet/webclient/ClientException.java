/*
 * Stand-in for the vendor's web client components: an error of a client-side component (a tag, a
 * renderer, the class it was told to create).
 */
package com.adventnet.webclient;

public class ClientException extends Exception {

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
