/*
 * Both public methods filter through the same private getCriteria, so a page and its count match
 * the same rows. The page adds a sort and an optional range, while the count only counts GROUP_ID.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The synced Microsoft 365 groups (O365Groups) of one tenant domain, as the group pickers list
 * them: the picker's criteria, narrowed to the recipient types it asks for and, when the login
 * is restricted to OUs, to the groups synced from those OUs.
 */
public class O365GroupHandler {

	private static final String TABLE = "O365Groups";

	/**
	 * One page of the groups (startIndex counts from 1), sorted by display name.
	 */
	public static DataObject getGroups(Criteria criteria, Integer startIndex, Integer range, Long loginId, Long waadDomainId, String objectClass, JSONArray recipientTypes, PopupReqParams popupReqParams) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
		query.addSelectColumn(Column.getColumn(TABLE, "*"));
		query.setCriteria(getCriteria(criteria, waadDomainId, recipientTypes, popupReqParams));
		query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "DISPLAY_NAME"), true));
		if (range != null && range > 0) {
			// The range is set only when range is positive; otherwise every matching row comes
			// back. With startIndex 21 and range 20, rows 21 to 40 are returned.
			query.setRange(new Range(startIndex, range));
		}
		return CommonUtil.getPersistence().get(query);
	}

	public static int getGroupsCount(Criteria criteria, Long loginId, PopupReqParams popupReqParams, Long waadDomainId, String objectClass, JSONArray recipientTypes) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
		query.addSelectColumn(Column.getColumn(TABLE, "GROUP_ID").count());
		query.setCriteria(getCriteria(criteria, waadDomainId, recipientTypes, popupReqParams));
		return DBUtil.getCount(query);
	}

	private static Criteria getCriteria(Criteria criteria, Long waadDomainId, JSONArray recipientTypes, PopupReqParams popupReqParams) {
		// The tenant filter always comes first, and the other filters are ANDed onto it. The
		// picker's own criteria cannot widen the result past this tenant.
		Criteria result = new Criteria(Column.getColumn(TABLE, "O365_ACCOUNT_ID"), waadDomainId, QueryConstants.EQUAL);
		if (criteria != null) {
			result = result.and(criteria);
		}
		if (recipientTypes != null && recipientTypes.length() > 0) {
			// A null or empty JSON array skips this filter, so every recipient type is allowed and
			// no empty IN list is built.
			result = result.and(new Criteria(Column.getColumn(TABLE, "RECIPIENT_TYPE_DETAILS"), recipientTypes.toList().toArray(), QueryConstants.IN));
		}
		if (popupReqParams != null && popupReqParams.getApplyOURestriction()) {
			ArrayList authOUList = popupReqParams.getAuthOUList();
			Criteria ouCriteria = null;
			for (Object ou : authOUList) {
				// A suffix match takes in groups in the OU and in its child OUs. For example,
				// CN=G,OU=East,OU=Sales,DC=corp matches OU=Sales,DC=corp. Groups with no
				// on-premises DN never match.
				Criteria inOU = new Criteria(Column.getColumn(TABLE, "ON_PREM_DISTINGUISHED_NAME"), ou, QueryConstants.ENDS_WITH);
				ouCriteria = ouCriteria == null ? inOU : ouCriteria.or(inOU);
			}
			// When the restriction is on but no OUs are given, the criterion GROUP_ID = null is
			// used in place of an OU filter, so the list is not left unfiltered.
			result = ouCriteria == null ? result.and(new Criteria(Column.getColumn(TABLE, "GROUP_ID"), null, QueryConstants.EQUAL)) : result.and(ouCriteria);
		}
		return result;
	}
}
