/*
 * Stand-in for the vendor's persistence library: opens the persistence layer. initialize(serverHome)
 * reads <server home>/conf/database_params.conf (the file ConfigureDB writes: drivername, url,
 * username, password, minsize, maxsize), creates the database named in the url when PostgreSQL
 * has none of that name, points RelationalAPI's pool at it and runs every classpath resource
 * schema/*.sql in name order (plain DDL, one statement per ';' at a line's end). It runs once;
 * later calls do nothing.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceInitializer {

	private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
	private static final Pattern URL_DB = Pattern.compile("^(jdbc:postgresql://[^/]*/)([^?;]+)(.*)$");
	/** What the layer was opened with: the database properties and the persistence configurations. */
	private static Properties dbProps;
	private static Properties configurations;

	private PersistenceInitializer() {
	}

	public static synchronized void initialize(String home) throws Exception {
		if (dbProps != null) {
			return;
		}
		Properties props = readDBProps(home);
		Properties conf = readConfigurations(home);
		createDatabase(props);
		RelationalAPI.getInstance().initialize(props);
		runSchema();
		dbProps = props;
		configurations = conf;
		LOGGER.log(Level.INFO, "Persistence opened on {0}", props.getProperty("url"));
	}

	/**
	 * The value of a configuration of conf/Persistence/persistence-configurations.xml (as it was when
	 * the layer was opened), or null.
	 */
	public static String getConfigurationValue(String name) {
		Properties conf = configurations;
		if (conf == null) {
			try {
				conf = readConfigurations(home());
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read conf/Persistence/persistence-configurations.xml under " + home(), e);
			}
		}
		return conf.getProperty(name);
	}

	/** The properties of conf/database_params.conf (as they were when the layer was opened). */
	public static Properties getDefaultDBProps() {
		if (dbProps != null) {
			return (Properties) dbProps.clone();
		}
		try {
			return readDBProps(home());
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read conf/database_params.conf under " + home(), e);
		}
	}

	private static String home() {
		return System.getProperty("server.home", System.getProperty("app.home", "."));
	}

	private static Properties readConfigurations(String home) throws Exception {
		Properties conf = new Properties();
		File file = new File(home, "conf/Persistence/persistence-configurations.xml");
		if (!file.exists()) {
			return conf;
		}
		NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("configuration");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			conf.setProperty(e.getAttribute("name"), e.getAttribute("value"));
		}
		return conf;
	}

	private static Properties readDBProps(String home) throws IOException {
		Properties props = new Properties();
		InputStream in = new FileInputStream(new File(home, "conf/database_params.conf"));
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	private static void createDatabase(Properties props) throws Exception {
		String driver = props.getProperty("drivername");
		if (driver != null && !driver.trim().isEmpty()) {
			Class.forName(driver.trim());
		}
		Matcher m = URL_DB.matcher(props.getProperty("url", ""));
		if (!m.matches()) {
			throw new SQLException("database_params.conf: not a PostgreSQL url: " + props.getProperty("url"));
		}
		String name = m.group(2);
		if (!name.matches("\\w+")) {
			throw new SQLException("database_params.conf: unusable database name " + name);
		}
		Connection c = DriverManager.getConnection(m.group(1) + "postgres" + m.group(3), props.getProperty("username"), props.getProperty("password"));
		try {
			PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			boolean exists = rs.next();
			ps.close();
			if (!exists) {
				Statement st = c.createStatement();
				try {
					st.execute("CREATE DATABASE \"" + name + "\"");
					LOGGER.log(Level.INFO, "Created the database {0}", name);
				} catch (SQLException e) {
					if (!"42P04".equals(e.getSQLState())) {
						throw e;
					}
				} finally {
					st.close();
				}
			}
		} finally {
			c.close();
		}
	}

	/** Runs each schema/*.sql of the class path, in name order. */
	private static void runSchema() throws Exception {
		TreeMap<String, URL> files = new TreeMap<String, URL>();
		Enumeration<URL> roots = PersistenceInitializer.class.getClassLoader().getResources("schema");
		while (roots.hasMoreElements()) {
			URL root = roots.nextElement();
			if ("file".equals(root.getProtocol())) {
				File[] list = new File(URLDecoder.decode(root.getPath(), "UTF-8")).listFiles();
				for (File f : list == null ? new File[0] : list) {
					if (f.getName().endsWith(".sql")) {
						files.put(f.getName(), f.toURI().toURL());
					}
				}
			} else if ("jar".equals(root.getProtocol())) {
				JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					String entry = e.nextElement().getName();
					if (entry.startsWith("schema/") && entry.endsWith(".sql") && entry.indexOf('/', 7) < 0) {
						files.put(entry.substring(7), new URL(root, "/" + entry));
					}
				}
			}
		}
		for (URL file : files.values()) {
			for (String statement : statements(file)) {
				MetaDataUtil.learnSpelling(statement);
				try {
					RelationalAPI.getInstance().execute(statement);
				} catch (SQLException e) {
					throw new SQLException(file + ": " + e.getMessage() + " [" + statement + "]", e.getSQLState(), e);
				}
			}
		}
		MetaDataUtil.forgetAll();
	}

	private static List<String> statements(URL file) throws IOException {
		List<String> statements = new ArrayList<String>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = file.openStream();
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		StringBuilder cur = new StringBuilder();
		for (String line : text.split("\r?\n")) {
			if (line.trim().startsWith("--")) {
				continue;
			}
			cur.append(line).append('\n');
			if (line.trim().endsWith(";")) {
				String s = cur.toString().trim();
				statements.add(s.substring(0, s.length() - 1));
				cur.setLength(0);
			}
		}
		if (!cur.toString().trim().isEmpty()) {
			statements.add(cur.toString().trim());
		}
		return statements;
	}
}
