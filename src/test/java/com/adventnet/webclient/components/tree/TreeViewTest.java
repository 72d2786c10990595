/*
 * Builds a minimal Jetty context with JSP support (the Jasper initializer, plus JettyJspServlet
 * mapped to *.jsp) over src/main/webapp, then requests TreeView.jsp three times. The first
 * response's session cookie is sent back on each later request, so the page's open/closed state
 * for a node carries over from one request to the next: closed at first, open after one click,
 * closed after a second.
 */
package com.adventnet.webclient.components.tree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.junit.Test;

/** The tree view (src/main/webapp/jsp/common/TreeView.jsp), opened as a page, shows its own tree through the TLD and opens a node when it is clicked. */
public class TreeViewTest {

	@Test
	public void showsTheTreeAndOpensTheClickedNode() throws Exception {
		Server server = new Server(0);
		// SESSIONS gives the page a session to keep node state in and makes the server send the
		// Set-Cookie that the later requests reuse.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setResourceBase(new File("src/main/webapp").getAbsolutePath());
		File scratch = Files.createTempDirectory("jsp").toFile();
		// Jasper writes the generated servlet sources into this context temp directory.
		context.setAttribute("javax.servlet.context.tempdir", scratch);
		// Jasper looks up an InstanceManager in this context attribute to create tag handlers;
		// SimpleInstanceManager creates them by plain instantiation.
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		// An empty URLClassLoader whose parent is the test's loader, so the context resolves the
		// same classes as the test.
		context.setClassLoader(new URLClassLoader(new URL[0], getClass().getClassLoader()));
		// As a managed bean this starts with the context. It runs the Jasper initializer with the
		// context's loader as the thread context loader, then restores the previous loader even if
		// the initializer throws.
		context.addBean(new AbstractLifeCycle() {
			@Override
			protected void doStart() throws Exception {
				ClassLoader old = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(context.getClassLoader());
				try {
					new JettyJasperInitializer().onStartup(null, context.getServletContext());
				} finally {
					Thread.currentThread().setContextClassLoader(old);
				}
			}
		}, true);
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		// Pages compile in the scratch directory, with 1.8 as the source and target level.
		jsp.setInitParameter("scratchdir", scratch.getAbsolutePath());
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		context.addServlet(jsp, "*.jsp");
		server.setHandler(context);
		server.start();
		try {
			String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jsp/common/TreeView.jsp";
			HttpURLConnection first = (HttpURLConnection) new URL(base).openConnection();
			String page = read(first);
			// Keeps only name=value from the cookie; its attributes would be wrong in a Cookie
			// request header.
			String cookie = first.getHeaderField("Set-Cookie").split(";")[0];
			assertTrue(page, page.contains(">corp.example</a>") && page.contains(">Sales</a>") && page.contains(">HR</a>"));
			// The child path is URL-encoded in the link, so the '/' between node names appears as
			// %2F.
			assertTrue(page, page.contains("href=\"?nodeClicked=corp.example%2FSales\""));
			assertFalse("Sales is closed", page.contains("Europe"));

			HttpURLConnection click = (HttpURLConnection) new URL(base + "?nodeClicked=corp.example%2FSales").openConnection();
			click.setRequestProperty("Cookie", cookie);
			page = read(click);
			// The opened child sits at level 2 behind three image spans, with its own click link
			// one path segment deeper.
			assertTrue(page, page.contains("<div class=\"tree-node\" data-level=\"2\"><span class=\"tree-image-S\"></span><span class=\"tree-image-V\"></span>"
					+ "<span class=\"tree-image-L\"></span><a href=\"?nodeClicked=corp.example%2FSales%2FEurope\">Europe</a>"));

			HttpURLConnection again = (HttpURLConnection) new URL(base + "?nodeClicked=corp.example%2FSales").openConnection();
			again.setRequestProperty("Cookie", cookie);
			// The same link on the same session toggles Sales shut.
			assertFalse("a second click closes Sales", read(again).contains("Europe"));
		} finally {
			server.stop();
		}
	}

	/**
	 * getInputStream throws IOException on an error status, so a failed page fails the test
	 * instead of returning an error body.
	 */
	private static String read(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
