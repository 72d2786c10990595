/*
 * Wraps an HTTP request whose query string and body arrive encrypted, decrypting both once in the
 * constructor with a key taken from the request and parsing the plain text as form-urlencoded
 * pairs into one shared name-to-values map. The constructor decrypts before calling init(), and
 * parseData fills the map from the query string first, so body values added later by
 * parseRequestBody follow them under the same name. Parameter lookups for validation, logging and
 * the operation parameter check that map before falling back to the superclass. While locked, the
 * query string, parameter map and input stream are served from the decrypted copies rather than
 * the raw request.
 */
package com.adventnet.iam.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;

public class SecurityRequestDecryptionWrapper extends SecurityRequestWrapper {

    private static final Logger LOGGER = Logger.getLogger(SecurityRequestDecryptionWrapper.class.getName());
    
    /**
     * Maps each name to its values in parse order, query string first; it stays null until
     * parseData sees valid data, which is why every reader null-checks it.
     */
    private Map<String, List<String>> formURLEncodedPostParams;
    private String queryString;

    /**
     * Decrypted body bytes; left null for GET, for a non-positive content length, or when the raw
     * stream was empty.
     */
    private byte[] requestBody;

    public SecurityRequestDecryptionWrapper(HttpServletRequest request) {
        super(request);
        // Decryption runs first so queryString, requestBody and the parsed map are already set
        // when init() runs.
        decryptRequestPayload(request);
        init();
    }

    private void decryptRequestPayload(HttpServletRequest request) {

        long startTime = System.currentTimeMillis();
        try {
            byte[] encryptionKey = SecurityUtil.getPayloadEncryptionKey(request);

            LOGGER.log(Level.FINE, "Payload Encryption :: Original QueryString : {0}", request.getQueryString());

            // The whole query string is one ciphertext; its plain text is what validation sees and
            // what getQueryString returns once locked.
            queryString = EncryptUtil.decrypt(request.getQueryString(), encryptionKey);

            LOGGER.log(Level.FINE, "Payload Encryption :: Decrypted QueryString : {0}", queryString);

            parseData(queryString);
            // The raw stream is consumed here, so any later body read has to come from requestBody
            // instead of the request.
            if (!"GET".equalsIgnoreCase(request.getMethod()) && SecurityUtil.getRequestContentLength(request) > 0) {
                try {
					byte[] encryptedData = IOUtils.toByteArray(request.getInputStream());
					if (encryptedData.length > 0) {
						requestBody = EncryptUtil.decrypt(encryptedData, encryptionKey);
					}
        		} catch (IOException ex) {
            		LOGGER.log(Level.SEVERE, "Error while fetching the stream content from Request URI : {0} , {1}",
                    new Object[] { request.getRequestURI(), ex.getMessage()});
            		throw new IAMSecurityException("UNABLE_TO_READ_INPUTSTREAM");
        		}
            }

            LOGGER.log(Level.FINE, "Payload Encryption :: Time taken for Request Payload Decryption : {0} ms",
                    (System.currentTimeMillis() - startTime));
        } catch (Exception ex) {
            // Any failure in key lookup, decryption, reading or parsing is logged and surfaces as
            // UNABLE_TO_DECRYPT, aborting construction.
            LOGGER.log(Level.SEVERE, "Unable to decrypt the Request Payload, Error : {0}", ex.getMessage());
            throw new IAMSecurityException("UNABLE_TO_DECRYPT");
        }
    }
    /**
     * Decodes the decrypted body with characterEncoding, trims surrounding whitespace and feeds it
     * to parseData, adding to the map the query string already filled; does nothing when there is
     * no body.
     */
    void parseRequestBody() {
        if (requestBody != null) {
            String requestBodyAsString = null;
            try{
                requestBodyAsString = new String(requestBody, characterEncoding).trim();
            } catch (UnsupportedEncodingException enEx) {
                LOGGER.log(Level.SEVERE, "Unable to convert the request body to string due to unsupported character encoding. Request URI :{0}, ExMsg : {1}",
                    new Object[] {getRequestURI(), enEx.getMessage()});
                throw new IAMSecurityException("UNABLE_TO_READ_INPUTSTREAM");
            }
            parseData(requestBodyAsString);
        }
    }

    /**
     * Splits on '&', then on the first '=' only: "a=1&a=x=y&b" yields a:[1, x=y] and b:[""]. Pairs
     * whose decoded name fails isValid, or whose value decodes to null, are dropped.
     */
    private void parseData(String data) {
        String[] params;
        if(SecurityUtil.isValid(data)) {
            if(formURLEncodedPostParams == null) {
                formURLEncodedPostParams = new HashMap<>();
            }
		    params = data.split("&");
    		for(String param : params) {
            	String[] paramNameValuePair = param.split("=", 2);

            	String paramName = SecurityUtil.decode(paramNameValuePair[0], characterEncoding);
            	String paramValue = paramNameValuePair.length == 2 ? SecurityUtil.decode(paramNameValuePair[1], characterEncoding):"";
                if (SecurityUtil.isValid(paramName) && (paramValue != null)) {
                    if (formURLEncodedPostParams.containsKey(paramName)) {
                        formURLEncodedPostParams.get(paramName).add(paramValue);
                    } else {
                        List<String> values = new ArrayList<>();
                        values.add(paramValue);
                        formURLEncodedPostParams.put(paramName, values);
                    }
                }
	        }
    		LOGGER.log(Level.FINE, "Payload Encryption :: Parsed params : {0}", formURLEncodedPostParams);
        }
    }

    @Override
    protected final String getParameterForValidation(String paramName) {
        if(formURLEncodedPostParams != null && formURLEncodedPostParams.containsKey(paramName)) {
            // Returns only the first value, which comes from the query string when the name
            // appears in both query and body.
            return formURLEncodedPostParams.get(paramName).get(0);
        }
        return super.getParameterForValidation(paramName);
    }

    @Override
    protected final String[] getParameterValuesForValidation(String paramName) {
        if(formURLEncodedPostParams != null && formURLEncodedPostParams.containsKey(paramName)) {
            return formURLEncodedPostParams.get(paramName).toArray(new String[0]);
        }
        return super.getParameterValuesForValidation(paramName);
    }

    @Override
    protected String[] getParameterValuesForLogging(String paramName) {
        // Logging sees the same decrypted values as validation, so the superclass is asked only
        // for names absent from the decrypted map.
        if(formURLEncodedPostParams != null && formURLEncodedPostParams.containsKey(paramName)) {
            return formURLEncodedPostParams.get(paramName).toArray(new String[0]);
        }
        return super.getParameterValuesForLogging(paramName);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        ArrayList<String> list = new ArrayList<>();
        if(formURLEncodedPostParams != null) {
            list.addAll(formURLEncodedPostParams.keySet());
        }
	    if(multiPartPostParams != null)
	    {
	        list.addAll(multiPartPostParams.keySet());
	    }
        if(dynamicParsedParams != null) {
            list.addAll(dynamicParsedParams.keySet());
        }
        return Collections.<String>enumeration(list);
    }

    @Override
    public Map getParameterMap() {
        // When locked, builds a fresh map: decrypted values take priority, other names use
        // super.getParameterValues, and a null result becomes {""}. Duplicate names simply
        // overwrite the same key.
        if(locked) {
            Enumeration<String> e = getParameterNames();
            if (e == null) {
                return new HashMap<>();
            } else {
                HashMap map = new HashMap();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    String[] values = null;
                    if (formURLEncodedPostParams != null && formURLEncodedPostParams.containsKey(key)) {
                        values =  formURLEncodedPostParams.get(key).toArray(new String[0]);
                    } else {
                        values = super.getParameterValues(key);
                    }
                    if(values != null) {
                        map.put(key, values);
                    } else {
                        map.put(key, new String[]{""});
                    }
                }
                return map;
            }
        } else {
            return super.getParameterMap();
        }
    }
    
    @Override
    public String getParameter(String paramName) {
        ActionRule actionRule = getURLActionRule();
        // For the operation parameter the combined values are used only when non-null; otherwise
        // this falls through to the superclass.
        if (actionRule != null && paramName.equals(actionRule.getOperationParam()) && 
            getOperationParameterValues(paramName) != null) {
            return getOperationParameterValues(paramName)[0];
        }
        return super.getParameter(paramName);
    }

    @Override
    public String[] getParameterValues(String paramName) {
        ActionRule actionRule = getURLActionRule();
        // Unlike getParameter, returns the combined values even when they are null, with no
        // fallback to the superclass.
        if (actionRule != null && paramName.equals(actionRule.getOperationParam())) {
            return getOperationParameterValues(paramName);
        }
        return super.getParameterValues(paramName);
    }

    /**
     * On FORWARD or INCLUDE dispatches the superclass values come first: a forwarded "op=x" plus
     * decrypted op=[y] gives [x, y]. An empty result is returned as null, not as an empty array.
     */
    @Override
    protected String[] getOperationParameterValues(String paramName) {
        List<String> values = new ArrayList<>();
        if (DispatcherType.FORWARD.equals(getDispatcherType()) || 
            DispatcherType.INCLUDE.equals(getDispatcherType())) {
            String[] opValues = super.getParameterValues(paramName);
            if (opValues != null) {
                values.addAll(Arrays.asList(opValues));
            }    
        }
        if (formURLEncodedPostParams != null && formURLEncodedPostParams.containsKey(paramName)) {
            values.addAll(formURLEncodedPostParams.get(paramName));
        }
        return values.size() > 0 ? values.toArray(new String[0]) : null;
    }

    @Override
    String getQueryStringForValidation() {
        return queryString;
    }

    @Override
    String getOriginalQueryString() {
        return queryString;
    }

    @Override
    public String getQueryString() {
        // Before locking, callers still see the raw, encrypted query string from the wrapped
        // request.
        if(locked) {
            return queryString;
        } else {
            return super.getQueryString();
        }
    }

    @Override
	public ServletInputStream getInputStream() throws IOException {
        // The raw stream is handed out only while unlocked and the request is multipart, has an
        // input-stream rule or has filtered content; in every other case the decrypted body is
        // replayed.
        ParameterRule inputStreamRule = SecurityUtil.getInputStreamRule(this, getURLActionRule());
        if (!locked && (isMultipartRequest || inputStreamRule != null || getFilteredStreamContent() != null)) {
            return super.getInputStream();
        } else {
            return getCachedRequestBody();
        }
	}

	@Override
	public BufferedReader getReader() throws IOException {
		ParameterRule inputStreamRule = SecurityUtil.getInputStreamRule(this, getURLActionRule());
		if (!locked && (isMultipartRequest || inputStreamRule != null || getFilteredStreamContent() != null)) {
			return super.getReader();
		} else {
			// Reads the same cached decrypted bytes as getInputStream, decoded with
			// characterEncoding.
			return new BufferedReader(new InputStreamReader(getCachedRequestBody(), characterEncoding));
		}
	}

	/**
	 * Each call returns a new stream over requestBody, so the body can be read more than once;
	 * with no body it returns an empty stream instead of null.
	 */
	private ServletInputStream getCachedRequestBody() {
        if (requestBody != null && requestBody.length > 0) {
            return new CachedServletInputStream(requestBody);
        } else {
            return new CachedServletInputStream("", characterEncoding);
        }
	}

	/**
	 * Returns null when there is no body, unlike getCachedRequestBody, which gives an empty
	 * stream; otherwise the text is trimmed, as in parseRequestBody.
	 */
	String getCachedRequestBodyAsString() {
        if (requestBody != null && requestBody.length > 0) {
            try{
                return new String(requestBody, characterEncoding).trim();
            } catch (UnsupportedEncodingException enEx) {
                LOGGER.log(Level.SEVERE, "Unable to convert the request body to string due to unsupported character encoding. Request URI :{0}, ExMsg : {1}",
                    new Object[] {getRequestURI(), enEx.getMessage()});
                throw new IAMSecurityException("UNABLE_TO_READ_INPUTSTREAM");
            }
        }
        return null;
	}
}
