/*
 * Tests single rule classes built from XML snippets by the xml helper: a header rule, an
 * encryption rule, throttle parsing, the cleanup of cached locks and the image checks. Tests that
 * touch shared state restore it: the current request is cleared in finally, the surviving lock
 * entry is removed and the temporary files are deleted. The descriptor check lists /proc/self/fd,
 * so it needs a system that has that directory, as Linux does.
 */
package com.adventnet.iam.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zoho.security.dos.TimeFrame;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The rules that the throttles, payload encryption and upload checks rest on. */
public class SecurityRulesTest {

	private static Element xml(String text) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
	}

	@Test
	public void headerRuleChecksEachPartAndReadsTheCurrentRequest() throws Exception {
		HeaderRule rule = new GeneralRequestHeaderRule(xml("<header name='X-Ids' type='int' range='1-100' split=','/>"));
		// With split=',' each part is checked as an int in 1 to 100, and for "5,7" the returned
		// value is the last part, "7".
		assertEquals("7", rule.validate(null, "5,7"));
		try {
			// 700 is out of range, and the exception names the header rather than the failing
			// part.
			rule.validate(null, "5,700");
			fail();
		} catch (IAMSecurityException e) {
			assertEquals("OUT_OF_RANGE", e.getErrorCode());
			assertEquals("X-Ids", e.getParameterName());
		}
		try {
			// "x" is not an int, so this gives a parse error instead of a range error.
			rule.validate(null, "5,x");
			fail();
		} catch (IAMSecurityException e) {
			assertEquals("UNABLE_TO_PARSE_DATA_TYPE", e.getErrorCode());
		}

		// A dynamic proxy answers getHeader("X-Ids") with "3,4" and returns null for every other
		// call, which is enough to act as a request with no servlet container.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getHeader".equals(method.getName()) && "X-Ids".equals(args[0]) ? "3,4" : null);
		// getHeaderValue reads from the request set through SecurityUtil.setCurrentRequest, and
		// once that is cleared it gives null.
		SecurityUtil.setCurrentRequest(request);
		try {
			assertEquals("3,4", rule.getHeaderValue());
		} finally {
			SecurityUtil.setCurrentRequest(null);
		}
		assertNull(rule.getHeaderValue());
	}

	@Test
	public void encryptionRuleNeedsAScopeButNoProvider() throws Exception {
		EncryptionProtectionRule rule = new EncryptionProtectionRule(xml(
				"<encryption-protection name='pek' scope='org' algorithm='AES' size='256' mode='GCM' padding='NoPadding'><encrypted-value regex='[A-Za-z0-9+/=]+'/></encryption-protection>"));
		// A scope is required but a provider is not: this rule has a null provider, and its
		// algorithm, mode and padding are joined with slashes.
		assertNull(rule.getEncryptionProvider());
		assertEquals("AES/GCM/NoPadding", rule.getAlgorithmWithModeAndPadding());
		try {
			new EncryptionProtectionRule(xml("<encryption-protection name='pek' algorithm='AES'/>"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("scope must be defined"));
		}
	}

	@Test
	public void throttlesParseTheirWindowsAndSlidingOnesNeedAThreshold() throws Exception {
		// Durations become millisecond map keys: 90s is 90000 and 1h is 3600000. window='sliding'
		// applies to both throttles of the group.
		ThrottlesRule rule = new ThrottlesRule(xml("<throttles key='api' window='sliding'><throttle duration='90s' threshold='20'/><throttle duration='1h' threshold='500'/></throttles>"));
		Map<Long, ThrottleRule> throttles = rule.getThrottleRuleMap();
		assertEquals(2, throttles.size());
		assertEquals(ThrottlesRule.Windows.SLIDING, throttles.get(90000L).getWindow());
		assertEquals(500, throttles.get(3600000L).getThreshold());
		try {
			// A sliding throttle without a threshold is refused while parsing, but a fixed one,
			// the default when window is absent, is accepted without it.
			new ThrottlesRule(xml("<throttles key='api' window='sliding'><throttle duration='1m'/></throttles>"));
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("SLIDING"));
		}
		assertEquals(ThrottlesRule.Windows.FIXED, new ThrottlesRule(xml("<throttles key='api'><throttle duration='1m'/></throttles>"))
				.getThrottleRuleMap().get(60000L).getWindow());
	}

	@Test
	public void lockCleanupKeepsOnlySlidingLocksStillInForce() {
		long now = System.currentTimeMillis();
		ThrottleRule sliding = new SlidingWindowThrottleRule("1m", 5);
		ThrottleRule fixed = new FixedWindowThrottleRule("1m", 5);
		// LOCKINFO_CACHE is a static cache, so the test removes the entry it leaves behind to keep
		// it from other tests.
		LRUCacheMap<String, AccessInfoLock> locks = LockInfoExpiryHandler.LOCKINFO_CACHE;
		locks.put("fixed", new FixedWindowAccessInfoLock(null, fixed, now, new TimeFrame(now - 1000, now + 60000, 6)));
		locks.put("slidingNow", new SlidingWindowAccessInfoLock(null, sliding, now, new TimeFrame(now - 1000, now + 60000, 6)));
		locks.put("slidingPast", new SlidingWindowAccessInfoLock(null, sliding, now - 120000, new TimeFrame(now - 120000, now - 60000, 6)));

		// The cleanup drops the fixed lock even though its time frame is still running, and the
		// sliding lock whose frame ended a minute ago. Only the sliding lock still in force
		// remains.
		new LockInfoExpiryHandler().run();

		assertEquals(1, locks.getAllEntriesSet().size());
		assertEquals("slidingNow", locks.getAllEntriesSet().iterator().next().getKey());
		locks.remove("slidingNow");
	}

	@Test
	public void imageChecksRefuseTooLargeOrForeignData() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", png);
		// The limit is a pixel count: 120 × 80 = 9600 passes and 9599 is refused.
		assertTrue(ImageUtil.checkDimensions(new ByteArrayInputStream(png.toByteArray()), 120 * 80, 1));
		try {
			ImageUtil.checkDimensions(new ByteArrayInputStream(png.toByteArray()), 120 * 80 - 1, 1);
			fail();
		} catch (IAMSecurityException e) {
			assertEquals("IMAGE_DIMENSIONS_EXCEEDED", e.getErrorCode());
		}
		try {
			// A data URL whose payload is not accepted as an image gives the unsupported-format
			// code.
			ImageUtil.getBufferedImageWithDimensionsCheck("data:image/png;base64,bm90IGFuIGltYWdl");
			fail();
		} catch (IAMSecurityException e) {
			assertEquals("UNSUPPORTED_IMAGE_FORMAT", e.getErrorCode());
		}
		assertFalse(SecurityUtil.isValid(""));
	}

	/** An image file read, or refused, is closed again: no descriptor of this process still points at it. */
	@Test
	public void imageFileClosedAfterItsCheck() throws Exception {
		File image = File.createTempFile("photo", ".png");
		File text = File.createTempFile("photo", ".txt");
		try {
			ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", image);
			Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
			assertEquals(120, ImageUtil.getBufferedImageWithDimensionsCheck(image).getWidth());
			// A count of zero after the successful read means the file was closed again.
			assertEquals(0, openDescriptors(image));
			try {
				ImageUtil.getBufferedImageWithDimensionsCheck(text);
				fail();
			} catch (IAMSecurityException e) {
				assertEquals("UNSUPPORTED_IMAGE_FORMAT", e.getErrorCode());
			}
			// The refused text file is also closed, so the error path releases its descriptor too.
			assertEquals(0, openDescriptors(text));
		} finally {
			image.delete();
			text.delete();
		}
	}

	private static long openDescriptors(File file) throws Exception {
		// toRealPath resolves links in the temp path, so it compares equal to the targets that the
		// descriptor links point at.
		Path target = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// Entries that cannot be read, such as a descriptor closed during the listing,
					// count as no match.
					return Files.readSymbolicLink(fd).equals(target);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}
}
