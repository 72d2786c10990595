/*
 * Starts an embedded Jetty server with one servlet. The servlet wraps each request in
 * SecurityRequestDecryptionWrapper and echoes the name and note parameters, the query string and
 * the body joined by "|", or the error code when the wrapper throws. Each test encrypts a query
 * and body with a fresh key and sends that key, encrypted under the filter's public key, in the
 * payload key header. It then compares the echoed text.
 */
package com.adventnet.iam.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A request whose query string and body are encrypted with the client's key arrives decrypted. */
public class PayloadDecryptionTest {

	private static Server server;
	private static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the connector after
		// start.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				try {
					// An IAMSecurityException from building or reading the wrapper is written as
					// the response body, so the tests compare error codes as plain text.
					SecurityRequestDecryptionWrapper request = new SecurityRequestDecryptionWrapper(req);
					resp.getWriter().print(request.getParameter("name") + "|" + request.getParameter("note") + "|" + request.getQueryString() + "|"
							+ IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
				} catch (IAMSecurityException e) {
					resp.getWriter().print(e.getErrorCode());
				}
			}
		}), "/echo");
		server.setHandler(context);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void decryptsQueryAndBodyWithTheClientsKey() throws Exception {
		byte[] key = EncryptUtil.generateEncryptionKey();
		String keyHeader = EncryptUtil.encryptEncryptionKey(EncryptUtil.appendTimeToEncryptionKey(key), SecurityFilterProperties.getPublicKey());
		String response = post(EncryptUtil.encrypt("name=alice%20smith&x=1", key), keyHeader, EncryptUtil.encrypt("note=hello+world".getBytes(StandardCharsets.UTF_8), key));
		// The parameters come back URL-decoded, with both %20 and + as a space, while the query
		// string and body come back only decrypted, still in their encoded form.
		assertEquals("alice smith|hello world|name=alice%20smith&x=1|note=hello+world", response);
	}

	@Test
	public void refusesAnExpiredKeyAndAForeignOne() throws Exception {
		byte[] key = EncryptUtil.generateEncryptionKey();
		ByteBuffer old = ByteBuffer.allocate(9 + key.length);
		// The key blob is built by hand as an 8-byte time, one '-' byte and then the key, which is
		// why 9 bytes are added to the key length. The time is set an hour back so the key is too
		// old.
		old.putLong(System.currentTimeMillis() - 3600000L).put((byte) '-').put(key);
		String expiredHeader = EncryptUtil.encryptEncryptionKey(old.array(), SecurityFilterProperties.getPublicKey());
		assertEquals("UNABLE_TO_DECRYPT", post(EncryptUtil.encrypt("name=bob", key), expiredHeader, null));

		String header = EncryptUtil.encryptEncryptionKey(EncryptUtil.appendTimeToEncryptionKey(key), SecurityFilterProperties.getPublicKey());
		// This header carries a current, valid key, but the query was encrypted with a different
		// fresh key, so decryption fails with the same code.
		assertEquals("UNABLE_TO_DECRYPT", post(EncryptUtil.encrypt("name=bob", EncryptUtil.generateEncryptionKey()), header, null));
	}

	private static String post(String query, String keyHeader, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/echo?" + query).openConnection();
		connection.setRequestMethod("POST");
		// Every request sends the encrypted key in this header. The form content type lets the
		// decrypted body be read as the note parameter.
		connection.setRequestProperty(SecurityUtil.PAYLOAD_ENCRYPTION_KEY_HEADER, keyHeader);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			// A null body still opens and closes the output stream, so the POST goes out with an
			// empty body.
			if (body != null) {
				out.write(body);
			}
		}
		// HttpURLConnection throws on an error status, so the tests rely on the servlet answering
		// normally even when decryption fails.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			IOUtils.copy(in, content);
			return content.toString("UTF-8");
		}
	}
}
