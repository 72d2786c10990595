/*
 * Stand-in for the vendor's connection pool: a pooled connection, whose close() gives the
 * physical connection back to the pool (see RelationalAPI).
 */
package com.zoho.cp;

import java.sql.Connection;

public interface LogicalConnection extends Connection {

	/** The driver's own connection behind this pooled one. */
	Connection getPhysicalConnection();
}
