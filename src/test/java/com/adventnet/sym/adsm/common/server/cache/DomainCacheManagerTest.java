/*
 * Seeds one domain into the domain, DC, forest and GC tables, then reads it back through
 * DomainCacheManager by its flat name. The test checks the loaded properties and reorders the DC
 * list in the cache. It then drops the entry so that the next read rebuilds it from the tables.
 */
package com.adventnet.sym.adsm.common.server.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

/** The domain cache over the domain tables: a domain with two DCs (one not yet placed in a site). */
public class DomainCacheManagerTest {

	/**
	 * DNS name of the seeded domain; the setup clears and inserts rows in each domain-keyed table
	 * by this value, so the test can run again against the same database.
	 */
	private static final String DOMAIN = "cache.test";

	@BeforeClass
	public static void createDomain() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		for (String table : new String[] { "ADSMDCConfiguration", "ADSMGCConfiguration", "ADSMForestDomains", "ADSMDomainTrustDetails", "ADSMDomainConfiguration" }) {
			// Clears rows left by an earlier run, with the domain configuration table last in the
			// list, so the inserts below start from no rows for this domain.
			DataAccess.delete(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), DOMAIN, 0));
		}
		// The forest row is keyed by its DN rather than the domain name, so it is cleared
		// separately.
		DataAccess.delete(new Criteria(Column.getColumn("ADSMForests", "FOREST_DN"), "DC=cache,DC=test", 0));
		DataObject data = DataAccess.constructDataObject();
		data.addRow(row("ADSMDomainConfiguration", "DOMAIN_NAME", DOMAIN, "DOMAIN_FLAT_NAME", "CACHE", "DEFAULT_NAMING_CONTEXT", "DC=cache,DC=test",
				"ROOT_DOMAIN_NAMING_CONTEXT", "DC=cache,DC=test", "USER_DISTINGUISHED_NAME", "CACHE\\admin"));
		// dc2 is added before dc1 but has priority 2, and the expected DC list below still puts
		// dc1 first.
		data.addRow(row("ADSMDCConfiguration", "DOMAIN_NAME", DOMAIN, "DOMAIN_CONTROLLER_NAME", "dc2.cache.test", "PRIORITY_ID", 2L));
		data.addRow(row("ADSMDCConfiguration", "DOMAIN_NAME", DOMAIN, "DOMAIN_CONTROLLER_NAME", "dc1.cache.test", "PRIORITY_ID", 1L, "SITE_ASSOCIATED", "HQ"));
		data.addRow(row("ADSMForests", "FOREST_ID", 770L, "FOREST_DN", "DC=cache,DC=test", "FOREST_NAME", DOMAIN, "FOREST_FUNCTIONAL_LEVEL", "7"));
		data.addRow(row("ADSMForestDomains", "DOMAIN_NAME", DOMAIN, "FOREST_ID", 770L));
		data.addRow(row("ADSMGCConfiguration", "DOMAIN_NAME", DOMAIN, "FOREST_ID", 770L, "GC_NAME", "dc1.cache.test"));
		DataAccess.update(data);
	}

	/**
	 * Builds a row from alternating column names and values; an odd count makes columnsAndValues[i
	 * + 1] run past the end, and a non-String name fails the cast.
	 */
	private static Row row(String table, Object... columnsAndValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		return row;
	}

	@Test
	public void theDomainIsLoadedOnceAndDropped() throws Exception {
		DomainCacheManager cache = DomainCacheManager.getInstance();
		// The lookup key is the flat name CACHE, not the DNS name cache.test.
		Properties props = cache.getDomainData("CACHE");
		assertEquals(DOMAIN, props.get("DOMAIN_NAME"));
		assertEquals(Arrays.asList("dc1.cache.test", "dc2.cache.test"), props.get("DOMAIN_CONTROLLER_LIST"));
		assertEquals(2, ((ArrayList) props.get("DC_DETAILS")).size());
		assertEquals(Arrays.asList("dc1.cache.test"), props.get("GC_LIST"));
		assertEquals("7", props.get("FOREST_FUNCTIONAL_LEVEL"));
		assertEquals("CACHE", props.get("USER_DOMAIN_NAME"));
		assertEquals(Arrays.asList(DOMAIN), props.get("FOREST_DOMAINS"));
		assertEquals("DC=cache,DC=test", cache.getDefaultNamingContext("CACHE"));
		// Only the cached list is reordered, and the next read returns dc2 first without any table
		// change.
		cache.setDomainControllerList("CACHE", new ArrayList<String>(Arrays.asList("dc2.cache.test", "dc1.cache.test")));
		assertEquals("dc2.cache.test", ((ArrayList) cache.getDomainData("CACHE").get("DOMAIN_CONTROLLER_LIST")).get(0));
		// Dropping the entry makes the following read rebuild it from the tables, so dc1 is first
		// again.
		cache.removeCacheData("CACHE");
		assertEquals("dc1.cache.test", ((ArrayList) cache.getDomainData("CACHE").get("DOMAIN_CONTROLLER_LIST")).get(0));
		// An unknown domain gives an empty Properties rather than null.
		assertTrue(cache.getDomainData("no-such.test").isEmpty());
	}
}
