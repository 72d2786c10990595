/*
 * Feeds in-memory CSV text through CSVReader and ImportCSV against the user object class and
 * checks what the import yields. Rows are mapped to attribute columns, and a header that names no
 * attribute becomes a custom attribute. A short row and an unclosed quote each produce an error.
 */
package com.adventnet.sym.adsm.common.server.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.webclient.util.CSVReader;

/** A CSV of users read as the bulk screens read it (CSVReader, ImportCSV over the user class). */
public class ImportCSVTest {

	private static AdventNetResourceBundle rb;
	/**
	 * The object classes that headers are matched against: here only the one built from
	 * ADSMUserGeneralDetails.
	 */
	private static ArrayList<ObjectClass> users;

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		rb = ResourceBundleMgr.getInstance().getBundle();
		users = new ArrayList<ObjectClass>();
		users.add(DirectoryObjectAPI.getInstance().getObjectClassFromBaseTableName("ADSMUserGeneralDetails"));
	}

	private static ImportCSV importText(String csv) {
		// The text is encoded as UTF-8 for CSVReader, and doImport runs before the import is
		// returned, so callers only read its results.
		ImportCSV importCSV = new ImportCSV(new CSVReader(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), rb), users, rb);
		importCSV.doImport();
		return importCSV;
	}

	@Test
	public void twoRowsAreMappedToTheirAttributes() {
		// The quoted "smith, a" keeps its comma as part of the value instead of splitting into a
		// fourth field.
		ImportCSV importCSV = importText("sAMAccountName,department,favouriteColour\njdoe,Sales,blue\n\"smith, a\",\"R&D\",red\n");
		assertTrue(importCSV.getErrorList().toString(), importCSV.isSuccess());
		assertEquals(2, importCSV.getValueList().size());
		Hashtable second = importCSV.getUserDetailsList().get(1);
		// The header sAMAccountName is stored under the column SAM_ACCOUNT_NAME, and department
		// under DEPARTMENT.
		assertEquals("smith, a", second.get("SAM_ACCOUNT_NAME"));
		assertEquals("R&D", second.get("DEPARTMENT"));
		// a header that names no attribute is kept as a custom attribute of the row
		assertEquals(2, importCSV.getCustomAttributesList().size());
	}

	@Test
	public void aMalformedRowStopsTheImport() {
		// msmith gives one field against two headers; the full row jdoe,Sales before it adds no
		// error, so the error list holds exactly one entry.
		ImportCSV importCSV = importText("sAMAccountName,department\njdoe,Sales\nmsmith\n");
		assertFalse(importCSV.isSuccess());
		assertEquals(1, importCSV.getErrorList().size());
		assertEquals(rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"), importCSV.getErrorList().get(0).get("ERROR"));

		// The quote opened before Sales is never closed in the text, and the first error reported
		// is the unclosed-quote message.
		importCSV = importText("sAMAccountName,department\njdoe,\"Sales\nmsmith,IT\n");
		assertFalse(importCSV.isSuccess());
		assertEquals(rb.getString("admp.mgmt.csv_import.common.statmsg.unclosed_quote_in_csv"), importCSV.getErrorList().get(0).get("ERROR"));
	}
}
