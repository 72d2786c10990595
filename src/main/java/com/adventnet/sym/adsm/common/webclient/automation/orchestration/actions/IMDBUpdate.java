package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Macro;
import com.adventnet.sym.adsm.common.server.automation.orchestration.Webhook;
import com.adventnet.sym.adsm.common.webclient.integration.MSSQLDataSourceUtil;
import com.adventnet.sym.adsm.common.webclient.integration.OracleDataSourceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMDBUpdate extends ADMPIMBlockAction{
    private int serverId;
    private String auditQuery;
    private String dbName;
    private String tableName;
    private String action;
    private JSONObject nameVsTypeMap;
    private int rowsAffected = 0;
    private ArrayList<Macro> macroList;
    
    @Override
    public void execute(HashMap input, Properties status) {
        delegationAuditEnabled = false;
        String database_type = input.get("database_type").toString();
        try {
            try{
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
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
            executionStatusMsg = ex.getMessage();
        } catch(Exception ex) {
            ex.printStackTrace();
            sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
            executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
        } 
        windUp(status);
    }
    
    private void setSecuredAuditQuery(StringBuilder queryBuilder){
        macroParser.fillObjPropforMacros(macroList, true);
        auditQuery = macroParser.maskSecuredMacro(queryBuilder.toString());
    }
    //-------------------------------------------------- MSSQL ----------------------------------------------------------------------
    public void executeMSSQL(HashMap input){
      
        JSONObject inputJson = new JSONObject(input.get("mssql").toString());
        serverId = inputJson.getInt("selectedServer");
        dbName = inputJson.getString("selectedDatabase");
        tableName = inputJson.getString("selectedTable");
        action = inputJson.getString("selectedAction");
        Connection conn = null;
        Statement stmt = null;
        String query ="";
        
        
        try {
        	
        	conn = MSSQLDataSourceUtil.prepareConnectionObject(serverId,dbName);
            stmt = conn.createStatement();
           
            if(action.equalsIgnoreCase("select")) {
              nameVsTypeMap = MSSQLDataSourceUtil.getColumnNameVsTypeMapping(serverId,dbName,tableName);
              query = getSelectQueryForMSSQL(inputJson);
              ResultSet rs = stmt.executeQuery(query);
              int count = 0;
              JSONObject resultJson = new JSONObject() ;
              dBlockSharedProps.put("resultSetCount", String.valueOf(count));
              dBlockSharedProps.put("resultJson", String.valueOf(resultJson));
              
              if(rs.next()) {
              	  for(String key : nameVsTypeMap.keySet()) {
              	      dBlockSharedProps.put(key, (rs.getString(key)!= null) ? rs.getString(key) : "");
              	      resultJson.put(key, (rs.getString(key)!= null) ? rs.getString(key) : "");
              	  }  
              	  count ++;
              }
              else {
                  throw new SQLException(rb.getString("admp.workflow.layout.createrequest.no_rows_found"));
              }
              while(rs.next()) {
              	count++;
              }
              
              dBlockSharedProps.put("resultSetCount", String.valueOf(count));
              dBlockSharedProps.put("resultJson", String.valueOf(resultJson));
              if(rs!= null) {
                	 rs.close();
              }
              executionStatusMsg = rb.getString("admp.automation.orchestration.query_executed_successfully")+" "+count+" "+rb.getString("admp.automation.orchestration.rows_found");
            }
            else if(action.equalsIgnoreCase("update")) {
                query = getUpdateQueryForMSSQL(inputJson);
                rowsAffected = stmt.executeUpdate(query);
                if(rowsAffected == 0) {
                    throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_updated_successfully"));
                }
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_updated_successfully");
            }
            else if(action.equalsIgnoreCase("insert")) {
            	query = getInsertQueryForMSSQL(inputJson);
                rowsAffected = stmt.executeUpdate(query);
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_inserted_successfully");
            }
            else if(action.equalsIgnoreCase("delete")) {
            	query = getDeleteQueryForMSSQL(inputJson);
            	rowsAffected = stmt.executeUpdate(query);
            	if(rowsAffected == 0) {
            	    throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_deleted_successfully"));
            	}
            	executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_deleted_successfully");
            }
            executionStatus = 2;
            executionStatusMsg = executionStatusMsg + " "+ rb.getString("admp.automation.orchestration.Query_Used")+" "+auditQuery+" ";
            
        } catch (SQLException ex) {
            executionStatusMsg = ex.getMessage().toString();
            executionStatusMsg = executionStatusMsg + " "+ rb.getString("admp.automation.orchestration.Query_Used")+" "+auditQuery+" ";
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
    
    //--------------------------------------- ORACLE --------------------------------------------------------------------
    public void executeOracle(HashMap input){

    	JSONObject inputJson = new JSONObject(input.get("oracle").toString());
    	serverId = inputJson.getInt("selectedServer");
    	dbName = inputJson.getString("selectedDatabase");
    	tableName = inputJson.getString("selectedTable");
    	action = inputJson.getString("selectedAction");
    	Connection conn = null;
    	Statement stmt = null;
    	String query ="";
    	try {
    		
    		conn = OracleDataSourceUtil.prepareConnectionObject(serverId,dbName);
            stmt = conn.createStatement();
            
    		if(action.equalsIgnoreCase("select")) {
    			nameVsTypeMap = OracleDataSourceUtil.getColumnNameVsTypeMapping(serverId,dbName,tableName);
    			query = getSelectQueryForOracle(inputJson);
    			ResultSet rs = stmt.executeQuery(query);
    			int count = 0;
    			JSONObject resultJson = new JSONObject() ;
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
    			rowsAffected = stmt.executeUpdate(query);
    			if(rowsAffected == 0) {
    				throw new SQLException(rowsAffected+" "+rb.getString("admp.automation.orchestration.record_updated_successfully"));
    			}
    			executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_updated_successfully");
    		}
    		else if(action.equalsIgnoreCase("insert")) {
    			query = getInsertQueryForOracle(inputJson);
                rowsAffected = stmt.executeUpdate(query);
                executionStatusMsg = rowsAffected+" "+ rb.getString("admp.automation.orchestration.record_inserted_successfully");
            }
            else if(action.equalsIgnoreCase("delete")) {
                query = getDeleteQueryForOracle(inputJson);
                rowsAffected = stmt.executeUpdate(query);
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
        String[] parts = tableName.split("\\.");
        StringBuffer columnValue = new StringBuffer();
        String columnValueStr = new String();
        String qualifiedTableName = "["+parts[0]+"].["+parts[1]+"]";
        macroList = new ArrayList<>();
        
        JSONArray attributeMapping = new JSONArray(inputJson.get("attributeMapping").toString());
        
        attributeMapping = getMacroReplacedJSONArray(attributeMapping);
        
        for(Object obj : attributeMapping) {
        	JSONObject columnJson = new JSONObject(obj.toString());
        	String column = columnJson.get("ldap").toString(); 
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
        columnValueStr = columnValue.substring(0, columnValue.length() - 1);
        
		JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
        
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA")){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = "WHERE " + parseMacro(criteriaJson.getString("MANUAL"));
        }
        
        query.append("UPDATE "+qualifiedTableName+" SET "+parseMacro(columnValueStr)+" "+criteriaStr);
        
        setSecuredAuditQuery(query);
        
        return query.toString();	
    }
    
    public String getUpdateQueryForOracle(JSONObject inputJson) {
        StringBuilder query = new StringBuilder();
        String[] parts = tableName.split("\\.");
        StringBuffer columnValue = new StringBuffer();
        String columnValueStr = new String();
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
        columnValueStr = columnValue.substring(0, columnValue.length() - 1);
        
		JSONObject criteriaJson = new JSONObject(inputJson.get("criteria").toString());
        String criteriaStr = "";
        
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA")){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = "WHERE " + parseMacro(criteriaJson.getString("MANUAL"));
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
        columnStr = columnBufferStr.substring(0, columnBufferStr.length() - 1);
        valueStr = valueBufferStr.substring(0, valueBufferStr.length() - 1);
        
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
   
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA")){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = parseMacro(criteriaJson.getString("MANUAL"));
	   	}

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
   
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA") && !criteriaJson.getString("MANUAL").isEmpty()){
              macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
              criteriaStr = parseMacro(criteriaJson.getString("MANUAL"));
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
   
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA") && !criteriaJson.getString("MANUAL").isEmpty()){
            macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
            criteriaStr = " WHERE "+parseMacro(criteriaJson.getString("MANUAL"));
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
   
        if(criteriaJson.getString("selected").equals("MANUAL_CRITERIA") && !criteriaJson.getString("MANUAL").isEmpty()){
            macroList.addAll(Webhook.getMacros(criteriaJson.getString("MANUAL")));
            criteriaStr = " WHERE "+parseMacro(criteriaJson.getString("MANUAL"));
	   	}

        query.append("SELECT * FROM "+qualifiedTableName+criteriaStr);
        setSecuredAuditQuery(query);
        return query.toString();	
    }

    public JSONArray getMacroReplacedJSONArray(JSONArray jsonArray) {
        
        JSONArray macroReplaced = new JSONArray();
        String createdObjValue;
        String givenValue;
        String newValue;
            
        try {
            for(int i=0;i<jsonArray.length();i++){
                JSONObject jsonObj = new JSONObject(jsonArray.getJSONObject(i).toString());
                createdObjValue = "";
                givenValue = jsonObj.optString("param", null);
                if (givenValue != null){
                    newValue=null;
                    if(checkIfEmptyRemove(givenValue)) {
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
            throw new RuntimeException(e);
        }
        return macroReplaced;
    }
    
    public boolean checkIfEmptyRemove(String value) {
        if(value==null) {
            return false;
        }
        return value.matches(".*#ifEmptyRemove\\(.*\\).*");
    }
    
    public String getEnclosedValue(String value) {
        if(value==null) {
            return null;
        }
        Pattern pattern = Pattern.compile("#ifEmptyRemove\\((.*?)\\)");
        Matcher matcher = pattern.matcher(value);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
        
    }
    
}
