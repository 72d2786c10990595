/*
 * Builds SQL statement strings that move rows between a temp table and a target table: inserts of
 * rows the target lacks, CASE-based merge updates, deletes by join, and unions with paging. Most
 * methods only join the given table names, column names and criteria text into a string and return
 * it, and the caller runs it, for example through dumpData. Column names pass through
 * getDBSpecificColumnName, which subclasses can override. Criteria strings go in verbatim after
 * WHERE, so they must already be valid SQL that names the tables involved.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseQueryGenerator implements QueryGenerator {

	/**
	 * Public, static and non-final, so a change here alters the quoting used by every generator's
	 * getEscapedString.
	 */
	public static String ESCAPED_STRING = "\"";


	/**
	 * The length argument is not used; the index covers the whole column.
	 */
	public String getAddIndexQuery(String tableName,String indexName, String columnName, int length){
		StringBuilder sb=new StringBuilder();
		sb.append("CREATE INDEX "+indexName+" ON "+tableName+"("+columnName+")");
		return(sb.toString());
	}	

	/**
	 * For columns [A,B], target T and temp X this yields "INSERT INTO T(A,B) SELECT X.A,X.B FROM
	 * X". The columns list must be non-empty, or the column list comes out as "()".
	 */
	public String getInsertQuery(String targetTableName, String tempTableName, List<String> columns,String criteriaField) {

		StringBuilder sb = new StringBuilder();
		StringBuilder sb1 = new StringBuilder();
		sb.append("INSERT INTO " + targetTableName + "(");
		sb1.append("SELECT ");
		for (int i = 0; i < columns.size(); i++) {
			if (i != 0) {
				sb.append(",");
				sb1.append(",");
			}
			sb.append(getDBSpecificColumnName(columns.get(i)));
			sb1.append(tempTableName+"." );
			sb1.append(getDBSpecificColumnName(columns.get(i)));
		}
		sb1.append(" FROM "+tempTableName);
		sb.append(") "+sb1.toString());
		// With null criteria every temp row is inserted; otherwise the criteria should relate T to
		// X, or NOT EXISTS is the same for every row and inserts all rows or none.
		if(criteriaField!=null){
			sb.append(" WHERE NOT EXISTS ( SELECT * FROM "+targetTableName+" WHERE "+criteriaField+" )");
		}
		return(sb.toString());
	}
	public String getUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField,
			String objectClass,List<String> primaryColumns) {
		try {
			// Data types come from the temp table's metadata, so every non-primary column must be
			// defined there; any exception in this lookup is printed and null is returned.
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tempTableName);
			StringBuilder sb = new StringBuilder();
			sb.append("UPDATE " + targetTableName + " SET ");
			ColumnDefinition colDef;
			String dataType;String columnName;
			boolean updateReqd=false;
			for (int i = 0; i < columns.size(); i++) {
				// Primary columns are never written, and if every column is primary no SQL is
				// built and null is returned.
				if (!primaryColumns.contains(columns.get(i))) {
					colDef=tableDef.getColumnDefinitionByName(columns.get(i));
					dataType=colDef.getDataType();
					columnName=colDef.getColumnName();
					sb.append(getDBSpecificColumnName(columns.get(i))+"=");
					sb.append("CASE WHEN ");
					sb.append(tempTableName+".");
					// For a BIGINT column C this emits "C=CASE WHEN X.C>=-1 THEN X.C ELSE T.C
					// END,", so temp values of -1 or more replace the target value and smaller
					// ones keep it; other types, and GROUPTYPE, keep the target value only when
					// the temp value is NULL.
					if((dataType.equalsIgnoreCase("BIGINT") || dataType.equalsIgnoreCase("INTEGER")) && !columnName.equalsIgnoreCase("GROUPTYPE")){
						sb.append(getDBSpecificColumnName(columns.get(i))+">=-1 THEN ");
					}
					else
						sb.append(getDBSpecificColumnName(columns.get(i))+" IS NOT NULL THEN ");
					sb.append(tempTableName+".");
					sb.append(getDBSpecificColumnName(columns.get(i))+" ELSE ");
					sb.append(targetTableName+".");
					sb.append(getDBSpecificColumnName(columns.get(i))+" END,");
					updateReqd=true;
				}
			}
			if(updateReqd){
				// Swaps the trailing comma of the last CASE for a space before FROM is added.
				sb.replace(sb.lastIndexOf(","), sb.length(), " ");
				sb.append(" FROM "+tempTableName);
				sb.append(" WHERE ");
				sb.append(criteriaField);
			}else
				return null;
			return (sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Merges temp rows into target rows matched by criteriaField. Column names here are written
	 * raw in the CASE branches and on the left of "=", unlike the default branch, which uses
	 * getDBSpecificColumnName.
	 */
	public String getMDCUpdateQuery(String targetTableName, String tempTableName, List<String> columns, String criteriaField) {

		StringBuilder sb = new StringBuilder("UPDATE " + targetTableName + " SET ");
		StringBuilder temp = new StringBuilder();

		for (int i = 0; i < columns.size(); i++) {
			String column = columns.get(i);
			if(temp.length()>0) {
				temp.append(",");
			}
			temp.append(column + "=");
			// All three columns are chosen by comparing LAST_LOGON_TIME, so they are taken
			// together from whichever row has the later logon.
			if(column.equalsIgnoreCase("LAST_LOGON_TIME") || column.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || column.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
				temp.append("(CASE WHEN "+targetTableName+".LAST_LOGON_TIME <"+tempTableName+".LAST_LOGON_TIME THEN "+tempTableName+"."+column+" ELSE "+targetTableName+"."+column+" END)");
			}
			else if(column.equalsIgnoreCase("BAD_PASSWORD_TIME")) {
				temp.append("(CASE WHEN "+targetTableName+"."+column+" < "+tempTableName+"."+column+" THEN "+tempTableName+"."+column+" ELSE "+targetTableName+"."+column+" END)");
			}
			else if(column.equalsIgnoreCase("LOGON_COUNT") || column.equalsIgnoreCase("BAD_PASSWORD_COUNT")) {
				// Counts are added: target 3 plus temp 2 gives 5, so running the same update twice
				// counts the temp rows twice.
				temp.append("("+targetTableName+"."+column+"+ "+tempTableName+"."+column+")");
			}
			else {
				temp.append(tempTableName+".");
				temp.append(getDBSpecificColumnName(column));
			}
		}

		sb.append(temp);
		sb.append(" FROM "+tempTableName+" WHERE "+criteriaField);

		return(sb.toString());
	}

	/**
	 * No column list is given, so columnOrder must list the temp columns in the target table's
	 * column order; DISTINCT drops duplicate temp rows first.
	 */
	public String getInsertQueryForResultTable(String targetTableName,String tempTableName, String columnOrder,String criteriaField){
		String query = "INSERT INTO "+targetTableName+" SELECT DISTINCT "+columnOrder+"  FROM "+tempTableName;
		if(criteriaField!=null){
			query = query + " WHERE NOT EXISTS ( SELECT 1 FROM "+targetTableName+" WHERE "+criteriaField+")";
		}
		return query;
	}

	public String getFieldDelimiter(){
		return("\t");
	}

	public String getFileEncoding(){
		return(System.getProperty("file.encoding"));
	}

	public String getDBNullValue(){
		return("\\N");
	}

	public String getUniqueId(){
		return(null);
	}

	public String getUnionQuery(int startIndex,int numOfObjects,String sortColumn,boolean ascending,ArrayList queryList) {
		return(getUnionQuery(startIndex, numOfObjects, sortColumn, ascending, queryList,false));
	}

	/**
	 * Needs at least two queries, since get(1) throws on fewer; the exception is printed and null
	 * is returned. startIndex is 1-based: startIndex 11 with numOfObjects 10 gives "LIMIT 10
	 * OFFSET 10", and 0 or less gives OFFSET 0.
	 */
	public String getUnionQuery(int startIndex,int numOfObjects,String sortColumn,boolean ascending,ArrayList queryList,boolean unionAll){
		String queryString = null;
		try {

			StringBuffer queryBuffer = new StringBuffer();
			String unionString = " UNION ";
			if(unionAll){
				unionString = " UNION ALL ";
			}
			queryBuffer.append(queryList.get(0) +
					unionString + queryList.get(1) );
			if ( queryList.size() > 2 ){
				for ( int q = 2 ; q < queryList.size(); q++ ){
					queryBuffer.append(unionString + queryList.get( q ) );
				}
			}
			if (sortColumn != null) {
				// The sort column is wrapped in double quotes, so its case must match the column
				// alias exactly.
				queryBuffer.append(" ORDER BY \""+sortColumn+"\"");
			}

			if (sortColumn != null && !ascending) {
				queryBuffer.append(" DESC");
			}

			if (numOfObjects > 0) {
				queryBuffer.append(" LIMIT " + numOfObjects);
			}

			if (startIndex > 0) {
				queryBuffer.append(" OFFSET " + (startIndex - 1));
			}else{
				queryBuffer.append(" OFFSET 0");
			}

			queryString = queryBuffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return queryString;
	}

	/**
	 * Returns the name unchanged; subclasses override it to adapt names to their database.
	 */
	public String getDBSpecificColumnName(String columnName){
		return(columnName);
	}
	public String getEscapedString(Object value) {

		String quotedString = ESCAPED_STRING+EscapeUtil.getEscapedString(value)+ESCAPED_STRING;
		return quotedString;
	}

	/**
	 * Appends into the caller's builder, so a large table string is built without a new String for
	 * each value.
	 */
	public void getEscapedString(Object value,StringBuilder tableString) {
		tableString.append(ESCAPED_STRING);
		tableString.append(EscapeUtil.getEscapedString(value));
		tableString.append(ESCAPED_STRING);
	}

	/**
	 * Takes a new connection for each statement; errors are printed, not thrown, and the statement
	 * and connection are closed in finally on every path.
	 */
	public void dumpData(String sql) {
		RelationalAPI rapi = RelationalAPI.getInstance();
		Connection con = null;
		Statement stmt = null;
		try {
			con = rapi.getConnection();
			stmt = con.createStatement();

			stmt.executeUpdate(sql);
		} catch(Exception exp) {
			exp.printStackTrace();
		} finally {
			DBUtil.closeStmtAndConnection(stmt,con);
		}
	}

	/**
	 * tempTableColumns[i] is set from baseTableColumns[i], so both lists must be non-empty and
	 * have the same length and order. When both criteria are null no WHERE is added and every
	 * target row is updated.
	 */
	public String updateTempTable(String targetTableName, String baseTableName,List<String> tempTableColumns,List<String> baseTableColumns,String criteriaField,String ONCriteria ){
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE "+targetTableName+" SET ");
		for (int i = 0; i < tempTableColumns.size(); i++) {
			sb.append(tempTableColumns.get(i)+"=");
			sb.append(baseTableName+"."+baseTableColumns.get(i)+",");
		}
		sb.replace(sb.lastIndexOf(","), sb.length(), " ");
		sb.append(" FROM "+baseTableName);
		if(ONCriteria!=null && criteriaField!=null)
			sb.append(" WHERE "+ONCriteria+" AND "+criteriaField );
		else if((ONCriteria!=null && criteriaField==null))
			sb.append(" WHERE "+ONCriteria );
		else if((ONCriteria==null && criteriaField!=null))
			sb.append(" WHERE "+criteriaField );

		return(sb.toString());

	}

	public String insertIntoBaseTable(String targetTableName,String tempTableName,String columnOrder,String criteriaField){
		// Unlike getInsertQuery there is no NOT EXISTS guard, so rows already in the target are
		// inserted again.
		String query = "INSERT INTO "+targetTableName+" SELECT "+columnOrder+"  FROM "+tempTableName;
		if(criteriaField!=null){
			query = query +" WHERE "+criteriaField ;
		}
		long startTime = System.currentTimeMillis();
		return query;
	}

	public String deleteFromBaseTable(String targetTableName,String tempTableName,String criteriaField,String joinReferenceColumn){
		// Deletes target rows that have a temp row with the same value in the named column;
		// criteriaField narrows the match further.
		String query = "DELETE "+targetTableName+" FROM "+targetTableName+" INNER JOIN "+tempTableName+" ON "+targetTableName +"."+joinReferenceColumn +" = "+tempTableName+"." + joinReferenceColumn;
		if(criteriaField!=null){
			query = query +" WHERE "+criteriaField ;
		}
		return query;
	}

	public String deleteFromBaseTable(String targetTableName,String tempTableName,String criteriaField,String joinReferenceColumn1,String joinReferenceColumn2){
		// Same as above, but target.joinReferenceColumn1 is matched with
		// temp.joinReferenceColumn2.
		String query = "DELETE "+targetTableName+" FROM "+targetTableName+" INNER JOIN "+tempTableName+" ON "+targetTableName +"."+joinReferenceColumn1 +" = "+tempTableName+"." + joinReferenceColumn2;
		if(criteriaField!=null){
			query = query +" WHERE "+criteriaField ;
		}
		return query;
	}

	/**
	 * Runs at once through DBUtil.executeQuery instead of returning the SQL.
	 */
	public void deleteFromSIDTable(String tableName, int sidIdentifier){
		String query = "DELETE FROM "+tableName+" WHERE SID_IDENTIFIER="+Integer.toString(sidIdentifier);
		DBUtil.executeQuery(query);
	}

	/**
	 * Keeps, for each groupByColumn value, only the row with the largest onColumn: rows with ids
	 * 1, 2 and 5 in one group lose 1 and 2.
	 */
	public String deleteDuplicateRowsOfGuid(String tableName, String groupByColumn, String onColumn){
		String query = "DELETE t1 from "+tableName+" AS t1 INNER JOIN (";
		query = query + "SELECT max("+onColumn+") AS MAX_ID, "+groupByColumn+" FROM "+tableName+" GROUP BY "+groupByColumn;
		query = query + ") as t2 ON t1."+onColumn+"!=t2.MAX_ID WHERE t1."+groupByColumn+"=t2."+groupByColumn;
		return query;
	}

	public String  getRenameConstraintQuery(String tableName, String oldColumnName, String newColumnName){
		return null;
	}

	/**
	 * Deletes target rows whose joinReferenceColumn1 equals the temp value, and also rows whose
	 * joinReferenceColumn2 contains that value anywhere, joined with '+' string concatenation.
	 */
	public String deleteNestedRows(String targetTableName,String tempTableName,String joinReferenceColumn1, String joinReferenceColumn2){
		String query = "DELETE "+targetTableName+" FROM "+targetTableName+" INNER JOIN "+tempTableName+" ON "+targetTableName +"."+joinReferenceColumn1 +" = "+tempTableName+"." + joinReferenceColumn1 +
				" OR "+targetTableName +"."+joinReferenceColumn2 +" LIKE '%' + " +tempTableName+"." + joinReferenceColumn1 + " + '%'";
		return query;
	}
}
