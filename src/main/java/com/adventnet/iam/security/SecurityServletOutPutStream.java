/*
 * Passes servlet output through to a wrapped stream, or, when ResponseUtil reports payload
 * encryption enabled, holds every written byte in an in-memory buffer instead. A caller can then
 * read the buffer through getResponseAsByteArray and send the final bytes through writeToSuper.
 * The pass-through or buffering choice is made once, on the first write, flush or close, and is
 * kept for all later calls. Write-listener and readiness calls always go to the wrapped stream.
 */
package com.adventnet.iam.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

public class SecurityServletOutPutStream extends ServletOutputStream {

	private StringBuilder response = new StringBuilder();
	ServletOutputStream servletOutputStream = null;

	/**
	 * Null until the first write, flush or close decides it, then fixed; once true, every later
	 * write goes to the buffer.
	 */
	private Boolean encryptResponsePayload = null;
	private boolean closed = false;

	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

	private static final Logger LOGGER = Logger.getLogger(SecurityServletOutPutStream.class.getName());

	SecurityServletOutPutStream(ServletOutputStream servletOutputStream) {
		this.servletOutputStream = servletOutputStream;
	}

	private boolean isCopyResponseNeeded() {
		if (encryptResponsePayload == null) {
			// If close comes before any write, closed is already true, so the result is false and
			// close reaches the wrapped stream.
			encryptResponsePayload = !closed && ResponseUtil.isResponsePayloadEncryptionEnabled();
		}
		return encryptResponsePayload;
	}

	public byte[] getResponseAsByteArray() {
		return byteArrayOutputStream.toByteArray();
	}

	@Override
	public void write(int b) throws IOException {
		if (isCopyResponseNeeded()) {
			byteArrayOutputStream.write(b);
		} else {
			servletOutputStream.write(b);
		}
	}

	@Override
	public void write(byte[] buf) throws IOException {
		if (isCopyResponseNeeded()) {
			byteArrayOutputStream.write(buf);
		} else {
			servletOutputStream.write(buf);
		}
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
		if (isCopyResponseNeeded()) {
			byteArrayOutputStream.write(buf, off, len);
		} else {
			servletOutputStream.write(buf, off, len);
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		// Setting closed first only matters when nothing was written yet; when buffering, the
		// wrapped stream stays open so writeToSuper can use it.
		if (!isCopyResponseNeeded()) {
			servletOutputStream.close();
		}
	}

	@Override
	public void flush() throws IOException {
		if (!isCopyResponseNeeded()) {
			servletOutputStream.flush();
		}
	}

	@Override
	public void setWriteListener(WriteListener listener) {
		servletOutputStream.setWriteListener(listener);
	}

	@Override
	public boolean isReady() {
		return servletOutputStream.isReady();
	}

	/**
	 * Writes, flushes and closes the wrapped stream in one call, so only the first call can
	 * deliver output; IO errors are logged, not thrown.
	 */
	public void writeToSuper(byte[] value) {
		try {
			servletOutputStream.write(value, 0, value.length);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE,
					"Payload Encryption :: Error writing encrypted data to response OutputStream :: {0}",
					ex.getMessage());
		} finally {
			try {
				servletOutputStream.flush();
				servletOutputStream.close();
			} catch (IOException ex) {
				LOGGER.log(Level.SEVERE, "Error closing ServletOutputStream : {0}", ex.getMessage());
			}
		}
	}
}
