/*
 * Connects to a MySQL, PostgreSQL or SQL Server instance through an existing maintenance database,
 * checks the server version, and creates a new database. It can then run extra statements from
 * configureDB.conf, and it rewrites database_params.conf and persistence-configurations.xml under
 * app.home to point at the new database. main fixes the order: initialize fills the static fields
 * and builds a URL to the maintenance database, then validate, createDB, executeQuery and the two
 * file writers run. The writers call createURL again with the new name. Steps share their state
 * through static fields, so they depend on this sequence. The result is reported only through the
 * process exit code.
 */
package com.adventnet.mfw.util;

import com.zoho.conf.Configuration;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * ConfigureDB connects to the database server and create the new database.
 * This class also update the database_params.conf to configure the new database.
 *
 * <ul>
 * <li>com.adventnet.mfw.util.ConfigureDB mysql 127.0.0.1 db_user db_pwd 3306 db_name
 * <li>com.adventnet.mfw.util.ConfigureDB postgres 127.0.0.1 db_user db_pwd 10006 db_name
 * <li>com.adventnet.mfw.util.ConfigureDB mssql 127.0.0.1 db_user db_pwd 1433 db_name
 * </ul>
 *
 * These are the supported arguments to be passed to this class.
 *
 * <p>
 * For checking the status of the execution, use <code>echo $?</code>
 */
public class ConfigureDB {

    /**
     * Server type from the first argument (mysql, postgres or mssql), compared case-insensitively
     * to pick the driver, the URL form, the version check and the error matching.
     */
    private static String dbName;

    /**
     * JDBC URL: first points at the maintenance database chosen in initialize, then is overwritten
     * by writeDatabaseParams with the new database name before being written out.
     */
    private static String url;

    private static String driver;

    private static String usrName;

    private static String pswd;

    private static String host;

    /**
     * Name of the database to create; it is concatenated into the CREATE statement and the URL,
     * and substituted for ${db.name} in extra queries.
     */
    private static String newDB;

    private static int port;

    /**
     * Suffix appended verbatim to every JDBC URL, read from the key "<type>.addurl" in
     * configureDB.conf; it stays empty when that file is absent.
     */
    private static String addURL = "";

    /**
     * Set true only when configureDB.conf was found and loaded without error; it gates the
     * numbered extra statements.
     */
    private static boolean executeQuery = false;

    private static String createDBQuery;

    /**
     * Used for MySQL CHARACTER SET and PostgreSQL encoding only; the SQL Server statement ignores
     * it.
     */
    private static String charSet = "utf8";

    /**
     * Exit codes seen by the shell; every outcome of main ends in System.exit with one of these.
     */
    private static final int SUCCESS = 1;
    private static final int FAILED = 2;
    private static final int DB_ALREADY_EXISTS = 3;
    private static final int UNKNOWN_HOST = 4;
    private static final int UNKNOWN_PORT = 5;
    private static final int WRONG_USERNAME = 6;
    private static final int CON_ERROR = 7;
    private static final int CREATEDB_FAILURE = 8;
    private static final int IO_ERROR = 9;

    private static final Logger LOG = Logger.getLogger(ConfigureDB.class.getName());

    /**
     * Shared JDBC objects; stmt is opened in main and reused by createDB and executeQuery, so
     * those must run after main creates it.
     */
    private static Connection connection = null;
    private static ResultSet rs = null;
    private static Statement stmt  = null;

    /**
     * Contents of configureDB.conf, loaded in initialize and read again by executeQuery;
     * writeDatabaseParams uses its own local Properties instead.
     */
    private static Properties props = new Properties();

    public static void main(String[] args) {

        try {
            // Must run first because it sets driver, url and createDBQuery; fewer than six
            // arguments or a non-numeric port throw here and end in the generic catch with FAILED.
            initialize(args);

            // For an unsupported type driver is still null, so this call throws and the process
            // exits FAILED before any connection is attempted.
            Class.forName(driver);
            connection = DriverManager.getConnection(url, usrName, pswd);
            stmt = connection.createStatement();
            boolean checkStatus = validate(connection);
            if (checkStatus == false) {
                System.exit(FAILED);
            }

            // createDB exits the process itself on any failure, so reaching the next line means
            // the database was created.
            createDB();
            if(executeQuery) executeQuery();
            // A failure in either writer exits IO_ERROR even though the database now exists on the
            // server.
            try{
                writeDatabaseParams();
                writePersistenceConfiguration();
            } catch (Exception e) {
                LOG.log(Level.SEVERE,e.getMessage(), e);
                System.exit(IO_ERROR);
            }

            System.exit(SUCCESS);
        } catch (SQLException e) {
            // Maps the connection failure to an exit code by inspecting text and vendor codes; the
            // checks run in order and the first match wins.
            LOG.log(Level.SEVERE,e.getMessage(), e);

            String err = e.getMessage();
            String errCause = null;
            if(e.getCause() != null){
                errCause = e.getCause().toString();
            }
            int errCode = e.getErrorCode();

            // Network errors may be wrapped by the driver, so the exception class name is searched
            // in both the message and the cause's toString.
            String chkErrorMsg = "java.net.UnknownHostException:";
            if((err != null && err.indexOf(chkErrorMsg) >= 0) || (errCause != null && errCause.indexOf(chkErrorMsg) >= 0)){
                System.exit(UNKNOWN_HOST);
            }
            chkErrorMsg = "java.net.ConnectException:";
            if((err != null && err.indexOf(chkErrorMsg) >= 0) || (errCause != null && errCause.indexOf(chkErrorMsg) >= 0)){
                System.exit(UNKNOWN_PORT);
            }
            // These two vendor error codes are the ones treated as rejected logins; other codes
            // fall through to the checks below.
            if (errCode == 1045 || errCode == 18456) {
                System.exit(WRONG_USERNAME);
            }
            // PostgreSQL login problems are recognised here by message text with the user name
            // embedded, e.g. user "admin" gives password authentication failed for user "admin".
            if(dbName.equalsIgnoreCase("postgres")){
                chkErrorMsg = "user \"" + usrName + "\" does not exist";
                if(err != null && err.indexOf(chkErrorMsg) >= 0){
                    System.exit(WRONG_USERNAME);
                }
                chkErrorMsg = "password authentication failed for user \"" + usrName + "\"";
                if(err != null && err.indexOf(chkErrorMsg) >= 0){
                    System.exit(WRONG_USERNAME);
                }
            }

            System.exit(CON_ERROR);
        } catch(Exception e) {
            // Non-SQL failures, such as bad arguments or a driver class that cannot be loaded, all
            // map to FAILED.
            LOG.log(Level.SEVERE,e.getMessage(), e);
            System.exit(FAILED);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch(Exception e) {
                LOG.log(Level.SEVERE,e.getMessage(), e);
            }
        }
    }

    /**
     * Initializes the class variables with the input parameter.
     * Additional URL parameters and the charset are read from configureDB.conf.
     */
    private static void initialize(String[] args) {

        // Positional arguments in this order: type, host, user, password, port, new database name.
        dbName = args[0];
        host = args[1];
        usrName = args[2];
        pswd = args[3];
        port = Integer.valueOf(args[4]);
        newDB = args[5];

        // The literal word null lets a caller pass an empty password on the command line.
        if (pswd.equals("null")) {
            pswd = "";
        }

        // configureDB.conf is optional; if app.home is unset, the file is missing or loading
        // fails, addURL and charSet keep their defaults and executeQuery stays false.
        if (Configuration.getString("app.home") != null) {
            String fileURL = Configuration.getString("app.home")+"/conf/configureDB.conf";
            File file = new File(fileURL);

            if (file.exists()) {

                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    props.load(fis);

                    // Per-type key, e.g. type mysql reads mysql.addurl; since the value is
                    // appended as-is, it must begin with whatever separator that URL format needs.
                    addURL = props.getProperty(dbName+".addurl", "");
                    charSet = props.getProperty("charset", "utf8");

                    executeQuery = true;
                }
                catch (Exception e) {
                    LOG.log(Level.SEVERE,e.getMessage(), e);
                }
                finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        }
                        catch (Exception e) {
                            LOG.log(Level.SEVERE,e.getMessage(), e);
                        }
                    }
                }
            }
        }

        // The new database does not exist yet, so the first connection goes to a database already
        // present on each server: mysql, template1 or msdb.
        String db = null;
        if (dbName.equalsIgnoreCase("mysql")) {
            driver = "org.gjt.mm.mysql.Driver";
            db = "mysql";
            createDBQuery = "CREATE DATABASE "+newDB + " CHARACTER SET "+ charSet;
        }
        else if (dbName.equalsIgnoreCase("postgres")) {
            driver = "org.postgresql.Driver";
            db = "template1";
            // Only the PostgreSQL form quotes the name; e.g. newDB Shop and charset utf8 give:
            // create database "Shop" with encoding 'utf8'.
            createDBQuery = "create database \"" + newDB + "\" with encoding '" + charSet + "'";
        }
        else if (dbName.equalsIgnoreCase("mssql")) {
            driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            db = "msdb";
            createDBQuery = "create database "+newDB;
        }
        else {
            // For an unsupported type, driver, db and createDBQuery remain null, and createURL
            // below leaves url unchanged.
            LOG.fine("Unsupported DB:: "+dbName);
        }

        createURL(db);
    }

    /**
     * Any type other than mysql or postgres goes to the SQL Server check.
     */
    private static boolean validate(Connection con) {

        if (dbName.equalsIgnoreCase("mysql")) {
            return validateMysql(con);
        }
        else if (dbName.equalsIgnoreCase("postgres")) {
            return validatePgsql(con);
        }
        else {
            return validateMssql(con);
        }
    }

    /**
     * Accepts only major version 4 from 4.1.11 on; e.g. "4.1.22-log" splits into 4, 1 and
     * "22-log", the third becomes 22, which is at least 11, so it passes, while "4.0.27" fails and
     * a 5.x server fails. SQL errors reading metadata are logged and yield false.
     */
    private static boolean validateMysql(Connection con) {

        boolean versionChk = false;
        try {
            DatabaseMetaData dbm = con.getMetaData();

            if (dbm.getDatabaseMajorVersion() == 4) {
                StringTokenizer versionTok = new StringTokenizer(dbm.getDatabaseProductVersion(),".");
                versionTok.nextToken();
                String secondTok = versionTok.nextToken();
                if (new Integer(secondTok).intValue() > 1) {
                    versionChk = true;
                }
                else if ( new Integer(secondTok).intValue() == 1 ) {
                    String thirdTok = versionTok.nextToken();
                    // Drops everything from the first non-digit so suffixes such as "-log" do not
                    // break the integer parse.
                    thirdTok = thirdTok.replaceAll("\\D.*", "");
                    if  ( new Integer(thirdTok).intValue() >= 11 ) {
                        versionChk = true;
                    }
                }
            }

            if (!versionChk) {
                LOG.fine("Trying to connect to a incompatible MYSQL "+
                                        dbm.getDatabaseProductVersion() + ". " +
                                        "Only MYSQL with major version 4 and from 4.1.11  are supported");
            }
        }
        catch (SQLException sqex) {
            LOG.log(Level.SEVERE,sqex.getMessage(), sqex);
        }

        return versionChk;
    }

    /**
     * Any major version above 8 passes; for 8 the product version string is parsed, e.g. "8.1.4"
     * passes on its second token while "8.0.2" fails because its third token is below 3. Anything
     * below 8 fails.
     */
    private static boolean validatePgsql(Connection con) {

        boolean versionChk = false;

        try {
            DatabaseMetaData dbm = con.getMetaData();
            if (dbm.getDatabaseMajorVersion() > 8) {
                versionChk = true;
            }
            else if (dbm.getDatabaseMajorVersion() == 8) {
                StringTokenizer versionTok = new StringTokenizer(dbm.getDatabaseProductVersion(),".");
                versionTok.nextToken();
                String secondTok = versionTok.nextToken();
                if ( new Integer(secondTok).intValue() > 0 ) {
                    versionChk = true;
                }
                else {
                    String thirdTok = versionTok.nextToken();
                    if  ( new Integer(thirdTok).intValue() >= 3 ) {
                        versionChk = true;
                    }
                }
            }

            if (!versionChk) {
                LOG.fine("Trying to connect to a incompatible PostgreSQL "+
                                        dbm.getDatabaseProductVersion() + ". " +
                                        "Only PostgreSQL version 8.0.3 and above are supported");
            }
        }
        catch (SQLException sqex) {
            LOG.log(Level.SEVERE,sqex.getMessage(), sqex);
        }
        return versionChk;
    }

    /**
     * Only major versions 8 and 9 pass; every other version logs the mismatch and returns false.
     */
    private static boolean validateMssql(Connection con) {

        boolean versionChk = false;

        try {
            DatabaseMetaData dbm = con.getMetaData();

            if(dbm.getDatabaseMajorVersion() == 8 || dbm.getDatabaseMajorVersion() == 9){
                versionChk = true;
            } else {
                LOG.fine("Trying to connect to a incompatible Mssql "+
                                        dbm.getDatabaseProductVersion() + ". " +
                                        "Only Mssql-2000 and Mssql-2005 are supported");
            }
        }
        catch (SQLException sqex) {
            LOG.log(Level.SEVERE,sqex.getMessage(), sqex);
        }

        return versionChk;
    }

    /**
     * CreateDB will create the new database
     */
    private static void createDB() {

        try {
            stmt.execute(createDBQuery);
        }
        catch (SQLException e) {
            LOG.log(Level.SEVERE,e.getMessage(), e);
            // These two vendor error codes are the ones treated as an existing database; other
            // codes continue to the checks below.
            if ((e.getErrorCode() == 1801) || (e.getErrorCode() == 1007)) {
                LOG.fine("Database Already Exists");

                System.exit(DB_ALREADY_EXISTS);
            }

            if(dbName.equalsIgnoreCase("postgres")){
                String err = e.getMessage();
                // PostgreSQL is recognised by message text with the quoted name, e.g. database
                // "shop" already exists.
                String chkErrorMsg = "database \"" + newDB + "\" already exists";
                if(err != null && err.indexOf(chkErrorMsg) >= 0){
                    LOG.fine("Database Already Exists");
                    System.exit(DB_ALREADY_EXISTS);
                }
            }

            System.exit(CREATEDB_FAILURE);
        }
    }

    /**
     * Regenerates database_params.conf from scratch: only minsize, maxsize and
     * transaction_isolation are carried over from the old file, other keys are dropped, and a
     * missing key is written as the text null.
     */
    private static void writeDatabaseParams() throws Exception {

        if (Configuration.getString("app.home") == null) {
            throw new Exception("Property \"app.home\" not configured");
        }
        String fileURL = Configuration.getString("app.home")+"/conf/database_params.conf";
        File file = new File(fileURL);
        StringBuffer buffer = new StringBuffer();

        BufferedWriter bw = null;

        try {
            if (file.exists() == false) {
                 // The file must already exist because the pool settings are copied from it.
                 throw new FileNotFoundException("File: "+fileURL+"doesnt exists");
            }

            Properties props = new Properties();
            props = getProperties(fileURL);

            createURL(newDB);

            buffer.append("#database_params.conf\n");
            buffer.append("# driver name\n");
            buffer.append("drivername="+driver+"\n\n");
            buffer.append("# login username for database if any\n");
            buffer.append("username="+usrName+"\n\n");
            buffer.append("# password for the db can be specified here\n");
            buffer.append("password="+pswd+"\n\n");
            buffer.append("# url is of the form jdbc:subprotocol:DataSourceName for eg.jdbc:odbc:WebNmsDB\n");
            buffer.append("url="+url+"\n\n");
            buffer.append("# Minumum Connection pool size\n");
            buffer.append("minsize="+props.getProperty("minsize")+"\n\n");
            buffer.append("# Maximum Connection pool size\n");
            buffer.append("maxsize="+props.getProperty("maxsize")+"\n\n");
            buffer.append("# transaction Isolation level\n");
            buffer.append("#values are Constanst defined in java.sql.connection type supported TRANSACTION_NONE    0#values are Constanst defined in java.sql.connection type supported TRANSACTION_NONE    0\n");
            buffer.append("#Allowed values are TRANSACTION_READ_COMMITTED , TRANSACTION_READ_UNCOMMITTED ,TRANSACTION_REPEATABLE_READ , TRANSACTION_SERIALIZABLE\n");
            buffer.append("transaction_isolation=").append(props.getProperty("transaction_isolation"));

            // FileWriter truncates the file only here, after the whole buffer is built, so an
            // earlier failure leaves the old file intact.
            bw = new BufferedWriter(new FileWriter(file));
            bw.write(buffer.toString());
        }
        finally {
            if (bw != null) {
                try {
                    bw.close();
                }
                catch(Exception e) {
                    LOG.log(Level.SEVERE,e.getMessage(), e);
                }
            }
        }
    }

    /**
     * There is no app.home check here; it relies on writeDatabaseParams running first and throwing
     * when app.home is missing.
     */
    private static void writePersistenceConfiguration() throws Exception  {

        String fileURL = Configuration.getString("app.home")+"/conf/Persistence/persistence-configurations.xml";
        File file = new File(fileURL);

        if (file.exists() == false) {
            throw new FileNotFoundException("File: "+fileURL+"doesnt exists");
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities while parsing the configuration
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(file);
        Element root = doc.getDocumentElement();
        // Matches configuration elements at any depth by their name attribute; DBName and
        // DSAdapter both receive the server type, and StartDBServer is set to false.
        NodeList connList = root.getElementsByTagName("configuration");
        int length = connList.getLength();

        for (int i = 0; i < length; i++) {
            Element connectorEl = (Element)connList.item(i);
            String name = connectorEl.getAttribute("name");
            if(name != null && name.equals("DBName")){
                connectorEl.setAttribute("value",dbName);
            }
            if(name != null && name.equals("StartDBServer")){
                connectorEl.setAttribute("value","false");
            }
            if(name != null && name.equals("DSAdapter")){
                connectorEl.setAttribute("value",dbName);
            }
        }
        // Writes the modified tree back over the same file.
        writeToXML(file, root);
    }

    private static Properties getProperties(String path) throws Exception  {

        FileInputStream fis = null;
        Properties props = new Properties();

        try {
            fis = new FileInputStream(path);
            props.load(fis);
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch(Exception e) {
                    LOG.log(Level.SEVERE,e.getMessage(), e);
                }
            }
        }

        return props;
    }

    /**
     * Serialises the tree back in ISO-8859-1 with indentation; the same encoding is used for the
     * writer and declared in the XML header so the bytes match the declaration. Opening the stream
     * truncates the file before transform runs, and finally closes the writer even when transform
     * fails.
     */
    private static void writeToXML(File file, Element root) throws Exception {

        String encoding = "ISO-8859-1";
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(root);
        StreamResult result = new StreamResult(writer);
        Properties prop = new Properties();

        prop.put(OutputKeys.INDENT,"yes");
        prop.put(OutputKeys.ENCODING,encoding);
        prop.put(OutputKeys.METHOD,"xml");

        transformer.setOutputProperties(prop);
        try {
            transformer.transform(source,  result);
        } finally {
            writer.close();
        }
    }

    /**
     * Runs statements keyed by type plus index, such as mysql1 and mysql2, on the maintenance
     * connection. The loop bound is the total property count, so gaps are skipped; e.g. a file
     * holding mysql.addurl, charset, mysql1 and mysql2 has size 4, so mysql1 to mysql4 are tried
     * and two run. The first failure exits CREATEDB_FAILURE after the database already exists.
     */
    private static void executeQuery() {

        for (int i = 1; i <= props.size(); i++) {
            if (props.getProperty(dbName+i) != null) {
                String query = getQuery(props.getProperty(dbName+i));
                try {
                    stmt.execute(query);
                }
                catch (SQLException e) {
                    LOG.log(Level.SEVERE,e.getMessage(), e);
                    System.exit(CREATEDB_FAILURE);
                }
            }
        }
    }

    /**
     * Builds the URL for the given database name; SQL Server names the database through the
     * ;databaseName= property rather than a path, and an unsupported type leaves url untouched.
     */
    private static void createURL(String name) {

        if (dbName.equalsIgnoreCase("mysql")) {
            url ="jdbc:mysql://"+ host + ":"+port+"/"+name+addURL;
        }
        else if (dbName.equalsIgnoreCase("postgres")) {
            url ="jdbc:postgresql://"+ host + ":"+port+"/"+name+addURL;
        }
        else if (dbName.equalsIgnoreCase("mssql")) {
            url ="jdbc:sqlserver://"+ host + ":"+port+";databaseName="+name+addURL;
        }
    }

    /**
     * Update the ${db.name} with newly created db_name
     */
    private static String getQuery(String query) {

        // Every occurrence is replaced, e.g. "GRANT ALL ON ${db.name}.* TO app" with newDB shop
        // becomes "GRANT ALL ON shop.* TO app"; queries without the placeholder are returned as
        // they are.
        if (query.indexOf("${db.name}") >= 0) {
            return query.replaceAll("\\$\\{db.name\\}", newDB);
        }
        return query;
    }
}
