/*
 * Reads action definitions from the ADMPActionDetails and ADSMWorkFlowActions tables through the
 * shared persistence layer. It returns them either as raw DataObjects or as lists of Hashtables
 * holding ACTION_NAME and ACTION_ID. The no-argument getActionDetails loads the whole table in one
 * query. It then calls the DataObject-and-Criteria overload recursively to nest each action's
 * children in memory. Every method catches its own exceptions: list methods return what was built
 * so far, and DataObject methods return null.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADMPActionDetailsHandler {
	/**
	 * Returns the children of id as a flat list. Rows are filtered on PARENT_ID against id and
	 * ordered by ACTION_ID, then PRIORITY, both ascending. Each row becomes a Hashtable of
	 * ACTION_NAME and ACTION_ID, with no nesting.
	 */
	public static ArrayList getActionDetails(Long id) {
		ArrayList ret = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));

			Column col = Column.getColumn("ADMPActionDetails", "ACTION_ID");
			SortColumn sort = new SortColumn(col, true);
			Column col1 = Column.getColumn("ADMPActionDetails", "PRIORITY");
			SortColumn sort1 = new SortColumn(col1, true);

			ArrayList list = new ArrayList();
			list.add(sort);
			list.add(sort1);
			query.addSortColumns(list);
			query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));
			Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), id, 0);
			query.setCriteria(crit);
			DataObject obj = CommonUtil.getPersistence().get(query);
			Iterator it = obj.getRows("ADMPActionDetails");
			while(it.hasNext()) {
				// Hashtable rejects null values. A row with a null ACTION_NAME or ACTION_ID throws
				// here, and the catch then returns only the rows added before it.
				Hashtable hash = new Hashtable();
				Row r = (Row) it.next();
				Long id1 = (Long) r.get("ACTION_ID");
				hash.put("ACTION_NAME", r.get("ACTION_NAME"));
				hash.put("ACTION_ID", id1);
				ret.add(hash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	// Workflow actions with a nonzero display priority and no management action, plus the always-included ones
    public static DataObject getWfActionDetailsObj() {
    	Long [] includeWFActionIds = {1l,2l,8l,9l};
    	DataObject dataObject = null;
    	try {
    		String tableName = "ADSMWorkFlowActions";
    		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
    		Column actionID 		= Column.getColumn(tableName,"WF_ACTION_ID");
    		Column name 			= Column.getColumn(tableName, "WF_ACTION_NAME");
    		Column parentActionID 	= Column.getColumn(tableName,"MGMT_PARENT_ID");
    		Column diplayPriority 	= Column.getColumn(tableName,"DISPLAY_PRIORITY");
    		query.addSelectColumn(actionID);
    		query.addSelectColumn(name);
    		query.addSelectColumn(parentActionID);
    		// The conditions are chained in order, the and first and the or last, so the id list
    		// is joined to the combined pair of earlier conditions.
    		Criteria criteria 	= new Criteria(Column.getColumn(tableName,"MGMT_ACTION_ID"), 0, 0 );
    		criteria			= criteria.and(new Criteria(diplayPriority, 0, 1));
    		criteria 			= criteria.or(new Criteria(Column.getColumn(tableName,"WF_ACTION_ID"), includeWFActionIds, 8 ));
    		query.setCriteria(criteria);

    		List<SortColumn> orderbyList =  new ArrayList<SortColumn>();
    		// Rows are grouped by CATEGORY ascending, then SUB_CATEGORY descending, then
    		// DISPLAY_PRIORITY ascending.
    		orderbyList.add(new SortColumn(Column.getColumn(tableName,"CATEGORY"), true));
    		orderbyList.add(new SortColumn(Column.getColumn(tableName,"SUB_CATEGORY"), false));
    		orderbyList.add(new SortColumn(diplayPriority, true));
    		query.addSortColumns(orderbyList);
    		dataObject = CommonUtil.getPersistence().get(query);
    	} catch (Exception e) {
    		Logger.getLogger(ADMPActionDetailsHandler.class.getName()).log(Level.INFO,"Exception Occurs while getting WfActionDetailsObject");
    		e.printStackTrace();
    	}
    	// Returns null, not an empty object, when the query fails, so callers must check before
    	// reading rows.
    	return dataObject;
    }
	
	/**
	 * Loads every row and column without a filter, sorted only by PRIORITY ascending.
	 */
	public static DataObject getActionDetailsObj() {
		DataObject dataObject = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));
			query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));

			SortColumn sortColumn = new SortColumn(Column.getColumn("ADMPActionDetails", "PRIORITY"), true);
			query.addSortColumn(sortColumn);

			dataObject = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			Logger.getLogger(ADMPActionDetailsHandler.class.getName()).log(Level.INFO,"Exception Occurs while getting ActionDetailsObject");
			e.printStackTrace();
		}
		return dataObject;
	}
	
	/**
	 * The action argument is a column name for the first sort key, not a filter, so all rows come
	 * back; passing ACTION_ID gives the same order as getActionDetails.
	 */
	public static DataObject getActionDetailsObj(String action) {
		DataObject obj = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));

			Column col = Column.getColumn("ADMPActionDetails", action);
			SortColumn sort = new SortColumn(col, true);
			Column col1 = Column.getColumn("ADMPActionDetails", "PRIORITY");
			SortColumn sort1 = new SortColumn(col1, true);

			ArrayList list = new ArrayList();
			list.add(sort);
			list.add(sort1);
			query.addSortColumns(list);
			query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));
			obj = CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static ArrayList getActionDetails(){
		ArrayList ret = new ArrayList();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADMPActionDetails"));

			Column col = Column.getColumn("ADMPActionDetails", "ACTION_ID");
			SortColumn sort = new SortColumn(col, true);
			Column col1 = Column.getColumn("ADMPActionDetails", "PRIORITY");
			SortColumn sort1 = new SortColumn(col1, true);

			ArrayList list = new ArrayList();
			list.add(sort);
			list.add(sort1);
			query.addSortColumns(list);
			query.addSelectColumn(Column.getColumn("ADMPActionDetails", "*"));

			DataObject obj = CommonUtil.getPersistence().get(query);

			// Roots are the rows matching PARENT_ID against null. The table was read once above,
			// so the tree is built from that single DataObject.
			Criteria crit = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), null, 0);

			ret=getActionDetails(obj,crit);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Each row matching crit becomes a Hashtable, followed by a recursive call for rows whose
	 * PARENT_ID matches its ACTION_ID. For example, with rows A(1, parent null), B(2, parent 1)
	 * and C(3, parent 2), the root call gives [{A, CHILD_LIST: [{B, CHILD_LIST: [{C}]}]}].
	 */
	public static ArrayList getActionDetails(DataObject obj,Criteria crit) {

		ArrayList l = new ArrayList();
		try {
			Iterator it = obj.getRows("ADMPActionDetails", crit);
			while(it.hasNext()) {
				Hashtable hash = new Hashtable();
				Row r = (Row) it.next();
				Long id = (Long) r.get("ACTION_ID");
				hash.put("ACTION_NAME", r.get("ACTION_NAME"));
				hash.put("ACTION_ID", id);
				// A parent chain that loops back onto itself makes this recursion endless, and the
				// StackOverflowError it raises is not an Exception, so the catch does not stop it.
				Criteria c = new Criteria(Column.getColumn("ADMPActionDetails", "PARENT_ID"), id, 0);

				ArrayList child = getActionDetails(obj, c);
				// Leaf actions have no CHILD_LIST key, so readers must test for the key rather
				// than for an empty list.
				if(child.size() > 0) {
					hash.put("CHILD_LIST", child);
				}

				l.add(hash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

}
