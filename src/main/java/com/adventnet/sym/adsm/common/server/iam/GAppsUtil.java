package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.GoogleAppMgmtHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Google Workspace users that the directory's users are matched to (IAMObjectIds: the AD
 * user's OBJECT_GUID, the Google account's WAAD_DOMAIN_ID and the Google user's GAPPS_OBJECT_ID).
 */
public class GAppsUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");
	private static final String IDS = "IAMObjectIds";

	/** The Google user id of the AD user of that GUID; null when the user has none. */
	public static String getObjectId(String guid)
	{
		Row row = first(new Criteria(Column.getColumn(IDS, "OBJECT_GUID"), guid, QueryConstants.EQUAL, false));
		return row == null ? null : (String) row.get("GAPPS_OBJECT_ID");
	}

	/** The Google account (WAAD_DOMAIN_ID) that the Google user of that id belongs to; null when none. */
	public static Long getGappsDomainId(String gappsObjectId)
	{
		Row row = first(new Criteria(Column.getColumn(IDS, "GAPPS_OBJECT_ID"), gappsObjectId, QueryConstants.EQUAL));
		return row == null ? null : (Long) row.get("WAAD_DOMAIN_ID");
	}

	/**
	 * Keeps the Google users just created for AD users of the domain (sAMAccountName to Google user
	 * id) as their matches in the domain's Google account.
	 */
	public static void updateObjectId(HashMap samAccountNameVsGAppsId, String domainName)
	{
		if (samAccountNameVsGAppsId == null || samAccountNameVsGAppsId.isEmpty())
		{
			return;
		}
		Properties account = null;
		for (Object e : GoogleAppMgmtHandler.getGSuiteDetailsForCache().entrySet())
		{
			Map.Entry entry = (Map.Entry) e;
			if (String.valueOf(entry.getKey()).equalsIgnoreCase(domainName))
			{
				account = (Properties) entry.getValue();
			}
		}
		if (account == null)
		{
			return;
		}
		Long accountId = (Long) account.get("WAAD_DOMAIN_ID");
		try
		{
			DataObject ids = DataAccess.get(IDS, new Criteria(Column.getColumn(IDS, "WAAD_DOMAIN_ID"), accountId, QueryConstants.EQUAL));
			for (Object e : samAccountNameVsGAppsId.entrySet())
			{
				Map.Entry entry = (Map.Entry) e;
				Criteria user = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), entry.getKey(), QueryConstants.EQUAL, false)
						.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
				DataObject users = DataAccess.get("ADSMUserGeneralDetails", user);
				if (users.isEmpty() || entry.getValue() == null)
				{
					continue;
				}
				String guid = (String) users.getFirstRow("ADSMUserGeneralDetails").get("OBJECT_GUID");
				Row row = ids.getRow(IDS, new Criteria(Column.getColumn(IDS, "OBJECT_GUID"), guid, QueryConstants.EQUAL));
				if (row == null)
				{
					row = new Row(IDS);
					row.set("OBJECT_GUID", guid);
					row.set("WAAD_DOMAIN_ID", accountId);
					row.set("DOMAIN_NAME", domainName);
					row.set("GAPPS_OBJECT_ID", entry.getValue().toString());
					ids.addRow(row);
				}
				else
				{
					row.set("GAPPS_OBJECT_ID", entry.getValue().toString());
					ids.updateRow(row);
				}
			}
			DataAccess.update(ids);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "The Google Workspace users of " + domainName + " could not be kept", e);
		}
	}

	private static Row first(Criteria criteria)
	{
		try
		{
			DataObject dataObject = DataAccess.get(IDS, criteria);
			return dataObject.isEmpty() ? null : dataObject.getFirstRow(IDS);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the Google Workspace users", e);
			return null;
		}
	}
}
