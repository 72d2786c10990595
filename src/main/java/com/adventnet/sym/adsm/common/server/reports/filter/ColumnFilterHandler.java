/*
 * Gathers what a report's column filter needs: the attribute groups and attributes a report can
 * filter on, the match criteria an attribute supports, the saved inputs of a filter, and the query
 * comparator code for a match criterion. Each lookup runs one persistence query, walks the
 * returned DataObject and copies row values into Hashtables or AdmpInput objects. Failures are
 * printed and swallowed, so a caller may get an empty or partly filled list instead of an
 * exception. The methods share no state and can be called in any order.
 */
package com.adventnet.sym.adsm.common.server.reports.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class ColumnFilterHandler 
{
	/**
	 * Joins attribute groups through their attribute and component mappings to the attribute
	 * details, and keeps only attributes that ADSMTotalReports lists for reportId. When
	 * isMultipleDomain is true it also keeps only attributes not marked domain specific. The
	 * result has one Hashtable per group, in ATTRIB_GROUP_ID order, with the localized group name
	 * and an "attribMapList" of attribute maps.
	 */
	public static ArrayList<Hashtable> getAttributeList(Integer reportId, boolean isMultipleDomain, AdventNetResourceBundle rb) {
		ArrayList<Hashtable> attribGroupMapList = new ArrayList<Hashtable>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AdsmAttributeGroups"));
			query.addJoin(new Join("AdsmAttributeGroups", "AdsmAttribToAttribGroupMapping", new String[] {"ATTRIB_GROUP_ID"}, new String[] {"ATTRIB_GROUP_ID"}, 1));
			query.addJoin(new Join("AdsmAttribToAttribGroupMapping", "AdsmAttribToComponentMapping", new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, 1));
			query.addJoin(new Join("AdsmAttribToComponentMapping", "ADSMAttributeDetails", new String[] {"ATTRIB_ID"}, new String[] {"ATTRIB_ID"}, 1));
			
			//Subquery
			SelectQuery subSQ = new SelectQueryImpl(Table.getTable("ADSMTotalReports"));
	        subSQ.addSelectColumn(Column.getColumn("ADSMTotalReports", "ATTRIB_ID"));
	        Criteria crit = new Criteria(Column.getColumn("ADSMTotalReports", "REPORT_ID"), reportId, 0);
	        subSQ.setCriteria(crit);
	        Column subQueryColumn = new DerivedColumn("ADSMTotalReports", subSQ);
	        
			// Comparator 8, the code getComparator returns for MATCHING_CRITERIA_IN, matches
			// ATTRIB_ID against the subquery's ATTRIB_ID column.
			Criteria repAttribCriteria = new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), subQueryColumn, 8);
			if(isMultipleDomain) {
				repAttribCriteria = repAttribCriteria.and(new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "IS_DOMAIN_SPECIFIC_ATTRIB"), Boolean.FALSE, 0));
			}
			query.setCriteria(repAttribCriteria);
			// All columns are selected so the DataObject holds rows of every joined table; the
			// loops below read them back per table, with no further queries.
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("AdsmAttributeGroups", "ATTRIB_GROUP_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator attribGroupIterator = dataObject.getRows("AdsmAttributeGroups");
				while (attribGroupIterator.hasNext()) {
					Row attribGroupRow = (Row) attribGroupIterator.next();
					Long attribGroupId = (Long)attribGroupRow.get("ATTRIB_GROUP_ID");

					Hashtable attribGroupMap = new Hashtable();
					attribGroupMap.put("ATTRIB_GROUP_ID", attribGroupId);
					// The stored group name is a key looked up in rb. If the lookup throws, the
					// catch ends the whole method and only the groups added so far are returned.
					attribGroupMap.put("ATTRIB_GROUP_NAME", rb.getString((String)attribGroupRow.get("ATTRIB_GROUP_NAME")));
					
					ArrayList<Hashtable> attribMapList = new ArrayList<Hashtable>();
					attribGroupMap.put("attribMapList", attribMapList);
					Criteria criteria = new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_GROUP_ID"), attribGroupId, 0);
					// Filters the rows already loaded in the DataObject rather than querying
					// again.
					Iterator attribListIterator = dataObject.getRows("AdsmAttribToAttribGroupMapping", criteria);
					while (attribListIterator.hasNext()) {
						Row attribRow = (Row) attribListIterator.next();
						Integer attribId = (Integer)attribRow.get("ATTRIB_ID");
						// Attribute ids 2011 and 1028 are always left out of the list, even when
						// the report maps them.
						if ((attribId == 2011) || (attribId == 1028))
						{
							continue;
						}
						Hashtable attribMap = new Hashtable();
						attribMap.put("ATTRIB_ID", attribId);
						attribMap.put("IS_DOMAIN_SPECIFIC_ATTRIB", (Boolean)attribRow.get("IS_DOMAIN_SPECIFIC_ATTRIB"));
						
						Row attribComponentRow = dataObject.getRow("AdsmAttribToComponentMapping", new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId, 0));
						attribMap.put("DEFAULT_COMPONENT_ID", attribComponentRow.get("DEFAULT_COMPONENT_ID"));
						attribMap.put("IS_DOMAIN_SPECIFIC_FIELD", attribComponentRow.get("IS_DOMAIN_SPECIFIC_FIELD"));
						
						// A Hashtable cannot hold a null value, so a missing class name is stored
						// as an empty string.
						String domainSpecificDPClass = (attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") != null) ? (String) attribComponentRow.get("DOMAIN_SPECIFIC_DP_CLASS") : "";
						attribMap.put("DOMAIN_SPECIFIC_DP_CLASS", domainSpecificDPClass);
						
						Row attribDetailsRow = dataObject.getRow("ADSMAttributeDetails", new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), attribId, 0));
						attribMap.put("ATTRIB_COLUMN_NAME", attribDetailsRow.get("ATTRIB_COLUMN_NAME"));
						attribMap.put("ATTRIB_DISP_NAME", attribDetailsRow.get("ATTRIB_DISP_NAME"));
						
						attribMapList.add(attribMap);
					}
					// A group whose attributes were all skipped is dropped, e.g. a group holding
					// only 2011 and 1028.
					if (attribMapList.size() > 0) {
						attribGroupMapList.add(attribGroupMap);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return attribGroupMapList;
	}
	/**
	 * Returns the match criteria mapped to attribId, each with its localized name. An attribId of
	 * 1 adds no criterion, so every mapped criterion is returned. A null attribId throws inside
	 * the try and yields an empty list.
	 */
	public static ArrayList<Hashtable> getSupportMatchingCriteriaList(Integer attribId, AdventNetResourceBundle rb)
	{
		ArrayList<Hashtable> matchingCriteriaList = new ArrayList<Hashtable>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AdsmAttribToCFMatchCriteria"));
			query.addJoin(new Join("AdsmAttribToCFMatchCriteria","ADMPMgmtRulesMatchCriterias", new String[] {"MATCH_CRITERIA_ID"}, new String[] {"MATCH_CRITERIA_ID"}, 1));
			if (attribId.compareTo(Integer.valueOf(1)) != 0) {
				query.setCriteria(new Criteria(Column.getColumn("AdsmAttribToCFMatchCriteria", "ATTRIB_ID"), attribId, 0));
			}
			query.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("ADMPMgmtRulesMatchCriterias");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Hashtable matchingCriteriaMap = new Hashtable();
					matchingCriteriaMap.put("MATCH_CRITERIA_ID", row.get("MATCH_CRITERIA_ID"));
					matchingCriteriaMap.put("MATCH_CRITERIA_NAME", rb.getString((String)row.get("MATCH_CRITERIA_NAME")));
					matchingCriteriaList.add(matchingCriteriaMap);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return matchingCriteriaList;
	}

	/**
	 * Binds the general overload to the schedule-report input tables and column names.
	 */
	public static ArrayList<AdmpInput> getCfInputList(Long cfDetailsId, AdventNetResourceBundle rb, Integer attribId, Integer matchCriteriaId)
	{
		return getCfInputList(cfDetailsId, "ScheduleReportCFInputDetails","ScheduleReportCFMultipleInputs","COLUMN_FILTER_DETAILS_ID", "COLUMN_FILTER_SINGLE_INPUT_ID", rb, attribId, matchCriteriaId);
	}

	/**
	 * Loads every row of inputTable whose filterIdColName equals cfDetailsId and builds one
	 * AdmpInput per row, passing the DataObject, multipleInputTable, inputIdColName and rb to its
	 * init. changeGuidToDn is called outside the try, so it runs on whatever list was built, even
	 * when the query fails.
	 */
	public static ArrayList<AdmpInput> getCfInputList(Long cfDetailsId,String inputTable,String multipleInputTable,String filterIdColName,String inputIdColName, AdventNetResourceBundle rb, Integer attribId, Integer matchCriteriaId) 
	{
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		try {
			Criteria crit = new Criteria(Column.getColumn(inputTable, filterIdColName), cfDetailsId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get(inputTable, crit);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows(inputTable);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					AdmpInput admpInput = new AdmpInput();
					admpInput.init(row, dataObj,multipleInputTable,inputIdColName,rb);
					admpInputList.add(admpInput);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		CustomReportUtil.changeGuidToDn(admpInputList, attribId, matchCriteriaId);
		return admpInputList;
	}

	// Maps a matching criteria id to the query comparator code
	public static int getComparator(int matchingCriteriaId) {
		int comparator = 0;
		switch(matchingCriteriaId)
		{
		case ReportFilterConstants.MATCHING_CRITERIA_IS :
			comparator = 0;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_CONTAINS :
			comparator = 12;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT :
			comparator = 1;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_IS_EMPTY :
			comparator = 0;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_IS_NOT_EMPTY :
			comparator = 1;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_STARTS_WITH :
			comparator = 10;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_ENDS_WITH :
			comparator = 11;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_LIKE :
			comparator = 2;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_NOT_CONTAINS :
			comparator = 13;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN :
		case ReportFilterConstants.MATCHING_CRITERIA_BEFORE_N_DAYS :
			comparator = 7;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_LESS_THAN_EQUAL :
			comparator = 6;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN :
			comparator = 5;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_GREATER_THAN_EQUAL :
			comparator = 4;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_IN :
			comparator = 8;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_NOT_IN :
			comparator = 9;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_ARE :
			comparator = 8;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_ARE_NOT :
			comparator = 9;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_INCLUDE :
			comparator = 8;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_DOESNOT_STARTS_WITH :
			comparator = 10;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_DOESNOT_ENDS_WITH :
			comparator = 11;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_NOT_LIKE :
			comparator = 3;
			break;
		case ReportFilterConstants.MATCHING_CRITERIA_AFTER_N_DAYS :
			comparator = 5;
			break;
		// Ids with no case, such as NEVER (14) or BETWEEN (52), return 0, the same as IS.
		default:
			break;
		}
		return comparator;
	}	
}
