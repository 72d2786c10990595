/*
 * Stages rows for a database table in a temporary text file and then bulk-loads them. The
 * constructor opens a uniquely named file under server.home/temp. Each writeData overload appends
 * one line per entry, with fields joined by QueueUtil.COPY_FILE_TO_DB_DELIMITER, and records the
 * generation id. flush must come once, after all writes: it closes the file and calls
 * dumpToDatabase. dumpToDatabase creates a temporary table that copies the target's columns and
 * primary key, loads the file into it, inserts from it into the target, and then drops the table
 * and deletes the file. Because flush sets writer to null, any writeData call after flush throws
 * NullPointerException.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.queue.QueueUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DynamicTableUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RecordWriter
{

    private static Logger LOGGER = Logger.getLogger("ReportLogger");
    /**
     * Stays null if initTempFile hit an IOException, and is set to null again by closeWriters.
     */
    private PrintWriter writer = null;
    private String fileName = null;
    private String tableName = null;
    /**
     * Holds the value from the most recent writeData call; dumpToDatabase uses it to name the
     * temporary table and its primary key.
     */
    private Long generationId = null;

    public RecordWriter(String tableName)
    {
        LOGGER.log(Level.FINE, "RecordWriter Constructor Called for  {0}", tableName);
        this.tableName = tableName;
        initTempFile();
    }

    /**
     * Writes one line per GUID. With a null generationId, only the raw GUID is written. Otherwise
     * the line is the generation id and the GUID, plus inputId when it is non-null. For example,
     * generation 7, GUID a\b and input 3 give "7", "a\\b" and "3" joined by the delimiter.
     */
    public void writeData(Long generationId, ArrayList guids, Long inputId)
    {
        int size = guids.size();
        this.generationId = generationId;
        for (int i = 0; i < size; i++)
        {
            String guid = (String) guids.get(i);
            if (generationId == null)
            {
                writer.println(guid);
            }
            else if(inputId==null)
            {
                // The regex "\\\\" matches one backslash and the replacement writes two, so every
                // backslash in the GUID is doubled in the file.
                writer.println(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid.replaceAll("\\\\", "\\\\\\\\"));
            }
            else
            {
                writer.println(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid.replaceAll("\\\\", "\\\\\\\\") + QueueUtil.COPY_FILE_TO_DB_DELIMITER + inputId);
            }
        }
    }
    /**
     * Like the inputId overload, except a GUID found in guidVsUVH gets its mapped value as a
     * leading field before the generation id. A GUID missing from the map produces only the
     * generation id and the escaped GUID.
     */
    public void writeData(Long generationId, ArrayList guids, Hashtable guidVsUVH)
    {
        int size = guids.size();
        this.generationId = generationId;
        for (int i = 0; i < size; i++)
        {
            String guid = (String) guids.get(i);
            String uniqueId = (String) guidVsUVH.get(guid);
            if (generationId == null)
            {
                writer.println(guid);
            }
            else if(uniqueId==null)
            {
                writer.println(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid.replaceAll("\\\\", "\\\\\\\\"));
            }
            else
            {
                writer.println(uniqueId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid.replaceAll("\\\\", "\\\\\\\\"));
            }
        }
    }
    /**
     * The list must hold Long values, which are written without backslash escaping. The tableName
     * parameter shadows the field; it is written as the last field of each line and does not
     * change the target table.
     */
    public void writeData(Long generationId, ArrayList guids, Long inputId, String tableName)
    {
        this.generationId = generationId;
        int size = guids.size();
        for (int i = 0; i < size; i++)
        {
            Long guid = (Long) guids.get(i);
            if(inputId==null) {
                writer.println(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid+QueueUtil.COPY_FILE_TO_DB_DELIMITER + tableName);
            }
            else {
                writer.println(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER  + guid + QueueUtil.COPY_FILE_TO_DB_DELIMITER +inputId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + tableName);
            }
        }
    }

    /**
     * Every line gets the generation id, even a null one, which string concatenation writes as
     * "null", followed by the escaped GUID and the domain controller name.
     */
    public void writeData(Long generationId, ArrayList guids, String domainController)
    {
        int size = guids.size();
        this.generationId = generationId;
        for (int i = 0; i < size; i++)
        {
            String guid = (String) guids.get(i);
            writer.println(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + guid.replaceAll("\\\\", "\\\\\\\\") + QueueUtil.COPY_FILE_TO_DB_DELIMITER + domainController);
        }
    }

    /**
     * Each list entry is a Hashtable. The value under tableKey is written right after the
     * generation id, then inputId when present, then tableName, then every other entry's value.
     */
    public void writeData(Long generationId, ArrayList uniqueIDPropList, Long inputId, String tableName, String tableKey)
    {
        this.generationId = generationId;
        int size = uniqueIDPropList.size();
        for (int i = 0; i < size; i++)
        {
            Hashtable prop = (Hashtable) uniqueIDPropList.get(i);
            StringBuilder sb = new StringBuilder();
            sb.append(generationId + QueueUtil.COPY_FILE_TO_DB_DELIMITER + (Long)prop.get(tableKey));
            if(inputId != null) {
                sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + inputId);
            }
            sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER + tableName);
            // Hashtable enumeration order follows hashing, not insertion, so the order of these
            // trailing fields is set by the keys present. A key equal to tableKey ignoring case is
            // not repeated.
            Enumeration e = prop.keys();
            while(e.hasMoreElements())
            {
                String key = (String) e.nextElement();
                if(!key.equalsIgnoreCase(tableKey))
                {
                    sb.append(QueueUtil.COPY_FILE_TO_DB_DELIMITER+ prop.get(key));
                }
            }
            writer.println(sb.toString());
        }
    }

    /**
     * Closes the file and then loads it. A second call finds writer null and throws.
     */
    public synchronized void flush() {
        writeToFile();
        dumpToDatabase();
    }

    /**
     * Builds the file name from the table name, the current millisecond and a random number, so
     * writers for the same table do not share a file. On IOException it logs the failure and
     * leaves writer null.
     */
    private void initTempFile()
    {
        try {
            String dirName = System.getProperty("server.home") + File.separator + "temp";
            File dir = new File(dirName);
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so server.home itself must already
                // exist.
                dir.mkdir();
            }
            Long randomNumber = ReportAttributeHandler.getInstance().getRandomNumber();
            fileName = dirName + File.separator + this.tableName + "_" + System.currentTimeMillis() + "_"+randomNumber+".txt";
            FileOutputStream fStream = new FileOutputStream(fileName, false);
            OutputStreamWriter oStreamWriter = new OutputStreamWriter(fStream,QueueUtil.getFileEncoding());
            // The PrintWriter is created without auto-flush, so lines stay buffered until
            // writeToFile.
            writer = new PrintWriter(new BufferedWriter(oStreamWriter),false);
            LOGGER.log(Level.FINE, "[RecordWriter.initTempFile()] Created new temp file as {0}{1}{2}", new Object[]{dirName, File.separator, fileName});
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, " Exception while opening file for table: {0}", this.tableName);
            LOGGER.log(Level.WARNING, " Exception while opening file to log flows: {0}", e);
        }
    }

    private void writeToFile(){
        // Buffered lines must reach the file before dumpToDatabase reads it by path.
        writer.flush();
        closeWriters();
    }

    private void closeWriters() {
        try {
            writer.close();
            // A null writer marks the file as closed.
            writer = null;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, " Exception while closing file {0}", e.getMessage());
        }
    }

    private synchronized void dumpToDatabase() {
        RelationalAPI.getInstance();
        if (this.fileName != null) {
            try {
                File tmpFile = new File(this.fileName);
                String filePath = tmpFile.getCanonicalPath();
                // Converts backslash separators to forward slashes before the path is placed in
                // the load query.
                filePath = filePath.replace('\\', '/');

                //create dummy table
                Long genId = this.generationId;
                // For table T and generation 42, the temporary table is T_42.
                String tempTableName = this.tableName + "_" + this.generationId;
                TableDefinition tempTableDef = new TableDefinition();
                tempTableDef.setTableName(tempTableName);
                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(this.tableName);
                List columns = tableDef.getColumnList();
                StringBuilder cols = new StringBuilder();
                StringBuilder colCon = new StringBuilder();
                // With no generation id, a random value from 0 to 9999 still gives the temp
                // table and its primary key a distinct name.
                if (genId == null) {
                    SecureRandom randomGenerator = new SecureRandom();
                    int randomInt = randomGenerator.nextInt(10000);
                    genId = (long) randomInt;
                    tempTableName = this.tableName + "_" + genId;
                    tempTableDef.setTableName(tempTableName);
                }
                PrimaryKeyDefinition primaryKeyDef = tableDef.getPrimaryKey();
                List<String> primaryColumns = primaryKeyDef.getColumnList();
                PrimaryKeyDefinition pkDef = new PrimaryKeyDefinition();
                // Adding genId to the source key's name keeps the temporary primary key's name
                // distinct from the target's key.
                pkDef.setName(primaryKeyDef.getName() + genId.toString());
                // Only name, description, data type and maximum length are copied for each column.
                // The loop also builds cols, such as "A,B", and colCon, such as "T.A = T_42.A AND
                // T.B = T_42.B", in the table's column order. Primary key columns are added in
                // that same order.
                for (int i = 0; i < columns.size(); i++) {

                    ColumnDefinition colDef = (ColumnDefinition) columns.get(i);
                    ColumnDefinition tempColDef = new ColumnDefinition();
                    tempColDef.setColumnName(colDef.getColumnName());
                    tempColDef.setDescription(colDef.getDescription());
                    tempColDef.setDataType(colDef.getDataType());
                    tempColDef.setMaxLength(colDef.getMaxLength());
                    tempTableDef.addColumnDefinition(tempColDef);

                    if (i != 0) {
                        cols.append(",");
                        colCon.append(" AND ");
                    }
                    cols.append(colDef.getColumnName());
                    colCon.append(this.tableName + "." + colDef.getColumnName() + " = " + tempTableName + "." + colDef.getColumnName());
                    //add column to primary key
                    if (primaryColumns.contains(colDef.getColumnName())) {
                        pkDef.addColumnName(colDef.getColumnName());
                    }
                }
                pkDef.setTableName(tempTableName);
                tempTableDef.setPrimaryKey(pkDef);
                tempTableDef.setModuleName("adsm");
                // The table is created with the option string "TYPE=MyISAM".
                DynamicTableUtil.createDynamicTable(tempTableDef, "TYPE=MyISAM");
                try {

                //bulk data update
                String columnOrder = cols.toString();
                QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
                // The load uses tab as the field terminator and CRLF as the line terminator, with
                // columns in the order of cols.
                queryGen.loadDataQuery(tempTableName, columnOrder, filePath, "\t", "\r\n", null, null);
                // The file is deleted as soon as its data is loaded. The finally block deletes it
                // again, which only logs a false result.
                this.deleteFile();
                //insert update
                String query = queryGen.getInsertQueryForResultTable(this.tableName, tempTableName, columnOrder, colCon.toString());
                LOGGER.log(Level.FINE, "result update query is " + query);
                DBUtil.executeQuery(query);

                } finally {
                    // The temporary table is dropped and the file removed even if the load or the
                    // insert throws.
                    DynamicTableUtil.dropDynamicTable(tempTableName);
                    this.deleteFile();
                }

            } catch (Exception exp) {
                LOGGER.log(Level.INFO, "[RecordWriter.run()] Exception while loading data to table {0}", this.tableName);
                exp.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when fileName is null. The result of delete is only logged, never checked.
     */
    private void deleteFile()
    {
        try {
            if (fileName == null) {
                return;
            }
            File tmpFile = new File(fileName);
            boolean del = tmpFile.delete();
            tmpFile = null;
            LOGGER.log(Level.FINE, " Deleted tmp file {0} when closing service{1}",new Object[]{fileName,del});
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
