/*
 * Stand-in for the vendor's security filter library: the helpers its rules share: value checks, URL
 * decoding, the XSS filters (jsoup safelists by name), the request that the current thread works on,
 * the payload encryption key of a request, the service's signature for calls to the security server,
 * and the set of Tor exit addresses that the threat feed fills.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.roaringbitmap.longlong.Roaring64NavigableMap;

public class SecurityUtil {

	/** the name under which rules refer to the request body */
	static final String INPUTSTREAM_PARAM_NAME = "zoho-inputstream";
	/** the request header that carries the payload encryption key, encrypted with the service's public key */
	static final String PAYLOAD_ENCRYPTION_KEY_HEADER = "X-Payload-Encryption-Key";

	private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();

	/** the Tor exit addresses (IPUtil.IP_LONG) of the last threat feed, or null before the first */
	public static volatile Roaring64NavigableMap torIPBitMap = null;

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public static boolean isValid(Object value) {
		if (value instanceof String) {
			return isValid((String) value);
		}
		if (value instanceof Collection) {
			return !((Collection<?>) value).isEmpty();
		}
		return value != null;
	}

	/** The non-empty, trimmed parts of value split at delimiter; null when value is empty. */
	public static List<String> getStringAsList(String value, String delimiter) {
		if (!isValid(value)) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (String part : value.split(Pattern.quote(delimiter))) {
			if (isValid(part)) {
				list.add(part.trim());
			}
		}
		return list;
	}

	/** The URL-decoded value, or null when it is not validly encoded. */
	static String decode(String value, String characterEncoding) {
		try {
			return URLDecoder.decode(value, characterEncoding);
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return null;
		}
	}

	static String getFileAsString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static long getRequestContentLength(HttpServletRequest request) {
		return request.getContentLengthLong();
	}

	static ParameterRule getInputStreamRule(SecurityRequestWrapper request, ActionRule actionRule) {
		return actionRule != null ? actionRule.getParameterRule(INPUTSTREAM_PARAM_NAME) : null;
	}

	/**
	 * The value cleaned by the named filter: "none" keeps text only, "simpletext", "basic" and
	 * "relaxed" keep the HTML that jsoup's safelists of those names allow.
	 */
	public static String filterXSS(SecurityRequestWrapper request, String value, String filterName) {
		Safelist safelist;
		if ("none".equalsIgnoreCase(filterName)) {
			safelist = Safelist.none();
		} else if ("simpletext".equalsIgnoreCase(filterName)) {
			safelist = Safelist.simpleText();
		} else if ("basic".equalsIgnoreCase(filterName)) {
			safelist = Safelist.basic();
		} else if ("relaxed".equalsIgnoreCase(filterName)) {
			safelist = Safelist.relaxed();
		} else {
			throw new IAMSecurityException("INVALID_CONFIGURATION", request != null ? request.getRequestURI() : null, null, null, null, null);
		}
		return Jsoup.clean(value, safelist);
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT_REQUEST.get();
	}

	static void setCurrentRequest(HttpServletRequest request) {
		CURRENT_REQUEST.set(request);
	}

	/**
	 * The AES key and IV of the request's encrypted payload: the header X-Payload-Encryption-Key
	 * holds them encrypted with the service's public key (EncryptUtil.encryptEncryptionKey), behind
	 * the time they were made when payload.key.expiry.millis is set.
	 */
	public static byte[] getPayloadEncryptionKey(HttpServletRequest request) throws Exception {
		String encryptedKey = request.getHeader(PAYLOAD_ENCRYPTION_KEY_HEADER);
		if (!isValid(encryptedKey)) {
			throw new IAMSecurityException("PAYLOAD_ENCRYPTION_KEY_MISSING");
		}
		byte[] key = EncryptUtil.decryptEncryptionKey(encryptedKey, SecurityFilterProperties.getPrivateKey());
		long expiry = SecurityFilterProperties.getPayloadEncryptionKeyExpiry();
		return EncryptUtil.checkValidityAndGetEncryptionKey(key, expiry > 0, expiry);
	}

	/** "service:time:signature", the time signed by the service's private key (SHA256withRSA, Base64). */
	public static String sign() throws Exception {
		String data = SecurityFilterProperties.getServiceName() + ":" + System.currentTimeMillis();
		PrivateKey privateKey = KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SecurityFilterProperties.getPrivateKey())));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(privateKey);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return data + ":" + Base64.getEncoder().encodeToString(signature.sign());
	}
}
