/*
 * Reads the documents of search indexes that match a query, e.g. the access-control entries
 * (index pattern "securityacls") that name one security principal. The query is the one
 * ESQueryBuilder.getQueryBuilder() returns: a test of one document's fields
 * (java.util.function.Predicate over the field map). Without a query every document matches.
 * With scrollAll false only the first page (DEFAULT_PAGE_SIZE documents) is returned, as a
 * single search would; with scrollAll true all of them.
 */
package com.adventnet.sym.adsm.common.server.elasticsearch;

import com.manageengine.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ESSearchRetriever {

	private static Logger logger = Logger.getLogger(ESSearchRetriever.class.getName());

	public static final int DEFAULT_PAGE_SIZE = 10;

	private final String[] indices;
	private final boolean scrollAll;
	private Predicate<Map<String, Object>> query;

	public ESSearchRetriever(String[] indices, boolean scrollAll) {
		this.indices = indices == null ? new String[0] : indices.clone();
		this.scrollAll = scrollAll;
	}

	/** The query: a Predicate over a document's fields, or null for all documents. */
	@SuppressWarnings("unchecked")
	public void setQuery(Object query) {
		if (query != null && !(query instanceof Predicate)) {
			throw new IllegalArgumentException("Not a search query: " + query.getClass().getName());
		}
		this.query = (Predicate<Map<String, Object>>) query;
	}

	/** The matching documents of all the indices, each a copy of its fields. */
	public ArrayList<Map<String, Object>> searchAndRetrieveAsList() {
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (String index : indices) {
			for (Map<String, Object> document : ESHandler.getDocuments(index)) {
				if (query == null || query.test(document)) {
					result.add(new HashMap<String, Object>(document));
					if (!scrollAll && result.size() >= DEFAULT_PAGE_SIZE) {
						return result;
					}
				}
			}
		}
		logger.log(Level.FINE, "{0} documents found in {1} indexes", new Object[] { result.size(), indices.length });
		return result;
	}
}
