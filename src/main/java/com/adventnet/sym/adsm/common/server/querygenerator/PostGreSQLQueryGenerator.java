/*
 * Builds PostgreSQL-specific SQL text for table maintenance, such as deleting through a join with
 * a temp table, removing duplicate rows and renaming constraints. It also runs some database work
 * directly: bulk loading and backing up tables with the driver's COPY support, renaming a table
 * and its indexes, attaching a sequence as a column default, and deleting aged rows in batches.
 * Every instance shares one static connection, which each constructor call sets and
 * validateAndReInit refreshes. The COPY work in loadDataQuery (through copyData) and in
 * backupTable runs on that connection and locks on the class. restoreTable uses the connection the
 * caller passes, and the catalogue and DDL methods each take their own connection from
 * RelationalAPI and pass it to DBUtil.closeStmtAndConnection when done.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.MetaTableHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.manageengine.ads.fw.ha.HAHandler;
import com.manageengine.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.postgresql.copy.CopyManager;

public class PostGreSQLQueryGenerator extends BaseQueryGenerator
{
	private static Logger logger = Logger.getLogger(PostGreSQLQueryGenerator.class.getName());
	/**
	 * Because it is static, each new instance replaces it for every existing instance too, and the
	 * COPY paths read it instead of opening their own connection.
	 */
	private static Connection baseConnection = null;
	
	public PostGreSQLQueryGenerator(){
		baseConnection = MetaTableHandler.getConnection();
	}
	
	// method to check whether connection is valid and to revalidate incase the connection is closed
	public void validateAndReInit(){
		// There are three cases: a closed connection is replaced, one that passes isValid within
		// two seconds is kept, and any other is closed and replaced. If a check or close throws,
		// the connection is closed where possible and replaced anyway, so errors from the checks
		// are not passed to the caller.
		try {
			if(baseConnection.isClosed())
			{
				logger.log(Level.FINEST,"validateAndReInit - Connection already closed");
				baseConnection = MetaTableHandler.getConnection();
			}
			else if(baseConnection.isValid(2)){
				logger.log(Level.FINEST,"validateAndReInit - Valid Connection");	
			}
			else{
				logger.log(Level.FINEST,"validateAndReInit - InValid Connection");
				if(baseConnection != null){
					baseConnection.close();			
				}
				baseConnection = MetaTableHandler.getConnection();
			}
		} catch(Exception e){
			// Stack traces are printed only when the product log level is DEBUG.
			if(ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")){
				e.printStackTrace();
			}	
			try{
				if(baseConnection != null){
					baseConnection.close();			
				}
			}
			catch(Exception ex){
				if(ADSMPersUtil.getLoggLevel().equalsIgnoreCase("DEBUG")){
					ex.printStackTrace();
				}	
			}
			baseConnection = MetaTableHandler.getConnection();
		}
	}

	@Override  public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar)
	{
                // Delegates with skipHeader false, so no HEADER option is emitted.
                return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, false);
	}
	
    @Override    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar,boolean skipHeader ) {
        // On an HA node that is not the master, the path is rewritten to a share path. Slashes
        // become backslashes, and the parent of the working directory is replaced by \\<public
        // IP>\<product name without spaces>. For example, with working directory C:\app\bin,
        // C:/app/data/x.csv becomes \\<ip>\<product>\data\x.csv. Errors here are printed, and the
        // path as rewritten so far is used.
        if (HAHandler.isHAEnabled() && !HAHandler.isMasterServer()) {
            try {
                String path = new File(new File("").getAbsolutePath()).getParent();
                filePath = filePath.replace("/", "\\");
                filePath = filePath.replace(path, "\\\\" + HAHandler.getPublicIp(CommonUtil.getProductName()) + "\\" + CommonUtil.getProductName().replace(" ", ""));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // For example, fieldTerminator ',', skipHeader true and no escapeChar give COPY t (a,b)
        // FROM STDIN HEADER DELIMITER ',' CSV ESCAPE '\' NULL '\N'.
        StringBuilder loadDataBuffer = new StringBuilder();
        loadDataBuffer.append("COPY ");
        loadDataBuffer.append(targetTableName);
        if (columnOrder != null) {
            loadDataBuffer.append(" (" + columnOrder + ")");
        }
        loadDataBuffer.append(" FROM STDIN ");
        // When fieldTerminator is null, none of the options are emitted, HEADER included, so the
        // load uses COPY's default text format.
        if (fieldTerminator != null) {
            if ( skipHeader ){
                loadDataBuffer.append( "HEADER " );
            }
            loadDataBuffer.append("DELIMITER '");
            loadDataBuffer.append(fieldTerminator);
            loadDataBuffer.append("'");
            loadDataBuffer.append(" CSV");
            if (escapeChar != null) {
                loadDataBuffer.append(" ESCAPE ");
                loadDataBuffer.append("'");
                loadDataBuffer.append(escapeChar);
                loadDataBuffer.append("'");
            }
            else {
                // Without an escapeChar, the escape character is a single backslash.
                loadDataBuffer.append( " ESCAPE " );
                loadDataBuffer.append( "'\\'" );
            }
            // \N is the NULL marker, the same one backupTable writes.
            loadDataBuffer.append(" NULL '\\N' ");
        }
        // The load runs here before the text is returned; copyData throws if the load fails.
        this.copyData(loadDataBuffer.toString(), filePath);
        return loadDataBuffer.toString();
    }

    @Override    public void alterTable(final String oldName, final String newName) {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement idxStmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            // Index names are read into a list and the result set is fully drained before any
            // rename runs.
            final List<String> idxList = new ArrayList<String>();
            System.out.println("As report result table " + newName + " crossed the maximum no of rows. Going to rename the table and update the index");
            // oldName is compared case-insensitively and literally, so _ and % in the name match
            // only themselves.
            idxStmt = conn.prepareStatement("select t.relname as table_name, i.relname as indexName from pg_class t, pg_class i, pg_index ix where t.oid = ix.indrelid and i.oid = ix.indexrelid and lower(t.relname) = lower(?) order by t.relname, i.relname");
            idxStmt.setString(1, oldName);
            rs = idxStmt.executeQuery();
            while (rs.next()) {
                idxList.add(rs.getString("indexName"));
            }
            for (final String indexName : idxList) {
                // The new name is newName plus the old name's suffix from its last underscore. For
                // example, report_1_col_idx with newName report_2 becomes report_2_idx. A name
                // without an underscore makes substring(-1) throw, which ends the method through
                // the catch below.
                final String indName = newName.concat(indexName.substring(indexName.lastIndexOf("_")));
                stmt.executeUpdate("alter index " + indexName + " rename to " + indName);
            }
            // The table is renamed only after all of its indexes.
            stmt.executeUpdate("alter table " + oldName + " rename to " + newName);
        }
        catch (final Exception e) {
            // Any failure is printed and not rethrown.
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (final Exception e2) {
                e2.printStackTrace();
            }
            try {
                if (idxStmt != null) {
                    idxStmt.close();
                }
            }
            catch (final Exception e3) {
                e3.printStackTrace();
            }
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
    }

    @Override
    public String getForeignRefTable(final String constraintName) {
        String foreignTableName = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            // Joins the information_schema constraint views on constraint name and keeps only
            // foreign keys with the given name. When several rows match, the last one read wins.
            // Null is returned when none match or the query fails.
            stmt = conn.prepareStatement("SELECT tc.table_schema, tc.constraint_name, tc.table_name, kcu.column_name, ccu.table_schema AS foreign_table_schema, ccu.table_name AS foreign_table_name, ccu.column_name AS foreign_column_name FROM information_schema.table_constraints AS tc JOIN information_schema.key_column_usage AS kcu ON tc.constraint_name = kcu.constraint_name JOIN information_schema.constraint_column_usage AS ccu ON ccu.constraint_name = tc.constraint_name WHERE constraint_type = 'FOREIGN KEY' AND tc.constraint_name= ?");
            stmt.setString(1, constraintName);
            rs = stmt.executeQuery();
            while (rs.next()) {
                foreignTableName = rs.getString("foreign_table_name");
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (final Exception e2) {
                e2.printStackTrace();
            }
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        return foreignTableName;
    }

    @Override
    public void alterColumnToAutoIncrement(final String tableName, final String columnName) {
        Connection connection = null;
        Statement statement = null;
        try {
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            // The sequence is named <tableName>_seq, e.g. orders_seq for table orders. If CREATE
            // SEQUENCE throws, the exception is printed and the column default is not set.
            final String seq = tableName + "_seq";
            final String seqQuery = "CREATE SEQUENCE " + seq;
            statement.executeUpdate(seqQuery);
            // NEXTVAL as the default gives each row inserted without an explicit value the next
            // sequence number; existing rows keep their values.
            final String alterQuery = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " SET DEFAULT NEXTVAL('" + seq + "')";
            statement.executeUpdate(alterQuery);
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
        finally {
            DBUtil.closeStmtAndConnection(statement, connection);
        }
    }

    @Override
    public void cleanUpObjectGenerationDetails(final String tableName, final String idColumn, final Long diffTime, final String columnName) {
        try {
            // Compares columnName with diffTime using criteria operator code 7. For the
            // ADSMObjectGenerationDetails table it also compares REPORT_ID with 999 using code 1.
            Criteria crit = new Criteria(Column.getColumn(tableName, columnName), diffTime, 7);
            if (tableName.equalsIgnoreCase("ADSMObjectGenerationDetails")) {
                crit = crit.and(new Criteria(Column.getColumn(tableName, "REPORT_ID"), Integer.valueOf(999), 1));
            }
            final SelectQuery selQuery = new SelectQueryImpl(Table.getTable(tableName));
            selQuery.setCriteria(crit);
            selQuery.addSelectColumn(Column.getColumn(tableName, idColumn));
            // The select fetches at most 20 id values, only to test whether any matching row
            // remains; the delete likewise removes up to 20 rows per pass.
            selQuery.setRange(new Range(1, 20));
            DataObject dObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selQuery);
            final DeleteQuery delQuery = new DeleteQueryImpl(tableName);
            delQuery.setCriteria(crit);
            delQuery.setLimit(20);
            int flag = 0;
            // Deletes and then re-checks until the select returns an empty DataObject. flag counts
            // the passes, so 45 matching rows take 3 passes (20, 20, 5).
            while (!dObj.isEmpty()) {
                com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().delete(delQuery);
                ++flag;
                dObj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get(selQuery);
            }
            System.out.println("Deletion completed with " + flag + " iterations....");
        }
        catch (final Exception ex) {
            // Errors are printed and swallowed, so the caller cannot tell a partial cleanup from a
            // full one.
            System.out.println("Exception occurred while deleting object generation details ");
            ex.printStackTrace();
        }
    }

    @Override
    public String getRenameConstraintQuery(final String tableName, final String oldColumnName, final String newColumnName) {
        // For table t, old column a and new column b, this returns ALTER TABLE t RENAME CONSTRAINT
        // t_a_c TO t_b_c. It relies on constraints named <table>_<column>_c.
        return "ALTER TABLE " + tableName + " RENAME CONSTRAINT " + tableName + "_" + oldColumnName + "_c" + " TO " + tableName + "_" + newColumnName + "_c";
    }

    @Override
    public String deleteFromBaseTable(final String targetTableName, final String tempTableName, final String criteriaField, final String joinReferenceColumn) {
        // Uses PostgreSQL's DELETE ... USING join: a target row is deleted when its
        // joinReferenceColumn equals the temp table's. A non-null criteriaField is ANDed in
        // parentheses, so an OR inside it cannot widen the match.
        String query = "DELETE FROM " + targetTableName + " USING " + tempTableName + " WHERE " + targetTableName + "." + joinReferenceColumn + " = " + tempTableName + "." + joinReferenceColumn;
        if (criteriaField != null) {
            query = query + " AND (" + criteriaField + ")";
        }
        return query;
    } 

    @Override
    public String deleteFromBaseTable(final String targetTableName, final String tempTableName, final String criteriaField, final String joinReferenceColumn1, final String joinReferenceColumn2) {
        // Same as the four-argument form, but target.joinReferenceColumn1 is matched to
        // temp.joinReferenceColumn2, so the key may have a different name in each table.
        String query = "DELETE FROM " + targetTableName + " USING " + tempTableName + " WHERE " + targetTableName + "." + joinReferenceColumn1 + " = " + tempTableName + "." + joinReferenceColumn2;
        if (criteriaField != null) {
            query = query + " AND (" + criteriaField + ")";
        }
        return query;
    }

    @Override
    public String deleteNestedRows(String targetTableName, String tempTableName, String joinReferenceColumn1, String joinReferenceColumn2) {
        // A target row is deleted when column1 equals the temp value, or when the target's column2
        // contains that value anywhere. This works because || binds tighter than LIKE, so the
        // pattern is built per temp row. For example, temp value 12 matches 12, 312 and a12b, and
        // _ or % in the value act as wildcards.
        return "DELETE FROM " + targetTableName + " USING " + tempTableName + " WHERE " + targetTableName + "." + joinReferenceColumn1 + " = " + tempTableName + "." + joinReferenceColumn1 +" OR " + targetTableName + "." +  joinReferenceColumn2 + " LIKE " + "'%'" + " || " + tempTableName + "." +  joinReferenceColumn1  + " || " + "'%'";
    }

    @Override    public String deleteDuplicateRowsOfGuid(final String tableName, final String groupByColumn, final String onColumn) {
        // For each groupByColumn value, only the row with the largest onColumn survives. For
        // example, rows (7,A), (3,A), (5,B) keep ids 7 and 5. Rows with a null groupByColumn never
        // satisfy t1.g = t2.g, so they are never deleted.
        String query = "DELETE from " + tableName + " AS t1 USING (";
        query = query + "SELECT max(" + onColumn + ") AS MAX_ID, " + groupByColumn + " FROM " + tableName + " GROUP BY " + groupByColumn;
        query = query + ") as t2 WHERE t1." + onColumn + "!=t2.MAX_ID AND t1." + groupByColumn + "=t2." + groupByColumn;
        return query;
    }

    @Override    public void backupTable(String table, String backupDir) throws Exception {
    	CopyManager copyManager=null;
        FileWriter fw = null;
        try {
        	System.out.println("Backup Directory:"+backupDir);
			File file = new File(backupDir);
            // Missing directories are created, parents included.
            if (!file.exists() && !file.isDirectory()) {
                    file.mkdirs();
            }
			String fileName = backupDir + File.separator + table + ".txt" ;
			// FileWriter replaces any existing <table>.txt.
			fw = new FileWriter(fileName);
            StringBuilder sb = new StringBuilder();
            sb.append("COPY ").append(table);
            // COPY TO STDOUT writes PostgreSQL text format with \N for nulls, the form
            // restoreTable's plain COPY FROM STDIN reads back.
            sb.append(" TO STDOUT WITH NULL '\\N' ");
            synchronized (PostGreSQLQueryGenerator.class) {
                // The shared connection is not revalidated here; only validateAndReInit does that.
                copyManager= new CopyManager(MetaTableHandler.getPhysicalConnection(baseConnection));
                System.out.println("Query to write data into file " + sb.toString());
                copyManager.copyOut(sb.toString(), fw);
            }
        }catch(Exception e){
        	// Failures are printed and then rethrown to the caller.
        	e.printStackTrace();
        	throw e;
        }finally{
			// The writer is closed in finally, so the file is released even when the copy fails;
			// an error on close is printed, not rethrown.
			try {
				if(fw != null){
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    @Override    public void restoreTable(String table, String fileName, Connection con) {
        BufferedReader freader = null;
        try {
            freader = new BufferedReader(new FileReader(new File(fileName)));
            // Uses the caller's connection rather than the shared one and takes no class lock. Any
            // failure is rethrown as a RuntimeException.
            final CopyManager copyManager = new CopyManager(MetaTableHandler.getPhysicalConnection(con));
            // copyIn returns the number of rows loaded, which is only printed.
            final long rowCount = copyManager.copyIn("COPY " + table + " FROM STDIN;", freader);
            System.out.println("Copying to the table " + table + " from file " + fileName + " - " + rowCount + " rows copied !");
        }
        catch (final Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally {
            try {
                if (freader != null) {
                	freader.close();
                }
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Deprecated
    public void restoreArchivedTableData(final String targetTableName, final String filePath, final Connection con) {
        // Only forwards to restoreTable.
        this.restoreTable(targetTableName, filePath, con);
    }
    
	/**
	 * Streams the file into the database as the input to the given COPY ... FROM STDIN command, on
	 * the shared connection. A missing file or any COPY error becomes a RuntimeException.
	 */
	public void copyData(String query, String filePath){
		
		BufferedReader freader = null;
		try {
            // Serialises COPY calls made through any instance on the shared connection, since a
            // connection carries one COPY at a time.
            synchronized (PostGreSQLQueryGenerator.class) {
                freader = new BufferedReader(new FileReader(new File(filePath)));
                final CopyManager copyManager = new CopyManager(MetaTableHandler.getPhysicalConnection(PostGreSQLQueryGenerator.baseConnection));
                copyManager.copyIn(query, freader);
            }
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally{
			// The reader is closed in finally even after a failed copy; a close error is printed
			// only.
			try {
				if(freader != null){
					freader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
