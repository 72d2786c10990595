/*
 * Stand-in for the vendor's security filter library: the Redis commands the throttles use, run on a
 * connection that RedisUtil takes from the configured pool.
 */
package com.zoho.security.cache;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisCacheAPI {

	/** Adds value to the counter under key (0 reads it) and returns the new count. */
	public static long incrementAndGetValue(String key, int value, CacheConfiguration cacheConfiguration) {
		Jedis jedis = connect(cacheConfiguration);
		try {
			return jedis.incrBy(key, value);
		} finally {
			jedis.close();
		}
	}

	/** Lets key expire at the given Unix time in milliseconds. */
	public static long pexpireAt(String key, long unixTimeInMillis, CacheConfiguration cacheConfiguration) {
		Jedis jedis = connect(cacheConfiguration);
		try {
			return jedis.pexpireAt(key, unixTimeInMillis);
		} finally {
			jedis.close();
		}
	}

	private static Jedis connect(CacheConfiguration cacheConfiguration) {
		Jedis jedis = RedisUtil.getConnection(cacheConfiguration);
		if (jedis == null) {
			throw new JedisConnectionException("No Redis connection for pool " + cacheConfiguration.getPoolName());
		}
		return jedis;
	}
}
