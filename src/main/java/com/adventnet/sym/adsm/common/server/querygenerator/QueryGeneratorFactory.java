/*
 * Gives the query generator of the database in use: the DBName of the persistence configurations
 * (conf/Persistence/persistence-configurations.xml, as ConfigureDB writes it) names it: "mysql",
 * "mssql", or "postgres" (any other value means PostgreSQL too).
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryGeneratorFactory {

	private static Logger logger = Logger.getLogger(QueryGeneratorFactory.class.getName());
	private static QueryGeneratorFactory factory = null;

	private QueryGenerator sharedGenerator = null;

	public static synchronized QueryGeneratorFactory getInstance() {
		if (factory == null) {
			factory = new QueryGeneratorFactory();
		}
		return factory;
	}

	/**
	 * A new generator. The PostgreSQL one takes a connection of its own for the COPY streams that
	 * its loads and backups run through.
	 */
	public QueryGenerator getQueryGenerator() {
		return getQueryGenerator(Boolean.TRUE);
	}

	/**
	 * A new generator when newInstance is true; otherwise the one generator that is shared by the
	 * callers that only build SQL text, made on first use.
	 */
	public QueryGenerator getQueryGenerator(Boolean newInstance) {
		if (Boolean.TRUE.equals(newInstance)) {
			return createQueryGenerator();
		}
		synchronized (this) {
			if (sharedGenerator == null) {
				sharedGenerator = createQueryGenerator();
			}
			return sharedGenerator;
		}
	}

	private static QueryGenerator createQueryGenerator() {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		logger.log(Level.FINE, "Query generator for the database " + dbName);
		if ("mysql".equalsIgnoreCase(dbName)) {
			return new MySQLQueryGenerator();
		}
		if ("mssql".equalsIgnoreCase(dbName)) {
			return new MSSQLQueryGenerator();
		}
		return new PostGreSQLQueryGenerator();
	}
}
