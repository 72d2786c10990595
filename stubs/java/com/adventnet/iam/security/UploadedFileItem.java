/*
 * Stand-in for the vendor's security filter library: a file uploaded in a multipart request, saved to
 * a temporary file, with the names, types and hash that the upload checks use.
 */
package com.adventnet.iam.security;

import com.zoho.waf.api.ma.FileScanResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.servlet.http.Part;

import org.apache.commons.codec.binary.Hex;

public class UploadedFileItem {

	private final String fieldName;
	private final String fileName;
	private final String requestContentType;
	private final File uploadedFile;
	private final String fileHash;
	private final String detectedContentType;

	UploadedFileItem(Part part) throws IOException {
		this.fieldName = part.getName();
		this.fileName = new File(part.getSubmittedFileName()).getName();
		this.requestContentType = part.getContentType();
		this.uploadedFile = File.createTempFile("upload", ".tmp");
		this.uploadedFile.deleteOnExit();
		try (InputStream in = part.getInputStream()) {
			Files.copy(in, uploadedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		try (InputStream in = Files.newInputStream(uploadedFile.toPath())) {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				digest.update(buffer, 0, n);
			}
			this.fileHash = Hex.encodeHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		try (InputStream in = new BufferedInputStream(Files.newInputStream(uploadedFile.toPath()))) {
			String guessed = URLConnection.guessContentTypeFromStream(in);
			this.detectedContentType = guessed != null ? guessed : URLConnection.guessContentTypeFromName(fileName);
		}
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getExtension() {
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 ? fileName.substring(dot + 1) : "";
	}

	public String getRequestContentType() {
		return requestContentType;
	}

	public String getDetectedContentType() {
		return detectedContentType;
	}

	public String getFileHash() {
		return fileHash;
	}

	public File getUploadedFile() {
		return uploadedFile;
	}

	public File getUploadedFileForValidation() {
		return uploadedFile;
	}

	/** The results of a malware scan of the file; no scanner runs here, so there are none. */
	public List<FileScanResult> getFileScanResults() {
		return null;
	}
}
