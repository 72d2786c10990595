package com.adventnet.sym.adsm.common.server.elasticsearch;

import static org.junit.Assert.assertEquals;

import com.manageengine.ads.fw.onpremise.elasticsearch.ESHandler;
import com.manageengine.ads.fw.onpremise.elasticsearch.data.ESDocument;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;

/** The entries of one principal read back from the access-control indexes, as the remove-all-permissions block reads them. */
public class ESSearchRetrieverTest {

	private static void index(String index, String id, String principal, String dn) {
		ESDocument document = new ESDocument(index, "security", id);
		Map<String, Object> fields = new HashMap<String, Object>();
		fields.put("SECURITY_PRINCIPAL", principal);
		fields.put("DISTINGUISHED_NAME", dn);
		document.setDocSource(fields);
		ESHandler.getESIndexer("test").indexRecord(document);
	}

	@Test
	public void matchingDocumentsOfAllIndexes() {
		for (int i = 0; i < 12; i++) {
			index("securityacls_t1", "a" + i, "S-1-5-21-7", "OU=O" + i + ",DC=test,DC=local");
		}
		index("securityacls_t2", "b", "jdoe", "OU=Sales,DC=test,DC=local");
		index("securityacls_t2", "c", "other", "OU=HR,DC=test,DC=local");
		Predicate<Map<String, Object>> principal = document -> "S-1-5-21-7".equals(document.get("SECURITY_PRINCIPAL")) || "jdoe".equals(document.get("SECURITY_PRINCIPAL"));

		ESSearchRetriever all = new ESSearchRetriever(new String[] { "securityacls_t1", "securityacls_t2" }, true);
		all.setQuery(principal);
		assertEquals(13, all.searchAndRetrieveAsList().size());

		ESSearchRetriever page = new ESSearchRetriever(new String[] { "securityacls_t1", "securityacls_t2" }, false);
		page.setQuery(principal);
		assertEquals(ESSearchRetriever.DEFAULT_PAGE_SIZE, page.searchAndRetrieveAsList().size());

		ESSearchRetriever one = new ESSearchRetriever(new String[] { "securityacls_t2" }, true);
		one.setQuery(principal);
		assertEquals("OU=Sales,DC=test,DC=local", one.searchAndRetrieveAsList().get(0).get("DISTINGUISHED_NAME"));
		assertEquals(1, one.searchAndRetrieveAsList().size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void anUnknownQueryIsRefused() {
		new ESSearchRetriever(new String[] { "securityacls_t1" }, true).setQuery("PERMISSION_TYPE:security");
	}
}
