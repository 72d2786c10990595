/*
 * Stand-in for the vendor's security filter library: a request body that has been read already,
 * served again from memory.
 */
package com.adventnet.iam.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class CachedServletInputStream extends ServletInputStream {

	private final ByteArrayInputStream content;

	public CachedServletInputStream(byte[] content) {
		this.content = new ByteArrayInputStream(content);
	}

	public CachedServletInputStream(String content, String characterEncoding) {
		this(content.getBytes(Charset.forName(characterEncoding)));
	}

	@Override
	public int read() {
		return content.read();
	}

	@Override
	public boolean isFinished() {
		return content.available() == 0;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		throw new IllegalStateException("The cached body is read synchronously");
	}
}
