/*
 * Tests MultiDCListTask by running one task per controller address, in sequence, into one shared
 * ResultProcessor whose collecting listener gathers the rows. The in-memory directory server for
 * corp.test starts once on a free port and stops after all tests. run() builds the
 * domain-to-controllers table that the processor is given, from the same address list that the
 * tasks use. One test shows that rows from two tasks on the same controller come out once per
 * object, and the other shows that an unreachable controller adds nothing while the other tasks
 * still finish.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The multi-DC list task reads listed objects from each domain controller of a domain through the
 * directory layer; here the controllers are the domain controller stand-in with its seeded domain
 * corp.test, and one controller that does not answer.
 */
public class MultiDCListTaskDirectoryTest {

	private static InMemoryDirectoryServer dc;
	private static String dcAddress;

	private static final String ALICE = "CN=Alice Archer,OU=Sales,DC=corp,DC=test";
	private static final String BOB = "CN=Bob Baker,OU=Sales,DC=corp,DC=test";

	@BeforeClass
	public static void startDomainController() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		dc = standin.DomainControllerStandIn.start(0);
		dcAddress = "127.0.0.1:" + dc.getListenPort();
	}

	@AfterClass
	public static void stopDomainController() {
		dc.shutDown(true);
	}

	private static Properties domainDetails() {
		Properties p = new Properties();
		p.put("DOMAIN_NAME", "corp.test");
		p.put("DEFAULT_NAMING_CONTEXT", "DC=corp,DC=test");
		p.put("USER_NAME", "Administrator@corp.test");
		// The password is passed encrypted with CommonUtil.encrypt, as the task receives it.
		p.put("PASSWORD", CommonUtil.encrypt("Adm1nPass!"));
		return p;
	}

	/**
	 * Attribute values are lists; this returns the first row whose sAMAccountName list contains
	 * sam, or null.
	 */
	private static Properties byName(List<Properties> rows, String sam) {
		for (Properties p : rows) {
			if (((List) p.get("sAMAccountName")).contains(sam)) {
				return p;
			}
		}
		return null;
	}

	private static List<Properties> run(List<String> dcs, ArrayList<String> objects) {
		List<Properties> rows = new ArrayList<Properties>();
		Hashtable<String, List<String>> domains = new Hashtable<String, List<String>>();
		domains.put("corp.test", dcs);
		// Each run gets a fresh processor, keyed by nanoTime, so rows from separate runs never
		// mix.
		ResultProcessor processor = new ResultProcessor(Long.valueOf(System.nanoTime()), new ADHandler.CollectingListener(rows, false), domains);
		ArrayList<String> attributes = new ArrayList<String>(Arrays.asList("sAMAccountName", "title", "department", "manager", "objectGUID"));
		for (int i = 0; i < dcs.size(); i++) {
			// run() is called directly on the current thread, so every row has reached the
			// listener when the loop ends; each task gets its index in the controller list.
			new MultiDCListTask(domainDetails(), dcs.get(i), attributes, objects, processor, i).run();
		}
		return rows;
	}

	@Test
	public void theListedUsersComeFromEachControllerMergedOnce() {
		List<Properties> rows = run(Arrays.asList(dcAddress, dcAddress), new ArrayList<String>(Arrays.asList(ALICE, BOB)));
		// Two tasks on the same controller with two objects still give two rows, so the results
		// are merged once per object.
		assertEquals(2, rows.size());
		Properties bob = byName(rows, "bob");
		assertEquals(Arrays.asList("Account Executive"), bob.get("title"));
		assertEquals(Arrays.asList(ALICE), bob.get("manager"));
		assertEquals(Arrays.asList(BOB), bob.get("distinguishedName"));
	}

	@Test
	public void aControllerThatDoesNotAnswerAddsNothingAndTheRunStillEnds() throws Exception {
		int closed;
		// Binding and then closing a socket gives a port that nothing listens on.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		List<Properties> rows = run(Arrays.asList("127.0.0.1:" + closed), new ArrayList<String>(Arrays.asList(ALICE)));
		assertTrue(rows.isEmpty());
		// An unreachable controller listed first does not stop the working one after it from
		// adding its row.
		List<Properties> both = run(Arrays.asList("127.0.0.1:" + closed, dcAddress), new ArrayList<String>(Arrays.asList(ALICE)));
		assertEquals(1, both.size());
		assertEquals(Arrays.asList("alice"), byName(both, "alice").get("sAMAccountName"));
	}
}
