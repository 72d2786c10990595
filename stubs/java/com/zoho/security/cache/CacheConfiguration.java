/*
 * Stand-in for the vendor's security filter library: which Redis pool, category, shard and database
 * a cache user works on, and the pool's limits. The Redis server itself is the one that
 * com.zoho.cache.cg.RedisConnectionPoolHandler reads from the settings.
 */
package com.zoho.security.cache;

public class CacheConfiguration {

	private final String poolName;
	private final String category;
	private final int shard;
	private final int db;
	private final int maxTotal;
	private final int readTimeoutInMilliSeconds;
	private final int connectionTimeoutInMilliSeconds;
	private final long maxWaitTimeinMilliSeconds;

	public CacheConfiguration(String poolName, String category, int shard, int db, int maxTotal, int readTimeoutInMilliSeconds,
			int connectionTimeoutInMilliSeconds, long maxWaitTimeinMilliSeconds) {
		this.poolName = poolName;
		this.category = category;
		this.shard = shard;
		this.db = db;
		this.maxTotal = maxTotal;
		this.readTimeoutInMilliSeconds = readTimeoutInMilliSeconds;
		this.connectionTimeoutInMilliSeconds = connectionTimeoutInMilliSeconds;
		this.maxWaitTimeinMilliSeconds = maxWaitTimeinMilliSeconds;
	}

	public String getPoolName() {
		return poolName;
	}

	public String getCategory() {
		return category;
	}

	public int getShard() {
		return shard;
	}

	public int getDb() {
		return db;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	public int getReadTimeoutInMilliSeconds() {
		return readTimeoutInMilliSeconds;
	}

	public int getConnectionTimeoutInMilliSeconds() {
		return connectionTimeoutInMilliSeconds;
	}

	public long getMaxWaitTimeinMilliSeconds() {
		return maxWaitTimeinMilliSeconds;
	}
}
