/*
 * Builds MySQL-specific SQL text for a BaseQueryGenerator subclass, and runs some of it directly.
 * Most methods concatenate the given table names, columns and condition fragments into a statement
 * and return it for the caller to execute. The methods that act on the database
 * (getForeignRefTable, alterColumnToAutoIncrement, cleanUpObjectGenerationDetails, backupTable)
 * open a RelationalAPI connection and always close the statement and connection in finally.
 * backupTable writes a table with SELECT INTO OUTFILE using getFieldDelimiter, double-quote
 * enclosure and CRLF line ends, and restoreTable reads it back through loadDataQuery with those
 * same settings, so the two must stay in step.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MySQLQueryGenerator extends BaseQueryGenerator {
	public MySQLQueryGenerator() {
	}

	@Override
	public String getAddIndexQuery(final String tableName, final String indexName, final String columnName, final int sizeToIndex) {
		final StringBuilder sb = new StringBuilder();
		// Appending "(sizeToIndex)" after the column makes a MySQL prefix index on the first
		// sizeToIndex characters, e.g. ("T","IDX","NAME",255) gives "CREATE INDEX IDX ON
		// T(NAME(255))".
		sb.append("CREATE INDEX " + indexName + " ON " + tableName + "(" + columnName+ "("+ sizeToIndex + "))");
		return sb.toString();
	}

	@Override
	public String loadDataQuery(final String targetTableName, final String columnOrder, final String filePath, final String fieldTerminator, final String lineTerminator, final String encloseChar, final String escapeChar) {
		// Delegates with ignoreHeader set to false.
		return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, false);
	}

	@Override
	public String loadDataQuery(final String targetTableName, final String columnOrder, final String filePath, final String fieldTerminator, final String lineTerminator, final String encloseChar, final String escapeChar, final boolean ignoreHeader) {
		final StringBuilder loadDataBuffer = new StringBuilder();
		loadDataBuffer.append("load data local infile ");
		loadDataBuffer.append("'");
		loadDataBuffer.append(filePath);
		loadDataBuffer.append("'");
		loadDataBuffer.append(" into table ");
		loadDataBuffer.append(targetTableName);
		// Each clause is appended only when its argument is non-null, so a null leaves that
		// setting at the server default; the values are placed between single quotes exactly as
		// given.
		if (fieldTerminator != null) {
			loadDataBuffer.append(" fields terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(fieldTerminator);
			loadDataBuffer.append("'");
		}
		if (escapeChar != null) {
			loadDataBuffer.append(" escaped by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(escapeChar);
			loadDataBuffer.append("'");
		}
		if (encloseChar != null) {
			loadDataBuffer.append(" ENCLOSED BY ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(encloseChar);
			loadDataBuffer.append("'");
		}
		if (lineTerminator != null) {
			loadDataBuffer.append(" lines terminated by ");
			loadDataBuffer.append("'");
			loadDataBuffer.append(lineTerminator);
			loadDataBuffer.append("'");
		}
		// The comma-separated columnOrder becomes a column list with each name prefixed by the
		// target table, e.g. "A,B" into T gives " (T.A,T.B)"; an empty string has no token, so
		// nextToken throws.
		if (columnOrder != null) {
			loadDataBuffer.append(" (");
			final StringTokenizer columns = new StringTokenizer(columnOrder, ",");
			loadDataBuffer.append(targetTableName + "." + columns.nextToken());

			while (columns.hasMoreTokens()) {
				loadDataBuffer.append("," + targetTableName + "." + columns.nextToken());
			}
			loadDataBuffer.append(")");
		}
		// The finished statement is passed to dumpData and the same text is also returned.
		dumpData(loadDataBuffer.toString());
		return loadDataBuffer.toString();
	}

	@Override
	public void alterTable(final String oldName, final String newName) {
		DBUtil.executeQuery("alter table " + oldName + " rename " + newName);
	}

	/**
	 * This method will return the referenced table when constraintName is passed in
	 * @param constraintName
	 *        String
	 *        Constraint name
	 * @return String
	 *        Referenced table name
	 */
	@Override
	public String getForeignRefTable(final String constraintName) {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String foreignTableName = null;
		try {
			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			conn = relationalAPI.getConnection();
			stmt = conn.createStatement();

			// The lookup is limited to the 'adsm' schema, so constraints in other schemas are not
			// found.
			final String alterQuery = "SELECT TABLE_NAME,COLUMN_NAME,CONSTRAINT_NAME, "
					+ "REFERENCED_TABLE_NAME FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE "
					+ "WHERE REFERENCED_TABLE_SCHEMA = 'adsm' AND"
					+ " CONSTRAINT_NAME = '" + constraintName + "';";
			rs = stmt.executeQuery(alterQuery);
			// A constraint over several columns yields several rows; the loop keeps the last row's
			// referenced table. The result stays null when nothing matches or when an exception is
			// printed.
			while (rs.next()) {
				foreignTableName = rs.getString("REFERENCED_TABLE_NAME");
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			DBUtil.closeStmtAndConnection(stmt, conn);
		}
		return foreignTableName;
	}

	/**
	 * This method will alter the datatype of column passed as table name and column name to integer auto increment.
	 * @param tableName
	 *        String
	 * @param columnName
	 *        String
	 */
	@Override
	public void alterColumnToAutoIncrement(final String tableName, final String columnName) {
    Connection connection = null;
    Statement statement = null;
		try {
			final RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			statement = connection.createStatement();
			// The column becomes BIGINT NOT NULL AUTO_INCREMENT whatever its earlier type; MySQL
			// rejects this unless the column is part of a key. Failures are printed, not rethrown,
			// so the caller cannot tell the change did not happen.
			final String alterQuery = "ALTER TABLE " + tableName + " MODIFY COLUMN " + columnName + " BIGINT NOT NULL AUTO_INCREMENT";
			statement.executeUpdate(alterQuery);
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.closeStmtAndConnection(statement, connection);
		}
	}

	/**
	 * This method will return the union query
	 * @param startIndex
	 * @param numOfObjects
	 * @param sortColumn
	 * @param isAscending
	 * @param queryList
	 * @return Query returned as String
	 */
	@Override
	public String getUnionQuery(final int startIndex, final int numOfObjects, final String sortColumn, final boolean isAscending, final ArrayList queryList) {
		return getUnionQuery(startIndex, numOfObjects, sortColumn, isAscending, queryList, false);
	}

	/**
	 * This method will return the union query
	 * @param startIndex
	 * @param numOfObjects
	 * @param sortColumn
	 * @param isAscending
	 * @param queryList
	 * @param isUnionAll
	 * @return Query returned as String
	 */
	@Override
	public String getUnionQuery(final int startIndex, final int numOfObjects, final String sortColumn, final boolean isAscending, final ArrayList queryList, final boolean isUnionAll) {
		String queryString = null;
		try {
			final StringBuffer queryBuffer = new StringBuffer();
			String unionStr = " UNION ";
			if (isUnionAll) {
				unionStr = " UNION ALL ";
			}
			// At least two queries are needed; with fewer, get throws, the exception is caught and
			// the method returns null.
			queryBuffer.append(queryList.get(0) + unionStr + queryList.get(1));
			if (queryList.size() > 2) {
				for (int q = 2; q < queryList.size(); q++){
					queryBuffer.append(unionStr + queryList.get(q));
				}
			}
			// ORDER BY follows the last SELECT without parentheses, so it sorts the whole union.
			if ((sortColumn != null) && (sortColumn.length() > 0)) {
				queryBuffer.append(" ORDER BY " + sortColumn);
				if (!isAscending) {
					queryBuffer.append(" DESC");
				}
			}
			if (numOfObjects > 0) {
				// startIndex is one-based, so the offset is startIndex-1, e.g. startIndex 11 with
				// numOfObjects 10 gives "LIMIT 10 OFFSET 10" (rows 11 to 20). A numOfObjects of
				// zero or less means no limit, and then startIndex is ignored.
				queryBuffer.append(" LIMIT " + numOfObjects + " OFFSET " + (startIndex - 1));
			}
			queryString = queryBuffer.toString();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return queryString;
	}

	@Override
	public String getUpdateQuery(String targetTableName, String tempTableName, final List<String> columns, final String criteriaField, final String objectClass, final List<String> primaryColumns) {
		try {
			// Column types come from the temp table's definition, so every updated column must
			// exist there; a missing one makes colDef null and the method returns null.
			final TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
			final StringBuilder sb = new StringBuilder();
			sb.append("update "+targetTableName+" join "+tempTableName+" on " + criteriaField + " SET ");
			for (int i = 0; i < columns.size(); i++) {
				// Primary columns are left out of SET because they belong to the join match, not
				// to the copied data.
				if(primaryColumns.contains(columns.get(i))) continue;
				final ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
				final String dataType = colDef.getDataType();
				final String columnName = colDef.getColumnName();
				sb.append(targetTableName + ".");
				sb.append(columns.get(i) + "=");
				sb.append("CASE WHEN ");
				sb.append(tempTableName + ".");
				// For BIGINT and INTEGER columns other than GROUPTYPE, the temp value is copied
				// only when it is -1 or greater. A value such as -2, or NULL (the comparison is
				// not true), keeps the target's value, e.g. "T.CNT=CASE WHEN TMP.CNT>=-1 THEN
				// TMP.CNT ELSE T.CNT END". Other types are copied whenever the temp value is not
				// NULL.
				if ((dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")) && !columnName.equalsIgnoreCase("GROUPTYPE")) {
					sb.append(columns.get(i) + ">=-1 THEN ");
				} else {
					sb.append(columns.get(i) + " IS NOT NULL THEN ");
				}
				sb.append(tempTableName + ".");
				sb.append(columns.get(i) + " ELSE ");
				sb.append(targetTableName + ".");
				sb.append(columns.get(i) + " END,");
			}
			// Strips the trailing comma. If every column was primary there is no comma,
			// lastIndexOf returns -1, replace throws, and the method returns null.
			sb.replace(sb.lastIndexOf(","), sb.length(), "");
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getMDCUpdateQuery(final String targetTableName, final String tempTableName, final List<String> columns, final String criteriaField) {
		// Uses the comma-join form of multi-table UPDATE, so criteriaField in the WHERE clause is
		// what pairs target rows with temp rows.
		final StringBuilder sb = new StringBuilder("UPDATE " + targetTableName + ", " + tempTableName + " SET ");
		final StringBuilder temp = new StringBuilder(); 
		String lastLogonTimeSet = null;
		for (int i = 0; i < columns.size(); i++) {
			final String column = columns.get(i);
			if (column.equalsIgnoreCase("LAST_LOGON_TIME")) {
				lastLogonTimeSet = targetTableName + "." + column + "=(CASE WHEN " + targetTableName + ".LAST_LOGON_TIME <" + tempTableName + ".LAST_LOGON_TIME THEN " + tempTableName + "." + column + " ELSE " + targetTableName + "." + column  + " END)";
				continue;
			}
			if (temp.length() > 0) {
				temp.append(",");
			}
			temp.append(targetTableName + ".");
			temp.append(column + "=");
			// These three columns take the temp value only when the temp row's LAST_LOGON_TIME is
			// later, so the time, timestamp and controller name always come from the same row.
			if (column.equalsIgnoreCase("LAST_LOGON_TIME") || column.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || column.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
				temp.append("(CASE WHEN " + targetTableName + ".LAST_LOGON_TIME <" + tempTableName + ".LAST_LOGON_TIME THEN " + tempTableName + "." + column + " ELSE " + targetTableName + "." + column  + " END)");
			} else if (column.equalsIgnoreCase("BAD_PASSWORD_TIME")) {
				// BAD_PASSWORD_TIME keeps the later of the two values.
				temp.append("(CASE WHEN " + targetTableName + "." + column + " < " + tempTableName + "." + column + " THEN " + tempTableName + "." + column + " ELSE " + targetTableName + "." + column  + " END)");
			} else if (column.equalsIgnoreCase("LOGON_COUNT") || column.equalsIgnoreCase("BAD_PASSWORD_COUNT")) {
				// Counts are added, e.g. 3 in the target and 2 in the temp table give 5; by SQL
				// arithmetic, a NULL on either side gives NULL.
				temp.append("(" + targetTableName + "." + column + "+ " + tempTableName + "." + column + ")");
			} else {
				temp.append(tempTableName + ".");
				temp.append(column);
			}
		}
		if (lastLogonTimeSet != null) {
			if (temp.length() > 0) {
				temp.append(",");
			}
			temp.append(lastLogonTimeSet);
		}
		sb.append(temp);
		sb.append(" WHERE " + criteriaField);
		return sb.toString();
	}

	@Override
	public String getInsertQuery(final String targetTableName, final String tempTableName, final List<String> columns, final String criteriaField) {
		final StringBuilder sb = new StringBuilder();
		final StringBuilder sb1 = new StringBuilder();
		sb.append("INSERT INTO " + targetTableName + "(");
		sb1.append("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			if (i != 0) {
				sb.append(",");
				sb1.append(",");
			}
			sb.append(targetTableName + ".");
			sb.append(columns.get(i));
			sb1.append(tempTableName + ".");
			sb1.append(columns.get(i));
		}
		sb1.append(" FROM " + tempTableName);
		sb.append(") " + sb1.toString());
		sb.append(" WHERE NOT EXISTS ( SELECT * FROM " + targetTableName + " WHERE " + criteriaField + " )");
		return sb.toString();
	}

	@Override
	public String getInsertQueryForResultTable(final String targetTableName, final String tempTableName, final String columnOrder, final String criteriaField) {
		// No target column list is given, so columnOrder must match the target table's column
		// order. DISTINCT drops duplicate temp rows, and a null criteriaField inserts every
		// distinct row.
		String query = "INSERT INTO " + targetTableName + " SELECT DISTINCT " + columnOrder + "  FROM " + tempTableName;
		if (criteriaField != null) {
			query += " WHERE NOT EXISTS ( SELECT 1 FROM " + targetTableName + " WHERE " + criteriaField + ")";
		}
		return query;
	}
	@Override
	public void cleanUpObjectGenerationDetails(final String tableName, final String idColumn, final Long diffTime, final String columnName) {
		RelationalAPI rapi = null;
		Connection con = null;
		Statement stmt = null;
		String query = null;
		int flag = 0;
		try {
			rapi = RelationalAPI.getInstance();
			con = rapi.getConnection();
			stmt = con.createStatement();
			// Deletes rows whose columnName is below diffTime, at most 20 per statement.
			query = "delete from " + tableName + " where " + columnName + " < " + diffTime + " limit 20;";
			System.out.println("CleanUp objectgeneraldetails query "+query);
			// Delete in batches of 20 until a batch comes back short
			int count = 20;
			// count starts at 20 so the loop runs at least once, and it stops after the first
			// short batch, e.g. 45 old rows take batches of 20, 20 and 5 (flag ends at 3), while
			// exactly 40 rows need a third, empty batch.
			while(count == 20){
				flag++;
				count = stmt.executeUpdate(query);
				System.out.println("Deleted " + count + " rows in iteration " + flag);
			}
			System.out.println("Deletion completed with "+flag+" iterations....");
		} catch (final Exception e) {
			System.out.println("Exception while deleting rows from the reportresult tables");
			e.printStackTrace();
		}finally{
			DBUtil.closeStmtAndConnection(stmt, con);
		}
	}

	/**
	 * Prepares the query for updating 
	 * the temp tables with the values in the original table. 
	 * @param targetTableName - the temp table that needs to be updated.
	 * @param baseTableName 
	 * @param tempTableColumns - the columns of the temp table that needs to be updated.
	 * @param baseTableColumns - the columns of the base table which corresponds to the columns of temp table.
	 * @param criteriaField
	 * @param ONCriteria - the join condition.
	 * @return the update query
	 */
	@Override
	public String updateTempTable(String targetTableName, String baseTableName, List<String> tempTableColumns, List<String> baseTableColumns, String criteriaField,String ONCriteria) {
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE "+ targetTableName +" INNER JOIN "+baseTableName + " ON "+ ONCriteria +" SET ");
		for(int i=0;i<tempTableColumns.size();i++){
			sb.append(targetTableName+"."+tempTableColumns.get(i)+"=");
			sb.append(baseTableName+"."+baseTableColumns.get(i)+",");
		}
		sb.replace(sb.lastIndexOf(","), sb.length(), " ");
		if(criteriaField!=null){
			sb.append(" WHERE "+criteriaField);
		}
		return sb.toString();
	}
	
	@Override
	public void deleteFromSIDTable(String tableName, int sidIdentifier) {
        // Same batching as cleanUpObjectGenerationDetails with a limit of 1000. The loop treats
        // the value from DBUtil.executeQuery as the number of rows deleted and stops once it is
        // below 1000.
        String query = "DELETE FROM " + tableName + " WHERE SID_IDENTIFIER="+Integer.toString(sidIdentifier) +" LIMIT 1000";
        // Keep deleting in batches of 1000 until a batch comes back short
        int i=1000;
        while(i==1000) {
        	i=DBUtil.executeQuery(query);
        }
	}

	@Override
	public void backupTable(final String table, final String backupDir) throws Exception{
		Connection connection = null;
		Statement stmt = null;
		ResultSet resultSet = null;
		try {
			System.out.println("Backup Directory:"+backupDir);
			connection = RelationalAPI.getInstance().getConnection();
			stmt = connection.createStatement();
			File file = new File(backupDir);
			// The directory is created on this machine, but SELECT INTO OUTFILE writes on the
			// database server's file system, and MySQL refuses to overwrite an existing file.
			if(!file.exists() && !file.isDirectory()){
				file.mkdirs();
			}
			
			String fileName = backupDir + File.separator +  table + ".txt";
			// Backslashes are doubled because the path sits in a double-quoted SQL literal where a
			// backslash escapes, e.g. C:\b\T.txt becomes C:\\b\\T.txt.
			fileName = fileName.replace("\\", "\\\\");
			String query = "SELECT * INTO OUTFILE \""+fileName+"\" FIELDS TERMINATED BY " +
					"'"+ getFieldDelimiter() +"' OPTIONALLY ENCLOSED BY '\"' " +
					"LINES TERMINATED BY '\r\n' FROM "+table;
			resultSet = stmt.executeQuery(query);
		} catch (final Exception e) {
			e.printStackTrace();
			// Unlike the other methods, a failure is rethrown, so the caller learns the backup did
			// not happen; the finally block still closes everything.
			throw new Exception(e);
		} finally {
			try{
				if(resultSet!=null)
					resultSet.close();
			}catch (final Exception e) {
				e.printStackTrace();
			}
			try{
				DBUtil.closeStmtAndConnection(stmt, connection);
			}catch (final Exception e) {
				e.printStackTrace();
			}

		}
			
	}

	@Override
	public void restoreTable(final String table, final String fileName, final Connection con) {
		// Uses the delimiter, quote enclosure and CRLF line ends that backupTable writes, and
		// passes no column list, so file fields map to the table's columns in order. The load
		// statement goes to dumpData inside loadDataQuery, and the returned text is discarded.
		loadDataQuery(table, null, fileName.replace("\\", "\\\\"), getFieldDelimiter(), "\r\n", "\"", null);
	}

	@Deprecated
	@Override
	public void restoreArchivedTableData(final String table, final String fileName, final Connection con) {
		// Delegates to restoreTable with the same arguments.
		restoreTable(table, fileName, con);
	}

}
