/*
 * Stand-in for the vendor's Microsoft 365 client library: the HTTP methods of a REST API request.
 */
package com.manageengine.o365.server.restapi;

public enum RestMethod {
	GET, POST, PUT, PATCH, DELETE
}
