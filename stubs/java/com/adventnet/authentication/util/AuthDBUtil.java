/*
 * Stand-in for the vendor's authentication library: reads the account tables. An account is the
 * login (AaaLogin: NAME within DOMAINNAME) of a user (AaaUser, AaaUserStatus) for a service
 * (AaaAccount of AaaService), with its status (AaaAccountStatus), its password (AaaAccPassword,
 * AaaPassword, AaaPasswordStatus, AaaPasswordProfile) and its roles (AaaAuthorizedRole, AaaRole).
 */
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

public class AuthDBUtil {

	private AuthDBUtil() {
	}

	/**
	 * All the rows of the account that loginName has in domainName for serviceName (login name and
	 * domain compared ignoring case); an empty DataObject when there is none. A null domain name
	 * is the domain of the logins that have none.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaUser", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "AaaUserStatus", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaService", new String[] { "SERVICE_ID" }, new String[] { "SERVICE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] { "PASSWORD_ID" }, new String[] { "PASSWORD_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaPassword", "AaaPasswordStatus", new String[] { "PASSWORD_ID" }, new String[] { "PASSWORD_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaPassword", "AaaPasswordProfile", new String[] { "PASSWDPROFILE_ID" }, new String[] { "PASSWDPROFILE_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
		if (serviceName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
		}
		query.setCriteria(criteria);
		return Persistence.getInstance().get(query);
	}

	/** The persistence of the given name; there is one, whatever the name. */
	public static Persistence getPersistence(String persistenceName) {
		return Persistence.getInstance();
	}
}
