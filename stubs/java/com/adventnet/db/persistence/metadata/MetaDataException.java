/*
 * Stand-in for the vendor's persistence library: a failure to read or change table metadata.
 */
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetaDataException(String message) {
		super(message);
	}

	public MetaDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
