/*
 * Runs one workflow step that selects, updates, inserts or deletes rows in a chosen table on an
 * MSSQL or Oracle server, based on the input's database_type and selectedAction. execute
 * initializes and dispatches to executeMSSQL or executeOracle. Those open a connection, build the
 * statement with the matching get...Query builder and run it through prepareStatement. The
 * builders substitute macros into column values as quoted literals. They pass manual criteria
 * through parseCriteria, which turns whole-value macros into ? parameters kept in criteriaValues,
 * and setSecuredAuditQuery then stores a masked audit copy. Every builder must run before
 * prepareStatement, because it fills macroList, the criteria fields and auditQuery, which the rest
 * of the run reads.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.webclient.integration.MSSQLDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.OracleDataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields hold the state of a run: the execute methods set the connection details and action, the
 * builders set macroList, the criteria fields and auditQuery, and prepareStatement and the status
 * text read them back.
 */
public class IMDBUpdate extends ADMPIMBlockAction{
    private int serverId;
    private String auditQuery;
    private String dbName;
    private String tableName;
    /**
     * Compared case-insensitively with select, update, insert and delete; any other value runs no
     * statement.
     */
    private String action;
    /**
     * Filled only for select; only its keys are read, each used as a column label when copying the
     * first row.
     */
    private JSONObject nameVsTypeMap;
    /**
     * Update count of the last statement; zero is treated as a failure for update and delete, but
     * not for insert.
     */
    private int rowsAffected = 0;
    /**
     * Replaced by a new list in each builder, then filled with the macros found in values and
     * criteria, so setSecuredAuditQuery can fill their properties and mask secured ones.
     */
    private ArrayList<Macro> macroList;
    /** The values of the manual criteria's parameters, in order; the criteria as run and as shown in the audit. */
    private ArrayList<String> criteriaValues = new ArrayList<>();
    /**
     * setSecuredAuditQuery cuts this many characters off the end of the built query, so it must be
     * that query's exact tail; while it is empty nothing is cut.
     */
    private String criteriaRun = "";
    private String criteriaShown = "";
    
    @Override
    public void execute(HashMap input, Properties status) {
        delegationAuditEnabled = false;
        // Any value other than exactly "mssql" takes the Oracle path; a missing key makes toString
        // throw NullPointerException before the try, so windUp is not reached.
        String database_type = input.get("database_type").toString();
        try {
            try{
                // A LocalizedException from init is only logged, and the run goes on with whatever
                // init managed to set.
                init(input, status, getClass().getName());
            } catch(LocalizedException le) {
                sIMFLogger.log(Level.INFO, "Exception - "+le.getMessage());
            }
            
            macroParser.init();
            if(database_type.equals("mssql")){
            	executeMSSQL(input);
            }else{
            	executeOracle(input);
            }
            
        } catch (LocalizedException ex) {
            // executeMSSQL and executeOracle catch their own exceptions inside their try blocks,
            // so these catches mostly see failures from macroParser.init or from reading the
            // "mssql"/"oracle" JSON, which happens before those try blocks.
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch(Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        } 
        // Reached on every path that gets past the database_type read, after the status fields
        // have been set.
        windUp(status);
    }
    
    /**
     * Builds auditQuery from the finished query by swapping its last criteriaRun.length()
     * characters for criteriaShown. For example, "DELETE FROM t WHERE id = ?" with criteriaRun "id
     * = ?" and criteriaShown "id = 7" becomes "DELETE FROM t WHERE id = 7" before masking.
     * macroList must already hold every macro of the statement, since their properties are filled
     * before masking.
     */
    private void setSecuredAuditQuery(StringBuilder queryBuilder){
        macroParser.fillObjPropforMacros(macroList, true);
        String query = queryBuilder.toString();
        auditQuery = macroParser.maskSecuredMacro(query.substring(0, query.length() - criteriaRun.length()) + criteriaShown);
    }

    /**
     * The manual criteria as the statement runs it: a macro that stands for a whole value, quoted or
     * not, becomes a parameter (its value added to criteriaValues); a macro inside a longer quoted
     * text is replaced there, its quotes escaped so the text stays one string literal.
     */
    private String parseCriteria(String criteria) {
        StringBuilder result = new StringBuilder();
        int position = 0;
        // Scans the text for pairs of % signs; each pair is a candidate macro from start to end
        // inclusive.
        int start = Webhook.getNextIndex(criteria, "%", 0);
        while (start != -1) {
            int end = Webhook.getNextIndex(criteria, "%", start + 1);
            // An unmatched trailing % ends the scan; the rest of the text is copied as it is at
            // the end.
            if (end == -1) {
                break;
            }
            String macro = criteria.substring(start, end + 1);
            String value = parseMacro(macro);
            // parseMacro left the text unchanged, so this pair is not a macro. Moving start to its
            // closing % lets that % open the next pair: in "p > 5% AND x = %v%" the pair "% AND x
            // = %" fails first, then the scan retries from the % before v.
            if (macro.equals(value)) {
                start = end;
                continue;
            }
            // Copies the plain text between the previous macro (or the start) and this one.
            result.append(criteria, position, start);
            // An odd number of single quotes written so far means the macro sits inside a string
            // literal; a doubled '' escape adds two quotes and keeps the parity.
            boolean inText = result.toString().replaceAll("[^']", "").length() % 2 == 1;
            // The macro is the whole literal, as in '%name%', when it is inside text, straight
            // after a quote, and the next character is a quote.
            boolean whole = inText && result.charAt(result.length() - 1) == '\'' && criteria.startsWith("'", end + 1);
            // Inside a longer literal such as 'Dept-%d%' a parameter cannot be used, so the value
            // is written inline with each ' doubled to keep the literal closed.
            if (inText && !whole) {
                result.append(value.replace("'", "''"));
            } else {
                // For a whole literal the opening quote is removed (the closing one is skipped
                // below), so '%name%' becomes ?; an unquoted id = %id% becomes id = ?. Values are
                // added in the order their ? appear.
                result.setLength(whole ? result.length() - 1 : result.length());
                result.append('?');
                criteriaValues.add(value);
            }
            // Moves past the closing %, and for a whole literal also past its closing quote.
            position = whole ? end + 2 : end + 1;
            start = Webhook.getNextIndex(criteria, "%", position);
        }
        // Every macro is substituted here with no parameters; this text is used only in the audit
        // query.
        criteriaShown = parseMacro(criteria);
        // With user = bob, "name = '%user%' AND n LIKE 'x%user%'" gives "name = ? AND n LIKE
        // 'xbob'" and adds "bob" to criteriaValues.
        criteriaRun = result.append(criteria.substring(position)).toString();
        return criteriaRun;
    }

    /** The statement of the query, with the values of the criteria's parameters set. */
    private PreparedStatement prepareStatement(Connection conn, String query) throws SQLException {
        // The ? marks are numbered from 1 in the order parseCriteria added their values, and each
        // value is bound with setString whatever the column's type.
        PreparedStatement stmt = conn.prepareStatement(query);
        for (int i = 0; i < criteriaValues.size(); i++) {
            stmt.setString(i + 1, criteriaValues.get(i));
        }
        return stmt;
    }
    //-------------------------------------------------- MSSQL ----------------------------------------------------------------------
    public void executeMSSQL(HashMap input){
      
        // The "mssql" entry is parsed as JSON text; a missing key makes getInt or getString throw
        // JSONException outside this try, which ends in execute's generic catch.
        JSONObject inputJson = new JSONObject(input.get("mssql").toString());
        serverId = inputJson.getInt("selectedServer");
        dbName = inputJson.getString("selectedDatabase");
        tableName = inputJson.getString("selectedTable");
        action = inputJson.getString("selectedAction");
        Connection conn = null;
        PreparedStatement stmt = null;
        String query ="";
        
        
        try {
        	
        	conn = MSSQLDataSourceUtil.prepareConnectionObject(serverId,dbName);
           
            if(action.equalsIgnoreCase("select")) {
              // The column map is fetched only for select, to know which columns to copy from the
              // first row.
              nameVsTypeMap = MSSQLDataSourceUtil.getColumnNameVsTypeMapping(serverId,dbName,tableName);
              query = getSelectQueryForMSSQL(inputJson);
              stmt = prepareStatement(conn, query);
              ResultSet rs = stmt.executeQuery();
              int count = 0;
              JSONObject resultJson = new JSONObject() ;
              // "0" and "{}" are stored before reading, so a run that finds no rows and throws
              // still leaves these values in dBlockSharedProps.
              dBlockSharedProps.put("resultSetCount", String.valueOf(count));
              dBlockSharedProps.put("resultJson", String.valueOf(resultJson));
              
              // Only the first row is copied, each column into dBlockSharedProps under its name
              // and into resultJson, with SQL NULL stored as "".
              if(rs.next()) {
              	  for(String key : nameVsTypeMap.keySet()) {
              	      dBlockSharedProps.put(key, (rs.getString(key)!= null) ? rs.getString(key) : "");
              	      resultJson.put(key, (rs.getString(key)!= null) ? rs.getString(key) : "");
              	  }  
              	  count ++;
              }
              else {
                  // No rows counts as a failure: the SQLException goes to the catch below, so
                  // executionStatus is not set to 2.
                  throw new SQLException(rb.getString("admp.workflow.layout.createrequest.no_rows_found"));
              }
              // The remaining rows are only counted; with 3 rows the first is stored and count
              // ends at 3.
              while(rs.next()) {
              	count++;
              }
              
              // Stored as strings here, while the Oracle path stores the int and JSONObject
              // themselves.
              dBlockSharedProps.put("resultSetCount", String.valueOf(count));
              dBlockSharedProps.put("resultJson", String.valueOf(resultJson));
              if(rs!= null) {
                	 rs.close();
              }
              executionStatusMsg = rb.getString("admp.automation.orchestration.query_executed_successfully")+" "+count+" "+rb.getString("admp.automation.orchestration.rows_found");
            }
            else if(action.equalsIgnoreCase("update")) {
                query = getUpdateQueryForMSSQL(inputJson);
                stmt = prepareStatement(conn, query);
                rowsAffected = stmt.executeUpdate();
                // Zero rows changed is a failure whose message is the count plus the success text,
                // such as "0 " and that text; the catch reports it with the audit query.
                if(rowsAffected == 0) {
                    throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_updated_successfully"));
                }
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_updated_successfully");
            }
            else if(action.equalsIgnoreCase("insert")) {
            	query = getInsertQueryForMSSQL(inputJson);
            	stmt = prepareStatement(conn, query);
                rowsAffected = stmt.executeUpdate();
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_inserted_successfully");
            }
            else if(action.equalsIgnoreCase("delete")) {
            	query = getDeleteQueryForMSSQL(inputJson);
            	stmt = prepareStatement(conn, query);
            	rowsAffected = stmt.executeUpdate();
            	if(rowsAffected == 0) {
            	    throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_deleted_successfully"));
            	}
            	executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_deleted_successfully");
            }
            // 2 marks success and is set only when nothing above threw.
            executionStatus = 2;
            // The masked audit query is shown, not the one run, so criteria appear with values
            // instead of ? and secured macros are masked.
            executionStatusMsg = executionStatusMsg + " "+ rb.getString("admp.automation.orchestration.Query_Used")+" "+auditQuery+" ";
            
        } catch (SQLException ex) {
            // The message of any SQLException, including the no-rows and zero-count ones thrown
            // above, becomes the status text, and executionStatus keeps its earlier value.
            executionStatusMsg = ex.getMessage().toString();
            executionStatusMsg = executionStatusMsg + " "+ rb.getString("admp.automation.orchestration.Query_Used")+" "+auditQuery+" ";
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
        } catch(Exception ex) {
        	ex.printStackTrace();
        	// Other exceptions, such as a table name with no schema part, get only the generic
        	// message key.
        	executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        } finally {
        	if (conn != null) {
        		try {
        			conn.close();
        		} catch (SQLException e) { e.printStackTrace(); }
        	}
        	if (stmt != null) {
        		try {
        			stmt.close();
        		} catch (SQLException e) { e.printStackTrace(); }
        	}
        }
    }
    
    //--------------------------------------- ORACLE --------------------------------------------------------------------
    public void executeOracle(HashMap input){

    	// Same flow as executeMSSQL, reading the "oracle" entry and using OracleDataSourceUtil.
    	JSONObject inputJson = new JSONObject(input.get("oracle").toString());
    	serverId = inputJson.getInt("selectedServer");
    	dbName = inputJson.getString("selectedDatabase");
    	tableName = inputJson.getString("selectedTable");
    	action = inputJson.getString("selectedAction");
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	String query ="";
    	try {
    		
    		conn = OracleDataSourceUtil.prepareConnectionObject(serverId,dbName);
            
    		if(action.equalsIgnoreCase("select")) {
    			nameVsTypeMap = OracleDataSourceUtil.getColumnNameVsTypeMapping(serverId,dbName,tableName);
    			query = getSelectQueryForOracle(inputJson);
    			stmt = prepareStatement(conn, query);
    			ResultSet rs = stmt.executeQuery();
    			int count = 0;
    			JSONObject resultJson = new JSONObject() ;
    			// Unlike the MSSQL path, the count and resultJson go in as an int and a
    			// JSONObject, not strings.
    			dBlockSharedProps.put("resultSetCount", count);
    			dBlockSharedProps.put("resultJson", resultJson);

    			if(rs.next()) {
    				for(String key : nameVsTypeMap.keySet()) {
    					dBlockSharedProps.put(key, (rs.getString(key)!= null) ? rs.getString(key) : "");
    					resultJson.put(key, (rs.getString(key)!= null) ? rs.getString(key) : "");
    				}  
    				count ++;
    			}
    			else {
    				// An empty result fails the step as on the MSSQL path.
    				throw new SQLException(rb.getString("admp.workflow.layout.createrequest.no_rows_found"));
    			}
    			while(rs.next()) {
    				count++;
    			}

    			dBlockSharedProps.put("resultSetCount", count);
    			dBlockSharedProps.put("resultJson", resultJson);
    			if(rs!= null) {
    				rs.close();
    			}
    			executionStatusMsg = rb.getString("admp.automation.orchestration.query_executed_successfully")+" "+count+" "+rb.getString("admp.automation.orchestration.rows_found");
    		}
    		else if(action.equalsIgnoreCase("update")) {
    			query = getUpdateQueryForOracle(inputJson);
    			stmt = prepareStatement(conn, query);
    			rowsAffected = stmt.executeUpdate();
    			// Zero rows updated is reported as a failure with the count in the message.
    			if(rowsAffected == 0) {
    				throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_updated_successfully"));
    			}
    			executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_updated_successfully");
    		}
    		else if(action.equalsIgnoreCase("insert")) {
    			query = getInsertQueryForOracle(inputJson);
    			stmt = prepareStatement(conn, query);
                rowsAffected = stmt.executeUpdate();
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_inserted_successfully");
            }
            else if(action.equalsIgnoreCase("delete")) {
                query = getDeleteQueryForOracle(inputJson);
                stmt = prepareStatement(conn, query);
                rowsAffected = stmt.executeUpdate();
                // Zero rows deleted is likewise reported as a failure.
                if(rowsAffected == 0) {
                    throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_deleted_successfully"));
                }
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_deleted_successfully");
            }
            executionStatus = 2;
            executionStatusMsg = executionStatusMsg + " "+ rb.getString("admp.automation.orchestration.Query_Used")+" "+ auditQuery +" ";

        } catch (SQLException ex) {
        	executionStatusMsg = ex.getMessage().toString();
        	executionStatusMsg = executionStatusMsg + " "+ rb.getString("admp.automation.orchestration.Query_Used")+" "+ auditQuery+" ";
        	sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
        } catch(Exception ex) {
            ex.printStackTrace();
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        } finally {
        	if (conn != null) {
        		try {
        			conn.close();
        		} catch (SQLException e) { e.printStackTrace(); }
        	}
        	if (stmt != null) {
        		try {
        			stmt.close();
        		} catch (SQLException e) { e.printStackTrace(); }
        	}
        }
    }
    //----------------------------- U------------------------------------------------------------------------------------ 
    public String getUpdateQueryForMSSQL(JSONObject inputJson) {
		
        StringBuilder query = new StringBuilder();
        // tableName must have the form schema.table: fewer than two parts throws
        // ArrayIndexOutOfBoundsException, and parts after the second are ignored. "dbo.Users"
        // becomes [dbo].[Users].
        String[] parts = tableName.split("\\.");
        StringBuffer columnValue = new StringBuffer();
        String columnValueStr = new String();
        String qualifiedTableName = "["+parts[0]+"].["+parts[1]+"]";
        // Started afresh so only this statement's macros are filled and masked.
        macroList = new ArrayList<>();
        
        JSONArray attributeMapping = new JSONArray(inputJson.get("attributeMapping").toString());
        
        // Drops rows whose #ifEmptyRemove(...) content comes out blank and substitutes macros in
        // the others.
        attributeMapping = getMacroReplacedJSONArray(attributeMapping);
        
        for(Object obj : attributeMapping) {
        	JSONObject columnJson = new JSONObject(obj.toString());
        	String column = columnJson.get("ldap").toString(); 
        	// A missing "param" or the exact text "NULL" writes SQL NULL instead of a literal.
        	String value = columnJson.has("param") ? columnJson.get("param").toString() : null;
        	column = column.trim();
        	String queryColumn = "["+column+"]";
        	if(value != null && !value.equals("NULL")) {
        		// escape quotes so the value stays a string literal
        		columnValue.append(queryColumn + " = '"+value.replace("'", "''")+"' ,");
        	}
        	else {
        		columnValue.append(queryColumn +" = "+ "NULL ,");
        	}
        }
        // Removes only the last comma, so two rows give "[a] = 'x' ,[b] = NULL "; an empty mapping
        // makes substring(0, -1) throw.
        columnValueStr = columnValue.substring(0, columnValue.length() - 1);
        
		JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
        
        // Only manual criteria add a WHERE clause; any other selection leaves criteriaStr empty
        // and the statement has none.
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA")){
              // The criteria's macros join macroList so the audit copy can mask them.
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = "WHERE " + parseCriteria(criteriaJson.getString("MANUAL"));
        }
        
        // The criteria go last, so criteriaRun is the query's tail, as setSecuredAuditQuery needs.
        query.append("UPDATE "+qualifiedTableName+" SET "+parseMacro(columnValueStr)+" "+criteriaStr);
        
        setSecuredAuditQuery(query);
        
        return query.toString();	
    }
    
    public String getUpdateQueryForOracle(JSONObject inputJson) {
        StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        StringBuffer columnValue = new StringBuffer();
        String columnValueStr = new String();
        // Oracle form: schema and table joined by a dot without quotes, while columns are
        // double-quoted below.
        String qualifiedTableName = parts[0]+"."+parts[1];
        macroList = new ArrayList<>();

        JSONArray attributeMapping = new JSONArray(inputJson.get("attributeMapping").toString());
        
        attributeMapping = getMacroReplacedJSONArray(attributeMapping);
        
        for(Object obj : attributeMapping) {
        	JSONObject columnJson = new JSONObject(obj.toString());
        	String column = columnJson.get("ldap").toString(); 
        	String value = columnJson.has("param") ? columnJson.get("param").toString() : null;
        	column = column.trim();
        	String queryColumn = "\""+column+"\"";
        	if(value != null && !value.equals("NULL")) {
        		// escape quotes so the value stays a string literal
        		columnValue.append(queryColumn + " = '"+value.replace("'", "''")+"' ,");
        	}
        	else {
        		columnValue.append(queryColumn +" = "+ "NULL ,");
        	}
        }
        // Same trimming of the final comma as the MSSQL update; an empty mapping throws here too.
        columnValueStr = columnValue.substring(0, columnValue.length() - 1);
        
		JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
        
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA")){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              // The WHERE text and criteria end the query, keeping criteriaRun as its tail for the
              // audit copy.
              criteriaStr = "WHERE " + parseCriteria(criteriaJson.getString("MANUAL"));
        }
        query.append("UPDATE "+qualifiedTableName+" SET "+parseMacro(columnValueStr)+" "+criteriaStr);
        setSecuredAuditQuery(query);
        
        return query.toString();	
    }
     //------------------------------------- I -------------------------------------------------------------------------
    public String getInsertQueryForMSSQL(JSONObject inputJson) {
		
        StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        StringBuffer columnBufferStr = new StringBuffer();
        StringBuffer valueBufferStr = new StringBuffer();
        String columnStr = new String();
        String valueStr = new String();
        macroList = new ArrayList<>();
        String qualifiedTableName = "["+parts[0]+"].["+parts[1]+"]";
        
        JSONArray attributeMapping = new JSONArray(inputJson.get("attributeMapping").toString());
        
        attributeMapping = getMacroReplacedJSONArray(attributeMapping);
        
        for(Object obj : attributeMapping) {
        	JSONObject columnJson = new JSONObject(obj.toString());
        	String column = columnJson.get("ldap").toString(); 
        	String value = columnJson.has("param") ? columnJson.get("param").toString() : null;
        	column = column.trim();
        	// Columns and values are appended in step, one of each per mapping row, so their
        	// positions match.
        	String columnEntry="["+column+"],";
        	columnBufferStr.append(columnEntry);
        	if(value != null && !value.equals("NULL")) {
        		// escape quotes so the value stays a string literal
        		valueBufferStr.append("'"+value.replace("'", "''")+"' ,");
        	}
        	else {
        		valueBufferStr.append("NULL ,");
        	}
        }
        // Each list loses only its last comma; an empty mapping makes these substrings throw.
        columnStr = columnBufferStr.substring(0, columnBufferStr.length() - 1);
        valueStr = valueBufferStr.substring(0, valueBufferStr.length() - 1);
        
        // An insert has no criteria, so this builder adds no parameters.
        query.append("INSERT INTO "+qualifiedTableName+"( "+columnStr+" ) VALUES ("+parseMacro(valueStr)+")");
        setSecuredAuditQuery(query);
        return query.toString();	
    }
    
    public String getInsertQueryForOracle(JSONObject inputJson) {
    	StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        StringBuffer columnBufferStr = new StringBuffer();
        StringBuffer valueBufferStr = new StringBuffer();
        String columnStr = new String();
        String valueStr = new String();
        macroList = new ArrayList<>();
        String qualifiedTableName = parts[0]+"."+parts[1];
        
        JSONArray attributeMapping = new JSONArray(inputJson.get("attributeMapping").toString());
        
        attributeMapping = getMacroReplacedJSONArray(attributeMapping);
        
        for(Object obj : attributeMapping) {
        	JSONObject columnJson = new JSONObject(obj.toString());
        	String column = columnJson.get("ldap").toString(); 
        	String value = columnJson.has("param") ? columnJson.get("param").toString() : null;
        	column = column.trim();
        	// Oracle columns are double-quoted; the table name is schema.table without quotes.
        	String columnEntry="\""+column+"\",";
        	columnBufferStr.append(columnEntry);
        	if(value != null && !value.equals("NULL")) {
        		// escape quotes so the value stays a string literal
        		valueBufferStr.append("'"+value.replace("'", "''")+"' ,");
        	}
        	else {
        		valueBufferStr.append("NULL ,");
        	}
        }
        columnStr = columnBufferStr.substring(0, columnBufferStr.length() - 1);
        valueStr = valueBufferStr.substring(0, valueBufferStr.length() - 1);
        query.append("INSERT INTO "+qualifiedTableName+"( "+columnStr+" ) VALUES ("+parseMacro(valueStr)+")");
        setSecuredAuditQuery(query);
        return query.toString();	
    }
     
     //-----------------------------------D -----------------------------------------------------------------------------
    public String getDeleteQueryForMSSQL(JSONObject inputJson) {
		
    	StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        macroList = new ArrayList<>();
        String qualifiedTableName = "["+parts[0]+"].["+parts[1]+"]";
        
        JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
   
        // Unlike the Oracle delete, an empty MANUAL text still goes through parseCriteria, which
        // then returns "".
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA")){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = parseCriteria(criteriaJson.getString("MANUAL"));
	   	}

        // " WHERE " is always written before the criteria, which end the query as the audit copy
        // needs.
        query.append("DELETE FROM "+qualifiedTableName+" WHERE "+criteriaStr);
        setSecuredAuditQuery(query);
        return query.toString();	
    }
    
    public String getDeleteQueryForOracle(JSONObject inputJson) {
        StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        macroList = new ArrayList<>();
        String qualifiedTableName = parts[0]+"."+parts[1];
        
        JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
   
        // Manual criteria are used only when their text is not empty.
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA") && !criteriaJson.getString("MANUAL").isEmpty()){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = parseCriteria(criteriaJson.getString("MANUAL"));
        }

        query.append("DELETE FROM "+qualifiedTableName+" WHERE "+criteriaStr);
        setSecuredAuditQuery(query);
        return query.toString();	
    }
     
     //-----------------------------------S-------------------------------------------------------------------------------
    public String getSelectQueryForMSSQL(JSONObject inputJson) {
		
        StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        macroList = new ArrayList<>();
        String qualifiedTableName = "["+parts[0]+"].["+parts[1]+"]";
        
        JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
   
        // With no usable manual criteria the query reads the whole table; only its first row is
        // stored afterwards.
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA") && !criteriaJson.getString("MANUAL").isEmpty()){
            macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
            criteriaStr = " WHERE "+parseCriteria(criteriaJson.getString("MANUAL"));
	   	}
        query.append("SELECT * FROM "+qualifiedTableName+criteriaStr);
        setSecuredAuditQuery(query);
        return query.toString();	
    }
    
    public String getSelectQueryForOracle(JSONObject inputJson) {
    	
        StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        macroList = new ArrayList<>();
        String qualifiedTableName = parts[0]+"."+parts[1];
        
        JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
   
        // Same as the MSSQL select, with Oracle name quoting.
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA") && !criteriaJson.getString("MANUAL").isEmpty()){
            macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
            criteriaStr = " WHERE "+parseCriteria(criteriaJson.getString("MANUAL"));
	   	}

        query.append("SELECT * FROM "+qualifiedTableName+criteriaStr);
        setSecuredAuditQuery(query);
        return query.toString();	
    }

    /**
     * Returns copies of the mapping rows with "param" macro-substituted. Rows whose
     * #ifEmptyRemove(...) content comes out blank are left out, so their column is not written at
     * all, and every macro found is added to macroList.
     */
    public JSONArray getMacroReplacedJSONArray(JSONArray jsonArray) {
        
        JSONArray macroReplaced = new JSONArray();
        String createdObjValue;
        String givenValue;
        String newValue;
            
        try {
            for(int i=0;i<jsonArray.length();i++){
                // Each row is copied through its text form, so the objects in the given array are
                // not modified.
                JSONObject jsonObj = new JSONObject(jsonArray.getJSONObject(i).toString());
                createdObjValue = "";
                // Rows without "param" are kept as they are and later written as NULL.
                givenValue = jsonObj.optString("param", null);
                if (givenValue != null){
                    newValue=null;
                    if(checkIfEmptyRemove(givenValue)) {
                        // Only the text inside the marker is kept, and any text around it is
                        // dropped. "#ifEmptyRemove(%m%)" with m empty skips the row, and with m =
                        // x it sets param to "x".
                        newValue = getEnclosedValue(givenValue);
                        macroList.addAll(Webhook.getMacros(newValue));
                        newValue = parseMacro(newValue, true);
                        if(newValue!=null && !newValue.trim().isEmpty()) {
                            createdObjValue = newValue;
                            jsonObj.put("param", createdObjValue);
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        macroList.addAll(Webhook.getMacros(givenValue));
                        newValue = parseMacro(givenValue, true);
                        createdObjValue = newValue;
                        jsonObj.put("param", createdObjValue);
                    }
                }
                macroReplaced.put(jsonObj);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any failure is rethrown unchecked and ends in the execute methods' generic catch.
            throw new RuntimeException(e);
        }
        return macroReplaced;
    }
    
    public boolean checkIfEmptyRemove(String value) {
        if(value==null) {
            return false;
        }
        // matches must cover the whole string, and . does not match line breaks, so a value
        // containing a line break returns false.
        return value.matches(".*#ifEmptyRemove\\(.*\\).*");
    }
    
    public String getEnclosedValue(String value) {
        if(value==null) {
            return null;
        }
        // The lazy group ends at the first ")", so "#ifEmptyRemove(f(x))" yields "f(x"; only the
        // first marker is read.
        Pattern pattern = Pattern.compile("#ifEmptyRemove\\((.*?)\\)");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
        
    }
    
}
