/*
 * Stand-in for the vendor's security filter library: the request as the security layer sees it. One
 * wrapper is made per request (getInstance keeps it in a request attribute). Its init() reads what
 * the rules need: the character encoding, the multipart fields and files (the files also go into the
 * request attribute MULTIPART_FORM_REQUEST), the URL rule with its path parameters, the body when a
 * rule checks it, and a CSP nonce; then the wrapper is locked and answers parameters from what it read.
 */
package com.adventnet.iam.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());
	private static final SecureRandom RANDOM = new SecureRandom();

	protected String characterEncoding;
	protected boolean isMultipartRequest;
	protected boolean locked;
	protected Map<String, List<String>> multiPartPostParams;
	protected Map<String, String> dynamicParsedParams;
	private List<UploadedFileItem> multipartFiles;
	private ActionRule urlActionRule;
	private byte[] inputStreamContent;
	private String filteredStreamContent;
	private String cspNonce;

	public SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
		this.characterEncoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8";
		String contentType = request.getContentType();
		this.isMultipartRequest = contentType != null && contentType.toLowerCase().startsWith("multipart/");
	}

	/** The wrapper of this request, made and read on first use. */
	public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
		if (request instanceof SecurityRequestWrapper) {
			return (SecurityRequestWrapper) request;
		}
		Object wrapper = request.getAttribute(SecurityRequestWrapper.class.getName());
		if (wrapper == null) {
			SecurityRequestWrapper securityRequest = new SecurityRequestWrapper(request);
			securityRequest.init();
			wrapper = securityRequest;
		}
		return (SecurityRequestWrapper) wrapper;
	}

	void init() {
		setAttribute(SecurityRequestWrapper.class.getName(), this);
		SecurityUtil.setCurrentRequest(this);
		urlActionRule = RuleSetParser.getURLRule(getRequestURI());
		if (urlActionRule != null) {
			dynamicParsedParams = urlActionRule.getPathParameters(getRequestURI());
		}
		if (isMultipartRequest) {
			parseMultipartRequest();
		} else {
			String contentType = getContentType();
			if (contentType != null && contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				parseRequestBody();
			}
			ParameterRule inputStreamRule = SecurityUtil.getInputStreamRule(this, urlActionRule);
			if (inputStreamRule != null) {
				filteredStreamContent = inputStreamRule.validateParamValue(this, SecurityUtil.INPUTSTREAM_PARAM_NAME, getOriginalInputStreamContent(), null);
			}
		}
		locked = true;
	}

	/** A form body's parameters are parsed by the container; subclasses that change the body parse it here. */
	void parseRequestBody() {
	}

	private void parseMultipartRequest() {
		multiPartPostParams = new LinkedHashMap<String, List<String>>();
		multipartFiles = new ArrayList<UploadedFileItem>();
		try {
			for (Part part : ((HttpServletRequest) getRequest()).getParts()) {
				if (part.getSubmittedFileName() != null) {
					multipartFiles.add(new UploadedFileItem(part));
				} else {
					List<String> values = multiPartPostParams.get(part.getName());
					if (values == null) {
						values = new ArrayList<String>();
						multiPartPostParams.put(part.getName(), values);
					}
					values.add(new String(read(part.getInputStream()), characterEncoding));
				}
			}
			setAttribute("MULTIPART_FORM_REQUEST", multipartFiles);
		} catch (IOException | ServletException | IllegalStateException e) {
			LOGGER.log(Level.WARNING, "Cannot read the multipart request {0} : {1}", new Object[] { getRequestURI(), e.getMessage() });
		}
	}

	public String getCSPNonce() {
		if (cspNonce == null) {
			byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			cspNonce = Base64.getEncoder().encodeToString(bytes);
		}
		return cspNonce;
	}

	public ActionRule getURLActionRule() {
		return urlActionRule;
	}

	public ParameterRule getParameterRule(String paramName) {
		return urlActionRule != null ? urlActionRule.getParameterRule(paramName) : null;
	}

	public List<UploadedFileItem> getMultipartFiles() {
		return multipartFiles;
	}

	/** The body as it came, read once and kept, so that getInputStream serves it again. */
	public String getOriginalInputStreamContent() {
		try {
			if (inputStreamContent == null) {
				inputStreamContent = read(super.getInputStream());
			}
			return new String(inputStreamContent, characterEncoding);
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "Cannot read the body of {0} : {1}", new Object[] { getRequestURI(), e.getMessage() });
			throw new IAMSecurityException("UNABLE_TO_READ_INPUTSTREAM");
		}
	}

	/** The body after the input-stream rule's check and XSS filter, or null when no rule checks it. */
	public String getFilteredStreamContent() {
		return filteredStreamContent;
	}

	protected String getParameterForValidation(String paramName) {
		String[] values = getParameterValuesForValidation(paramName);
		return values != null && values.length > 0 ? values[0] : null;
	}

	protected String[] getParameterValuesForValidation(String paramName) {
		if (multiPartPostParams != null && multiPartPostParams.containsKey(paramName)) {
			return multiPartPostParams.get(paramName).toArray(new String[0]);
		}
		if (dynamicParsedParams != null && dynamicParsedParams.containsKey(paramName)) {
			return new String[] { dynamicParsedParams.get(paramName) };
		}
		return getRequest().getParameterValues(paramName);
	}

	protected String[] getParameterValuesForLogging(String paramName) {
		return getParameterValuesForValidation(paramName);
	}

	protected String[] getOperationParameterValues(String paramName) {
		return getRequest().getParameterValues(paramName);
	}

	String getQueryStringForValidation() {
		return ((HttpServletRequest) getRequest()).getQueryString();
	}

	String getOriginalQueryString() {
		return ((HttpServletRequest) getRequest()).getQueryString();
	}

	@Override
	public String getParameter(String paramName) {
		return locked ? getParameterForValidation(paramName) : super.getParameter(paramName);
	}

	@Override
	public String[] getParameterValues(String paramName) {
		return locked ? getParameterValuesForValidation(paramName) : super.getParameterValues(paramName);
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return inputStreamContent != null ? new CachedServletInputStream(inputStreamContent) : super.getInputStream();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
