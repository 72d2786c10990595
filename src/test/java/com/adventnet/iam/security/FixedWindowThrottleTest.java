/*
 * Checks that a fixed-window throttle keeps its count in Redis, shared by two access-info objects
 * built for one client key, so each sees the other's accesses. The test needs a Redis server on
 * the local default port. It reads the counter key directly to confirm both the count and its
 * expiry.
 */
package com.adventnet.iam.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.security.cache.CacheConfiguration;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import redis.clients.jedis.Jedis;

/** Two servers count one client's accesses through Redis; the throttle locks once the shared count passes its threshold. */
public class FixedWindowThrottleTest {

	@Test
	public void locksAfterItsLimitCountedInRedis() throws Exception {
		ThrottlesRule rule = new ThrottlesRule(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<throttles key='login'><throttle duration='10m' threshold='5'/></throttles>")))
				.getDocumentElement());
		CacheConfiguration cache = new CacheConfiguration("security", "throttles", 0, 0, 8, 2000, 2000, 2000);
		// The nanosecond suffix gives each run a fresh counter, so accesses left by an earlier run
		// in the same window cannot add up.
		String clientKey = "login_test_" + System.nanoTime();
		DbCacheFixedAccessInfo serverA = new DbCacheFixedAccessInfo(clientKey, rule, cache);
		DbCacheFixedAccessInfo serverB = new DbCacheFixedAccessInfo(clientKey, rule, cache);
		long now = System.currentTimeMillis();

		for (int i = 0; i < 3; i++) {
			assertNull(serverA.tryLock(now, 1));
		}
		assertNull(serverB.tryLock(now, 1));
		assertNull(serverB.tryLock(now, 1));
		// Three accesses on A and two on B make five, which is the threshold. This sixth access
		// passes it, so B returns a lock.
		AccessInfoLock lock = serverB.tryLock(now, 1);
		assertNotNull("the sixth access of the client passes the threshold of 5", lock);
		assertEquals(ThrottlesRule.Windows.FIXED, lock.getViolatedThrottleWindow());
		// A's seventh access locks too, since the count it reads already includes B's accesses.
		assertNotNull("server A sees the count that server B added", serverA.tryLock(now, 1));

		// The key joins the client key, the 10-minute window in ms and the window start rounded
		// down to it; for example, now = 1,234,567 gives a start of 1,200,000.
		String redisKey = clientKey + "_600000_" + (now - now % 600000);
		try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
			// The count is seven because the two locking accesses were counted as well.
			assertEquals("7", jedis.get(redisKey));
			long ttl = jedis.pttl(redisKey);
			assertTrue("the count expires when its window ends: " + ttl, ttl > 0 && ttl <= 600000);
		}
	}
}
