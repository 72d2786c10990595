/*
 * Stand-in for the vendor's cache library: the limits of a Redis connection pool.
 */
package com.zoho.cache.cg;

public class RedisPoolConfig {

	final int db;
	final int maxTotal;
	final int readTimeoutInMillis;
	final int connectionTimeoutInMillis;
	final long maxWaitTimeInMillis;

	public RedisPoolConfig(int db, int maxTotal, int readTimeoutInMillis, int connectionTimeoutInMillis, long maxWaitTimeInMillis) {
		this.db = db;
		this.maxTotal = maxTotal;
		this.readTimeoutInMillis = readTimeoutInMillis;
		this.connectionTimeoutInMillis = connectionTimeoutInMillis;
		this.maxWaitTimeInMillis = maxWaitTimeInMillis;
	}
}
