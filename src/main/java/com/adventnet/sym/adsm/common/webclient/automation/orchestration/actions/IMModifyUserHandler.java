/*
 * Runs an orchestration block that modifies one directory user, choosing between three input
 * sources by the modifyByType action property: a stored modification template, webhook parameters
 * mapped to LDAP names, or the first row of a CSV file whose search attributes match the user.
 * Each source fills two parallel vectors of attribute names and values. For CSV input, columns the
 * action was not configured to change are pruned. Names are then converted to DNs through
 * FcLayoutAuth, and the change is handed to ModifyUser. The outcome is written back into the block
 * status, sharedProps and the macro parser's user details before windUp reports it.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutAuth;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.SystemLevelAttrUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUser;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMModifyUserHandler extends ADMPIMBlockAction{
	
	public void execute(HashMap input, Properties status){
		
		String actionName = "";
		Vector headerVector = new Vector();  
		Vector valuesVector = new Vector();
		String dataSource = "";
		int headerSize = 0;
		Long templateCategoryId = (Long) 6L;
		// Audit delegation stays off unless one of the DN-conversion error paths below turns it
		// on.
		this.delegationAuditEnabled = false;
		JSONObject attributeConfig = new JSONObject();
		String anchorLDAP = "";
		try{
			this.reportID = ReportsUtil.SINGLE_USER_MODIFICATION_REPORT_ID; 
			init(input, status, this.getClass().getName());
			String modifyByType = (String)actionProps.get("modifyByType");
			// When objectType is 2, the block stops here: sAMAccountName is put into the audit
			// props and a LocalizedException is thrown, which the catch below turns into the
			// status message before windUp.
			if (this.objectType == 2)
			{
				blockAuditProps.put("admp.common.attrib_disp_name.sam_name_ad", this.sAMAccountName);
				throw new LocalizedException(rb.getString("ads.login.session_attrib_differs_exception")); 
			}
			
			Properties toAudit = new Properties(); 
			ModifyUser action = new ModifyUser(domainName, executedBy, rb, false);
			// The template branch sends only two columns, ObjectGUID and templateName, so
			// ModifyUser receives the template rather than individual attribute values.
			if(modifyByType.equalsIgnoreCase("modify_by_template")) {//Modify By Template
				
				actionName = "admp.orchestration.action.modify_by_template";
				headerVector.add("ObjectGUID");
				valuesVector.add(this.objectGUID);
				headerVector.add("templateName");
				// The stored template id is parsed from a string, its layout name is looked up,
				// and that name is used as a resource-bundle key.
				String templateName = this.rb.getString(this.getTemplateName(Long.valueOf((String)actionProps.get("modification_template_name")))); 
				valuesVector.add(templateName);
				toAudit.setProperty("admp.orchestration.action.modify_by", "admp.orchestration.action.modify_by_template");
				toAudit.setProperty("admp.mgmt.user_mgmt.cre_template.text_template_name", this.rb.getString(templateName));
				dataSource = "";
				
			}
			else if(modifyByType.equalsIgnoreCase("modify_by_webhook")){ //Modify By User Input  
				toAudit.setProperty("admp.orchestration.action.modify_by", "admp.orchestration.action.modify_by_custom_input");
				actionName = "admp.orchestration.action.modify_by_custom_input";
				//populate header and values vector from ldap and params
				JSONArray attributeMapping = (JSONArray)parseJson(actionProps.get("webhookParamMapping"));
				HashMap<String,String> ldapVsValue = getLdapVsValue(attributeMapping);
				// An empty map means no mapping could be resolved, because getLdapVsValue stops
				// and returns what it has on any error; the block then fails with this key.
				if (ldapVsValue.isEmpty()) {
					throw new LocalizedException("admp.orchestration.modify_by_webhook.empty");
				}
				// Webhook input identifies the user by distinguishedName, using the DN the block
				// already holds, not a column in the data.
				action.setAnchorLDAP("distinguishedName");
				action.setAnchorLDAPValue(this.getADValue("dn", null));
				updateHeaderAndValueVectors(ldapVsValue, headerVector,valuesVector);

				attributeConfig = getAttributeConfig(headerVector);
				attributeConfig.put("isClearEmptyValue",true);
				attributeConfig.put("isAppendMultiValue",true);
				action.setCSVAttributeConfig(attributeConfig);
				dataSource = "modify_by_webhook";
			}
			
			else { // Modify By CSV
				this.reportID = ReportsUtil.MODIFY_USER_BY_CSV;
				attributeConfig = new JSONObject((String)actionProps.get("selectAttributeToModify"));
				// searchAttrNames lists the columns that decide which CSV row belongs to this
				// user; the loop below compares every one of them.
				JSONArray searchAttrNames = attributeConfig.has("searchAttrNames") ? (JSONArray)attributeConfig.get("searchAttrNames") : null;
				action.setCSVAttributeConfig(attributeConfig);
				toAudit.setProperty("admp.orchestration.action.modify_by", "admp.orchestration.action.modify_by_csv");
				toAudit.setProperty("admp.orchestration.modify_user.csv.file_path", (String)actionProps.get("csvFilePath"));
				actionName = "admp.orchestration.action.modify_by_csv";
				String fileEncoding = (String) actionProps.get("csvEncodingType");
				String filePath = (String) actionProps.get("csvFilePath");
				anchorLDAP = "sAMAccountName";
				dataSource = "";
				JSONArray validatedArray = new JSONArray();
				int count = 0;
				CSVReader csvReader = null;
				try {
					String[] file = filePath.split("\\\\");
					int fileNameLength = file[file.length-1].length(); 
					if(fileNameLength > 150) {
						throw new LocalizedException(this.rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.alert_file_name_graterthan_150"));
					}
					InputStream stream = new FileInputStream(new File(filePath));
					csvReader = new CSVReader(stream, fileEncoding, this.rb);
					// The first CSV line is read as the header and mapped to LDAP names; each
					// later line is compared against it by position.
					headerVector = csvReader.getFieldsInLineAsLDAP();
					int headerVectorSize = headerVector.size();
					boolean readCSV = true;
					// Rows are read until one matches, so when the loop ends valuesVector holds
					// the matching row. If the reader hits end of file first, an EOFException
					// leaves the loop and is handled below.
					do {
						valuesVector = csvReader.getAllFieldsInLine();
						count++;
						// A row matches only if every search attribute is present as a column and
						// its value equals the user's AD value, ignoring case. The first mismatch
						// breaks out to the next row, and a match on the last attribute clears
						// readCSV.
						if(headerVectorSize == valuesVector.size()) { 
							int index = -1;
							for(int i =0 ; i< searchAttrNames.length(); i++) {
								index = -1;
								String searchAttr = (String)searchAttrNames.get(i); 
								for(int j = 0; j < headerVectorSize; j++){
									if(headerVector.get(j).toString().equalsIgnoreCase(searchAttr)) {
										index = j;
										break;
									}
								}
								String aDValue =  getADValue(searchAttr, "USER_REPORTS");
								String csvValue = index > -1 ? (String) valuesVector.get(index) : null;
								if(csvValue == null || !csvValue.equalsIgnoreCase(aDValue)) {
									break;
								}else {
									if(i == searchAttrNames.length()-1) { 
										readCSV = false;
										break;
									}
									else {
										continue;
									}
								}
							}
						}
						else if (!valuesVector.isEmpty() && !valuesVector.toString().equals("[]")){
							// The reader is closed and nulled here so the finally block does not
							// close it a second time.
							csvReader.close();
							csvReader = null;
							throw new LocalizedException("admp.mgmt.fc_layout_error.header_and_value_size_should_equal");
						}
					}while(readCSV);

				}catch(FileNotFoundException fnfexception){
					throw new LocalizedException(MessageFormat.format(this.rb.getString("ads.incident_workflow.file_not_found"), filePath));
				} catch (EOFException eofexception) {
					// count is incremented only after a data line is read, so a file with just a
					// header gives the empty-CSV error. A file with rows but no matching row gives
					// the no-match error.
					if (count == 0) {
						throw new LocalizedException("admp.orchestration.modify_by_csv.empty_csv");
					} else {
						throw new LocalizedException("admp.orchestration.modify_by_csv.no_matching_data_found");
					}
				} finally {
					if (csvReader != null) {
						csvReader.close();
					}
				}

				// CSV input identifies the user by sAMAccountName, taken from the user's current
				// AD value.
				action.setAnchorLDAP(anchorLDAP);
				action.setAnchorLDAPValue(this.getADValue(anchorLDAP, null));
			}
			// The block audit props are copied from toAudit at this point, so TEMPLATE_NAME and
			// ORCHESTRATION_TEMPLATE_NAME, added next, reach ModifyUser's audit but not the block
			// audit.
			blockAuditProps = new JSONObject(toAudit);
			if(headerVector.indexOf("templateName") > -1) {
				toAudit.setProperty("TEMPLATE_NAME", (String)valuesVector.get(headerVector.indexOf("templateName")));
			}
			toAudit.setProperty("ORCHESTRATION_TEMPLATE_NAME", (String)input.get("orchestrationTemplateName"));
			// These names are used only as the format argument of the DN-format error message
			// below.
			String[] attributeArr = {"manager","managedBy","memberOf","removeMemberOf"};
			if(modifyByType.equalsIgnoreCase("modify_by_csv")) {
				// The selected names combine modAttrNames, customAttrs and searchAttrNames from
				// the CSV attribute configuration.
				String[] selectedAttr = ModifyUser.toStringArrayAndAppend(attributeConfig.get("modAttrNames"), attributeConfig.get("customAttrs"), attributeConfig.get("searchAttrNames"));
				List<String> selectedAttrList = Arrays.asList(selectedAttr);
				// Drops every column not selected, keeping the anchor column. For example, with
				// headers [sAMAccountName, title, mail] and selection [title], mail is removed
				// from both vectors. Index i is stepped back after each removal so the next column
				// is not skipped.
				for(int i=0; i< headerVector.size(); i++){
					String header = headerVector.get(i).toString(); 
					Boolean exists = false;
					for(String attr:selectedAttrList){
						if(attr.equalsIgnoreCase(header)){
							exists = true;
							break;
						}
					}
					if(!exists){
						if(anchorLDAP.isEmpty()||!anchorLDAP.equalsIgnoreCase(headerVector.get(i).toString())){
							headerVector.remove(i); 
							valuesVector.remove(i); 
							i--;
						}
					}//Remove the attributes which are not selected in the select attribute to modify. 
				}
			}
			ArrayList array = new ArrayList();
			array.add(valuesVector);
			// Name-to-DN conversion runs on a one-row list built from the values. A null or empty
			// result leads to the DN-format error in the final else; an ERROR_KEY result reports a
			// formatted error whose first parameter names the attribute.
			JSONObject statusObject = FcLayoutAuth.convertNameToDN(array, headerVector,  domainName, executedBy,dataSource);
			if(statusObject!=null && statusObject.length()!=0){ 
				if(statusObject.has("ERROR_KEY")){   
					//Error Messages.
					JSONObject errorString = new JSONObject();
					Object[] params = (Object[])statusObject.get("ERROR_KEY_PARAMS");
					errorString.put("errorMsg",MessageFormat.format(this.rb.getString(statusObject.getString("ERROR_KEY")), params));
					errorString.put("errorInfo", MessageFormat.format(this.rb.getString("admp.mgmt.csv_import.common.text.attribute_info"), new Object[] { params[0] }));
					this.executionStatus = 3;
					executionStatusMsg = MessageFormat.format(this.rb.getString(statusObject.getString("ERROR_KEY")), params);
					this.delegationAuditEnabled = true;
				}
				else {
					// ModifyUser is initialised with the final vectors and audit props, then runs
					// the change. Its JSON result supplies resultMsg, errorOccured, an optional
					// additionalUserDetails table and auditId.
					action.init(headerVector,valuesVector, templateCategoryId, modifyByType, toAudit,this.loginId, this.domainName, "admp.common.text.orchestration", actionName, this.rb);
					JSONObject result = action.execute();
					this.executionStatusMsg = result.getString("resultMsg");
					if (!result.getBoolean("errorOccured"))
					{
						this.executionStatus = 2;
					}
					else if (this.executionStatusMsg.equals(this.rb.getString("admp.mgmt.csv_import.common.statmsg.no_changes_done_on_attribute"))) {
						this.sIMFLogger.log(Level.INFO, "Modify user  - No modification made to the object still setting this block status as successful execution");
						this.executionStatus = 2;
					}
					else if (this.executionStatusMsg.isEmpty())
					{
						this.executionStatusMsg = MessageFormat.format(this.rb.getString("admp.mgmt.user_mgmt.common.statmsg.unable_to_modify_user_error"), new Object[] {this.executionStatusMsg });
					}
					String password = null;
					// When no sAMAccountName was known, it is read from the macro parser's object
					// data so the user-details table can be keyed by it.
					if (this.sAMAccountName == null) 
					{
						HashMap objectDetails = this.macroParser.getObjData();
						this.sAMAccountName = ((String)objectDetails.get("SAM_ACCOUNT_NAME"));
					}
					Hashtable userDetails = this.macroParser.getNameVsDetails();
					Hashtable details = null;
					if (userDetails != null && userDetails.containsKey(this.sAMAccountName)) 
					{
						// A clone is kept because userDetails may be cleared below when the
						// account is renamed; the copy keeps the old entries so they can be stored
						// again under the new name.
						details = (Hashtable)((Hashtable)userDetails.get(this.sAMAccountName)).clone();
					}
					if (result.has("additionalUserDetails")) 
					{
						if (((Hashtable)result.get("additionalUserDetails")).get("sAMAccountName") != null) 
						{
							String samaccountname = (String)((Hashtable)result.get("additionalUserDetails")).get("sAMAccountName");
							// If ModifyUser reports a different sAMAccountName, the new name is
							// published through sharedProps. The details table is then moved to
							// that new key so later blocks still find it.
							if ((samaccountname != null) && (!samaccountname.isEmpty()) && (!samaccountname.equalsIgnoreCase(this.sAMAccountName))) 
							{
								this.sharedProps.put("sAMAccountName", samaccountname);
								if (userDetails != null) {
									userDetails.clear();
								}
								this.sAMAccountName = samaccountname;
								if (userDetails != null && details != null) {
									userDetails.put(this.sAMAccountName, details);
								}
							}
						}
						if (((Hashtable)result.get("additionalUserDetails")).get("OUName") != null) 
						{
							String ouName = (String)((Hashtable)result.get("additionalUserDetails")).get("OUName");
							if ((ouName != null) && (!ouName.isEmpty())) 
							{
								this.sharedProps.put("OUName", ouName);
							}
						}
					}
					// A password column in the input wins over any password returned by
					// ModifyUser. Either one is stored in the user's details entry, creating the
					// entry if needed.
					if (headerVector.contains("password")) 
					{
						password = (String)valuesVector.get(headerVector.indexOf("password"));
					} 
					else if (result.has("additionalUserDetails")) 
					{
						password = (String)((Hashtable)result.get("additionalUserDetails")).get("password");
					}
					if (password != null) 
					{
						if (details == null) {
							details = new Hashtable();
						}
						details.put("password", password);
						if (userDetails != null) {
							userDetails.put(this.sAMAccountName, details);
						}
					}
					Long delegationAuditId = Long.valueOf(result.getLong("auditId"));
					// An auditId of -1 means there is no delegation audit record whose technician
					// details need updating.
					if (delegationAuditId.longValue() != -1L) 
					{						
						updateDelegationAuditTechnicianDetails(delegationAuditId);
					}
					// The macro parser is told which attributes changed (through a copy of the
					// header list) and then re-initialised, so later blocks see the new values.
					this.macroParser.syncMacros(new ArrayList(headerVector));
					this.macroParser.init();
				}
			}
			else {
				JSONObject errorString = new JSONObject();
				errorString.put("errorMsg",MessageFormat.format(this.rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[] {attributeArr}));
				errorString.put("errorInfo", this.rb.getString("admp.mgmt.csv_import.common.text.dn_example"));
				this.executionStatus = 3;
				executionStatusMsg = MessageFormat.format(this.rb.getString("admp.mgmt.csv_import.common.statmsg.value_must_be_specified_in_dn_format_or_samaccountname"), new Object[] {attributeArr});
				this.delegationAuditEnabled = true;
				}
			this.sIMFLogger.log(Level.INFO, "Modify user  - Status Message: {0}", executionStatusMsg);	
			}
		catch (LocalizedException ex){
			ex.printStackTrace();
			this.sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			this.executionStatusMsg = ex.getMessage();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			this.sIMFLogger.log(Level.SEVERE, "Exception - "+ex.getMessage());
			this.executionStatusMsg = "admp.admin.custom_settgs.title_dep.statmsg.exception_occured_in_operation";
		}
		windUp(status);
	}
	
	/**
	 * Builds an LDAP-name-to-value map from entries that carry "ldap" and "param", resolving each
	 * param through parseMacro. A repeated LDAP name keeps the last value. On any error the loop
	 * stops and the entries built so far are returned.
	 */
	public HashMap<String, String> getLdapVsValue(JSONArray attributeMapping) {
		HashMap<String, String> ldapVsValue = new HashMap<String,String>();
		try {
			for(int i=0; i<attributeMapping.length(); i++) {
				JSONObject mappingObject = attributeMapping.getJSONObject(i);
				String ldap = mappingObject.getString("ldap");
				String param = mappingObject.getString("param");
				ldapVsValue.put(ldap, parseMacro(param));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ldapVsValue;
	}
	
	private String getTemplateName(Long layoutID) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("FcLayout", "LAYOUT_ID"), layoutID, 0);
		DataObject dataObj = CommonUtil.getPersistence(new boolean[0]).get("FcLayout", crit);
		Row row = dataObj.getFirstRow("FcLayout");
		return (String) row.get("LAYOUT_NAME");
	}
	
	/**
	 * Copies a JSONArray into a String array of the same length using optString. A null argument
	 * gives an empty array.
	 */
	public static String[] toStringArray(Object object) {
		if (object == null) {
			return new String[0];
		}
		String[] arr = new String[((JSONArray)object).length()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = ((JSONArray)object).optString(i);
		}
		return arr;
	}
	
	/**
	 * Appends each map key to headerVector and its value to valuesVector in the same step, so both
	 * vectors stay aligned by index; HashMap order decides the column order.
	 */
	public static void updateHeaderAndValueVectors(HashMap<String, String> ldapVsValue, Vector headerVector,Vector valuesVector) {
	    try {
	        for (Map.Entry<String, String> entry : ldapVsValue.entrySet()) {
	            String key = entry.getKey();
	            String value = entry.getValue();
	            headerVector.add(key);
	            valuesVector.add(value);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	@SuppressWarnings("unchecked")
	private void traverseAndUpdateParamValue(JSONObject response, String currentPath, HashMap<String, ArrayList<String>> paramPathVsLdap, HashMap<String, String> ldapVsValue) {
		try{
			for (String key: response.keySet()) {
				Object value = response.get(key);
				String newPath = currentPath.isEmpty() ? key: currentPath+"."+key;
				if (value instanceof JSONObject) { // Recursive call for nested JSONObject
					traverseAndUpdateParamValue((JSONObject) value, newPath, paramPathVsLdap, ldapVsValue);
				}
				else if (value instanceof JSONArray) { // Using the first object of JSON Array in the response if the objects are nested in JSONArray
					if(((JSONArray) value).length()>0) {
						while(((JSONArray) value).get(0) instanceof JSONArray) {
							value = ((JSONArray) value).get(0);
						}
						traverseAndUpdateParamValue((JSONObject) ((JSONArray) value).get(0), newPath, paramPathVsLdap, ldapVsValue);
					}
				}
				else if(paramPathVsLdap.containsKey(newPath)) {
					ArrayList<String> ldapList = paramPathVsLdap.get(newPath);// LDAP values mapped to Params
					if(value instanceof String) {
						value = macroParser.parseMacro((String)value, true);
					}
					else {
						value = macroParser.parseMacro(value.toString(), true);
					}
					for(String ldap:ldapList) { // Populated the ldapVsValue with parsedValue
						ldapVsValue.put(ldap, (String) value);
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sorts header names into customAttrs (removeMemberOf and product-level LDAP names) and
	 * modAttrNames (everything else). For example, [title, removeMemberOf] becomes modAttrNames
	 * [title] and customAttrs [removeMemberOf] when title is not product-level. modAttrIds and
	 * totalAttrIds are set to the same JSONArray of ids from getAttributeIds.
	 */
	public static JSONObject getAttributeConfig(Vector headerVector){

		JSONObject attributeConfig =  new JSONObject();
		List<String> productLevelLdaps = SystemLevelAttrUtil.getProductLevelLdaps();
		try{

			JSONArray modAttrNames =  new JSONArray();
			JSONArray customAttrNames =  new JSONArray();
			JSONArray modAttrIds =  getAttributeIds(headerVector);

			for(int index = 0; index < headerVector.size(); index++){
				String attributeName = (String) headerVector.get(index);
				
				if(attributeName.equalsIgnoreCase("removeMemberOf")) {
					customAttrNames.put(attributeName);
				}
				else if(productLevelLdaps.contains(attributeName)) {
					customAttrNames.put(attributeName);
				}
				else {
					modAttrNames.put(attributeName);
				}
			}
			JSONArray totalAttrIds = modAttrIds;
			attributeConfig.put("modAttrIds", modAttrIds);
			attributeConfig.put("totalAttrIds", totalAttrIds);
			attributeConfig.put("modAttrNames", modAttrNames);
			attributeConfig.put("customAttrs", customAttrNames);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return attributeConfig;
	}

		/**
		 * Selects ATTRIB_ID from ADSMAttributeDetails for rows whose LDAP name is among the
		 * headers, further filtered on ATTRIB_ID and AU_TABLE_NAME, and returns the ids as
		 * strings. Any exception returns the ids gathered so far, possibly none.
		 */
		private static JSONArray getAttributeIds(Vector headerVector){
		   JSONArray modAttrIds = new JSONArray();
		   try{

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"), headerVector.toArray(new String[headerVector.size()]), 8);
			criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(2000), 7));
			criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));
			criteria = criteria.and(new Criteria(Column.getColumn(AddUserHandler.ATTRIB_TABLE, "ATTRIB_ID"), new Long[] { 1197L }, 9));

			query.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);

			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADSMAttributeDetails");
				while (iterator.hasNext())
				{
					Row row = (Row)iterator.next();
					modAttrIds.put(Integer.toString(((Integer)row.get("ATTRIB_ID")).intValue()));
				}
			}
			
		   }catch(Exception ex){
				ex.printStackTrace();
			}

		return modAttrIds;
		}
}
