package com.adventnet.sym.adsm.security.server;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Permission searches over directory objects: each search is recorded in ADSMSearchDetails (who
 * searched, where, for which security principal, its status), and each object found is kept in
 * ADSMSearchResult.
 */
public class SearchHandler
{
	private static final Logger LOGGER = Logger.getLogger(SearchHandler.class.getName());

	/** The properties of a found object that ADSMSearchResult keeps, under the names of its columns. */
	public static String[] searchResultProp = new String[]{"OBJECT_GUID", "NAME", "OBJECT_CLASS", "DISTINGUISHED_NAME", "OU_NAME", "DOMAIN_NAME", "FQDN"};

	private static final String[] SEARCH_PROP = new String[]{"SESSION_ID", "ADS_PATH", "SECURITY_PRINCIPAL", "USER_NAME", "STATUS"};

	/** Records a search and puts the SEARCH_ID it was given into prop. */
	public static void add(Hashtable prop)
	{
		try
		{
			Row row = new Row("ADSMSearchDetails");
			for(String column : SEARCH_PROP)
			{
				if(prop.get(column) != null)
				{
					row.set(column, prop.get(column));
				}
			}
			row.set("START_TIME", System.currentTimeMillis());
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(row);
			Persistence.getInstance().add(dataObject);
			prop.put("SEARCH_ID", row.get("SEARCH_ID"));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot record the search of " + prop.get("ADS_PATH"), e);
		}
	}

	/** Keeps an object that a search found. */
	public static void addSearchResult(Properties prop)
	{
		try
		{
			Row row = new Row("ADSMSearchResult");
			for(String column : searchResultProp)
			{
				row.set(column, prop.getProperty(column));
			}
			DataObject dataObject = DataAccess.constructDataObject();
			dataObject.addRow(row);
			Persistence.getInstance().add(dataObject);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot keep the search result " + prop.getProperty("DISTINGUISHED_NAME"), e);
		}
	}
}
