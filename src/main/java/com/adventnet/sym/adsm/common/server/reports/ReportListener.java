package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

/**
 * A custom report named in ADSMReports.CLASS_NAME: its results hold objects of several types, so
 * the rows are read per object type, joined to that type's base table. Membership filters come as
 * a list of criteria that every row must meet.
 */
public class ReportListener extends ReportTask {

	protected Long loginId = null;

	public void init(Integer reportId, Long loginId) {
		this.loginId = loginId;
		try {
			init(ReportHandler.getReportDetailsRow(reportId));
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not read report " + reportId, e);
			throw new IllegalStateException("Could not read report " + reportId, e);
		}
	}

	public ArrayList getRows(Integer objectId, ArrayList attributeList, Properties sortProp, boolean isAscending, Integer startIndex, Integer range, Hashtable multipleValuesSids, Criteria criteria, Criteria filterCriteria, ArrayList tableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap) {
		baseTableName = DirectoryObjectAPI.getInstance().getObjectClass(objectId).getBaseTable();
		return getRows(attributeList, sortProp, isAscending, startIndex, range, multipleValuesSids, criteria, getMemberBasedCriteria(filterCriteria, memberBasedCriteriaMap), tableNames, null);
	}

	public SelectQuery getCountSQ(Criteria criteria, String resultTableName, String baseTableName, ArrayList tableNames, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap) {
		this.resultTableName = resultTableName;
		this.baseTableName = baseTableName;
		return getCountSQ(getMemberBasedCriteria(criteria, memberBasedCriteriaMap), tableNames, null);
	}

	/**
	 * Adds each membership criteria of the list, when the map says the list is there.
	 */
	private Criteria getMemberBasedCriteria(Criteria criteria, HashMap memberBasedCriteriaMap) {
		if (memberBasedCriteriaMap == null || !Boolean.TRUE.equals(memberBasedCriteriaMap.get("isMembersBasedListPresent"))) {
			return criteria;
		}
		ArrayList memberBasedCriteriaList = (ArrayList) memberBasedCriteriaMap.get("memberbasedCritList");
		for (Object memberCriteria : memberBasedCriteriaList) {
			criteria = criteria == null ? (Criteria) memberCriteria : criteria.and((Criteria) memberCriteria);
		}
		return criteria;
	}
}
