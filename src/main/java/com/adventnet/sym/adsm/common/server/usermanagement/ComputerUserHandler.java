/*
 * Serves computer objects for the user-management handlers. A shared instance loads attribute
 * metadata rows from ATTRIB_TABLE once, when it is built. It answers lookups from that cached list
 * and custom or multivalue checks from ADSMCustomFields. Static methods query
 * ADSMComputerGeneralDetails, plus the tables named by the view columns of report 3000, to return
 * pages of computer rows and their counts. Each list method and its count method build nearly the
 * same criteria: a domain OR-chain with OU conditions, an IS_DELETED condition and an optional
 * search, so a page matches its total only when both get the same arguments.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.workflow.WFRequesterUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * Fills inherited members that are not declared here (attributeDetailsMap, customAttribTable,
 * ATTRIB_TABLE) with computer-specific values, so the AddUserHandler logic works against computer
 * attributes.
 */
public class ComputerUserHandler extends AddUserHandler{
	/**
	 * Shared instance; set on the first getInstance call and replaced by updateHandler.
	 */
	private static volatile ComputerUserHandler handler = null;
        
	/**
	 * Returns the shared instance and builds it on first use, which runs the constructor's
	 * database read.
	 */
	public static ComputerUserHandler getInstance() {
		if(handler == null) {
			synchronized(ComputerUserHandler.class) {
				if(handler == null) {
					handler = new ComputerUserHandler();
				}
			}
		}
		return handler;
	}

	/**
	 * Private, so instances come only from getInstance and updateHandler; the metadata is read
	 * once here, so later ATTRIB_TABLE changes are seen only after updateHandler.
	 */
	private ComputerUserHandler(){
		attributeDetailsMap = getAttributeDetailsFromDB();
		customAttribTable = "ADSMComputerCustomDetails";
	}

    /**
     * Reads the ATTRIB_TABLE rows that pass three conditions, sorted by ATTRIB_ID ascending. Two
     * conditions test ATTRIB_ID against 3000 and 4000 and one tests AU_TABLE_NAME against null.
     * For each row it copies into a new Hashtable only the attributeProp keys whose values are
     * non-null, so a missing key means the column was null. On any exception it prints the trace
     * and returns the entries gathered so far, possibly an empty list.
     */
    @Override
    public ArrayList<Hashtable> getAttributeDetailsFromDB(){
        ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
        try {
            Criteria cResAttribIDGE = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(3000), 4);
            cResAttribIDGE = cResAttribIDGE.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), Integer.valueOf(4000), 7));
            cResAttribIDGE = cResAttribIDGE.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));
            SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
            // Selects every column so each name in attributeProp can be read from the row.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(cResAttribIDGE);
            // Ascending ATTRIB_ID order makes the cached list, and so the first match found by
            // getAttributeDetailsFromMap, follow ATTRIB_ID order.
            query.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true));
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
            while (iterator.hasNext()) {
                Hashtable attributesdetailsTable = new Hashtable();
                Row row = (Row)iterator.next();
                    for (String props : UserMgmtUtil.attributeProp) {
                        Object value = row.get(props);
                        // Null values are skipped because Hashtable.put rejects a null value.
                        if (value != null) {
                            attributesdetailsTable.put(props, value);
                        }
                    }
                arrayList.add(attributesdetailsTable);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return arrayList;
    }
    
    /**
     * Scans the cached list in order for the first entry whose value under columName equals
     * value.toString(), ignoring case. For example, value cn matches a stored CN. It returns a
     * shallow clone, so callers can add or remove keys without touching the cache, or an empty
     * Hashtable when nothing matches. value must not be null.
     */
    @Override
    public Hashtable getAttributeDetailsFromMap(String columName, Object value){
        String val = value.toString();
        for(Hashtable table:attributeDetailsMap){
            if (val.equalsIgnoreCase((String)table.get(columName))) {
                return (Hashtable)table.clone();
            }
        }
        return new Hashtable();
    }
	/**
	 * Treats an id as built-in only when it is at least the computer ObjectClass start range and
	 * below its custom start range. Any other id counts as custom, including ids below the start.
	 * Example with start 10 and custom start 20: 15 gives false, while 20 and 5 both give true.
	 */
	@Override
	public boolean isCustomAttribute(Integer attribId){
		ObjectClass objClass=DirectoryObjectAPI.getInstance().getObjectClass("computer");
		if(attribId>=objClass.getStartRange()&&attribId<objClass.getCustomAttribStartRange()){
			return false;
		}
		return true;
	}


	/**
	 * Returns true only for a custom id whose ADSMCustomFields row, found by LDAP_NAME, has
	 * DATA_TYPE MULTIVALUE. Its MGMT_ACTIONS must also contain computerCreation for operation
	 * creation, or computerModification for operation modification. operation is compared ignoring
	 * case. Built-in ids return false without a query; an exception is printed and also yields
	 * false.
	 */
	@Override
	public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName,String operation)
	{
		if(isCustomAttribute(attribId)) {
			try	{
				Criteria fieldCrit = new Criteria(Column.getColumn("ADSMCustomFields", "LDAP_NAME"),ldapName,0);
				DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields",fieldCrit);
				if(!customObj.isEmpty())	{
					// When several rows share the LDAP name, only the first one decides the
					// result.
					Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
					String data_type = (String)rowTemp.get("DATA_TYPE");
					String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
					if(data_type.equalsIgnoreCase("MULTIVALUE")) {
						// contains is a substring test, so the token matches wherever it appears
						// inside the stored MGMT_ACTIONS text.
						if(operation.equalsIgnoreCase("creation") && mgmt_actions.contains("computerCreation")) {
    						return true;}
    					else if(operation.equalsIgnoreCase("modification") && mgmt_actions.contains("computerModification")) {
    						return true; }
    					else {
    						return false; }
					}
					else {
						return false; }
				}
				else {
					return false; }
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Builds a new shared instance, which rereads the attribute metadata; callers still holding
	 * the old instance keep its old list.
	 */
	@Override
	public void updateHandler(){
		synchronized(ComputerUserHandler.class) {
			handler = new ComputerUserHandler();
		}
	}


        
	/**
	 * Wraps getComputerListDO and turns its rows into a list with CommonUtil.getList over four
	 * columns. Returns an empty list when the query gives null, no rows, or throws.
	 */
	public static ArrayList getComputerList(String domainName, String searchPattern, int startIndex, int numOfObjects, ArrayList ouList) {
		ArrayList contactList = new ArrayList();
		String resultColumns[] = {"COMPUTER_NAME","OU_NAME","OBJECT_GUID","DISTINGUISHED_NAME"};
		try {
			String tableName = "ADSMComputerGeneralDetails";

			DataObject dataObj = getComputerListDO(domainName,searchPattern,startIndex,numOfObjects,ouList);
			if(dataObj != null && !dataObj.isEmpty()){
				contactList = CommonUtil.getList(dataObj,resultColumns,tableName);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return contactList;
	}

    /**
     * Delegates with skipDomainCriteria false, so the domain and OU conditions apply.
     */
    public static ArrayList getComputersList(ArrayList selectedDomainList, String searchPattern,  int startIndex, int numOfObjects, ArrayList ouList,String sortColumn, String sortOrder, Boolean isWorkFlow, Long loginId, HashMap ouAndExcludeMap, AdventNetResourceBundle rb)
    {
        return getComputersList(selectedDomainList,searchPattern,startIndex,numOfObjects,ouList,sortColumn,sortOrder,isWorkFlow,loginId,ouAndExcludeMap,rb,false);
    }

	/**
	 * Builds one SELECT over the view columns that report 3000 defines for loginId. The report's
	 * BASE_TABLE_NAME is the FROM table, and every other table holding a selected column is joined
	 * on UNIQUE_ID. Rows are filtered by the domain/OU OR-chain, the IS_DELETED condition and an
	 * optional search. Each row becomes a Properties filled by
	 * SingleObjectModificationUtil.fillResult, plus OBJECT_GUID and DOMAIN_NAME. A startIndex of
	 * -1 returns all rows. After an exception the trace is printed and whatever was collected is
	 * returned; the data set and connection are closed either way.
	 */
	public static ArrayList getComputersList(ArrayList selectedDomainList, String searchPattern,  int startIndex, int numOfObjects, ArrayList ouList,String sortColumn, String sortOrder, Boolean isWorkFlow, Long loginId, HashMap ouAndExcludeMap, AdventNetResourceBundle rb, Boolean skipDomainCriteria){
		ArrayList groupList = new ArrayList();
		String baseTableName = null;
		String sortTable = null;
		Connection connection = null;
		DataSet dataSet = null;
		try {

			ArrayList tableNames = new ArrayList();
			ArrayList selectColumnList = new ArrayList();
                        ArrayList objectList = new ArrayList();

			objectList.add(Integer.valueOf(3));

                        Integer computerReportId=Integer.parseInt("3000");
                        Row reportRow = ReportHandler.getReportDetailsRow(computerReportId);
                        // The report row's base table is used when present; the fallback inside
                        // the loop applies only when this value is null.
                        baseTableName =(String) reportRow.get("BASE_TABLE_NAME");
			ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(Integer.parseInt("3000")), loginId);
			 Criteria searchCrit=null;
                        Criteria finalCriteria = null;
			for (int i = 0; i < attributeList.size(); i++) {
				Properties attributeProperties = (Properties) attributeList.get(i);
				String table = attributeProperties.getProperty("TABLE_NAME");
				Column column = Column.getColumn(table, attributeProperties.getProperty("ATTRIB_COLUMN_NAME"));
				selectColumnList.add(column);
				// To set the first table which has first attribute selected as base table
				if( baseTableName == null) {
					baseTableName = table;
				}
				// A requested sort column is matched against the view columns ignoring case and
				// replaced by the stored spelling, with sortTable set to its table; if nothing
				// matches, sortTable stays null.
				if( sortColumn != null && sortColumn.equalsIgnoreCase(attributeProperties.getProperty("ATTRIB_COLUMN_NAME")))
						{	sortTable = table;
							sortColumn = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");								
						}
						// With no requested sort, the first view column becomes the sort key,
						// because sortColumn is no longer null once this runs.
						if( sortColumn == null)
						{	sortTable = table;
							sortColumn = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");	
						}
						
                                // Records each distinct non-base table once, so each is joined
                                // only once.
                                if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                        	tableNames.add(table);
                        }
			}
			// Sorting on UNIQUE_ID is pinned to the base table, since every joined table also
			// carries that column.
			if(sortColumn.equalsIgnoreCase("UNIQUE_ID"))
				sortTable=baseTableName;

            // With skipDomainCriteria, finalCriteria stays null, so only the IS_DELETED and search
            // conditions filter the rows.
            if(skipDomainCriteria){
                //Do not modify the finalcriteria
            }else {
                // Each domain contributes its domain match ANDed with its OU condition, and the
                // domains are ORed together. For domains A and B this gives (A and OUs of A) or (B
                // and OUs of B). ouList is read at the same index k, so its entries must line up
                // with selectedDomainList.
                for (int k = 0; k < selectedDomainList.size(); k++) {
                    String domainName = (String) selectedDomainList.get(k);
                    Criteria criteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0);

                    Criteria ouCrit = null;
                    if (ouList != null && !ouList.isEmpty()) {
                        // In workflow mode the requester's per-domain setting picks exact OU
                        // matching or ends-with matching; otherwise a non-empty exclusion map
                        // takes precedence over the plain ends-with list.
                        if (isWorkFlow) {
                            Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                            if (isExcludeChildOu) {
                                ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", (ArrayList) ouList.get(k));
                            } else {
                                ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(k));
                            }
                        } else if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                            HashMap ouAndExcludeMapForDomain = HelpdeskUtil.getOUAndExcludeMapForDomain(ouAndExcludeMap, domainName);
                            ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMapForDomain, null, false);
                        } else {
                            ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(k));
                        }
                        if (ouCrit != null) {
                            criteria = criteria.and(ouCrit);
                        }
                    }


                    if (finalCriteria != null) {
                        finalCriteria = finalCriteria.or(criteria);
                    } else {
                        finalCriteria = criteria;
                    }
                }
            }

            // The IS_DELETED condition is ANDed onto the whole OR-chain, so it applies to every
            // domain; with no domain criteria it is the only base filter.
            if (finalCriteria != null) {
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));
            } else {
                finalCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0);
            }
            // SingleObjectModificationUtil receives the current criteria and returns them combined
            // with the search built from report 3000's settings for loginId.
            if (searchPattern != null && searchPattern != "") {
                finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria, searchPattern, Integer.valueOf(Integer.parseInt("3000")), loginId);

            }

			Table baseTable = Table.getTable(baseTableName);
                            SelectQuery query = new SelectQueryImpl(baseTable);

                            query.setCriteria(finalCriteria);
			for (int i = 0; i < tableNames.size(); i++) {
				String table = (String) tableNames.get(i);
                                // Links each extra table to the base table by UNIQUE_ID.
                                Join join = new Join(baseTable, Table.getTable(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
				query.addJoin(join);
			}
                        //Add the mandatory column in the final output
			Column keyColumn = Column.getColumn(baseTableName, "OBJECT_GUID");
			// List equality on Column decides whether the GUID is already a view column; appending
			// it ensures OBJECT_GUID can be read from every row below.
			if (!selectColumnList.contains(keyColumn)) {
				selectColumnList.add(keyColumn);
			}
                        
			// DOMAIN_NAME is appended the same way, and its position in selectColumnList is used
			// later to read it by index.
			Column DomainNameColumn = Column.getColumn(baseTableName, "DOMAIN_NAME");
			if (!selectColumnList.contains(DomainNameColumn)) {
				selectColumnList.add(DomainNameColumn);
			}
                        

			query.addSelectColumns(selectColumnList);

			boolean ascending = true;
			// Only the exact string descending reverses the order; null or any other value sorts
			// ascending.
			if( sortOrder != null && sortOrder.equals("descending")){
				ascending = false;
			}
			if( sortColumn != null){
				query.addSortColumn(new SortColumn(sortTable,sortColumn, ascending));
			}

			// Range takes a start index and a row count; -1 turns paging off.
			if(startIndex != -1) {
				query.setRange(new Range(startIndex, numOfObjects));
			}

                        RelationalAPI relationalAPI = RelationalAPI.getInstance();
                        connection = relationalAPI.getConnection();
                        dataSet = relationalAPI.executeQuery(query, connection);

			groupList = new ArrayList();
			while (dataSet.next()) {
				Properties resultTable = new Properties();
				SingleObjectModificationUtil.fillResult(dataSet, resultTable, attributeList, rb, loginId);
				Object guid = dataSet.getValue("OBJECT_GUID");
				if (guid != null) {
					resultTable.put("OBJECT_GUID", guid);
				}
				// Data set columns are numbered from 1, hence the +1 on the list index. With three
				// view columns and neither key among them, the GUID sits at list index 3 and
				// DOMAIN_NAME at index 4, read as column 5.
				Object domainName = dataSet.getValue(selectColumnList.indexOf(DomainNameColumn)+1);
				if (domainName != null) {
					resultTable.put("DOMAIN_NAME", domainName);
				}
				
				groupList.add(resultTable);
			}

		}
		catch(Exception ex) {
			ex.printStackTrace();
                        
		}         finally{
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
		return groupList;
	}

        /**
         * Delegates with skipDomainCriteria false, so the domain and OU conditions apply.
         */
        public static Integer getSUMComputerCount(ArrayList selectedDomainList, String searchPattern, ArrayList ouList, Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap){
            return getSUMComputerCount(selectedDomainList,searchPattern,ouList,isWorkFlow,loginId,ouAndExcludeMap,false);
        }

        /**
         * Counts the rows the matching getComputersList call would return, without sorting or
         * paging. It rebuilds the joins and filters, then selects a count of the base table's
         * UNIQUE_ID. Unlike the list method, it takes the base table from the first view column,
         * not from the report row. Returns 0 when the query throws or gives no row.
         */
        public static Integer getSUMComputerCount(ArrayList selectedDomainList, String searchPattern, ArrayList ouList, Boolean isWorkFlow, long loginId, HashMap ouAndExcludeMap, Boolean skipDomainCriteria){
            ArrayList userList = new ArrayList();
            String baseTableName = null;
            Connection connection = null;
            DataSet dataSet = null;
            int count = 0;
            try {

                    ArrayList tableNames = new ArrayList();
                    ArrayList objectList = new ArrayList();

                    objectList.add(Integer.valueOf(3));

                    ArrayList attributeList = ReportAttributeHandler.getInstance().getViewColumn(Integer.valueOf(Integer.parseInt("3000")), loginId);
                    Criteria finalCriteria = null;


                    for (int i = 0; i < attributeList.size(); i++) {
                            Properties attributeProperties = (Properties) attributeList.get(i);
                            String table = attributeProperties.getProperty("TABLE_NAME");
                            // To set the first table which has first attribute selected as base table
                            if( baseTableName == null) {
                                    baseTableName = table;
                            }
                            if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                                    tableNames.add(table);
                            }
                    }
                    // With no view columns the base table falls back to
                    // ADSMComputerGeneralDetails, the table the domain and deletion conditions
                    // name.
                    if(attributeList.size() == 0 && baseTableName == null){
                        baseTableName = "ADSMComputerGeneralDetails";
                    }
                    // A lone custom-details base table gets ADSMComputerGeneralDetails joined in,
                    // because the filters below reference that table's columns.
                    if(tableNames.size() ==0 && baseTableName != null && baseTableName.equalsIgnoreCase("ADSMComputerCustomDetails")){
                        tableNames.add("ADSMComputerGeneralDetails");
                    }
            if(skipDomainCriteria) {
                //Do not modify the finalcriteria
            }else {
                // Same per-domain OR-chain as in getComputersList, with ouList again indexed in
                // step with selectedDomainList.
                for (int k = 0; k < selectedDomainList.size(); k++) {
                    String domainName = (String) selectedDomainList.get(k);
                    Criteria criteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DOMAIN_NAME"), domainName, 0);
                    if (ouList != null && !ouList.isEmpty()) {
                        Criteria ouCrit = null;
                        if (isWorkFlow) {
                            Boolean isExcludeChildOu = WFRequesterUtil.isExcludeChildOu(domainName, loginId);
                            if (isExcludeChildOu) {
                                ouCrit = OUUtil.getOUCriteriaWithEquals("ADSMComputerGeneralDetails", (ArrayList) ouList.get(k));
                            } else {
                                ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(k));
                            }
                        } else if (ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty()) {
                            HashMap ouAndExcludeMapForDomain = HelpdeskUtil.getOUAndExcludeMapForDomain(ouAndExcludeMap, domainName);
                            ouCrit = OUUtil.getOUCriteriaForExludedOus("ADSMComputerGeneralDetails", ouAndExcludeMapForDomain);
                        } else {
                            ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", (ArrayList) ouList.get(k));
                        }
                        if (ouCrit != null) {
                            criteria = criteria.and(ouCrit);
                        }
                    }
                    if (finalCriteria != null) {
                        finalCriteria = finalCriteria.or(criteria);
                    } else {
                        finalCriteria = criteria;
                    }
                }
            }
            // As in the list method, the deletion condition is ANDed onto the whole chain or used
            // alone.
            if (finalCriteria != null) {
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0));
            } else {
                finalCriteria = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "IS_DELETED"), Integer.valueOf(1), 0);
            }
            if (searchPattern != null && searchPattern != "") {
                finalCriteria = SingleObjectModificationUtil.getSearchCriteria(finalCriteria, searchPattern, Integer.valueOf(Integer.parseInt("3000")), Long.valueOf(loginId));

            }
                    Table baseTable = Table.getTable(baseTableName);
                            SelectQuery query = new SelectQueryImpl(baseTable);

                            query.setCriteria(finalCriteria);

                    // Joins must match the list query's joins, or the count and the page would
                    // filter different row sets.
                    for (int i = 0; i < tableNames.size(); i++) {
                            String table = (String) tableNames.get(i);
                            Join join = new Join(baseTable, Table.getTable(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1);
                            query.addJoin(join);
                    }
                    // Count rows of the base table
                    Column countColumn = Column.getColumn(baseTableName,"UNIQUE_ID").count();
                    query.addSelectColumn(countColumn);


                            RelationalAPI relationalAPI = RelationalAPI.getInstance();
                            connection = relationalAPI.getConnection();
                            dataSet = relationalAPI.executeQuery(query, connection);


                    userList = new ArrayList();
                    // The aggregate gives one row whose first column holds the count; the loop
                    // keeps the last value read.
                    while (dataSet.next()) {
                        count = (Integer) dataSet.getValue(1);

                    }
            }
            catch(Exception ex) {
                    ex.printStackTrace();

            }  finally{
                    DBUtil.closeDataSetAndConnection(dataSet, connection);
                }
            return count;
    }


        /**
         * Fetches one domain's computers from ADSMComputerGeneralDetails alone, sorted by
         * COMPUTER_NAME ascending. Rows are filtered by the IS_DELETED condition, an optional
         * search on COMPUTER_NAME and an optional OU condition. Returns null if the query throws.
         */
        public static DataObject getComputerListDO(String domainName, String searchPattern, int startIndex, int numOfObjects, ArrayList ouList) {
            String searchColumns[] = {"COMPUTER_NAME"};
            String resultColumns[] = {"COMPUTER_NAME", "OU_NAME", "OBJECT_GUID", "DISTINGUISHED_NAME"};
            String sortColumn = "COMPUTER_NAME";
            DataObject dataObj = null;
            try {
                String tableName = "ADSMComputerGeneralDetails";

                Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));

                if (searchPattern != null && searchPattern != "") {
                    Criteria searchCrit = null;
                    // ORs one condition per entry of searchColumns, so adding a name to that array
                    // widens the search.
                    for (int i = 0; i < searchColumns.length; i++) {
                        if (i == 0) {
                            searchCrit = new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false);
                        } else {
                            searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false));
                        }
                    }
                    criteria = criteria.and(searchCrit);
                }
                // Here ouList is one flat OU list for this single domain, passed whole to
                // getOUCriteriaWithEndsWITH.
                if (ouList != null && !ouList.isEmpty()) {
                    Criteria ouCrit = null;
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
                    if (criteria == null) {
                        criteria = ouCrit;
                    } else {
                        criteria = criteria.and(ouCrit);
                    }
                }


                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

                if (criteria != null) query.setCriteria(criteria);
                query.addSortColumn(new SortColumn(tableName, sortColumn, true));
                // A startIndex of -1 returns every match; otherwise it returns numOfObjects rows
                // from startIndex.
                if (startIndex != -1) {
                    query.setRange(new Range(startIndex, numOfObjects));
                }
                for (int i = 0; i < resultColumns.length; i++) {
                    query.addSelectColumn(Column.getColumn(tableName, resultColumns[i]));
                }

                dataObj = CommonUtil.getPersistence().get(query);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return dataObj;
        }

        /**
         * Counts the rows getComputerListDO would fetch without paging, using the same domain,
         * deletion, search and OU criteria. The count over all columns is run through
         * DBUtil.getCount. A null result or an exception leaves 0.
         */
        public static Integer getComputerCount(String domainName, String searchPattern, ArrayList ouList) {
            Integer count = 0;
            String searchColumns[] = {"COMPUTER_NAME"};
            try {
                String tableName = "ADSMComputerGeneralDetails";

                Criteria criteria = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, 0);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), Integer.valueOf(1), 0));

                if (searchPattern != null && searchPattern != "") {
                    Criteria searchCrit = null;
                    for (int i = 0; i < searchColumns.length; i++) {
                        if (i == 0) {
                            searchCrit = new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false);
                        } else {
                            searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false));
                        }
                    }
                    criteria = criteria.and(searchCrit);
                }
                if (ouList != null && !ouList.isEmpty()) {
                    Criteria ouCrit = null;
                    ouCrit = OUUtil.getOUCriteriaWithEndsWITH("ADSMComputerGeneralDetails", ouList);
                    if (criteria == null) {
                        criteria = ouCrit;
                    } else {
                        criteria = criteria.and(ouCrit);
                    }
                }


                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));

                if (criteria != null) query.setCriteria(criteria);

                Column countColumn = Column.getColumn(null, "*");
                query.addSelectColumn(countColumn.count());

                // A null from getCount leaves the preset 0 in place.
                Integer tempCount = DBUtil.getCount(query);
                if (tempCount != null) {
                    count = tempCount;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return count;
        }
}
