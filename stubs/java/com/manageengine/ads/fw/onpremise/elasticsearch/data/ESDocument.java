/*
 * Stand-in for the vendor framework's search index client: one document to index (index name,
 * type, id and its fields).
 */
package com.manageengine.ads.fw.onpremise.elasticsearch.data;

import java.util.HashMap;
import java.util.Map;

public class ESDocument {

	private String index;
	private String type;
	private String id;
	private Map<String, Object> docSource = new HashMap<String, Object>();

	public ESDocument(String index, String type, String id) {
		this.index = index;
		this.type = type;
		this.id = id;
	}

	public void setDocSource(Map<String, Object> docSource) {
		this.docSource = docSource;
	}

	public String getIndex() {
		return index;
	}

	public String getId() {
		return id;
	}

	public Map<String, Object> getDocSource() {
		return docSource;
	}
}
