/*
 * Stand-in for the vendor framework's database access: hands out the persistence layer's
 * RelationalAPI.
 */
package com.manageengine.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;

public class DBHandler {

	public static RelationalAPI getRelationalAPI() {
		return RelationalAPI.getInstance();
	}
}
