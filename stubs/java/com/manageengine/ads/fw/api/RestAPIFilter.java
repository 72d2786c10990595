/*
 * Stand-in for the vendor framework's REST layer: a servlet filter in front of the product's REST
 * handlers. For each call it takes the operation at the end of the URI, refuses one that the
 * catalogue (RestAPIUtil) lacks or the product's adapter does not serve (error 00000006), puts the
 * API's id on the request (attribute API_ID) and asks the product's authorization; a refusal ends
 * the call with the product's error table's answer (HTTP 401), an allowed call goes on to the
 * handler behind the filter. The framework answers one API itself: GetDomainDetails, the details of
 * the domain named by domainName (or of every domain of the caller's login, the attribute
 * ADMP_SESSION_LOGIN_ID) from the product's domain provider. The classes come from the filter's
 * init parameters authorization-class, adapter-class, error-handler-class and domain-class.
 */
package com.manageengine.ads.fw.api;

import com.manageengine.ads.fw.common.api.RestAPIAdapter;
import com.manageengine.ads.fw.common.domain.ADSDomainInterface;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RestAPIFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(RestAPIFilter.class.getName());

	private RestAPIAuthorization authorization;
	private RestAPIAdapter adapter;
	private RestAPIErrorHandler errorHandler;
	private ADSDomainInterface domainProvider;

	@Override
	public void init(FilterConfig config) throws ServletException {
		try {
			authorization = (RestAPIAuthorization) Class.forName(config.getInitParameter("authorization-class")).getDeclaredConstructor().newInstance();
			adapter = (RestAPIAdapter) Class.forName(config.getInitParameter("adapter-class")).getDeclaredConstructor().newInstance();
			errorHandler = (RestAPIErrorHandler) Class.forName(config.getInitParameter("error-handler-class")).getDeclaredConstructor().newInstance();
			domainProvider = (ADSDomainInterface) Class.forName(config.getInitParameter("domain-class")).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException("The REST layer's classes could not be loaded", e);
		}
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		String uri = request.getRequestURI();
		String operation = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		operation = operation.substring(operation.lastIndexOf('/') + 1);
		Long apiId = RestAPIUtil.getAPIId(operation);
		if (apiId == null || !adapter.isValidPathResource(operation)) {
			sendError(response, "00000006", HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		request.setAttribute("API_ID", apiId);
		try {
			if (!authorization.isAuthorized(request)) {
				sendError(response, "00001104", HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "The call of " + operation + " was refused: {0}", e.getMessage());
			sendError(response, e.getMessage(), HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		if ("GetDomainDetails".equalsIgnoreCase(operation)) {
			try {
				String domainName = request.getParameter("domainName");
				JSONObject answer = new JSONObject();
				answer.put("domains", domainName != null ? new org.json.JSONArray().put(domainProvider.getDomainDetails(domainName, null))
						: domainProvider.getAllDomainDetails((Long) request.getAttribute("ADMP_SESSION_LOGIN_ID")));
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.getWriter().write(answer.toString());
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The domains could not be read", e);
				sendError(response, "00001103", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
			return;
		}
		chain.doFilter(request, response);
	}

	private void sendError(HttpServletResponse response, String errorCode, int httpStatus) throws IOException {
		Properties error = errorHandler.getErrorProperties(errorCode, null);
		JSONObject answer = new JSONObject();
		for (String name : error.stringPropertyNames()) {
			answer.put(name, error.getProperty(name));
		}
		response.setStatus(httpStatus);
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(answer.toString());
	}

	@Override
	public void destroy() {
	}
}
