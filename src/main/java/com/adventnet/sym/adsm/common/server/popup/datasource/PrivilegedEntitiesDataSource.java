/*
 * Fills a popup table with the enabled privileged objects of one domain, paged and filtered by the
 * popup's search text. fillTableDataModel first calls init to resolve the popup's data model, then
 * builds the column layout from the module's stored column view. It runs getCount and
 * getObjectList with the same domain, enabled and name criteria, so the total count and the
 * visible page describe the same result set. Each row is built from the Properties produced by
 * getObjectList. Tree, add/remove and search fills are empty.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.popup.FillDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupDataModel;
import com.adventnet.sym.adsm.common.server.popup.PopupReqParams;
import com.adventnet.sym.adsm.common.server.popup.PopupSingleton;
import com.adventnet.sym.adsm.common.server.popup.datamodel.DataModel;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupTableDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class PrivilegedEntitiesDataSource implements FillDataModel
{
	private Long pdmId;
	private PopupReqParams popupReqParams;
	private PopupDataModel pdmObject;
	public PrivilegedEntitiesDataSource()
	{
	}
	/**
	 * Resolves the popup data model from the shared popup selection keyed by popup id and login
	 * id; pdmObject is read later, so this must run before any fill step uses it.
	 */
	public void init(PopupReqParams popupReqParams)
	{
		this.popupReqParams=popupReqParams;
		this.pdmId=popupReqParams.getPDMId();
		this.pdmObject 	=PopupSingleton.getInstance().getPopupSelection(popupReqParams.getPopupId(),popupReqParams.getLoginId()).getPDM(pdmId);
	}
	public void fillTableDataModel(PopupReqParams popupReqParams, DataModel idataModel)
	{
		try
		{
			PopupTableDataModel popupTableModel = (PopupTableDataModel)idataModel;
			this.init(popupReqParams);
			ResourceBundleMgr.getInstance().getBundle();
			// The column view is looked up under the admin login id, so every requester gets the
			// same column layout for this module.
			Long cvId = ColumnConfiguration.getCVId(this.pdmObject.getModuleName(),DelegationUtil.ADMIN_LOGIN_ID);
			popupTableModel.setColumnList(ColumnConfiguration.getViewColumnList(cvId.longValue()));
			ArrayList totalColumn = ColumnConfiguration.getTotalColumnList(cvId.longValue());
			// Each column map is expected to carry both Boolean flags; the matching setter is
			// called once for every flagged column.
			for(int k=0;k<totalColumn.size();k++)
			{
				HashMap map = (HashMap)totalColumn.get(k);
				Boolean isUniqueColumn = (Boolean)map.get("IS_UNIQUE_VALUE_COLUMN");
				if(isUniqueColumn)
				{
					popupTableModel.setUniqueColumnMap(map);
				}
				Boolean isUniqueDisplayColumn = (Boolean)map.get("IS_UNIQUE_DISPLAY_COLUMN");
				if(isUniqueDisplayColumn)
				{
					popupTableModel.setUniqueDisplayColumnMap(map);
				}
			}
			ArrayList columns = popupTableModel.getColumnList();
			HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
			HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
			popupReqParams.getInputParamsMap();
			
			String domainDN = popupReqParams.getDomainName();
			// The request carries the domain's naming context, but the table is filtered on the
			// domain name, so it is translated through the cache first.
			String domainName = DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName().get(domainDN);

			String searchTxt = popupReqParams.getSearchTxt();
			// Non-empty text is wrapped for a contains-style match, so "adm" becomes "*adm*";
			// empty text becomes "*", which both query methods treat as no name filter.
			if(!searchTxt.equals(""))
			{
				searchTxt = "*"+searchTxt+"*";
			}
			else
			{
				searchTxt = "*";
			}
			// Doubles every backslash before the text reaches the query, so "a\b" becomes "a\\b".
			searchTxt = searchTxt.replaceAll("\\\\", "\\\\\\\\");
			
			// Counted separately from the page fetch so the popup can show the full match total
			// while only one page of rows is loaded.
			int count = getCount(domainName, searchTxt);
			
			popupTableModel.setTotalResultCount(count);
			
			ArrayList tableData = new ArrayList();
			
			ArrayList<Properties> list = getObjectList(domainName, searchTxt, popupReqParams.getStartingIndex(), popupReqParams.getRange());
			// An empty page leaves tableData empty, and the model still receives an empty list.
			if(!list.isEmpty())
			{
				for(Properties prop : list)
				{
					HashMap tableRow = new HashMap();
					
					// The unique column is read with get rather than getProperty because
					// getProperty returns null for non-String values such as the Long UVH_ID.
					String columnName = (String)uniqueColumnMap.get("COLUMN_NAME");
					tableRow.put(columnName, prop.get(columnName));
					columnName = (String)uniqueDisplayColumnMap.get("COLUMN_NAME");
					tableRow.put(columnName, prop.getProperty(columnName));
					// View columns are read with getProperty, so they resolve only to the String
					// entries that getObjectList puts in each row.
					for(int index =0; index<columns.size();index++)
					{
						HashMap mapDetails = (HashMap)columns.get(index);
						columnName = (String)mapDetails.get("COLUMN_NAME");
						tableRow.put(columnName, prop.getProperty(columnName));
					}
					tableData.add(tableRow);

				}
			}
			popupTableModel.setTableViewData(tableData);
			popupTableModel.setIsSingleOrMultiple(this.pdmObject.getIsSingleOrMultiple());
		}
		catch(Exception e)
		{
			// Any failure is printed and swallowed, so the model may be left partly filled.
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns 0 when the query fails, so the popup then shows no total rather than an error.
	 */
	private Integer getCount(String domainName, String searchTxt)
	{
		Integer count=0;
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPrivilegedObjectDetails"));
			query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "UVH_ID").count());
			Criteria c = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","DOMAIN_NAME"),domainName,0);
			c = c.and( new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","IS_ENABLED"),Boolean.TRUE,0));
			// The "*" value from fillTableDataModel means no name filter; any other text adds a
			// criterion on OBJECT_NAME.
			if(!searchTxt.equals("*"))
			{
				c = c.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","OBJECT_NAME"),searchTxt,2));
			}
			query.setCriteria(c);
			System.out.println("Count query :: "+RelationalAPI.getInstance().getSelectSQL(query));
			count = DBUtil.getCount(query);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Returns one Properties per row with keys UVH_ID, OBJECT_NAME, OBJECT_CLASS and OU_NAME; on
	 * failure the rows gathered so far are returned.
	 */
	private ArrayList<Properties> getObjectList(String domainName, String searchTxt, int startIndex, Integer range)
	{
		ArrayList<Properties> list = new ArrayList<Properties>();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMPrivilegedObjectDetails"));
			query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "UNIQUE_ID"));
			query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "UVH_ID"));
			query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "OBJECT_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "OBJECT_CLASS"));
			query.addSelectColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "OU_NAME"));
			Criteria c = new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","DOMAIN_NAME"),domainName,0);
			c = c.and( new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","IS_ENABLED"),Boolean.TRUE,0));
			if(!searchTxt.equals("*"))
			{
				c = c.and(new Criteria(Column.getColumn("ADSMPrivilegedObjectDetails","OBJECT_NAME"),searchTxt,2));
			}
			query.setCriteria(c);
			// Paging is pushed into the query, so only startIndex and range rows are loaded.
			query.setRange(new Range(startIndex,range));
			// Sorting on OBJECT_NAME keeps the order stable from one page to the next.
			query.addSortColumn(new SortColumn(Column.getColumn("ADSMPrivilegedObjectDetails", "OBJECT_NAME"),true));
			System.out.println("Data query :: "+RelationalAPI.getInstance().getSelectSQL(query));
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty())
			{
				Iterator it = dataObj.getRows("ADSMPrivilegedObjectDetails");
				while(it.hasNext())
				{
					Row r = (Row)it.next();
					Properties prop = new Properties();
					prop.put("UVH_ID", (Long)r.get("UVH_ID"));
					prop.put("OBJECT_NAME",(String)r.get("OBJECT_NAME"));
					if(r.get("OBJECT_CLASS")!=null)
					{
						String objClass = (String)r.get("OBJECT_CLASS");
						// The stored object class is replaced by its display name from the
						// directory object registry.
						prop.put("OBJECT_CLASS", DirectoryObjectAPI.getInstance().getObjectClass(objClass).getObjectDispName());
					}
					else
					{
						// A null class or OU is shown as "-" so the cell is never empty.
						prop.put("OBJECT_CLASS","-");
					}
					if(r.get("OU_NAME")!=null)
					{
						prop.put("OU_NAME", (String)r.get("OU_NAME"));
					}
					else
					{
						prop.put("OU_NAME","-");
					}
					list.add(prop);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Tree, add/remove and search fills do nothing for this source.
	 */
	public void fillTreeDataModel(PopupReqParams popupReqParams, DataModel idataModel)
	{
	}

	//fillAddRemoveDataModel has not been implemented
	public void fillAddRemoveDataModel(PopupReqParams popupReqParams, DataModel idataModel)
	{
	}

	//fillSearchDataModel has not been implemented
	public void fillSearchDataModel(PopupReqParams popupreqparams, DataModel idataModel)
	{
	}
}
