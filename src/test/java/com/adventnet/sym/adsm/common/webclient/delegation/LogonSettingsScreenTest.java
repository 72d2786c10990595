/*
 * Checks the logon settings handler by the route a browser request takes: the handler class is
 * looked up by its action path in the webapp's struts-config.xml, and each request is dispatched
 * on one administrator session. The test reads the settings, saves a changed copy, reads them
 * again and then writes the first reading back, so the stored settings end as they began.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** The logon settings screen at the path struts-config.xml maps it: settings saved with updateLogonGeneralSettings come back from getLogonGeneralSettings. */
public class LogonSettingsScreenTest {

	/**
	 * Must equal the path attribute of an action element in struts-config.xml; the same value
	 * followed by .do is the request path.
	 */
	private static final String PATH = "/ADMPLogonGeneral";

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	/** The handler class that struts-config.xml maps at path. */
	private static Class<?> mapped(String path) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turning off the external DTD load lets the parser read the file without fetching the DTD
		// that its DOCTYPE names.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document config = factory.newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/struts-config.xml"));
		// Evaluated as a string, the XPath gives the first matching action's parameter attribute,
		// which is loaded as the handler class; the path sits inside single quotes in the
		// expression.
		return Class.forName(XPathFactory.newInstance().newXPath().evaluate("//action[@path='" + path + "']/@parameter", config));
	}

	private static JSONObject call(ServletCalls session, String method, String... params) throws Exception {
		return new JSONObject(session.dispatch(mapped(PATH), PATH + ".do", method, params));
	}

	/** The administrator allows the Android app and turns the disclaimer on; the screen answers both, and the start's settings are saved back afterwards. */
	@Test
	public void updateThenGet() throws Exception {
		ServletCalls session = ServletCalls.asAdmin();
		JSONObject before = call(session, "getLogonGeneralSettings");
		// The test expects Android access to be off at the start, so a store left changed by an
		// interrupted run fails here.
		assertEquals("false", before.getJSONObject("MOBILE_APP_SETTINGS").getString("ALLOW_ACCESS_FROM_ANDROID"));
		// Re-parsing the text makes an independent copy, so the edits below leave before intact
		// for the restore in finally.
		JSONObject changed = new JSONObject(before.toString());
		changed.getJSONObject("MOBILE_APP_SETTINGS").put("ALLOW_ACCESS_FROM_ANDROID", "true");
		changed.getJSONObject("LOGON_SETTINGS").put("SHOW_DISCLAIMER", "true");
		try {
			assertEquals("ads.admin.logonsettings.success", call(session, "updateLogonGeneralSettings", "logonDetails", changed.toString()).getString("sSTATUS"));
			JSONObject after = call(session, "getLogonGeneralSettings");
			assertEquals("true", after.getJSONObject("MOBILE_APP_SETTINGS").getString("ALLOW_ACCESS_FROM_ANDROID"));
			assertEquals("true", after.getJSONObject("LOGON_SETTINGS").getString("SHOW_DISCLAIMER"));
		} finally {
			call(session, "updateLogonGeneralSettings", "logonDetails", before.toString());
		}
	}
}
