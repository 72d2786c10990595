/*
 * Reads audit data through the persistence query API and turns it into display-ready maps, lists
 * and search criteria for the web client. getHelpDeskTechnicians runs the query built by
 * getHDTSelectQuery. getUserProps uses getAttributeDetails to choose its columns and calls
 * getMultipleValues for multi-valued attributes. getMgmtProps formats the stored properties of
 * audited objects, and getSearchCriteria turns request parameters or a saved search string into
 * one Criteria. Each reading method takes a flag and a timestamp that switch every audit table
 * name to its archive copy, named with "_" plus that timestamp. Exceptions are printed and
 * swallowed, so callers get empty or partial results instead of errors.
 */
package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.GroupModificationUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.DynaActionForm;

public class AuditUtil {

	
	/**
	 * Returns one Properties per distinct name and domain pair, in query order. The first row seen
	 * for a pair wins and later rows for it are skipped. Any failure returns whatever was gathered
	 * so far, possibly an empty list, and the data set and connection are always closed in
	 * finally.
	 */
	public static ArrayList getHelpDeskTechnicians(Long loginId) {
		ArrayList techList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery sq = getHDTSelectQuery(loginId);
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            ArrayList keys = new ArrayList();
            while(dataSet.next()){
            	// keys is a plain list, so each repeat check is a linear scan over all pairs seen
            	// so far.
            	String key = dataSet.getValue("NAME").toString() + dataSet.getValue("DOMAINNAME").toString();
            	if(keys.contains(key))
            		continue;
            	keys.add(key);
            	Properties prop = new Properties();
            	// Properties is a Hashtable and rejects null values, so a missing full name is
            	// left out of the entry.
            	prop.put("LOGIN_ID", (Long)dataSet.getValue("LOGIN_ID"));
            	prop.put("DOMAINNAME", (String)dataSet.getValue("DOMAINNAME"));
            	if(dataSet.getValue("FULL_NAME") != null)
            		prop.put("FULL_NAME", (String)dataSet.getValue("FULL_NAME"));
            	techList.add(prop);
            }
        }catch(Exception ex) {
        	ex.printStackTrace();
        }finally {
        	DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
		return techList;
	}
	
	/**
	 * Starts from the HelpDeskTechnician personality query filtered on the role name column. It
	 * narrows that further to the login's authorized domains only when a domain restriction
	 * applies. Returns null if building the query fails.
	 */
	public static SelectQuery getHDTSelectQuery(Long loginId){
		SelectQuery sq = null;
		String[] authorizedDomains = null;
		
		try {
			Criteria crit = new Criteria(Column.getColumn("AaaRole", "NAME"), "Administrator", 0);
			sq = QueryConstructor.getForPersonality("HelpDeskTechnician", crit);
		
			if(loginId != null) {
				ArrayList<String> authDomainsList = HDTDomainHandler.getDomainNamesList(loginId);
				// No domain filter is added when the domain list is null, when it contains "All
				// Domains", or when loginId equals 1.
				if(authDomainsList != null && !authDomainsList.contains("All Domains") && loginId != 1L)
				{
					authorizedDomains = authDomainsList.toArray(new String[authDomainsList.size()]);
					crit = crit.and(new Criteria(Column.getColumn("ADMPUsersRoleMapping", "ADMP_DOMAIN_NAME"),authorizedDomains,8));
				}
			}
			// The criteria is set only after the optional domain filter has been and-ed onto it.
			sq.setCriteria(crit);
		}catch(Exception ex) {
        	ex.printStackTrace();
        }
		return sq;
	}
	
	
	/**
	 * Builds a map from property LDAP name to formatted value, plus a STATUS entry. The
	 * LinkedHashMap and the PROP_ID sort keep entries in stored property order. A null objectId
	 * adds no filter, so the rows of every object are merged into one map.
	 */
	public static HashMap getMgmtProps(Long objectId,AdventNetResourceBundle rb,Long loginId,boolean fetchArchiveData,Long archiveTime){
		HashMap mgmtProps = new LinkedHashMap();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			// With archiveTime 42, the tables read are ADSMAuditObjs_42 and ADSMAuditObjProps_42.
			String objsTable = fetchArchiveData ? "ADSMAuditObjs_"+archiveTime : "ADSMAuditObjs";
			String propsTable = fetchArchiveData ? "ADSMAuditObjProps_"+archiveTime : "ADSMAuditObjProps";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(objsTable));
            sq.addSelectColumn(Column.getColumn(propsTable,"PROP_LDAP_NAME"));
            sq.addSelectColumn(Column.getColumn(propsTable,"PROP_VALUE"));
            sq.addSelectColumn(Column.getColumn(propsTable,"PROP_DISP_NAME"));
            sq.addSelectColumn(Column.getColumn(objsTable,"STATUS"));
            Criteria crit = null;
            if(objectId != null ){
            	crit = new Criteria(Column.getColumn(objsTable,"OBJECT_ID"),objectId,0);
            }
            
            Join join = new Join(Table.getTable(objsTable), Table.getTable(propsTable), new String[] { "OBJECT_ID" }, new String[] { "OBJECT_ID" }, 2);
            sq.addJoin(join);
            sq.setCriteria(crit); 
            sq.addSortColumn(new SortColumn(Column.getColumn(propsTable,"PROP_ID"),true));
            RelationalAPI relAPI = RelationalAPI.getInstance();
        	connection = relAPI.getConnection();
        	dataSet = relAPI.executeQuery(sq,connection);
        	String modifiedMemberValue = null;
        	while(dataSet.next()){
        		String status = (String) dataSet.getValue("STATUS");
        		// Each row with a non-empty status overwrites STATUS, so the last such row in
        		// PROP_ID order wins.
        		if(status != null && !status.isEmpty()) {
        			mgmtProps.put("STATUS", status);
        		}
        		
				String ldapName = (String)dataSet.getValue("PROP_LDAP_NAME");
				String propValue = (String)dataSet.getValue("PROP_VALUE");
				String propDispName = dataSet.getValue("PROP_DISP_NAME") != null ? (String) dataSet.getValue("PROP_DISP_NAME") : null;
				// A missing value is shown as "-", and none of the formatting below runs for it.
				if(propValue == null){
					mgmtProps.put(ldapName,"-");
					continue;
				}
				if(ldapName.equalsIgnoreCase("accountExpires"))
				{
					// "0" and "-1" become the never-expires text. Other all-digit values are
					// converted as a file time, and non-numeric values pass through unchanged. All
					// three outcomes are then localized.
					if (propValue.equals("0") || propValue.equals("-1"))
					{
						 propValue = rb.getString("admp.reports.user.account_exp_date.never_expires");
					}
					else
					{
						if(propValue.matches("\\d+")){
							propValue = DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(propValue),rb,loginId);
						}
					}
					propValue = ClientUtil.getLocalizedString(rb, propValue);
				}
				else if(ldapName.equalsIgnoreCase("pwdLastSet")) {
					propValue = DateTimeUtil.getDaysSincePasswordSetForAudi(propValue);
					propValue = ClientUtil.getLocalizedString(rb, propValue);
				}
				else if(ldapName.equalsIgnoreCase("userFlags")) {
					propValue = DateTimeUtil.getCantChangePwdForAudit(propValue);
					propValue = ClientUtil.getLocalizedString(rb, propValue);
				}
				else if(ldapName.equalsIgnoreCase("memberOf") || ldapName.equalsIgnoreCase("members")){
					// Values for the same name accumulate, so rows "A" then "B" give "A, B". These
					// values are not localized.
					if(mgmtProps.containsKey(ldapName))
					{
						String val = (String)mgmtProps.get(ldapName);
						propValue = val +", "+propValue;
						
					}
				}
				else if(ldapName.equalsIgnoreCase("userWorkstations")){
					if(propValue.equalsIgnoreCase("") || propValue == null){
						propValue = rb.getString("admp.mgmt.user_mgmt.user_workstats.input.allow_all_computers");
					}
				}
				else if(ldapName.equalsIgnoreCase("password")) {
					// The stored value is decrypted first. It is then replaced by the mask
					// whenever the hide-password setting is on.
					propValue = CommonUtil.decrypt(propValue);
					if(PasswordUtil.getHidePasswordValue())
					{
						propValue = CommonUtil.getMaskValue();
					}
				}
				else if(ldapName.equalsIgnoreCase("member") && propDispName == null) {
					if (modifiedMemberValue == null) {
					    modifiedMemberValue = ClientUtil.getLocalizedString(rb, propValue);
					} else {
					    modifiedMemberValue = modifiedMemberValue + ClientUtil.getLocalizedString(rb, propValue);
					}
				}
				else if("groupType".equalsIgnoreCase(ldapName)) {
					HashMap<String , String > groupScopeAndType = GroupModificationUtil.getGroupScopeAndType(propValue);
					propValue = rb.getString(groupScopeAndType.get("groupType")) + ", "+rb.getString(groupScopeAndType.get("groupScope"));
					ldapName = "admp.reports.group_reports.report_tab_links.groups_types_and_scopes";
				}
				else {
					// Every other value is localized first, and then its escaped newline
					// characters are restored.
					propValue = ClientUtil.getLocalizedString(rb, propValue);
					propValue = EscapeUtil.deEscapeNewLineChars(propValue);
				}
				mgmtProps.put(ldapName,propValue);
			}
		 	if(modifiedMemberValue != null){
		 	    mgmtProps.put("member", modifiedMemberValue);
		 	}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
        return mgmtProps;
        }
	
	/**
	 * Returns a map from localized attribute display name to value for one user index, followed by
	 * custom attributes. The map is empty when the audit has no attribute details.
	 */
	public static HashMap getUserProps(Long userIndex, Long auditId,boolean fetchArchiveData, Long archiveTime,AdventNetResourceBundle rb){
		
		HashMap userProperties = new HashMap();
		Connection connection = null;
		DataSet dataSet = null;
		SelectQuery sq = null;
		try {
			ArrayList attributeList = getAttributeDetails(auditId,fetchArchiveData,archiveTime);
			
			if(attributeList.isEmpty()){
				return userProperties;
			}
			
			ArrayList selectColumnList = new ArrayList();
			ArrayList tableNameList = new ArrayList();
			String baseTable = fetchArchiveData ? "ADSMAUNamingAttributes_"+archiveTime : "ADSMAUNamingAttributes";
			Criteria crit = new Criteria(Column.getColumn(baseTable,"USER_INDEX"),userIndex,0);
			sq = new SelectQueryImpl(Table.getTable(baseTable));
			for (int i = 0; i < attributeList.size(); i++) { // GET THE SELECT COLUMNS TO FORM THE QUERY
				Properties attributeProps = (Properties)attributeList.get(i);
				String tableName = fetchArchiveData ? attributeProps.getProperty("AU_TABLE_NAME")+"_"+archiveTime : attributeProps.getProperty("AU_TABLE_NAME") ;  
				String columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");
				Integer relationalType = (Integer)attributeProps.get("RELATIONAL_TYPE");
                // Only attributes whose relational type is not 1 become select columns. The query
                // is based on the naming-attributes table and their tables are joined to it.
                if(!relationalType.equals(new Integer(1))){
                	Column column = Column.getColumn(tableName,columnName);
               		selectColumnList.add(column);
               		if(!tableNameList.contains(tableName)){
               			tableNameList.add(tableName);
               		}
                }
			} 
			if(selectColumnList.isEmpty()){
				selectColumnList.add(Column.getColumn(baseTable,"USER_INDEX"));
			}
			sq.addSelectColumns(selectColumnList);
			sq.setCriteria(crit);
			//JOIN THE REQURIED TABLES
			for(int j=0;tableNameList != null && tableNameList.size() > 0 && j < tableNameList.size() ;j++){
				String joinTable = (String)tableNameList.get(j);
				if(tableNameList.contains(baseTable) && baseTable.equals(joinTable)){
					continue;
				}
				Join join = new Join(baseTable,joinTable,new String[] { "USER_CREATION_ID" }, new String[] { "USER_CREATION_ID" }, 2);
				sq.addJoin(join);
			}
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			// Every attribute is written for each result row. Multi-valued ones run a separate
			// query each time, so with several rows the last row's values remain.
			while(dataSet.next()){
				for(int i=0;i<attributeList.size() ; i++ ){
					Properties props = (Properties)attributeList.get(i);
					String displayName = props.getProperty("ATTRIB_DISP_NAME");
					String columnName  = props.getProperty("ATTRIB_COLUMN_NAME");
					String mulTable = fetchArchiveData ? props.getProperty("AU_TABLE_NAME")+"_"+archiveTime :props.getProperty("AU_TABLE_NAME");
					displayName = rb.getString(displayName);
					Integer relType = (Integer)props.get("RELATIONAL_TYPE");
					String value = "";
					if(relType.equals(new Integer(1))){ // FOR MULTIPLE VALUED ATTRIBUTES
						value = getMultipleValues(mulTable,columnName,userIndex);
					}
					else {
						// A null column gives a null value, which is not stored.
						value = dataSet.getValue(columnName) != null ? String.valueOf(dataSet.getValue(columnName)) : null;
					}
					if(value != null){
						userProperties.put(displayName,value);
					}
				}
			}
			
			// Custom attributes come from a separate table. Repeated names are joined with ", ",
			// and they can extend an entry already set above.
			String customTable = fetchArchiveData ? "ADSMAUCustomAttributes_"+archiveTime : "ADSMAUCustomAttributes";
			crit = new Criteria(Column.getColumn(customTable,"USER_INDEX"),userIndex,0);
			DataObject dataObj = CommonUtil.getPersistence().get(customTable,crit);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows(customTable);
				while(it.hasNext()){
					Row r = (Row)it.next();
					String customAttribName = (String)r.get("CUSTOM_ATTRIB_NAME");
					if(userProperties.get(customAttribName)==null){
						userProperties.put(customAttribName,(String)r.get("CUSTOM_ATTRIB_VALUE"));
						continue;
					}
					userProperties.put(customAttribName,userProperties.get(customAttribName)+", "+(String)r.get("CUSTOM_ATTRIB_VALUE"));
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return userProperties;
		}
 
	/**
	 * Joins all values of one column for the user index with ", ", so rows "x" and "y" give "x,
	 * y". Returns an empty string when there are no rows or when the query fails.
	 */
	public static String getMultipleValues(String tableName,String columnName,Long userIndex ){
		String addedValue = "";
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName,columnName));
			sq.addSelectColumn(Column.getColumn(tableName,"USER_INDEX"));
			sq.setCriteria(new Criteria(Column.getColumn(tableName,"USER_INDEX"),userIndex,0));
			DataObject dob = CommonUtil.getPersistence().get(sq);
			Iterator it = dob.getRows(tableName);
			while (it.hasNext()) {
				Row row = (Row) it.next();
				String value = (String) row.get(columnName);
				if(!addedValue.equalsIgnoreCase("") ){
					addedValue = addedValue+", "+value;
				}
				else
				{
					addedValue = addedValue+value;	
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return addedValue;
		} 
	
	/**
	 * Lists the attributes linked to one audit through the audit-attribs table, sorted by
	 * ATTRIB_ID. ATTRIB_LDAP_NAME is compared against the subquery of custom field LDAP names.
	 * Each row becomes a Properties with the five keys that getUserProps reads.
	 */
	public static ArrayList getAttributeDetails(Long auditId,boolean isArchive,Long archiveTime){
		ArrayList attributeList = new ArrayList();
		Connection connection = null;
		DataSet dataSet = null;
		try{
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("ADSMCustomFields"));
			subQuery.addSelectColumn(Column.getColumn("ADSMCustomFields","LDAP_NAME"));
			DerivedColumn column = new DerivedColumn("ADSMCustomFields",subQuery);

			SelectQuery sq = new SelectQueryImpl( new Table("ADSMAttributeDetails"));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID" ));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_DISP_NAME" ));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME" ));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","AU_TABLE_NAME" ));
			sq.addSelectColumn(Column.getColumn("ADSMAttributeDetails","RELATIONAL_TYPE" ));
			sq.addSortColumn(new SortColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"),true));
			String auditAttribsTable = isArchive ? "ADSMAuditAttribs_"+archiveTime : "ADSMAuditAttribs" ;
			Criteria criteria = new Criteria(Column.getColumn(auditAttribsTable,"AUDIT_ID"),auditId,0);
			criteria = criteria.and(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"),column,9);
			Table baseTable = Table.getTable("ADSMAttributeDetails");
			Table joinTable = Table.getTable(auditAttribsTable);
			sq.addJoin(new Join(baseTable,joinTable,new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
			sq.setCriteria(criteria);
			RelationalAPI relAPI = RelationalAPI.getInstance();
			connection = relAPI.getConnection();
			dataSet = relAPI.executeQuery(sq,connection);
			while(dataSet.next()){
				Properties prop = new Properties();
				prop.put("ATTRIB_ID",dataSet.getValue("ATTRIB_ID"));
				prop.put("ATTRIB_DISP_NAME",dataSet.getValue("ATTRIB_DISP_NAME"));
				prop.put("ATTRIB_COLUMN_NAME",dataSet.getValue("ATTRIB_COLUMN_NAME"));
				prop.put("AU_TABLE_NAME",dataSet.getValue("AU_TABLE_NAME"));
				prop.put("RELATIONAL_TYPE",dataSet.getValue("RELATIONAL_TYPE"));
				attributeList.add(prop);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return attributeList;
	}
	
	/**
	 * When the request carries "search", per-attribute parameters named "search" plus the id are
	 * merged into the form's saved searchString. Otherwise values are parsed back out of that
	 * string. Each non-empty value yields a criteria, and these are and-ed together; the result is
	 * null when nothing applies.
	 */
	public static Criteria getSearchCriteria(HttpServletRequest request,DynaActionForm bean,ArrayList attributeList,boolean isArchive,Long archiveTime,AdventNetResourceBundle rb) {
		Criteria crit = null;
		boolean search = false;
		String searchString = (String)bean.get("searchString");
		if(request.getParameter("search") != null) {
			search = true;
		}
		for (int i = 0; i < attributeList.size(); i++) {
			Properties attributeProps = (Properties) attributeList.get(i);
			Integer attribId = (Integer)attributeProps.get("ATTRIB_ID");
			String val = null;
			String val1 = null;
			if(search) {
				if(request.getParameter("search"+attribId.toString()) != null) {
					val = request.getParameter("search"+attribId.toString());
					// val1 is the localized text of the value wrapped in asterisks, and it is
					// matched as a second alternative.
					val1 = "*"+ rb.getString(val) +"*";
					String key = "search"+attribId;
					if(!searchString.equalsIgnoreCase("")) {
						searchString = ReportResultUtil.setSearchString(searchString,attribId,val);
					}
					else {
						// The first term starts the string, so id 7 with value "bob" gives
						// "search7=bob".
						searchString = key +"="+val;
					}
				}else {
					val = ReportResultUtil.getSearchString(searchString,attribId);
				}
			}
			else {
				System.out.println("not used");
				val = ReportResultUtil.getSearchString(searchString, attribId);
			}
			
			if(val != null && !val.equalsIgnoreCase("")){
				// The table name comes from the caller's TABLE_NAME property, with the archive
				// suffix added when needed.
				String tableName = isArchive ? attributeProps.getProperty("TABLE_NAME")+"_"+archiveTime :attributeProps.getProperty("TABLE_NAME"); 
				String columnName = attributeProps.getProperty("ATTRIB_COLUMN_NAME");		
				Criteria c = null;  	
				// For this attribute id, every row of the table is scanned. An alternative is
				// or-ed in for each ACTION_NAME whose localized text in asterisks equals val1,
				// ignoring case. c stays null when nothing matches.
				if (attribId.intValue() == 11145) {
					try {
						if(val1 == null) {
							val1 = "*"+ rb.getString(val) +"*";
						}
						DataObject obj = CommonUtil.getPersistence().get(tableName,(Criteria)null);
						Iterator itr = obj.getRows(tableName);
						while(itr.hasNext()) {
							Row row = (Row)itr.next();
							String actionName = (String)row.get("ACTION_NAME");
							if(val1.equalsIgnoreCase("*"+rb.getString(actionName)+"*")) {
								if(c == null) {
	  								c = new Criteria(Column.getColumn(tableName,columnName),actionName,2);
								}else {
									c = c.or(new Criteria(Column.getColumn(tableName,columnName),actionName,2));
								}
							}
						}
					}catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				else {
					// The value is wrapped according to its existing asterisks: "ab" becomes
					// "*ab*", "ab*" becomes "ab**", "*ab" becomes "**ab", and "*ab*" becomes
					// "**ab**".
					int len = val.length();	
					if(val.charAt(0) == '*' && val.charAt(len - 1) == '*') {
						val = "*"+val+"*";
					}
					else if(val.charAt(len - 1) == '*') {
						val = val+"*";
					}
					else if(val.charAt(0) == '*') {
						val = "*" + val;
					}
					else {
						val = "*" + val + "*";
					}
					// The pattern is escaped after wrapping, so the added asterisks go through the
					// escape as well.
					val = EscapeUtil.getEscapedString(val);
					c = new Criteria(Column.getColumn(tableName,columnName),val,2);
		  			c = c.or(new Criteria(Column.getColumn(tableName,columnName),val1,2));
				}
				// Object names get an extra alternative. It pairs FOLDER_INDEX compared with null
				// and the pattern with each backslash replaced by the ":BACKSLASH:" marker.
				if(columnName.equalsIgnoreCase("OBJECT_NAME")){
					Criteria criteria = new Criteria(Column.getColumn(tableName,"FOLDER_INDEX"),null,1);
					String value = val.replaceAll("\\\\",":BACKSLASH:");
					criteria = criteria.and(new Criteria(Column.getColumn(tableName,columnName),value,2));
					c = c.or(criteria);
				}
				if(crit == null  ) {	
					crit = c;
				}
				else {
					crit = crit.and(c);
				}
			}
		}
		// After a search, the merged string is saved back to the form, and FROM_INDEX is reset to
		// "1" so paging starts again.
		if(search) {
			bean.set("searchString",searchString);
			bean.set("FROM_INDEX","1");
		}
		System.out.println("Criteria for Search :"+crit);
		return crit;
	}
}
