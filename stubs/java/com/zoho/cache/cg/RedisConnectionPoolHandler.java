/*
 * Stand-in for the vendor's cache library: named Jedis connection pools on the Redis server given by
 * redis.host and redis.port in ${server.home}/conf/redis.properties (a system property of the same
 * name wins). This machine has one Redis server, so every shard of a category lives on it.
 */
package com.zoho.cache.cg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class RedisConnectionPoolHandler {

	private static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());
	private static final String DEFAULT_POOL = "default";
	private static final Map<String, JedisPool> POOLS = new ConcurrentHashMap<String, JedisPool>();
	private static Properties settings;

	public static synchronized void initialize(String poolName, int maxTotal, int readTimeoutInMillis, int db, int connectionTimeoutInMillis,
			long maxWaitTimeInMillis) {
		if (!POOLS.containsKey(poolName)) {
			POOLS.put(poolName, createPool(new RedisPoolConfig(db, maxTotal, readTimeoutInMillis, connectionTimeoutInMillis, maxWaitTimeInMillis)));
		}
	}

	public static synchronized void initCategoryPoolname(String poolName, String category, RedisPoolConfig poolConfig) {
		if (!POOLS.containsKey(poolName)) {
			POOLS.put(poolName, createPool(poolConfig));
			LOGGER.log(Level.INFO, "Redis pool {0} created for category {1}", new Object[] { poolName, category });
		}
	}

	public static Jedis getRedisConnection(String poolName) {
		JedisPool pool = POOLS.get(poolName);
		if (pool == null) {
			throw new IllegalStateException("Redis pool " + poolName + " is not initialized");
		}
		return pool.getResource();
	}

	public static Jedis getRedisConnection(String poolName, int shard) {
		return getRedisConnection(poolName);
	}

	public static Jedis getRedisConnection() {
		synchronized (RedisConnectionPoolHandler.class) {
			if (!POOLS.containsKey(DEFAULT_POOL)) {
				POOLS.put(DEFAULT_POOL, createPool(new RedisPoolConfig(0, 8, 2000, 2000, 2000)));
			}
		}
		return getRedisConnection(DEFAULT_POOL);
	}

	private static JedisPool createPool(RedisPoolConfig config) {
		GenericObjectPoolConfig<Jedis> poolConfig = new GenericObjectPoolConfig<Jedis>();
		poolConfig.setMaxTotal(config.maxTotal);
		poolConfig.setMaxWait(Duration.ofMillis(config.maxWaitTimeInMillis));
		return new JedisPool(poolConfig, setting("redis.host"), Integer.parseInt(setting("redis.port")), config.connectionTimeoutInMillis,
				config.readTimeoutInMillis, null, config.db, null);
	}

	private static synchronized String setting(String name) {
		if (settings == null) {
			settings = new Properties();
			File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "redis.properties");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					settings.load(in);
				} catch (IOException e) {
					LOGGER.log(Level.SEVERE, "Cannot read " + file, e);
				}
			}
		}
		String value = System.getProperty(name, settings.getProperty(name));
		if (value == null) {
			throw new IllegalStateException("The setting " + name + " is missing from conf/redis.properties");
		}
		return value;
	}
}
