/*
 * Stand-in for the vendor's persistence library: the DataObject the code builds and changes.
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {

	private static final long serialVersionUID = 1L;

	public WritableDataObject() {
	}
}
