/*
 * Builds search criteria and display values for single-object modification views.
 * getSearchCriteria gathers candidate attribute descriptors, either a report's view columns for a
 * login or a search profile's columns. It can narrow them to a per-report list of LDAP names, then
 * ORs one pattern match per searchable column onto the caller's criteria. getOUSearchCriteria ORs
 * one DN match per OU in the same way. fillResult reads each described column from a DataSet row
 * and turns it into text through getvalue, getDataType, the lockout check or decryption.
 * getGUIDFromDN fetches one object's GUID by DN and domain.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Properties;

public class SingleObjectModificationUtil {

	/**
	 * Report IDs compared by value in getSearchCriteria to pick a report-specific list of allowed
	 * search columns. They are public and not final, so any reassignment changes that matching.
	 */
	public static Integer MODIFY_SINGLE_USER_REPORT_ID = 6008;

	public static Integer MODIFY_SINGLE_COMPUTER_REPORT_ID = 3000;

	public static Integer MODIFY_SINGLE_GROUP_REPORT_ID = 4002;

	public static Integer MODIFY_SINGLE_CONTACT_REPORT_ID = 3011;
	
	public static Integer MODIFY_SINGLE_OU_REPORT_ID = 9008;

	/**
	 * Profile-only entry point: no report filter applies, and candidates come from the profile's
	 * column list.
	 */
	public static Criteria getSearchCriteria(Criteria criteria,String searchPattern,Long profile_id)
	{

		return getSearchCriteria(criteria, searchPattern, profile_id, null,null,null);
	}

	/**
	 * Report entry point: candidates are the login's view columns for the report, and one of the
	 * five report IDs also narrows them to that report's allowed LDAP names.
	 */
	public static Criteria getSearchCriteria(Criteria criteria,String searchPattern, Integer reportId,Long loginId)
	{
		return getSearchCriteria(criteria, searchPattern, null,reportId,loginId,null);
}


	/**
	 * Same as the profile-only variant, except the object ID (boxed from int) selects the profile
	 * list for that object type. Note the different argument order.
	 */
	public static Criteria getSearchCriteria(Long profile_id,int object_id,Criteria criteria,String searchPattern)
	{
		return getSearchCriteria(criteria, searchPattern, profile_id, null,null,object_id);
	}


	/**
	 * Every null argument picks a different path. reportId chooses the allow list, reportId plus
	 * loginId chooses view columns, and object_id chooses the object-specific profile list. The
	 * caller's criteria is returned unchanged when no column survives the filters; otherwise it
	 * must be non-null because and() is called on it.
	 */
	public static Criteria getSearchCriteria(Criteria criteria,String searchPattern,Long profile_id, Integer reportId, Long loginId,Integer object_id)
	{

		Criteria searchCrit = null;

		ArrayList searchList = new ArrayList();

		// Left empty for any report ID other than the five above. An empty list means every
		// candidate column is allowed.
		ArrayList customSearchList = new ArrayList();

		if(reportId!=null ){
			if(reportId.equals(MODIFY_SINGLE_USER_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_USER_SEARCH_COLUMNS_PROFILE_ID);
			}else if(reportId.equals(MODIFY_SINGLE_COMPUTER_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_COMPUTER_SEARCH_COLUMNS_PROFILE_ID);
			}else if(reportId.equals(MODIFY_SINGLE_GROUP_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_GROUP_SEARCH_COLUMNS_PROFILE_ID);
			}else if (reportId.equals(MODIFY_SINGLE_CONTACT_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_CONTACT_SEARCH_COLUMNS_PROFILE_ID);
			}else if(reportId.equals(MODIFY_SINGLE_OU_REPORT_ID)){
				customSearchList = SearchProfileHandler.getLDAPAttributeList("ADSMSPSearchColumns",SearchProfileConstants.MODIFY_SINGLE_OU_SEARCH_COLUMNS_PROFILE_ID);
			}
		}

		// The view-column source needs both reportId and loginId. Otherwise object_id, when
		// present, selects the object-specific profile list.
		if(reportId!= null && loginId!=null){
			searchList = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
		}else if(object_id!=null){
		    searchList = SearchProfileHandler.getSPAttributeList("ADSMSPSearchColumns",profile_id,object_id);
		}else{
			searchList = SearchProfileHandler.getSPAttributeList("ADSMSPSearchColumns",profile_id);

		}

		// Each entry is a Properties descriptor. DATA_HANDLER_TYPE is read as a Long object, while
		// the other keys are read as strings.
		for(int i=0;i<searchList.size();i++){
			Properties searchProperties = (Properties)searchList.get(i);
			String searchtable = searchProperties.getProperty("TABLE_NAME");
			String searchColumn = searchProperties.getProperty("ATTRIB_COLUMN_NAME");
			Long attrDataHandlerType = (Long)searchProperties.get("DATA_HANDLER_TYPE");
			String showSearchValue = searchProperties.getProperty("SHOW_SEARCH");
			String ldapName = searchProperties.getProperty("ATTRIB_LDAP_NAME");
			// Filters apply in this order: allow list by LDAP name, the DN/"C*" exclusion, the
			// excluded lockout and logon-count columns, data handler type, then SHOW_SEARCH.
			if(customSearchList.isEmpty() || customSearchList.contains(ldapName)){
				// The DN column is dropped only when the pattern is exactly "C*", compared
				// case-insensitively. searchPattern must be non-null for any entry that reaches
				// this check.
				if(!(searchColumn.equalsIgnoreCase("DISTINGUISHED_NAME") && searchPattern.equalsIgnoreCase("C*"))){
					if(!searchColumn.equalsIgnoreCase("LOCK_OUT_STATUS") && !searchColumn.equalsIgnoreCase("LOGON_COUNT")){
						// Attributes with these data handler types are not searchable
						if(attrDataHandlerType!=null && (attrDataHandlerType.longValue() == 6L || attrDataHandlerType.longValue() == 7L || attrDataHandlerType.longValue() == 9L || attrDataHandlerType.longValue() == 10L)){
							continue;
						}
						// A descriptor marked SHOW_SEARCH "false" (any case) is skipped, while a
						// missing value keeps the column.
						if(showSearchValue!= null && showSearchValue.equalsIgnoreCase("false")){
							continue;
						}
						// The first surviving column seeds searchCrit, and each later one is ORed
						// in. Example: if entry 0 is skipped by SHOW_SEARCH and entries 1 and 2
						// qualify, i=1 creates the criterion through the null check and i=2 ORs
						// in, giving col1 OR col2.
						if(i == 0){
							searchCrit = new Criteria(Column.getColumn(searchtable,searchColumn),
									searchPattern, 2, false);
						}else{

							if(searchCrit==null){
								searchCrit = new Criteria(Column.getColumn(searchtable,searchColumn),
										searchPattern, 2, false);
							}else{
								searchCrit = searchCrit.or(new Criteria(Column.getColumn(searchtable,searchColumn),
										searchPattern, 2, false));
							}
						}
					}
				}
			}
		}
		// The pattern matches are ANDed as one OR group, so they narrow the caller's criteria and
		// never widen it.
		if(searchCrit!= null){
			criteria = (criteria.and(searchCrit));
		}
		return criteria;
	}

	public static String getvalue(AdventNetResourceBundle rb,String columnName,String value,Long loginId){
		// Same conversion with no explicit date format, passing null through to the DateTimeUtil
		// calls.
		return getvalue(rb, columnName, value, loginId, null);
	}

	/**
	 * Maps a raw stored string to display text by column name, compared case-insensitively. value
	 * must be non-null. Columns not named in any branch are returned as given.
	 */
	public static String getvalue(AdventNetResourceBundle rb,String columnName,String value,Long loginId,String dateFormat){
		StringBuilder tdCellValue = new StringBuilder();
		Long time; Long fileTime;
		String trimedValue = "";
		if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
			// "0" is shown as never expires. Any other value must parse as a long file time, since
			// a NumberFormatException here is not caught.
			if(!value.equals("0")){
				fileTime = Long.parseLong(value.toString());
				value = DateTimeUtil.getAccountExpiresDateFromFileTime(fileTime, rb, loginId,dateFormat);
			}else{
				value = rb.getString("admp.reports.user.account_exp_date.never_expires");
			}
			trimedValue = value.toString();
		}else if(columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS")
				|| columnName.equalsIgnoreCase("GROUP_TYPE") || columnName.equalsIgnoreCase("BITLOCKER_STATUS") || columnName.equalsIgnoreCase("GROUP_SCOPE")){
				// The stored value itself is used as the resource-bundle key for these status and
				// type columns.
				trimedValue= rb.getString(value);
		}else if(columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")){
			// Sentinels: "-2" becomes "-", "0" becomes the must-change-at-next-logon text, and
			// "-1" becomes never expires. Any other value is parsed as a long and formatted with
			// formatDate, not the file-time conversion.
			if(value.equals("0") || value.equals("-1") || value.equals("-2")){
				if(value.equals("-2")){
					value = "-";
				}
				else if(value.equals("0")){
					value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
				}else{
					value = rb.getString("admp.reports.user.pwd_exp_date.never_expires");
				}
			}else{
				time = Long.parseLong(value.toString());

				value = DateTimeUtil.formatDate(time,loginId,dateFormat);

			}
			trimedValue = value.toString();
		}else if(columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")){
			value = DateTimeUtil.getDaysToExpire(value.toString(),rb);
			trimedValue = value.toString();
		}else if(columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")){
			// A stored 0 shows the not-applicable text. Any other number is turned into a day
			// count by getNoOfDays. A non-numeric value throws here.
			Long longObj = new Long(value.toString());
			value = rb.getString("admp.common.text.not_applicable");
			if(longObj.longValue() != 0){
				value = new Long(DateTimeUtil.getNoOfDays(longObj)).toString();
			}
			trimedValue= value.toString();
		}else if(columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")){
			// getDaysSincePasswordSet yields a resource key, which is then looked up in the
			// bundle.
			value = DateTimeUtil.getDaysSincePasswordSet(value.toString());
			value = rb.getString(value);
			trimedValue = value.toString();
		}
		else if(!columnName.equalsIgnoreCase("WHEN_CREATED") && !columnName.equalsIgnoreCase("WHEN_CHANGED") && !columnName.equalsIgnoreCase("LAST_LOGON_TIME") && !columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") &&
			!columnName.equalsIgnoreCase("LAST_LOGOFF_TIME") && !columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") && 	!columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") &&
			!columnName.equalsIgnoreCase("PASSWORD_LAST_SET") &&
			!columnName.equalsIgnoreCase("CREATION_TIME") && !columnName.equalsIgnoreCase("LAST_ACCESS_TIME") &&
			!columnName.equalsIgnoreCase("LAST_WRITE_TIME") && !columnName.equalsIgnoreCase("MODIFIED_TIME") && !columnName.equalsIgnoreCase("CREATED_ON") &&
			!columnName.equalsIgnoreCase("CHANGED_ON") &&!columnName.equalsIgnoreCase("LOCK_OUT_TIME") && !columnName.equalsIgnoreCase("O365_LAST_LOGON_TIME") && !columnName.equalsIgnoreCase("O365_LAST_LOGOFF_TIME")){
			// Reached for every column outside the timestamp list in the condition above.
			// Boolean-like columns map "true" (any case) to one message and anything else to the
			// other.
			if(columnName.equalsIgnoreCase("IS_SUSPENDED")){
				if(value.equalsIgnoreCase("true")){
					trimedValue = rb.getString("admp.reports.gapps.text.user_status_suspended");
				}else{
					trimedValue = rb.getString("admp.reports.gapps.text.user_status_active");
				}
			}
			else if (columnName.equalsIgnoreCase("CHANGEPASSWORDATNEXTLOGIN")) {
				if (value.equalsIgnoreCase("true")) {
					trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.true");
				} else {
					trimedValue = rb.getString("admp.ad_explorer.view_props.user.common.statmsg.false");
				}
			} else if (columnName.equalsIgnoreCase("USAGE_LOCATION")) {
				// The stored usage location is replaced by the country name that the management
				// helper returns.
				value = O365MgmtHandlerUtil.getCountryName(value);
				trimedValue = value;
			}else{
				trimedValue = value.toString();

			}
		}else{
			// Timestamp columns: "0" and "-" are kept as they are, except that PASSWORD_LAST_SET
			// shows must change at next logon for them. Other values are converted as file times.
			// Example: "abc" on WHEN_CREATED fails to parse and is returned unchanged.
			if(!value.equals("0") && !value.equals("-")){
				try{
					fileTime = Long.parseLong(value.toString());
					value = DateTimeUtil.getDateFromFileTime(fileTime, loginId,dateFormat);
				}catch(NumberFormatException ex){
					value = value.toString();
				}
			}else{
				if(columnName.equalsIgnoreCase("PASSWORD_LAST_SET")){
					value = rb.getString("admp.reports.common.reportresulttxt.must_change_at_next_logon");
				}
			}
			trimedValue = value.toString();
		}
		tdCellValue.append(trimedValue);
		return tdCellValue.toString();
		}

	/**
	 * ORs one DN criterion, with operator code 11, per OU string and ANDs the group onto criteria.
	 * An empty list returns criteria untouched, and every element must be a String.
	 */
	public static Criteria getOUSearchCriteria(Criteria criteria,ArrayList ouList,String baseTableName){
		Criteria ouCrit = null;
		for(int i=0;i<ouList.size();i++){
			String ouDN = (String)ouList.get(i);
			Criteria crite = new Criteria(
					Column.getColumn(baseTableName,"DISTINGUISHED_NAME"),ouDN,
					11);
			if(ouCrit==null){
				ouCrit = crite;
			}else{
				ouCrit = ouCrit.or(crite);
			}
		}
		if(ouCrit!=null){
			criteria = (criteria.and(ouCrit));
		}
		return criteria;

	}

	public static void fillResult(DataSet dataSet,Properties result,ArrayList attributeList,AdventNetResourceBundle rb,Long loginId){
	    // Defaults the result key to ATTRIB_COLUMN_NAME and uses no explicit date format.
	    fillResult(dataSet, result, attributeList, rb, loginId, "ATTRIB_COLUMN_NAME", null);
	}
	/**
	 * responseKeyName names the descriptor property whose value becomes each result key. A null
	 * list adds nothing. Each attribute has its own try/catch, so a failure only leaves that
	 * attribute's key unset.
	 */
	public static void fillResult(DataSet dataSet,Properties result,ArrayList attributeList,AdventNetResourceBundle rb,Long loginId,String responseKeyName, String dateFormat){
		for (int i=0;attributeList != null && i<attributeList.size();i++){
			try{
				Properties attributeProperties = (Properties)attributeList.get(i);
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				String displayColumnName = attributeProperties.getProperty(responseKeyName);
				Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
				String attributeTableName = attributeProperties.getProperty("TABLE_NAME");
				Long attributeType = (Long)attributeProperties.get("DATA_HANDLER_TYPE");
				
				String dataType = "";
				// Attribute 1255 is the lockout status, computed from the data set
				if(attributeId.intValue() == 1255){
					// Lockout is derived from the whole data set rather than one column. The
					// Boolean flag is stored as well, under the fixed IS_ACCOUNT_LOCKED key.
					boolean isLocked = UserHandler.getLockoutStatus(dataSet);
					String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");
					if(isLocked){
						lockoutStatus = rb.getString("report.user.account_status.locked");
					}
					result.put(displayColumnName,lockoutStatus);
					result.put("IS_ACCOUNT_LOCKED",isLocked);
				}
				else if(dataSet.getValue(columnName)!= null) {
					Object obj = dataSet.getValue(columnName);
					// For custom-details attributes of handler type 9 or 10: type 10 looks up the
					// custom field's data type, and type 9 keeps the empty type. A non-BIGINT
					// value is converted as a file time unless it is "0" or "-", and unparsable
					// text stays as is. BIGINT values go through getvalue without the date format.
					if (attributeTableName.contains("CustomDetails") && attributeType != null && (attributeType.equals(9L) || attributeType.equals(10L))) {
						if (attributeType.equals(10L)) {
							dataType =  getDataType(attributeId);
						}
						
						if (!dataType.equalsIgnoreCase("BIGINT")) {
							String value = obj.toString();
							if (!value.equals("0") && !value.equals("-")) {
								try {
									Long fileTime = Long.parseLong(value);
									obj = DateTimeUtil.getDateFromFileTime(fileTime, loginId, dateFormat);
								} catch (NumberFormatException ex) {
									ex.printStackTrace();
								}
							}
						}else {
							obj = getvalue(rb, columnName, obj.toString(), loginId);
						}
					}else if(attributeId.equals(ReportAttributesUtil.LAPS_PWD_ATTR_ID)){
						String value = obj.toString();
						try{
							obj = value.equals("-") ? value : CommonUtil.decrypt(value);
						}catch(Exception e){
							e.printStackTrace();
						}
					} else {
						// All remaining attributes are formatted by column name through getvalue,
						// using the caller's date format.
						obj = getvalue(rb,columnName,obj.toString(),loginId,dateFormat);
					}
					result.put(displayColumnName,obj);
				}else{
					result.put(displayColumnName,"-");
				}
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns OBJECT_GUID from the first row matching both DN and domain, with operator code 0. It
	 * returns null when nothing matches or when any exception is caught.
	 */
	public static String getGUIDFromDN(String dn,String tableName,String domainName){
		String guid = null;
		try{
			Criteria crit = new Criteria(Column.getColumn(tableName, "DISTINGUISHED_NAME"),dn,0);
			crit = crit.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName,0));
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.setCriteria(crit);
			DataObject Obj =  CommonUtil.getPersistence().get(query);
			if(!Obj.isEmpty()){
				Row r = Obj.getFirstRow(tableName);
				guid = (String)r.get("OBJECT_GUID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return guid;

	}	
	/**
	 * Looks up the data type of the custom field linked to the given attribute.
	 * @param attributeId
	 * @return dataType
	 * @throws DataAccessException
	 */
	public static String getDataType(Integer attributeId) throws DataAccessException {
		// The attribute's LDAP name is joined to the custom field's LDAP name, using join type 2.
		// An empty string is returned when no row comes back.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
		Criteria crit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attributeId, 0);
		query.addJoin(new Join("ADSMAttributeDetails","ADSMCustomFields",new String[]{"ATTRIB_LDAP_NAME"},new String[]{"LDAP_NAME"},2));
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
		query.addSelectColumn(Column.getColumn("ADSMCustomFields", "DATA_TYPE"));
		query.addSelectColumn(Column.getColumn("ADSMCustomFields", "FIELD_ID"));

		String dataType = "";
		// Goes through the cached persistence layer, unlike getGUIDFromDN, so repeated lookups for
		// the same attribute may be served from the cache.
		DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("ADSMCustomFields");
			dataType = (String) row.get("DATA_TYPE");
		}

		return dataType;
	}

}
