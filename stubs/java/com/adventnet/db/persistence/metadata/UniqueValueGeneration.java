/*
 * Stand-in for the vendor's persistence library: how a column's values are generated; here the
 * PostgreSQL sequence behind a BIGSERIAL / identity column.
 */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String generatorName;

	public UniqueValueGeneration(String generatorName) {
		this.generatorName = generatorName;
	}

	/** The sequence's name. */
	public String getGeneratorName() {
		return generatorName;
	}
}
