/*
 * Checks that MickeyLite orders a plain build number against dotted versions, and that
 * getPatchType classifies versions against the current one, which these assertions require to be
 * 4.34.18.
 */
package com.zoho.mickey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zoho.versioning.PatchType;

import org.junit.Test;

public class MickeyLiteTest {

	@Test
	public void ordersBuildNumbersAndDottedVersions() {
		MickeyLite mickey = new MickeyLite();
		assertTrue("build 4341 is 4.34.1, older than 4.34.18", mickey.compare("4341", "4.34.18") < 0);
		assertTrue(mickey.compare("4.34.18", "4.34.9") > 0);
		assertEquals(0, mickey.compare("4.34.18", "4.34.18"));

		assertEquals(PatchType.UPGRADE, mickey.getPatchType("4.35.0"));
		assertEquals(PatchType.SAME, mickey.getPatchType("4.34.18"));
		assertEquals(PatchType.DOWNGRADE, mickey.getPatchType("4341"));
	}
}
