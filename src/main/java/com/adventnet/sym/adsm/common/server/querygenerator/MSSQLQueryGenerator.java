/*
 * Loads, backs up and restructures Microsoft SQL Server tables, and builds SQL Server-specific
 * query text for the shared query-generator base. The constructor reads the server, port,
 * database, user and password from the default persistence properties, and checks for a bcp tool
 * under server.home/bin. Loads then take one of three paths: the bcp command line, a server-side
 * BULK INSERT for files that start with a UTF-16LE byte order mark, or the JDBC driver's bulk
 * copy. The bcp paths build a command string and hand it to dumpData, which runs it and writes the
 * password to the process input.
 */
package com.adventnet.sym.adsm.common.server.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCSVFileRecord;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopy;
import com.microsoft.sqlserver.jdbc.SQLServerBulkCopyOptions;
import com.zoho.cp.LogicalConnection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQL query generator for Microsoft SQL Server
 *
 */
public class MSSQLQueryGenerator extends BaseQueryGenerator
{

    /**
     * Database name from the connection URL, with any trailing ";option" part cut off; it becomes
     * the first part of the bcp "[db].[dbo].[table]" target.
     */
    private String dbName = null;

    /**
     * Appended to the -S server argument as "server\instance", but only when no port is set.
     */
    private String instanceName = null;

    private String dbPort = null;// NO I18N

    private String dbServer = null;// NO I18N

    private String userName = null;// NO I18N

    private String password = null;// NO I18N

    /**
     * Field separator for bcp -t, for BULK INSERT FIELDTERMINATOR and for getFieldDelimiter, so
     * files written by backupTable can be read back by every load path.
     */
    private String delimiter = "|**|";

    // For MSSQL dump delimiter != import delimiter 
    // Because of the behaviour of bcp with regex control chars.
    // delimiters with regex control chars should be prefixed with '\'
    private String dumpDelimiter = null;

    /**
     * Set by init only when both bcp.exe and bcp.rll exist; it sends loadDataQuery down the bcp
     * path.
     */
    private boolean isBCPFilesExist = false;

    /**
     * Part of the bcp -e error-file name, "datainerr" + count + ".txt".
     */
    private int count = 0;

    /**
     * Gets the masked bcp command line and the captured bcp output from dumpData.
     */
    private static Logger bcpLogger = Logger.getLogger("BCPLogger");

    /**
     * Constructor to initialize the MSSQL environment variables
     */
    public MSSQLQueryGenerator()
    {
        init();
    }

    /**
     * Read the db domain, port, name and other prop values
     */
    private void init()
    {
        // The "url" property is read without a null check, so a missing url makes the constructor
        // fail.
        Properties dbProp = PersistenceInitializer.getDefaultDBProps();
        String connectionURL = dbProp.getProperty("url");
        // Spaces are encoded as %20 so that the java.net.URI constructor accepts the rest of the
        // URL.
        connectionURL = connectionURL.replace(" ", "%20");
        try
        {
            URI uri = new URI(connectionURL.substring(5));

            if (uri.getHost() != null && uri.getPort() != -1)
            {
                this.dbServer = uri.getHost();
                this.dbPort = Integer.toString(uri.getPort());
                this.dbName = uri.getPath().substring(1);
                
                if(this.dbName.contains(";"))
                {
                    this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
                }
                // bcp mode needs both the executable and its resource file; the check runs again
                // after the catch so that the manual-parse path can also enable it.
                File bcpExeFile = new File(System.getProperty("server.home", ".") + "/bin/bcp.exe");
                File bcpRllFile = new File(System.getProperty("server.home", ".") + "/bin/bcp.rll");
                
                if(bcpExeFile.exists() && bcpRllFile.exists())
                {
                    this.isBCPFilesExist = true;
                }
            }
            else
            {
                // Thrown on purpose so that the catch block below parses the URL by hand.
                throw new Exception("URI parsing fails.going to parse manually");// NO I18N
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // url format jdbc:sqlserver://localhost;instanceName=snaP;databaseName=mdm
            this.dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);// NO I18N
            this.dbName = dbServer.substring(dbServer.indexOf("databaseName=") + 13);// NO I18N
            if(this.dbName.contains(";"))
            {
                this.dbName = this.dbName.substring(0, this.dbName.indexOf(";"));
            }
            // With a colon, the port is the text between ":" and the first ";" (here 1433) and the
            // server is the text before the colon. Both branches need a ";" after the host, or
            // substring throws out of this catch block and the constructor fails.
            if (this.dbServer.indexOf(":") != -1)
            {
                this.dbPort = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf(";"));
                this.dbServer = dbServer.substring(0, dbServer.indexOf(":"));
            }
            else
            {
                this.dbServer = dbServer.substring(0, dbServer.indexOf(";"));// NO I18N
                if (connectionURL.indexOf("instanceName=") != -1)
                {
                    this.instanceName = connectionURL.substring(connectionURL.indexOf("instanceName=") + 13);// NO I18N
                    if (this.instanceName.contains(";"))
                    {
                        this.instanceName = this.instanceName.substring(0, this.instanceName.indexOf(";"));
                    }
                }
            }
        }

        // These are read on both parse paths; a null userName makes the bcp commands use -T
        // instead of -U.
        this.userName = dbProp.getProperty("username");// NO I18N
        this.password = dbProp.getProperty("password");// NO I18N
        
        File bcpExeFile = new File(System.getProperty("server.home", ".") + "/bin/bcp.exe");
        File bcpRllFile = new File(System.getProperty("server.home", ".") + "/bin/bcp.rll");
        
        if(bcpExeFile.exists() && bcpRllFile.exists())
        {
            this.isBCPFilesExist = true;
        }
    }

    /**
     * Creates SQL command to dump data from the file using TSQL
     */
    private String dumpUsingTSQL(String targetTableName, String filePath)
    {
        // In the Java literal, "\\n" becomes the two characters \n in the SQL text, which BULK
        // INSERT reads as a newline row terminator.
        return dumpUsingTSQL(targetTableName, filePath, this.delimiter, "\\n");
    }

    /**
     * Creates SQL command to dump data from the file using TSQL
     */
    private String dumpUsingTSQL(String targetTableName, String filePath, String fieldTerminator, String rowTerminator)
    {
        try
        {
            File file = new File(filePath);
            // BULK INSERT opens the path from the SQL Server process, so the absolute path must
            // resolve on the database server's machine. The widechar file type matches UTF-16
            // data.
            String query = "BULK INSERT "+targetTableName+" FROM '"+file.getAbsolutePath()+"' WITH (DATAFILETYPE='widechar', FIELDTERMINATOR='"+fieldTerminator+"', ROWTERMINATOR='"+rowTerminator+"')";
            DBUtil.executeQuery(query);
            
        }
        catch (Exception e)
        {
            System.out.println("Some Exception occurred while dumping data using TSQL");// No i18n
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        // Returns an empty string when the insert succeeds; failures are thrown to the caller.
        return "";
    }
    
    /**
     * <p>Detect the file encoding type</p>
     * <p>The file encoding can be detected by checking the encoding specific byte pair at starting of the file</p>
     * 
     * @param filePath The file for which the encoding need to be detected
     * 
     * @return<br>
     * 
     * -1 - Unknown<br>
     * 1 - UTF-8<br>
     * 11 - UTF-16LE<br>
     * 12 - UTF-16BE<br>
     */
    public int detectEncoding(String filePath){
        // Only the leading byte order mark is checked. An empty or one-byte file gives -1 from
        // read(), which matches no case and returns -1.
        try(FileInputStream fis = new FileInputStream(filePath)){
            int byte1 = fis.read();
            int byte2 = fis.read();
            
            // UTF-16LE
            if (byte1 == 255 && byte2 == 254) {
                return 11;
            }

            // UTF-16BE
            if (byte1 == 254 && byte2 == 255) {
                return 12;
            }

            // UTF-8
            if (byte1 == 239 && byte2 == 187 && fis.read() == 191) {
                return 1;
            }
            
            // Unknown
            return -1;
        }catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Creates SQL command to dump data from the file using BCP utility
     */
    public String loadDataQueryUsingBCP(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar)
    {
        String command = null;
       
        try
        {
            command = "cmd /c bcp.exe "+

            "\"[" + dbName + "].[dbo].[" + targetTableName + "]\" in \"" + filePath + "\" -S "+ dbServer;
            
            // bcp takes either "server,port" or "server\instance", so the instance name is added
            // only when no port is known.
            if(this.dbPort == null || this.dbPort.equals(""))
            {
                if(this.instanceName != null && !this.instanceName.equals(""))
                {
                    command = command + "\\" + this.instanceName;
                }
            }
            else
            {
                command = command + "," + this.dbPort;
            }
             

            // -w makes bcp read the file as Unicode, matching getFileEncoding, and -e names the
            // file where bcp writes the rows it rejects.
            command = command + " -t \"" + this.delimiter + "\"" +" -e .."+File.separator+"logs"+File.separator+"datainerr"+this.count+".txt"+ " -w";
           
            // -U gives SQL login authentication and -T gives Windows trusted authentication. No -P
            // is added, so the password reaches bcp only through dumpData.
            if (this.userName != null)
            {
                command = command + " -U " + this.userName +" -k";
            }
            else
            {
                command = command + " -T -k";  // -k is for keeping the empty column in place(default is delete)
            }
            
            // No -P is given, so bcp prompts for the password, which dumpData writes to its input
            dumpData(command);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return command;
    }

    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar)
    {
        return loadDataQuery(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar, false);
    }

    @Override
    public String loadDataQuery(String targetTableName, String columnOrder, String filePath, String fieldTerminator, String lineTerminator, String encloseChar, String escapeChar, boolean skipHeader)
    {
    	// bcp wins whenever its files exist; then the returned value is the built command line,
    	// not SQL text.
    	if(this.isBCPFilesExist)
        {
    	    return loadDataQueryUsingBCP(targetTableName, columnOrder, filePath, fieldTerminator, lineTerminator, encloseChar, escapeChar);
        }
    	
    	// If BOM contains to UTF-16LE encoding, dump the file content using TSQL.
    	if(detectEncoding(filePath) == 11){
    	    return dumpUsingTSQL(targetTableName, filePath);
    	}
    	
        String command = "";
        Connection conn = null;
        SQLServerBulkCSVFileRecord fileRecord = null;
        SQLServerBulkCopy bulkCopy = null;
        ArrayList columnList = null;
        boolean isSuccess = false;
        try
        {
            // The file's columns must appear in the table-definition order. If no definition is
            // found this returns null, and the size() call below throws into the catch block.
            columnList = fillColumnMetaData(targetTableName);
            
            // The driver record splits lines with getDumpDelimiter rather than the raw delimiter,
            // because the driver version decides whether the separator must be regex-escaped. The
            // false argument means the file has no header row.
            fileRecord = new SQLServerBulkCSVFileRecord(filePath, this.getFileEncoding(), this.getDumpDelimiter(), false);
            for (int col = 0; col < columnList.size(); col++)
            {
                HashMap<String, Object> columnDetails = (HashMap) columnList.get(col);
                fileRecord.addColumnMetadata((Integer) columnDetails.get("COLUMN_POSITION"), (String) columnDetails.get("COLUMN_NAME"), (Integer) columnDetails.get("COLUMN_DATA_TYPE"), (Integer) columnDetails.get("PRECISION"), 0);
            }

            RelationalAPI relAPI = RelationalAPI.getInstance();
           conn = relAPI.getConnection();

            SQLServerBulkCopyOptions copyOptions =   new SQLServerBulkCopyOptions();
            // Rows are sent in batches of 5000, and the copy times out after 300 seconds.
            copyOptions.setBatchSize(5000);
            copyOptions.setBulkCopyTimeout(300);

            // SQLServerBulkCopy needs the driver's own connection, so the pooled logical
            // connection is unwrapped. This cast holds only for connections from that pool.
            bulkCopy = new SQLServerBulkCopy(((LogicalConnection) conn).getPhysicalConnection());
            
            // Target table name
            bulkCopy.setDestinationTableName(targetTableName);
            bulkCopy.setBulkCopyOptions(copyOptions);
            bulkCopy.writeToServer(fileRecord);
            bulkCopy.close();
            // isSuccess is set on both paths but never read.
            isSuccess = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Throwable cause = ex.getCause();
            if(cause != null)
            {
                System.out.println("Cause of the exception: "+cause);
            }
            isSuccess = false;
            System.out.println("Error occurred during mssql bulk copy\n   TargetTableName ::" + targetTableName + " \n" + "column order   " + columnOrder);
            throw new RuntimeException(ex);
        }
        finally
        {
        	try
        	{
        		// Each resource is closed in its own try so that a failed close does not leave the
        		// later ones open. The connection is closed last because the bulk copy uses its
        		// physical connection.
        		if(bulkCopy != null)
        		{
        			bulkCopy.close();
        		}
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
        	try
        	{
        		if(fileRecord != null)
        		{
        			fileRecord.close();
        		}
        	}
        	catch (Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
        	try
        	{
        		if(conn != null)
        		{
        			conn.close();
        		}
        	}
        	catch (Exception e)
        	{
				e.printStackTrace();
			}
        }
        // Returns an empty string when the bulk copy succeeds; failures are thrown to the caller.
        return command;
    }
    
    /**
     * <p>Using this method user can'not specify the file encoding type.</p>
     * <p> Because, here it read the file UTF-16LE bytes only.</p>
     * <p> There for use this method for loading UTF-16LE data only using bulk copy.</p>
     * 
     *@param targetTableName        The table name to which data will be loaded
     *@param columns        The column names in the order they appear in the file
     *@param filePath        The file path
     *@param skipHeader        Not used
     */
    public void loadDataFromFile(String targetTableName, String[] columns, String filePath, boolean skipHeader){
        
        // try-with-resources closes the bulk copy, then the file record, then the connection, in
        // reverse order of opening.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                SQLServerBulkCSVFileRecord fileRecord = new SQLServerBulkCSVFileRecord(filePath, this.getFileEncoding(), this.getDumpDelimiter(), false);
                SQLServerBulkCopy bulkCopy = new SQLServerBulkCopy(((LogicalConnection) connection).getPhysicalConnection());)
        {
            for(int colIndex=0; colIndex<columns.length; colIndex++){
                // Every file column is declared as SQL type 12 (java.sql.Types.VARCHAR) with
                // precision and scale 0, so the server converts the text into the target column
                // types.
                fileRecord.addColumnMetadata(colIndex+1, columns[colIndex], 12, 0, 0);
                // File columns are 1-based ordinals mapped to destination columns by name, so
                // columns[i] must name the column that holds the file's (i+1)th field.
                bulkCopy.addColumnMapping(colIndex+1, columns[colIndex]);
            }
            bulkCopy.setDestinationTableName(targetTableName);
            
            SQLServerBulkCopyOptions options = new SQLServerBulkCopyOptions();
            // With keepIdentity false, the server makes new identity values instead of taking them
            // from the file.
            options.setKeepIdentity(false);
            bulkCopy.setBulkCopyOptions(options);
            
            bulkCopy.writeToServer(fileRecord);
            
            System.out.println("Data imported successfully!");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Throwable cause = ex.getCause();
            if(cause != null)
            {
                System.out.println("Cause of the sql exception: "+cause);
            }
        }
    }

    /**
     * Rename table in MSSQL using system stored procedure sp_rename
     */
    @Override
    public void alterTable(String oldName, String newName)
    {
        RelationalAPI rapi = RelationalAPI.getInstance();
        Connection con = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            // All statements share one Statement, so the constraint names are collected into a
            // list first. Running executeUpdate on the same Statement would close the open
            // ResultSet.
            con = rapi.getConnection();
            stmt = con.createStatement();

            // The constraints of the table are renamed too, so that
            // they carry the new table name.
            List<String> idxList = new ArrayList<String>(); 
            // Constraints are renamed before the table because this lookup filters on the old
            // table name.
            rs = stmt.executeQuery("select CONSTRAINT_NAME from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where TABLE_NAME = '"+ oldName + "'");               
            while (rs.next())
            {
                idxList.add(rs.getString("CONSTRAINT_NAME"));
            }

            for (Iterator<String> iterator = idxList.iterator(); iterator
                    .hasNext();)
            {
                // Example: constraint PK_someXYZ_999 and newName Orders give Orders_999. A
                // constraint name without "_" makes substring(-1) throw, and the catch block then
                // skips the table rename.
                String indexName = iterator.next(); //e.g. PK_someXYZ_999
                // Take only "_999" and append to new Name
                String indName = newName.concat(indexName.substring(indexName.lastIndexOf("_")));
                stmt.executeUpdate("sp_rename '"+indexName+"', '"+indName+"'");
                System.out.println("Renamed index from "+ indexName +" to "+indName);
            }
            // Any failure before this line leaves the table under its old name, with some
            // constraints perhaps already renamed.
            stmt.executeUpdate("sp_rename '" + oldName + "', '" + newName + "'");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        finally
        {
        	try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        	
            try
            {
            	DBUtil.closeStmtAndConnection(stmt, con);
            }
            catch (Exception e)
            {
                e.printStackTrace();                
            }
        }
    }

    @Override
    public String getForeignRefTable(String constraintName)
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String foreignTableName = null;
        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            conn = relationalAPI.getConnection();
            stmt =conn.createStatement();
            // Joins the foreign key to its column rows so the referenced object name can be read
            // for the named constraint.
            String alterQuery =
            "SELECT f.name AS foreign_key_name"
            +",OBJECT_NAME(f.parent_object_id) AS table_name"
            +",COL_NAME(fc.parent_object_id, fc.parent_column_id) AS constraint_column_name"
            +"  ,OBJECT_NAME (f.referenced_object_id) AS referenced_object"
            +",COL_NAME(fc.referenced_object_id, fc.referenced_column_id) AS referenced_column_name"
            +" FROM sys.foreign_keys AS f"
            +" INNER JOIN sys.foreign_key_columns AS fc"
            +" ON f.object_id = fc.constraint_object_id"
            +" WHERE f.name='"+constraintName+"';";

            rs = stmt.executeQuery(alterQuery);
            // A multi-column key returns one row per column; the last row's referenced table is
            // kept, and all rows of one key share it.
            while(rs.next())
            {
                foreignTableName = rs.getString("referenced_object"); // NO I18N
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        	
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        // Null when no foreign key has that name or when the query fails.
        return foreignTableName;
  }

    @Override
    public void alterColumnToAutoIncrement(String tableName, String columnName)
    {
        Connection connection = null;
        Statement statement = null;
        

        try
        {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();

            // Expects the primary key constraint to be named tableName + "_PK". The three
            // statements run one by one, so a failure partway leaves the earlier steps applied.
            statement.executeUpdate("ALTER TABLE " + tableName + " DROP CONSTRAINT " + tableName + "_PK");
            // Dropping the column discards its values. The re-added IDENTITY(1,1) column numbers
            // the existing rows again from 1.
            statement.executeUpdate("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
            statement.executeUpdate("ALTER TABLE " + tableName + " ADD " + columnName + " BIGINT NOT NULL IDENTITY(1,1) CONSTRAINT " + tableName + "_PK PRIMARY KEY");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            DBUtil.closeStmtAndConnection(statement, connection);
        }
        return;
    }

    @Override
    public void cleanUpObjectGenerationDetails(String tableName, String idColumn, Long diffTime, String columnName)
    {
        RelationalAPI rapi = null;
        Connection con = null;
        Statement stmt = null;
        String query = null;
        int flag = 0;
        try
        {
            rapi = RelationalAPI.getInstance();
            con = rapi.getConnection();
            stmt = con.createStatement();
            // TOP (20) keeps each DELETE to at most 20 rows; the loop below repeats it until the
            // table runs out of matching rows.
            query = "DELETE TOP (20) FROM " + tableName + " WHERE " + columnName + " < " + diffTime;

            // We have to delete only records of report_id != 999.
            if(tableName.equalsIgnoreCase("ADSMObjectGenerationDetails"))//No I18N
            {
                // For this table, rows with REPORT_ID 999 are kept.
                query += " AND REPORT_ID != "+999;//No I18N
            }
            System.out.println("CleanUp objectgeneraldetails query " + query);
            // Starting at 20 forces the first pass. A pass that deletes fewer than 20 rows ends
            // the loop: 45 matching rows give passes of 20, 20 and 5, so flag ends at 3, and no
            // matching rows give one pass.
            int count = 20;
            while(count == 20) //no i18n
            {
            	flag++;
            	count = stmt.executeUpdate(query);
            	System.out.println("Deleted "+count+" rows in iteration "+flag); //no i18n
            }
            System.out.println("Deletion completed with "+flag+" iterations....");
        }
        catch (Exception e)
        {
            System.out.println("Exception while deleting rows from the reportresult tables");
            e.printStackTrace();
        }
        finally
        {
            DBUtil.closeStmtAndConnection(stmt, con);
        }
    }

    @Override
    public String getFieldDelimiter()
    {
        return delimiter;
    }

    @Override
    public String getFileEncoding()
    {
        // Matches bcp -w and is passed to the driver bulk record, so dump files are read as
        // UTF-16LE.
        return "UTF-16LE";
    }

    @Override
    public String getDBNullValue()
    {
        // An empty string stands for a database null in dump files.
        return "";
    }

    @Override
    public String getUniqueId()
    {
        return "0";
    }

    @Override
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn, boolean ascending, ArrayList queryList)
    {
        return getUnionQuery(startIndex, numOfObjects, sortColumn, ascending, queryList, false);
    }
    
    @Override
    public String getUnionQuery(int startIndex, int numOfObjects, String sortColumn, boolean ascending, ArrayList queryList, boolean unionAll)
    {
        String queryString = null;

        try
        {
            StringBuffer queryBuffer = new StringBuffer();
            String unionString = " UNION ";// No I18N;
            if(unionAll)
            {
                unionString = " UNION ALL "; //No I18n
            }
            // ROW_NUMBER starts at 1, so the paging range below is 1-based.
            queryBuffer.append("SELECT * FROM (SELECT *,ROW_NUMBER() OVER (ORDER BY " + sortColumn);// NO I18N

            if (!ascending)
            {
                queryBuffer.append(" DESC");
            }

            queryBuffer.append(" ) AS ROWNUM FROM (");// NO I18N
            // queryList must hold at least two queries; with fewer, get(1) throws and the method
            // returns null.
            queryBuffer.append(queryList.get(0) + unionString + queryList.get(1));// NO I18N

            if (queryList.size() > 2)
            {
                for (int q = 2; q < queryList.size(); q++)
                {
                    queryBuffer.append(unionString + queryList.get(q));// NO I18N
                }
            }

            queryBuffer.append(" )TEMP2 )TEMP");

            if (numOfObjects > 0)
            {
                // Example: startIndex 11 and numOfObjects 10 give BETWEEN 11 AND 20. Zero or a
                // negative count returns every row.
                queryBuffer.append(" WHERE TEMP.ROWNUM BETWEEN " + startIndex + " AND " + (startIndex + numOfObjects - 1));// NO I18N
            }

            queryString = queryBuffer.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return queryString;
    }

    @Override
    public String getEscapedString(Object value)
    {
        // No characters are escaped; null is written as "-".
        if (value != null)
        {
            return value.toString();
        }
        else
        {
            return "-";
        }
    }
    
    @Override
    public void getEscapedString(Object value,StringBuilder tableString)
    {
        if (value != null)
        {
            tableString.append(value.toString());
        }
        else
        {
            tableString.append("-");
        }
    }

    /**
     * Method to enclose column name with special characters such as ( , ) or spaces
    */
    @Override
    public String getDBSpecificColumnName(String columnName)
    {
        // Square brackets let names with spaces, commas or parentheses be used as SQL Server
        // identifiers.
        return "[" + columnName + "]";
    }

    /**
     * Executes the generated bcp command and logs its output
     */
    @Override
    public void dumpData(String command)
    {
        BufferedReader in = null;
        try
        {
            String printCommand = command;
            // Everything from the first "-P" on is cut from the logged text. The commands built
            // here never contain -P, so they are logged whole.
            if(printCommand.indexOf("-P")!=-1){
                printCommand=printCommand.substring(0, printCommand.indexOf("-P"));
            }
            // Locking on this instance lets only one bcp process run at a time through this
            // generator.
            synchronized(this)
            {
             bcpLogger.log(Level.INFO, "Dumping to table - "+printCommand);
             StringTokenizer tokens = new StringTokenizer(command);
             String[] cmdArray = new String[tokens.countTokens()];
             for (int i = 0; i < cmdArray.length; i++)
             {
                 cmdArray[i] = tokens.nextToken();
             }
             Process p = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
             // Answer the password prompt of bcp
             if (this.password != null && !this.password.isEmpty())
             {
                 // The password is written without a line terminator and the stream is closed,
                 // which ends bcp's input after the prompt answer.
                 BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
                 bw.write(this.password);
                 bw.flush();
                 bw.close();
             }
             in = new BufferedReader(new InputStreamReader(p.getInputStream()));
             StringBuilder output = new StringBuilder();
             String line = "";
             // Reading until end of stream waits for bcp to close its standard output, so the
             // method returns only after the tool finishes writing.
             while ((line = in.readLine()) != null)
             {
                output.append(line);
                output.append(System.getProperty("line.separator"));
             }
             bcpLogger.log(Level.INFO, output.toString());
             int exitCode = p.waitFor();
             if (exitCode != 0)
             {
                 throw new Exception("bcp exited with code " + exitCode);// NO I18N
             }
            }
        }
        catch (Exception ex)
        {
            System.out.println("\nError while executing query to import sql file into database");
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        finally{
            if(in!= null){
                try{
                    in.close();
                }catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Backs up the table into a file in the given directory using BCP
     */
    @Override
    public void backupTable(String table, String backupDir) throws Exception
    {
        System.out.println("Backup Directory:" + backupDir);// NO I18N
        File file = new File(backupDir);
        // Missing directories, including parents, are created; a mkdirs failure shows up only when
        // bcp cannot write the file.
        if(!file.exists() && !file.isDirectory()){
            file.mkdirs();
        }
        String fileName = backupDir + File.separator + table + ".txt";// NO I18N
        // The "out" direction writes the whole table to <backupDir>/<table>.txt, which
        // restoreTable can load again.
        String command = "cmd /c bcp.exe \"[" + dbName + "].[dbo].[" + table + "]\" out \"" + fileName + "\" -S "+ dbServer;
        if(this.dbPort == null || this.dbPort.equals("")){}
        else
        {
            command += ","+this.dbPort;
        }

        // Uses the same -t delimiter and -w Unicode mode as the load paths, so the file can be
        // read back by them.
        command += " -t \"" + this.delimiter + "\"" +" -w";
        if (this.userName != null)
        {
            command += " -U " + this.userName +" -k";
        }
        else
        {
            command += " -T -k";  // -k is for keeping the empty column in place(default is delete)
        }
        dumpData(command);
    }

    @Override
    public void restoreTable(String table, String fileName, Connection con)
    {
        // The restore goes through loadDataQuery, so it uses bcp when the tool is present and the
        // bulk paths otherwise.
        loadDataQuery(table, null, fileName, null, null, null, null);
    }

    /**
     * <p>Init dumpDelimiter for load data using bulk records</p>
     */
    private void initDumpDelimiter(){
        try {
            // Load the MSSQL JDBC Driver 
            Class.forName ( "com.microsoft.sqlserver.jdbc.SQLServerDriver" );
            Driver driver = DriverManager.getDriver("jdbc:sqlserver://");
            // Driver major version 12 takes the delimiter as it is
            if(driver != null && driver.getMajorVersion() == 12){
                // Major version 12 takes the separator as given, so the raw "|**|" is used.
                this.dumpDelimiter = this.delimiter;
            }else{
                // Every other version treats the separator as a regular expression, so "|" and "*"
                // are escaped with a backslash.
                this.dumpDelimiter = "\\|\\*\\*\\|";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the driver cannot be loaded, the escaped form is used.
            this.dumpDelimiter = "\\|\\*\\*\\|";
            System.out.println("Error while loading the MSSQL JDBC driver");
        }
    }
    /**
     * <P>The file delimiter used for load data using bulk records.</p>
     * 
     * @return The file delimiter
     * <br>For driver major version 12, it utilizes the og delimiter (<B>'|**|'</B>). For other versions rather than this it will use <B>'\\|\\*\\*\\|'</B>. 
     * 
     */
    public String getDumpDelimiter(){
        // The value is computed once on first use and then reused; there is no locking, so two
        // threads may both compute it.
        if(this.dumpDelimiter == null){
            initDumpDelimiter();
        }
        return this.dumpDelimiter;
    }

    /**
     * Fetches meta column info for the table
     * @return container [column_name,position,precision,datatype]
     */
    private ArrayList fillColumnMetaData(String tableName)
    {
        try
        {
            // Column order comes from the persistence metadata's table definition, not from the
            // database catalog.
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            if(tableDefinition == null)
            {
                return null;
            }
            ArrayList<ColumnDefinition> columnDetailsList =(ArrayList) tableDefinition.getColumnList();
            ArrayList<HashMap> columnList = new ArrayList<HashMap>();
            for(int col=0;col < columnDetailsList.size();col++)
            {
                HashMap<String, Object> columnDetails = new HashMap<String, Object>();
                ColumnDefinition colDef = columnDetailsList.get(col);
                columnDetails.put("COLUMN_NAME", colDef.getColumnName());
                // Positions are 1-based to match the column ordinals of the driver bulk record.
                columnDetails.put("COLUMN_POSITION", col+1);
                columnDetails.put("PRECISION", colDef.getPrecision());
                columnDetails.put("COLUMN_DATA_TYPE", colDef.getSQLType());
                columnList.add(col,columnDetails);
            }
            return columnList;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    @Deprecated
    public void restoreArchivedTableData(String targetTableName, String filePath, Connection con)
    {
        String command = null;

        try
        {
            // Builds the same command as loadDataQueryUsingBCP and runs it through dumpData,
            // without checking isBCPFilesExist.
            command = "cmd /c bcp.exe "+

            "\"[" + dbName + "].[dbo].[" + targetTableName + "]\" in \"" + filePath + "\" -S "+ dbServer;
            if(this.dbPort == null || this.dbPort.equals(""))
            {
                if(this.instanceName != null && !this.instanceName.equals(""))
                {
                    command = command + "\\" + this.instanceName;
                }
            }
            else
            {
                command = command + "," + this.dbPort;
            }
             

            command = command + " -t \"" + this.delimiter + "\"" +" -e .."+File.separator+"logs"+File.separator+"datainerr"+this.count+".txt"+ " -w";
           
            if (this.userName != null)
            {
                command = command + " -U " + this.userName +" -k";
            }
            else
            {
                command = command + " -T -k";  // -k is for keeping the empty column in place(default is delete)
            }
            
            // No -P is given, so bcp prompts for the password, which dumpData writes to its input
            dumpData(command);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
