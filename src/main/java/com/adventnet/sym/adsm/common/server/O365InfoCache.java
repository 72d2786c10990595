package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Microsoft 365 tenants as the settings hold them: which AD domains each is linked to
 * (ADSMADVsM365Tenants), its verified domains (ADSMWAADDomains), the attribute that anchors its
 * synced objects to AD (ADSMWAADSourceAnchor) and its licences with their consumption
 * (ADSMWAADLicenses, with the service plans of each in ADSMWAADLicenseServicePlans).
 */
public class O365InfoCache
{
	private static final Logger LOGGER = Logger.getLogger(O365InfoCache.class.getName());
	private static O365InfoCache instance = null;

	private O365InfoCache()
	{
	}

	public static synchronized O365InfoCache getInstance()
	{
		if (instance == null)
		{
			instance = new O365InfoCache();
		}
		return instance;
	}

	/** Each AD domain with the tenants linked to it. */
	public Hashtable<String, ArrayList> getADVsM365Tenants()
	{
		Hashtable<String, ArrayList> map = new Hashtable<String, ArrayList>();
		for (Row row : CommonUtil.getRows("ADSMADVsM365Tenants", null))
		{
			String domain = (String) row.get("AD_DOMAIN_NAME");
			ArrayList tenants = map.get(domain);
			if (tenants == null)
			{
				tenants = new ArrayList();
				map.put(domain, tenants);
			}
			tenants.add(row.get("WAAD_TENANT_ID"));
		}
		return map;
	}

	/** The tenants linked to an AD domain. */
	public ArrayList<String> getADVsM365Tenants(String adDomainName)
	{
		ArrayList<String> tenants = new ArrayList<String>();
		for (Row row : CommonUtil.getRows("ADSMADVsM365Tenants", new Criteria(Column.getColumn("ADSMADVsM365Tenants", "AD_DOMAIN_NAME"), adDomainName, 0, false)))
		{
			tenants.add((String) row.get("WAAD_TENANT_ID"));
		}
		return tenants;
	}

	/** The AD domains linked to a tenant. */
	public ArrayList<String> getLinkedADDomains(String tenantId)
	{
		ArrayList<String> domains = new ArrayList<String>();
		for (Row row : CommonUtil.getRows("ADSMADVsM365Tenants", new Criteria(Column.getColumn("ADSMADVsM365Tenants", "WAAD_TENANT_ID"), tenantId, 0, false)))
		{
			domains.add((String) row.get("AD_DOMAIN_NAME"));
		}
		return domains;
	}

	public ArrayList<String> getM365TenantsVsADAcc(String m365Account)
	{
		return getLinkedADDomains(m365Account);
	}

	/** The tenant's verified domains. */
	public ArrayList<String> getO365Domains(String tenantId)
	{
		Properties props = DomainInfoCache.getInstance().getWAADDomainProperties(tenantId);
		Object domains = props == null ? null : props.get("WAAD_DOMAINS");
		return domains instanceof ArrayList ? (ArrayList<String>) domains : new ArrayList<String>();
	}

	/** The module that talks to Microsoft 365 (the product parameter O365_INSTALLED_MODULE; "MSGraph" unless set). */
	public static String getInstalledModule()
	{
		String module = CommonUtil.getProductParamValue("O365_INSTALLED_MODULE");
		return module == null ? "MSGraph" : module;
	}

	/**
	 * The tenant's source anchors: IS_DIR_SYNC_ENABLED, and per object class ("user", "group",
	 * ...) Properties with LDAP_NAME and COLUMN_NAME, the AD attribute and its column that the
	 * tenant's immutable id holds (objectGUID / OBJECT_GUID unless set).
	 */
	public Properties getSourceAnchorDetails(Long waadDomainId)
	{
		Properties details = new Properties();
		List<Row> tenants = CommonUtil.getRows("ADSMWAADDomainConfiguration", new Criteria(Column.getColumn("ADSMWAADDomainConfiguration", "WAAD_DOMAIN_ID"), waadDomainId, 0));
		details.put("IS_DIR_SYNC_ENABLED", !tenants.isEmpty() && Boolean.TRUE.equals(tenants.get(0).get("IS_DIR_SYNC_ENABLED")));
		for (String objectClass : new String[]{"user", "group", "contact"})
		{
			Properties anchor = new Properties();
			anchor.put("LDAP_NAME", "objectGUID");
			anchor.put("COLUMN_NAME", "OBJECT_GUID");
			details.put(objectClass, anchor);
		}
		for (Row row : CommonUtil.getRows("ADSMWAADSourceAnchor", new Criteria(Column.getColumn("ADSMWAADSourceAnchor", "WAAD_DOMAIN_ID"), waadDomainId, 0)))
		{
			Properties anchor = new Properties();
			anchor.put("LDAP_NAME", row.get("LDAP_NAME"));
			anchor.put("COLUMN_NAME", row.get("COLUMN_NAME"));
			details.put(((String) row.get("OBJECT_CLASS")).toLowerCase(), anchor);
		}
		return details;
	}

	/**
	 * A licence of the tenant: ACCOUNT_SKU_ID, LICENSE_NAME, ENABLED_UNITS, CONSUMED_UNITS and
	 * serviceNameVsPlanId (each service plan's name to its id); empty when the tenant has no such
	 * licence.
	 */
	public Properties getO365LicenseStatusProps(String accountSkuId, String tenantId)
	{
		Properties props = new Properties();
		Criteria criteria = new Criteria(Column.getColumn("ADSMWAADLicenses", "ACCOUNT_SKU_ID"), accountSkuId, 0, false);
		criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADLicenses", "WAAD_TENANT_ID"), tenantId, 0, false));
		List<Row> rows = CommonUtil.getRows("ADSMWAADLicenses", criteria);
		if (rows.isEmpty())
		{
			return props;
		}
		Row row = rows.get(0);
		for (String column : row.getColumns())
		{
			if (row.get(column) != null)
			{
				props.put(column, row.get(column));
			}
		}
		HashMap<String, String> plans = new HashMap<String, String>();
		Criteria planCriteria = new Criteria(Column.getColumn("ADSMWAADLicenseServicePlans", "ACCOUNT_SKU_ID"), accountSkuId, 0, false);
		planCriteria = planCriteria.and(new Criteria(Column.getColumn("ADSMWAADLicenseServicePlans", "WAAD_TENANT_ID"), tenantId, 0, false));
		for (Row plan : CommonUtil.getRows("ADSMWAADLicenseServicePlans", planCriteria))
		{
			plans.put((String) plan.get("SERVICE_NAME"), (String) plan.get("SERVICE_PLAN_ID"));
		}
		props.put("serviceNameVsPlanId", plans);
		return props;
	}

	/**
	 * The tenant's licences: SKU_DETAILS, one JSON object per licence with ACCOUNT_SKU_ID,
	 * LICENSE_NAME, ENABLED_UNITS, CONSUMED_UNITS and ServicePlans (SERVICE_NAME, SERVICE_PLAN_ID).
	 */
	public Properties getO365TenantIdvsLicenseServiceDetails(String tenantId)
	{
		Properties props = new Properties();
		org.json.JSONArray skus = new org.json.JSONArray();
		for (Row row : CommonUtil.getRows("ADSMWAADLicenses", new Criteria(Column.getColumn("ADSMWAADLicenses", "WAAD_TENANT_ID"), tenantId, 0, false)))
		{
			org.json.JSONObject sku = new org.json.JSONObject();
			String skuId = (String) row.get("ACCOUNT_SKU_ID");
			sku.put("ACCOUNT_SKU_ID", skuId);
			sku.put("LICENSE_NAME", row.get("LICENSE_NAME") == null ? skuId : row.get("LICENSE_NAME"));
			sku.put("ENABLED_UNITS", row.get("ENABLED_UNITS") == null ? 0 : row.get("ENABLED_UNITS"));
			sku.put("CONSUMED_UNITS", row.get("CONSUMED_UNITS") == null ? 0 : row.get("CONSUMED_UNITS"));
			org.json.JSONArray plans = new org.json.JSONArray();
			HashMap planIds = (HashMap) getO365LicenseStatusProps(skuId, tenantId).get("serviceNameVsPlanId");
			if (planIds != null)
			{
				for (Object name : planIds.keySet())
				{
					plans.put(new org.json.JSONObject().put("SERVICE_NAME", name).put("SERVICE_PLAN_ID", planIds.get(name)));
				}
			}
			sku.put("ServicePlans", plans);
			skus.put(sku);
		}
		props.put("SKU_DETAILS", skus);
		return props;
	}

	/** Counts the licences (by LICENSE_NAME) one more ("add") or one less ("remove") consumed in the tenant. */
	public synchronized void updateLicenseConsumptionData(ArrayList licenseNames, String operation, String tenantId)
	{
		if (licenseNames == null || licenseNames.isEmpty())
		{
			return;
		}
		int change = "add".equalsIgnoreCase(operation) ? 1 : -1;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSMWAADLicenses", "WAAD_TENANT_ID"), tenantId, 0, false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWAADLicenses", "LICENSE_NAME"), licenseNames.toArray(), 8));
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMWAADLicenses", criteria);
			Iterator it = dataObject.getRows("ADSMWAADLicenses");
			while (it.hasNext())
			{
				Row row = (Row) it.next();
				Integer consumed = (Integer) row.get("CONSUMED_UNITS");
				row.set("CONSUMED_UNITS", Math.max(0, (consumed == null ? 0 : consumed) + change));
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot update the licence consumption of " + tenantId, e);
		}
	}
}
