package com.adventnet.sym.adsm.common.server.admin.authentication;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The sign-ins of the mobile apps on this node: the session token handed to the app, mapped to the
 * sign-in's data. ADMPAuthUtil keeps the nodes of a cluster in step; a directory change clears it.
 */
public class MobileLoginAuthCache {

	private static final MobileLoginAuthCache INSTANCE = new MobileLoginAuthCache();

	private final ConcurrentHashMap<String, JSONObject> authData = new ConcurrentHashMap<String, JSONObject>();

	private MobileLoginAuthCache() {
	}

	public static MobileLoginAuthCache getInstance() {
		return INSTANCE;
	}

	public void addAuthDetailsMapping(String sessionToken, JSONObject data) {
		authData.put(sessionToken, data);
	}

	public void removeAuthData(String sessionToken) {
		authData.remove(sessionToken);
	}

	public void clearAuthCache() {
		authData.clear();
	}
}
