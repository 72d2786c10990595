/*
 * Stand-in for the vendor's persistence library: SQL access to the product database on this
 * machine's PostgreSQL. Hands out pooled JDBC connections (opened by PersistenceInitializer from
 * conf/database_params.conf), runs the code's own SQL unchanged, and runs a SelectQuery or
 * UnionQuery into a DataSet through SQLGenerator.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.zoho.cp.LogicalConnection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI {

	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private final DBAdapter dbAdapter = new DBAdapter();
	private final Deque<Connection> idle = new ArrayDeque<Connection>();
	private String url;
	private Properties connectionProps;
	private int maxIdle = 20;
	private volatile boolean initialized;

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	/**
	 * Points the pool at a database: the url, username, password and maxsize of
	 * database_params.conf. Called by PersistenceInitializer.
	 */
	public synchronized void initialize(Properties dbProps) {
		closeIdle();
		url = dbProps.getProperty("url");
		connectionProps = new Properties();
		connectionProps.setProperty("user", dbProps.getProperty("username", ""));
		connectionProps.setProperty("password", dbProps.getProperty("password", ""));
		// Values are sent untyped, so PostgreSQL gives each the type of the column it meets.
		connectionProps.setProperty("stringtype", "unspecified");
		try {
			maxIdle = Integer.parseInt(dbProps.getProperty("maxsize", "20").trim());
		} catch (NumberFormatException e) {
			maxIdle = 20;
		}
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** A pooled connection; close() gives it back. */
	public Connection getConnection() throws SQLException {
		if (!initialized) {
			throw new SQLException("The persistence layer is not initialized (PersistenceInitializer.initialize)");
		}
		Connection physical = null;
		synchronized (this) {
			while (physical == null && !idle.isEmpty()) {
				Connection c = idle.pop();
				if (c.isValid(2)) {
					physical = c;
				} else {
					quietClose(c);
				}
			}
		}
		if (physical == null) {
			physical = DriverManager.getConnection(url, connectionProps);
		}
		return logical(physical);
	}

	/** Runs a select or union query on the connection. */
	public DataSet executeQuery(Query query, Connection connection) throws SQLException {
		List<Object> params = new ArrayList<Object>();
		String sql = SQLGenerator.getInstance().getSQLForSelect(query, params);
		return execute(sql, params, connection, SQLGenerator.getInstance().getColumnNames(query));
	}

	/** Runs the given SQL of the query (as getSelectSQL gave it, possibly changed by the caller). */
	public DataSet executeQuery(Query query, Connection connection, String sql) throws SQLException {
		return execute(sql, new ArrayList<Object>(), connection, SQLGenerator.getInstance().getColumnNames(query));
	}

	/** Runs the code's own SQL unchanged. */
	public DataSet executeQuery(String sql, Connection connection) throws SQLException {
		return execute(sql, new ArrayList<Object>(), connection, null);
	}

	/** The SQL of a select or union query, its values written in. */
	public String getSelectSQL(Query query) {
		return SQLGenerator.getInstance().getSQLForSelect(query);
	}

	public DBAdapter getDBAdapter() {
		return dbAdapter;
	}

	/** Logs and stops the JVM at once: the database is in a state the product cannot go on with. */
	public void logAndHalt() {
		LOGGER.log(Level.SEVERE, "Halting the JVM on a fatal database error", new Throwable());
		Runtime.getRuntime().halt(1);
	}

	private DataSet execute(String sql, List<Object> params, Connection connection, List<String> columnNames) throws SQLException {
		LOGGER.log(Level.FINER, "{0} {1}", new Object[] { sql, params });
		PreparedStatement ps = connection.prepareStatement(sql);
		try {
			SQLGenerator.bind(ps, params);
			if (ps.execute()) {
				return new DataSet(ps, ps.getResultSet(), columnNames);
			}
			if (SQLGenerator.isDDL(sql)) {
				MetaDataUtil.forgetAll();
			}
			return new DataSet(ps, null, null);
		} catch (SQLException e) {
			ps.close();
			throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
		}
	}

	private synchronized void release(Connection physical) {
		try {
			if (physical.isClosed()) {
				return;
			}
			if (!physical.getAutoCommit()) {
				physical.rollback();
				physical.setAutoCommit(true);
			}
			if (idle.size() < maxIdle) {
				idle.push(physical);
			} else {
				physical.close();
			}
		} catch (SQLException e) {
			quietClose(physical);
		}
	}

	private synchronized void closeIdle() {
		while (!idle.isEmpty()) {
			quietClose(idle.pop());
		}
	}

	private static void quietClose(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			LOGGER.log(Level.FINE, "closing a connection", e);
		}
	}

	private LogicalConnection logical(final Connection physical) {
		InvocationHandler handler = new InvocationHandler() {
			private boolean closed;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if ("getPhysicalConnection".equals(name)) {
					return physical;
				}
				if ("close".equals(name)) {
					if (!closed) {
						closed = true;
						release(physical);
					}
					return null;
				}
				if ("isClosed".equals(name)) {
					return closed || physical.isClosed();
				}
				if ("equals".equals(name)) {
					return proxy == args[0];
				}
				if ("hashCode".equals(name)) {
					return System.identityHashCode(proxy);
				}
				if ("toString".equals(name)) {
					return "LogicalConnection[" + physical + "]";
				}
				if (closed) {
					throw new SQLException("The connection is closed");
				}
				try {
					return method.invoke(physical, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		};
		return (LogicalConnection) Proxy.newProxyInstance(LogicalConnection.class.getClassLoader(), new Class<?>[] { LogicalConnection.class }, handler);
	}

	/** Runs one statement of the layer's own (DDL or maintenance) on a connection of the pool. */
	public void execute(String sql) throws SQLException {
		Connection c = getConnection();
		try {
			Statement st = c.createStatement();
			try {
				st.execute(sql);
			} finally {
				st.close();
			}
		} finally {
			c.close();
		}
	}
}
