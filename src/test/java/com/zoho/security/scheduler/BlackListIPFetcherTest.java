/*
 * A local com.sun HttpServer stands in for the security server at the feed path. It records the
 * Authorization header it receives and serves whatever body the AtomicReference holds, so the test
 * can change the reply between runs. The system property points BlackListIPFetcher at it. Three
 * runs check, in order: a first load, a repeat of the same feed, and a failed fetch, each against
 * the static SecurityUtil.torIPBitMap.
 */
package com.zoho.security.scheduler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

/** The threat feed is fetched from the security server that the setting names (here a local one) with the service's signature. */
public class BlackListIPFetcherTest {

	@Test
	public void loadsTorExitAddressesFromTheSecurityServer() throws Exception {
		// Two well-formed addresses and two malformed entries; the cardinality check later expects
		// only the two addresses.
		AtomicReference<String> body = new AtomicReference<String>("{\"TOR_EXIT_NODE\":[\"185.220.101.7\",\"10.1.2.3\",\"not-an-ip\",\"300.1.1.1\"]}");
		AtomicReference<String> authorization = new AtomicReference<String>();
		HttpServer securityServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		securityServer.createContext("/appsense/tip/ipcategory", exchange -> {
			authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
			// An empty body gives status 503 with length -1, meaning no response body; any other
			// body is sent with 200 and its byte length.
			exchange.sendResponseHeaders(body.get().isEmpty() ? 503 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		securityServer.start();
		// Set before the first run and cleared in finally, so later tests do not reach this
		// stopped server.
		System.setProperty("security.server.host", "http://127.0.0.1:" + securityServer.getAddress().getPort());
		try {
			new BlackListIPFetcher().run();
			Roaring64NavigableMap torIPs = SecurityUtil.torIPBitMap;
			assertTrue(authorization.get().startsWith("SystemAuth admp:"));
			assertTrue(torIPs.contains(IPUtil.IP_LONG("185.220.101.7")));
			assertTrue(torIPs.contains(IPUtil.IP_LONG("10.1.2.3")));
			assertFalse(torIPs.contains(IPUtil.IP_LONG("185.220.101.8")));
			assertTrue(torIPs.getLongCardinality() == 2);

			new BlackListIPFetcher().run();
			// assertSame checks reference identity, so the test fails if a new bitmap replaced the
			// old one, even one with equal contents.
			assertSame("an unchanged feed is not loaded again", torIPs, SecurityUtil.torIPBitMap);

			body.set("");
			new BlackListIPFetcher().run();
			// The 503 reply must leave the bitmap from the first run in place.
			assertSame("a failed fetch keeps the last addresses", torIPs, SecurityUtil.torIPBitMap);
		} finally {
			System.clearProperty("security.server.host");
			securityServer.stop(0);
		}
	}
}
