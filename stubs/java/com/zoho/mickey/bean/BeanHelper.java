/*
 * Stand-in for the vendor's framework beans: the persistence bean that writes straight to the
 * database, with no cache or interceptor in front of it (here the persistence layer's one instance).
 */
package com.zoho.mickey.bean;

import com.adventnet.persistence.Persistence;

public class BeanHelper {

	public static Persistence getPurePersistenceBean() {
		return Persistence.getInstance();
	}
}
