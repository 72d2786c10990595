package com.adventnet.sym.adsm.common.server.iam;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.admin.directory.Directory;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Google Workspace accounts configured for the product (ADSMGAppsConfiguration): per linked
 * domain (WAAD_DOMAIN_ID), its primary domain name, the address of the Directory API
 * (API_ROOT_URL) and the access token the API is called with (ACCESS_TOKEN, stored encrypted).
 */
public class GAppsAdminConfiguration {

	private static Logger logger = Logger.getLogger(GAppsAdminConfiguration.class.getName());

	private static final String TABLE = "ADSMGAppsConfiguration";

	/**
	 * The configuration of the linked domain, or null when there is none.
	 */
	public static Properties getGAppsConfigData(Long waadDomainId, Long loginId) {
		return getConfig(new Criteria(Column.getColumn(TABLE, "WAAD_DOMAIN_ID"), waadDomainId, QueryConstants.EQUAL));
	}

	/**
	 * The configuration of the first of the domains that has one, or null.
	 */
	public static Properties getGAppsConfigData(String[] domainNames, Long loginId) {
		return getConfig(new Criteria(Column.getColumn(TABLE, "DOMAIN_NAME"), domainNames, QueryConstants.IN));
	}

	private static Properties getConfig(Criteria criteria) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(TABLE, criteria);
			if (dataObject.isEmpty()) {
				return null;
			}
			Row row = dataObject.getFirstRow(TABLE);
			Properties config = new Properties();
			for (String column : row.getColumns()) {
				if (row.get(column) != null) {
					config.put(column, row.get(column));
				}
			}
			return config;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not read the Google Workspace configuration", e);
		}
		return null;
	}

	/**
	 * A Directory API client of the configured account.
	 */
	public static Directory getDirectoryService(Properties config) {
		final String accessToken = CommonUtil.decrypt(config.getProperty("ACCESS_TOKEN"));
		HttpRequestInitializer credentials = new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest request) {
				request.getHeaders().setAuthorization("Bearer " + accessToken);
			}
		};
		String rootUrl = config.getProperty("API_ROOT_URL");
		return new Directory.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credentials)
				.setRootUrl(rootUrl.endsWith("/") ? rootUrl : rootUrl + "/")
				.setApplicationName("ADMP")
				.build();
	}
}
