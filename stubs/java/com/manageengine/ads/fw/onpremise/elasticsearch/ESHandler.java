/*
 * Stand-in for the vendor framework's search index (a search server on another host): the
 * indexes are held in this process, each a map from document id to the document's fields. A
 * report gets an indexer under a key of its run and writes its documents through it.
 */
package com.manageengine.ads.fw.onpremise.elasticsearch;

import com.manageengine.ads.fw.onpremise.elasticsearch.data.ESDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ESHandler {

	private static final Hashtable<String, Map<String, Map<String, Object>>> INDEXES = new Hashtable<String, Map<String, Map<String, Object>>>();
	private static final Hashtable<String, ESIndexer> INDEXERS = new Hashtable<String, ESIndexer>();

	/**
	 * The indexer of the given key, made on first use.
	 */
	public static synchronized ESIndexer getESIndexer(String key) {
		ESIndexer indexer = INDEXERS.get(key);
		if (indexer == null) {
			indexer = new ESIndexer();
			INDEXERS.put(key, indexer);
		}
		return indexer;
	}

	/**
	 * The documents of the index, in the order they were written; none for an unknown index.
	 */
	public static List<Map<String, Object>> getDocuments(String indexName) {
		Map<String, Map<String, Object>> index = INDEXES.get(indexName);
		if (index == null) {
			return Collections.emptyList();
		}
		synchronized (index) {
			return new ArrayList<Map<String, Object>>(index.values());
		}
	}

	/**
	 * Writes documents into their indexes; a document with an id already there replaces it.
	 */
	public static class ESIndexer {

		public void indexRecord(ESDocument document) {
			Map<String, Map<String, Object>> index;
			synchronized (INDEXES) {
				index = INDEXES.get(document.getIndex());
				if (index == null) {
					index = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, Object>>());
					INDEXES.put(document.getIndex(), index);
				}
			}
			index.put(document.getId(), document.getDocSource());
		}
	}
}
