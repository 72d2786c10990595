package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of the REST API handlers: the caller of a request (the login that
 * ADMPRestAPIAuthorization put on it, and the module or product it comes from), the domain a
 * request names, and the state of the calling accounts.
 */
public class ADMPAPIUtil {

	private static Logger out = Logger.getLogger("APILogger");

	/** The module name of the vendor's Android app, and of its iOS app. */
	private static final String ANDROID_APP = "admp.mobile.android.androidapp";
	private static final String IPHONE_APP = "admp.mobile.android.iphoneapp";
	/** The module name of a call that names no product. */
	private static final String REST_API_MODULE = "admp.restapi.text.rest_api";

	/**
	 * The domain name of a domain given by name, DNS name, NetBIOS (flat) name or naming context;
	 * the name as given when it is none of the configured domains'.
	 */
	public static String getDomainName(String domainName) {
		if (domainName == null) {
			return null;
		}
		if (domainName.toUpperCase().startsWith("DC=")) {
			String name = DomainUtil.getDomainName(domainName);
			return name != null ? name : domainName;
		}
		for (Object name : DomainInfoCache.getInstance().getconfiguredDomainList()) {
			if (domainName.equalsIgnoreCase((String) name)) {
				return (String) name;
			}
		}
		Object name = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName.toUpperCase());
		if (name == null) {
			name = DomainInfoCache.getInstance().getDomainFlatNameVsDomainName().get(domainName);
		}
		return name != null ? (String) name : domainName;
	}

	/** The login of the call: the one ADMPRestAPIAuthorization set, else the session's. */
	public static Long getLoginId(HttpServletRequest request) {
		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		return loginId != null ? loginId : ClientUtil.getSessionLoginId(request);
	}

	/** The object the call is about: the GUID parameter, else the caller's own directory object. */
	public static String getGUID(HttpServletRequest request) {
		String guid = request.getParameter("GUID");
		if (guid != null && !guid.isEmpty()) {
			return guid;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADMPUsersPersonal", new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), getLoginId(request), 0));
			return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("ADMPUsersPersonal", "OBJECT_GUID");
		} catch (Exception e) {
			out.log(Level.WARNING, "The caller's GUID could not be read", e);
			return null;
		}
	}

	/** Whether the call comes from one of the vendor's mobile apps (their user agents). */
	public static boolean isMobileAuthentication(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent");
		return userAgent != null && (userAgent.equals("ADMPAndroid") || userAgent.contains("admp"));
	}

	/**
	 * The module the call comes from: the mobile app's, the product named by PRODUCT_NAME (or
	 * source), else the REST API's own; never null.
	 */
	public static String getModuleName(HttpServletRequest request) {
		String userAgent = request.getHeader("user-agent");
		if (userAgent != null && userAgent.equals("ADMPAndroid")) {
			return ANDROID_APP;
		}
		if (userAgent != null && userAgent.contains("admp")) {
			return IPHONE_APP;
		}
		String productName = request.getParameter("PRODUCT_NAME");
		if (productName == null) {
			productName = request.getParameter("source");
		}
		return productName != null ? productName : REST_API_MODULE;
	}

	/** Whether the call is made in the session of the built-in administrator. */
	public static boolean isAuthorizedSuperAdmin(HttpServletRequest request) {
		Long loginId = ClientUtil.getSessionLoginId(request);
		return loginId != null && loginId.equals(CommonUtil.ADMIN_LOGIN_ID);
	}

	/** Whether the login's account is active (AaaAccountStatus; an account with no status is). */
	public static boolean isUserAccountActive(Long loginId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
			query.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
			query.addSelectColumn(Column.getColumn("AaaAccountStatus", "*"));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (dataObject.isEmpty()) {
				return false;
			}
			Row status = dataObject.getRow("AaaAccountStatus");
			return status == null || "ACTIVE".equalsIgnoreCase((String) status.get("STATUS"));
		} catch (Exception e) {
			out.log(Level.WARNING, "The account of login " + loginId + " could not be read", e);
			return false;
		}
	}

	/** Whether the login is an active member of the workflow's requester board (ADSMBoardMembers). */
	public static boolean isWFRequesterAccountActive(Long loginId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMBoardMembers"));
			query.addJoin(new Join("ADSMBoardMembers", "ADSMBoards", new String[] { "BOARD_ID" }, new String[] { "BOARD_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("ADSMBoardMembers", "*"));
			Criteria criteria = new Criteria(Column.getColumn("ADSMBoardMembers", "LOGIN_ID"), loginId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMBoardMembers", "STATUS"), "ACTIVE", 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMBoards", "BOARD_NAME"), "REQUESTER", 0, false));
			query.setCriteria(criteria);
			return !CommonUtil.getPersistence().get(query).isEmpty();
		} catch (Exception e) {
			out.log(Level.WARNING, "The requester board of login " + loginId + " could not be read", e);
			return false;
		}
	}

	/** Lets the page that sent the call (its Origin) read the answer. */
	public static void setAllowCORSHeader(HttpServletRequest request, HttpServletResponse response) {
		String origin = request.getHeader("Origin");
		if (origin != null && !origin.isEmpty()) {
			response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setHeader("Vary", "Origin");
		}
	}

	/**
	 * The search attributes of the profile for the object type (user, group, computer, ...,
	 * as ADSMObjectClasses names them).
	 */
	public static List<Properties> getSearchAttributeProperties(Long searchProfileId, String objectType) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMObjectClasses", new Criteria(Column.getColumn("ADSMObjectClasses", "OBJECT_CLASS"), objectType, 0, false));
			if (dataObject.isEmpty()) {
				return new ArrayList<Properties>();
			}
			Integer objectId = (Integer) dataObject.getFirstValue("ADSMObjectClasses", "OBJECT_ID");
			return SearchProfileHandler.getSPAttributeList("ADSMSPSearchColumns", searchProfileId, objectId);
		} catch (Exception e) {
			out.log(Level.WARNING, "The search attributes of " + objectType + " could not be read", e);
			return new ArrayList<Properties>();
		}
	}
}
