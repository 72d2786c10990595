/*
 * Loads and caches the group attribute definitions from the attribute table. It also answers
 * whether a group attribute ID is custom and whether a custom multivalue field applies to group
 * creation or modification. getInstance lazily builds one shared handler, whose constructor fills
 * the inherited attributeDetailsMap from getAttributeDetailsFromDB and sets ADSMGroupCustomDetails
 * as the custom attribute table. updateHandler swaps in a new handler, so callers must call
 * getInstance again to see reloaded data. isCustomMultiValueAttribute depends on
 * isCustomAttribute, whose bounds come from the directory object class named group.
 */
package com.adventnet.sym.adsm.common.server.usermanagement;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class represents the Handler class for the Group Module. The Common logic implemented in the super class {@link AddUserHandler}.
 */
public class GroupUserHandler extends AddUserHandler
{
	/**
	 * Shared instance returned by getInstance; it stays null until the first call and is replaced
	 * on every updateHandler call.
	 */
	private static volatile GroupUserHandler handler = null;

	/**
	   * get the object of this {@link GroupUserHandler}.
	   * @return GroupUserHandler
	*/
	public static GroupUserHandler getInstance()
	{
		if (handler == null) {
			synchronized (GroupUserHandler.class) {
				// Runs only when no handler is cached; the constructor queries the database, so
				// the first caller pays the load cost.
				if (handler == null) {
					handler = new GroupUserHandler();
				}
			}
		}
		return handler;
	}
	
	/**
	   * Constructor for this {@link GroupUserHandler}.
	*/
	private GroupUserHandler()
	{
		// The attribute rows are loaded once per handler and stay as loaded until updateHandler
		// builds a new handler.
		this.attributeDetailsMap = this.getAttributeDetailsFromDB();
		this.customAttribTable="ADSMGroupCustomDetails";
	}
	
	/**
	   * get the Attribute details for the Group into an ArrayList 
	   * @return ArrayList
	*/
	@Override
	public ArrayList<Hashtable> getAttributeDetailsFromDB()
	{
		ArrayList<Hashtable> arrayList = new ArrayList<Hashtable>();
		try
		{
			// ATTRIB_ID >= 2000 and ATTRIB_ID < 3000 and AU_TABLE_NAME != null
			Criteria criteria = new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 2000, 4);
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), 3000, 7));
			criteria = criteria.and(new Criteria(Column.getColumn(ATTRIB_TABLE, "AU_TABLE_NAME"), null, 1));
			SelectQuery query = new SelectQueryImpl(Table.getTable(ATTRIB_TABLE));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			// Sorting ascending by ATTRIB_ID makes the returned list follow attribute ID order.
			query.addSortColumn(new SortColumn(Column.getColumn(ATTRIB_TABLE, "ATTRIB_ID"), true));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			Iterator iterator = dataObject.getRows(ATTRIB_TABLE);
			while (iterator.hasNext())
			{
				Hashtable attributesdetailsTable = new Hashtable();
				Row row = (Row) iterator.next();
				// Only properties named in UserMgmtUtil.attributeProp are copied. Null values are
				// skipped because Hashtable rejects them with a NullPointerException.
				for (String string : UserMgmtUtil.attributeProp)
				{
					Object object = row.get(string);
					if (object != null)
					{
						attributesdetailsTable.put(string, object);
					}
				}
				arrayList.add(attributesdetailsTable);
			}
		} catch (Exception e)
		{
			// On any failure the rows gathered so far are returned, so the list can be partial or
			// empty instead of an exception reaching the constructor.
			e.printStackTrace();
		}
		return arrayList;
	}

	/**
	   * @param attribId
	   * @return true if custom attribute else return false
	*/
	@Override
	public boolean isCustomAttribute(Integer attribId)
	{
		
		ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass("group");

		// The range is half-open and anything outside it counts as custom. For example, with a
		// start range of 100 and a custom start of 150, ID 120 gives false, while 150 and 50 both
		// give true. A null attribId throws NullPointerException on unboxing.
		if((attribId>=objClass.getStartRange())&&(attribId<objClass.getCustomAttribStartRange())){
				return false;
		}else{
				return true;	
		}
	}
	
	/**
	   * Function used to handle the group module custom attribute.
	   * @param Integer attribId, String ldapName, String operation
	   * @return true if custom multi value attribute else return false 
	*/
	@Override
	public boolean isCustomMultiValueAttribute(Integer attribId, String ldapName, String operation){
		if(isCustomAttribute(attribId)){
			try
			{
				// LDAP_NAME equals ldapName
				Criteria fieldCrit = new Criteria(Column
						.getColumn("ADSMCustomFields", "LDAP_NAME"),
						ldapName, 0);
				DataObject customObj = CommonUtil.getPersistence().get("ADSMCustomFields", fieldCrit);
				if(customObj.isEmpty())
				   return false;
				// If several field rows share the LDAP name, only the first one is used.
				Row rowTemp = customObj.getFirstRow("ADSMCustomFields");
				
				String data_type = (String)rowTemp.get("DATA_TYPE");
				String mgmt_actions = (String)rowTemp.get("MGMT_ACTIONS");
				
				if(!data_type.equalsIgnoreCase("MULTIVALUE"))
					return false;
				
				// operation is compared ignoring case, but the action check is a case-sensitive
				// substring test on MGMT_ACTIONS. Any operation other than creation or
				// modification returns false.
				if(operation.equalsIgnoreCase("creation") && mgmt_actions.contains("groupCreation"))
					return true;
				else if(operation.equalsIgnoreCase("modification") && mgmt_actions.contains("groupModification"))
					return true;
				else
					return false;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A null DATA_TYPE or MGMT_ACTIONS raises a NullPointerException that lands here,
				// so such a field counts as not multivalue.
				return false;
			}

		}
		else
			return false;
	}
	
	/**
	   * Function used to update the handler
	*/
	@Override
	public void updateHandler()
	{
			synchronized(GroupUserHandler.class)
			{
					handler = new GroupUserHandler();
			}
	}
	/**
	 * 
	 * @return String
	 */
	@Override
	public String getCustomAttribTable() {
		return customAttribTable;
	}

}
