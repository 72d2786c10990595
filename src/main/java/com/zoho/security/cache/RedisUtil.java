/*
 * Hands out Redis connections from named pools and registers each pool the first time a
 * configuration needs it. getConnection chooses between two paths by the configuration's shard. A
 * nonzero shard registers a category pool keyed by a name built from pool name, category, shard
 * and db. Shard zero registers one pool per db number. Two static synchronized maps record what is
 * registered and act as a double-checked guard: callers test a map without the lock, the init
 * method tests again under it, so concurrent first calls register a pool once, and errors are
 * logged rather than thrown.
 */
package com.zoho.security.cache;

import com.zoho.cache.cg.RedisPoolConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;

public class RedisUtil {
    private static final Logger LOGGER = Logger.getLogger(RedisUtil.class.getName());
    /**
     * Maps a db number to the pool name registered for it; because the key is the db alone, the
     * first configuration to use a db fixes the pool name that every later non-sharded request for
     * that db gets.
     */
    private static Map<Integer, String> dbVsPoolName = Collections.synchronizedMap(new HashMap<>());
    /**
     * Maps each registered sharded pool name to its category; only the keys are read, as the
     * already-registered check.
     */
    private static Map<String, String> poolNamevsCategory = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * Registers a pool for the configuration's db unless one exists; the map entry is added only
     * after initialize returns, so a failed call leaves the db unregistered and the next request
     * tries again.
     */
    private static void initRedisConnectionPoolHandler(String categoryPoolDbname, CacheConfiguration cacheConfiguration) {
        try {
            synchronized(dbVsPoolName) {
                if(!dbVsPoolName.containsKey(cacheConfiguration.getDb())) {
                    com.zoho.cache.cg.RedisConnectionPoolHandler.initialize(categoryPoolDbname, cacheConfiguration.getMaxTotal(), cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getDb(), cacheConfiguration.getConnectionTimeoutInMilliSeconds(), cacheConfiguration.getMaxWaitTimeinMilliSeconds());
                    dbVsPoolName.put(cacheConfiguration.getDb(), categoryPoolDbname);
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler for db ''{0}'' : {1}", new Object[]{cacheConfiguration.getDb(), e.getMessage()});
        }
    }
    
    /**
     * Same check-then-register pattern for a sharded category pool, configured with the
     * configuration's db, pool size and timeouts; the name is recorded only after registration
     * succeeds.
     */
    private static void initRedisCategoryPoolname(String categoryPoolname, CacheConfiguration cacheConfiguration) {
        try {
            synchronized(poolNamevsCategory) {
                if(!poolNamevsCategory.containsKey(categoryPoolname)) {
                    RedisPoolConfig poolConfig = new RedisPoolConfig(cacheConfiguration.getDb(), cacheConfiguration.getMaxTotal(), cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getConnectionTimeoutInMilliSeconds(), cacheConfiguration.getMaxWaitTimeinMilliSeconds());
                    com.zoho.cache.cg.RedisConnectionPoolHandler.initCategoryPoolname(categoryPoolname, cacheConfiguration.getCategory(), poolConfig);
                    poolNamevsCategory.put(categoryPoolname, cacheConfiguration.getCategory());
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler for category ''{0}'' and poolCategoryname ''{1}'': {2}", new Object[]{cacheConfiguration.getCategory(), categoryPoolname, e.getMessage()});
        }
    }

    public static Jedis getConnection(CacheConfiguration cacheConfiguration) {
        Jedis jedis = null;
        if(cacheConfiguration.getShard() != 0) {
            // For example pool name "p", category "c", shard 2 and db 5 give "p_c_2_5", so each
            // distinct combination gets its own registration.
            String categoryShardPoolDbname = cacheConfiguration.getPoolName()+"_"+cacheConfiguration.getCategory()+"_"+cacheConfiguration.getShard()+"_"+cacheConfiguration.getDb();
            try {
                // Unlocked fast-path check; initRedisCategoryPoolname repeats it under the lock
                // before registering.
                if(!poolNamevsCategory.containsKey(categoryShardPoolDbname)) {
                    initRedisCategoryPoolname(categoryShardPoolDbname, cacheConfiguration);
                }
                jedis = com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisConnection(categoryShardPoolDbname, cacheConfiguration.getShard());
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in getting redis pool ''{0}'' connection. Category : {1}. Shard : {2}. Error-msg: {3}", new Object[]{categoryShardPoolDbname, cacheConfiguration.getCategory(), cacheConfiguration.getShard(), e.getMessage()});
            }
        }
        else {
            String categoryPoolDbname = cacheConfiguration.getPoolName()+"_"+cacheConfiguration.getCategory()+"_"+cacheConfiguration.getDb();
            try {
                if(!dbVsPoolName.containsKey(cacheConfiguration.getDb())) {
                    initRedisConnectionPoolHandler(categoryPoolDbname, cacheConfiguration);
                }
                // Looks the name up by db instead of using categoryPoolDbname, so the name
                // registered first for this db is the one used.
                jedis = com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisConnection(dbVsPoolName.get(cacheConfiguration.getDb()));
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception in getting redis pool ''{0}'' connection. Db : {1}. Error-msg: {2}", new Object[]{categoryPoolDbname, cacheConfiguration.getDb(), e.getMessage()});
            }
        }
        
        // Null when the lookup threw; the error has already been logged.
        return jedis;
    }
    
    /**
     * Takes a connection from the handler's default pool with no registration step; returns null
     * if that call throws.
     */
    public static Jedis getConnection() {
        Jedis jedis = null;
        try {
            jedis = com.zoho.cache.cg.RedisConnectionPoolHandler.getRedisConnection();
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in getting default redis pool connection : {0}", new Object[]{e.getMessage()});
        }
        return jedis;
    }
}
