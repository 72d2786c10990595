/*
 * Declares the database-specific operations for bulk loads, index creation, joined updates,
 * inserts and deletes, union paging, value escaping, renames, sequence-backed columns, batched
 * cleanup, dumps, and file backup and restore. Some String methods do more than build text: the
 * PostgreSQL implementation runs the COPY inside loadDataQuery and queries the catalogue in
 * getForeignRefTable.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public interface QueryGenerator
{
	public String loadDataQuery(String targetTableName,String columnOrder, String filePath,String fieldDelimiter,String lineDelimiter,String encloseMCharter,String escapeChar);
	/**
	 * skipHeader asks the implementation to skip the file's first line as a header.
	 */
	public String loadDataQuery(String targetTableName,String columnOrder, String filePath,String fieldDelimiter,String lineDelimiter,String encloseMCharter,String escapeChar,boolean skipHeader);
	public String getAddIndexQuery(String tableName, String indexName,String columnNames ,int indexType);
	public void alterTable(String oldName,String newName);
	public String getForeignRefTable(String constraintName);
	public String getUpdateQuery(String targetTableName,String tempTableName,List<String> columnLists,String criteriaField,String qualifiedField,List<String> sourceColumnList); 
	public String getInsertQuery(String targetTableName,String tempTableName,List<String> columnLists,String criteriaField);
	public String getMDCUpdateQuery(String mainTable,String tempTable,List<String> updateColumns,String criteria);
	public String getInsertQueryForResultTable(final String resultTableName,final String sourceTableName,final String supportTableName,final String criteria);
	public void alterColumnToAutoIncrement(final String tableName,final String columnName);
	/**
	 * In the PostgreSQL implementation the second argument is the id column selected, and the
	 * fourth is the column compared with diffTime.
	 */
	public void cleanUpObjectGenerationDetails(final String tableName,final String columnName,final Long diffTime,final String diffField);
	public String getFieldDelimiter();
	public String getFileEncoding();
	public String getDBNullValue();
	public String getUniqueId();
	public String  getUnionQuery(final int startRow,final int endRow,final String query,final boolean isTable,ArrayList queryList);
	public String  getUnionQuery(final int startRow,final int endRow,final String query,final boolean isTable,ArrayList queryList,boolean hasLimitOffset);
	public String getEscapedString(final Object val); 
	public void  getEscapedString(final Object val,final StringBuilder str); 
	public String getDBSpecificColumnName(String column);
	
	public void dumpData(final String tableName);
	public String updateTempTable(String tempTableName,String mainTable,List<String> updateColumns,List<String> sourceColumnList,String refColumn,String criteria);
	public  String insertIntoBaseTable(String mainTable,String tempTable,String refColumn,String criteria);
	/**
	 * In the PostgreSQL implementation the third argument is an extra criteria clause (null for
	 * none), and the fourth is the join column.
	 */
	public String deleteFromBaseTable(final String tableName,final String tempTableName,final String refColumn,final String criteria); 
    /**
     * In the PostgreSQL implementation the third argument is the criteria, the fourth the target's
     * join column and the fifth the temp table's.
     */
    public String deleteFromBaseTable(final String tableName,final String tempTableName,final String refColumn,final String criteria, final String secondRefColumn);
	public String getRenameConstraintQuery(final String tableName,final String oldColumnName,final String newColumnName);
	public void deleteFromSIDTable(final String tableName,final int sid); 
    /**
     * In the PostgreSQL implementation the third argument is a column present in both tables, and
     * the fourth is a target column searched for the temp value as a substring.
     */
    public String deleteNestedRows(final String tableName , final String refTable , final String tempTableRefColumn,final String targetTableRefColumn);
	public String deleteDuplicateRowsOfGuid(String tableName, String groupByColumn, String onColumn);
    /**
     * The PostgreSQL implementation treats filePath as a directory and writes <table>.txt in it.
     */
    public void backupTable(final String table,final String filePath) throws Exception;
    public void restoreTable(String table, String path,final Connection con);
    /**
     * The PostgreSQL implementation marks this deprecated and forwards it to restoreTable.
     */
    public void restoreArchivedTableData(String targetTableName,String filePath,final Connection con);
}
