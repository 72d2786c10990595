/*
 * Builds in-process servlet objects as dynamic proxies, each answering only the calls the tests
 * need and a default for every other method. One instance holds a servlet context, a session bound
 * to it, and a body buffer. Each request shares the session but keeps its own parameters and
 * attributes. A response writes into the buffer that body() reads. dispatch ties these together so
 * a Struts action runs and its output comes back as a string.
 */
package com.adventnet.sym.adsm.common.server.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.HandlerDispatchAction;

/** In-process requests for the tests: a session, a request of it, a response whose body is kept. */
public class ServletCalls {

	/**
	 * Public so tests can seed a signed-in user before a request, as asAdmin does, or check what a
	 * sign-in stored.
	 */
	public final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private final Map<String, Object> contextAttributes = new HashMap<String, Object>();
	private final ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(), new Class[] { ServletContext.class }, (p, m, a) -> {
		switch (m.getName()) {
		case "getAttribute":
			return contextAttributes.get(a[0]);
		case "setAttribute":
			contextAttributes.put((String) a[0], a[1]);
			return null;
		case "getResourceAsStream":
			// The path is appended as given, so it is expected to begin with "/"; a missing file
			// gives null.
			File file = new File("src/main/webapp" + a[0]);
			return file.isFile() ? new FileInputStream(file) : null;
		default:
			return none(m.getReturnType());
		}
	});
	public final HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class[] { HttpSession.class }, (p, m, a) -> {
		switch (m.getName()) {
		case "getAttribute":
			return sessionAttributes.get(a[0]);
		case "setAttribute":
			sessionAttributes.put((String) a[0], a[1]);
			return null;
		case "removeAttribute":
			sessionAttributes.remove(a[0]);
			return null;
		case "getId":
			// Built from the map's identity, so the id stays the same for this instance and
			// differs between instances.
			return "session-" + System.identityHashCode(sessionAttributes);
		case "getServletContext":
			return context;
		default:
			return none(m.getReturnType());
		}
	});
	private final StringWriter body = new StringWriter();

	/** The filter configuration of a filter of this web application. */
	public FilterConfig filterConfig() {
		// Each call makes a new proxy, but all of them return the same context, so context
		// attributes set through one filter are seen by the others.
		return (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(), new Class[] { FilterConfig.class }, (p, m, a) -> m.getName().equals("getServletContext") ? context : none(m.getReturnType()));
	}

	/** A POST to path with the parameters (name, value, ...) in this session. */
	public HttpServletRequest request(String path, String... params) {
		Map<String, String> values = new HashMap<String, String>();
		// Pairs are read as name then value; an odd trailing name is dropped, so ("a", "1", "b")
		// gives only a=1.
		for (int i = 0; i + 1 < params.length; i += 2) {
			values.put(params[i], params[i + 1]);
		}
		Map<String, Object> attributes = new HashMap<String, Object>();
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "getParameter":
				return values.get(a[0]);
			case "getAttribute":
				return attributes.get(a[0]);
			case "setAttribute":
				attributes.put((String) a[0], a[1]);
				return null;
			case "getSession":
				return session;
			case "getRequestURI":
				return path;
			case "getContextPath":
				return "";
			case "getMethod":
				return "POST";
			case "getLocale":
				return Locale.ENGLISH;
			case "getRemoteHost":
			case "getRemoteAddr":
				return "127.0.0.1";
			default:
				return none(m.getReturnType());
			}
		});
	}

	/** A response whose body body() reads. */
	public HttpServletResponse response() {
		// The one buffer is cleared here, so body() returns only what was written after the latest
		// response() call.
		body.getBuffer().setLength(0);
		PrintWriter writer = new PrintWriter(body, true);
		return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getWriter") ? writer : none(m.getReturnType()));
	}

	public String body() {
		return body.toString();
	}

	/** A session of the built-in administrator, signed in. */
	public static ServletCalls asAdmin() {
		ServletCalls calls = new ServletCalls();
		calls.sessionAttributes.put("ADMP_SESSION_LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID);
		calls.sessionAttributes.put("ADMP_AUTH_OBJECT", new ADMPAuthObject(CommonUtil.ADMIN_LOGIN_ID));
		return calls;
	}

	/** The handler's method (methodToCall) through HandlerDispatchAction, as a Struts mapping at path names it; the answer's body. */
	public String dispatch(Class<?> handler, String path, String method, String... params) throws Exception {
		// The dispatch selector goes first: ("applyAction", "reportId", "1021") becomes
		// methodToCall=applyAction, reportId=1021.
		String[] all = new String[params.length + 2];
		all[0] = "methodToCall";
		all[1] = method;
		System.arraycopy(params, 0, all, 2, params.length);
		ActionMapping mapping = new ActionMapping();
		// The mapping's parameter carries the handler class's name, which HandlerDispatchAction
		// receives with the request.
		mapping.setParameter(handler.getName());
		new HandlerDispatchAction().execute(mapping, null, request(path, all), response());
		return body();
	}

	private static Object none(Class<?> type) {
		// A proxy that returns null for a primitive return type fails on unboxing, so boolean, int
		// and long get false, 0 and 0L.
		return type == boolean.class ? false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
	}
}
